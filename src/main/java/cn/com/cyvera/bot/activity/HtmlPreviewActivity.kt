/*
 * Shows one local .html or .htm file, named by the "source_path" intent extra, in a WebView. The
 * screen is built in code, with a title bar and a menu of reload, export, save and share actions.
 * onCreate picks a light or dark look from the stored theme option, checks the file, builds the
 * views and calls createWebView, which runs again when reload is asked for after the renderer has
 * died. Each WebView callback first checks that its view is still the current webView, so a
 * discarded instance cannot change failed, the progress bar or the error view. The lifecycle
 * methods pass pause and resume to the WebView, keep its history in the saved state, and destroy
 * the view and the popup menu on destroy.
 */
package cn.com.cyvera.bot.activity

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope

import cn.com.cyvera.baselib.i18n.AppLocaleManager
import cn.com.cyvera.bot.R
import cn.com.cyvera.bot.ui.components.FlClashPopupMenu
import cn.com.cyvera.bot.ui.components.FlClashPopupMenuClickListener

import java.io.File
import java.util.Locale

import kotlinx.coroutines.launch

class HtmlPreviewActivity : ComponentActivity() {

    /**
     * Set only after the intent path passes the checks in onCreate; every later method reads it,
     * so none of them may run on the early-finish path.
     */
    private lateinit var source: File
    private lateinit var content: FrameLayout
    private lateinit var progress: ProgressBar
    private lateinit var errorView: TextView

    /**
     * Null before createWebView, after a renderer crash and after onDestroy; reload uses null to
     * know it must build a new WebView.
     */
    private var webView: WebView? = null
    private var actionMenu: FlClashPopupMenu? = null
    /**
     * Set by showError and cleared when a page starts loading, so progress updates keep the bar
     * hidden while the error view is shown.
     */
    private var failed = false
    private var dark = false

    /**
     * Registered as a field because activity result launchers must be registered before the
     * activity is started; a null uri means the user closed the picker, so nothing is copied.
     */
    private val saveDocument = registerForActivityResult(ActivityResultContracts.CreateDocument("text/html")) { uri ->
        if (uri != null) {
            lifecycleScope.launch { HtmlPreviewShell.copyFileToUri(this@HtmlPreviewActivity, source, uri) }
        }
    }

    /**
     * Wraps the base context so resources and the text helper use the app's chosen locale, not
     * only the system one.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLocaleManager.localizedContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Any failure reading the preference becomes null, which is then handed to
        // fromStorageValue instead of crashing startup.
        val storedTheme = runCatching {
            applicationContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .getString("flutter.theme_option", StartupThemeResolver.StartupThemeMode.SYSTEM.storageValue)
        }.getOrNull()
        dark = when (StartupThemeResolver.StartupThemeMode.fromStorageValue(storedTheme)) {
            StartupThemeResolver.StartupThemeMode.DARK -> true
            StartupThemeResolver.StartupThemeMode.LIGHT -> false
            // For the system option the night bit of the current configuration decides, so a
            // device in dark mode gives dark = true.
            StartupThemeResolver.StartupThemeMode.SYSTEM ->
                resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
                    Configuration.UI_MODE_NIGHT_YES
        }
        // The theme must be set before super.onCreate and before any view is inflated, or the
        // views would resolve attributes from the manifest theme.
        setTheme(if (dark) android.R.style.Theme_Material_NoActionBar else android.R.style.Theme_Material_Light_NoActionBar)
        super.onCreate(savedInstanceState)

        val file = intent.getStringExtra("source_path")?.takeIf { it.isNotBlank() }?.let(::File)
        // Rejects a missing or blank extra, a directory, an unreadable file or any other
        // extension; for example "page.HTML" passes because the extension is lowercased first.
        if (file == null || !file.isFile || !file.canRead() || file.extension.lowercase(Locale.ROOT) !in setOf("html", "htm")) {
            Toast.makeText(this, text("HTML 文件不存在或不可读", "HTML file is missing or unreadable"), Toast.LENGTH_SHORT).show()
            finish()
            // Returning here leaves source uninitialized, which is why nothing below may run.
            return
        }
        source = file
        val documentTitle = intent.getStringExtra("preview_title")?.takeIf { it.isNotBlank() } ?: file.name
        val shellBackground = if (dark) Color.rgb(21, 21, 21) else Color.rgb(246, 246, 246)
        val secondaryBackground = if (dark) Color.rgb(33, 33, 33) else Color.WHITE
        val foreground = if (dark) Color.rgb(243, 243, 243) else Color.rgb(22, 22, 22)
        window.setBackgroundDrawable(ColorDrawable(shellBackground))
        // The content is laid out edge to edge with transparent bars; the insets listener below
        // adds the padding the bars need.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) window.isNavigationBarContrastEnforced = false
        WindowInsetsControllerCompat(window, window.decorView).apply {
            // Light bars get dark icons, so icon contrast follows the chosen theme rather than the
            // system one.
            isAppearanceLightStatusBars = !dark
            isAppearanceLightNavigationBars = !dark
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(shellBackground)
            ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
                val typeMask = WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars()
                val safe = insets.getInsets(typeMask)
                // Side and bottom bar insets become padding, while the top padding is kept at
                // zero; the insets are returned unconsumed so children still receive them.
                updatePadding(left = safe.left, top = 0, right = safe.right, bottom = safe.bottom)
                insets
            }
        }

        val header = FrameLayout(this).apply {
            val title = TextView(this@HtmlPreviewActivity).apply {
                text = documentTitle
                textSize = 17f
                setTextColor(foreground)
                gravity = Gravity.CENTER
                setSingleLine()
                ellipsize = TextUtils.TruncateAt.MIDDLE
            }
            addView(title, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT).apply {
                // The 56dp margins on each side keep the centered title clear of the back button
                // on the left and the round menu button on the right.
                marginStart = dp(56)
                marginEnd = dp(56)
            })
            addView(
                iconButton(
                    iconRes = R.drawable.ic_html_preview_back,
                    description = text("返回", "Back"),
                    iconColor = foreground
                ) { finish() },
                FrameLayout.LayoutParams(dp(48), dp(48), Gravity.START or Gravity.CENTER_VERTICAL)
            )
            val moreButton = iconButton(
                iconRes = R.drawable.ic_html_preview_more,
                description = text("更多操作", "More actions"),
                iconColor = foreground
            ) { anchor -> showActionMenu(anchor) }.apply {
                // Replaces the borderless ripple set by iconButton with a filled circle, since a
                // 22dp radius on a 44dp button makes it round.
                background = GradientDrawable().apply {
                    setColor(secondaryBackground)
                    cornerRadius = dp(22).toFloat()
                }
            }
            addView(
                moreButton,
                FrameLayout.LayoutParams(dp(44), dp(44), Gravity.END or Gravity.CENTER_VERTICAL).apply {
                    marginEnd = dp(16)
                }
            )
        }
        root.addView(header, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)))

        content = FrameLayout(this)
        // A height of zero with weight 1 lets the content area take all the height left under the
        // 56dp header.
        root.addView(content, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
        }
        errorView = TextView(this).apply {
            setTextColor(foreground)
            setBackgroundColor(shellBackground)
            gravity = Gravity.CENTER
            setPadding(dp(24), dp(24), dp(24), dp(24))
            visibility = View.GONE
            setOnClickListener { reload() }
        }
        // errorView is added before progress, so the bar draws on top of it, and createWebView
        // inserts each WebView at index 0, below both.
        content.addView(errorView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        content.addView(progress, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(2), Gravity.TOP))

        setContentView(root)
        root.requestApplyInsets()
        // Passes the history saved by onSaveInstanceState, if any, so a recreated activity
        // restores it instead of loading the file again.
        createWebView(savedInstanceState?.getBundle("web_state"))
    }

    private fun createWebView(savedState: Bundle?) {
        // Clears the error state first, because this also runs after showError when reload
        // replaces a crashed renderer.
        failed = false
        errorView.visibility = View.GONE
        progress.visibility = View.VISIBLE
        val nextWebView = WebView(this)
        webView = nextWebView
        content.addView(nextWebView, 0, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        nextWebView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // File access is needed to load the local file URL, while file pages may not read
            // other file URLs or reach other origins.
            allowFileAccess = true
            allowContentAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            // With the wide viewport off, the layout width is the view width, so pages without a
            // viewport tag are not zoomed out.
            useWideViewPort = false
            loadWithOverviewMode = true
        }
        nextWebView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // Progress from a WebView that has already been replaced is ignored.
                if (view !== webView) return
                progress.progress = newProgress
                progress.visibility = if (failed || newProgress == 100) View.GONE else View.VISIBLE
            }
        }
        nextWebView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                if (view !== webView) return
                failed = false
                errorView.visibility = View.GONE
                progress.visibility = View.VISIBLE
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only a failure of the main document shows the error; a missing image or script
                // in a subframe leaves the page visible.
                if (view !== webView || !request.isForMainFrame) return
                showError(text("HTML 预览失败，点击重试", "HTML preview failed. Tap to retry."))
            }

            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                if (view === webView) {
                    // Clearing the field before destroy makes later callbacks from this view fail
                    // the identity check and makes reload build a new WebView.
                    webView = null
                    content.removeView(view)
                    view.destroy()
                    showError(text("网页进程已退出，点击重新加载", "Web renderer stopped. Tap to reload."))
                }
                // Returning true tells the system the crash was handled, so the app process is not
                // killed along with the renderer.
                return true
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val scheme = request.url.scheme?.lowercase(Locale.ROOT)
                // True blocks the navigation: a link with "mailto" or "intent", or one with no
                // scheme, which gives null, is outside the set and does nothing, while the listed
                // schemes load in place.
                return scheme !in setOf("file", "http", "https", "about", "data", "blob")
            }
        }
        // restoreState returns null when it cannot restore, so only a successful restore skips the
        // fresh load of the file.
        if (savedState?.let { nextWebView.restoreState(it) } != null) return
        nextWebView.loadUrl(Uri.fromFile(source).toString())
    }

    private fun iconButton(
        iconRes: Int,
        description: String,
        iconColor: Int,
        onClick: (View) -> Unit
    ): ImageButton {
        return ImageButton(this).apply {
            setImageResource(iconRes)
            imageTintList = ColorStateList.valueOf(iconColor)
            contentDescription = description
            // Resolves the theme's borderless selectable background to a resource id, giving the
            // button a ripple without a box.
            setBackgroundResource(TypedValue().apply {
                theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, this, true)
            }.resourceId)
            // With 12dp padding on every side, the 48dp back button leaves a 24dp area for its
            // icon.
            setPadding(dp(12), dp(12), dp(12), dp(12))
            setOnClickListener(onClick)
        }
    }

    private fun showActionMenu(anchor: View) {
        // Any menu still open is disposed first, so repeated taps never stack two popups.
        actionMenu?.dispose()
        val items = listOf(
            FlClashPopupMenu.Item(text("重新加载", "Reload"), ::reload),
            FlClashPopupMenu.Item(text("在浏览器打开", "Open in browser")) { exportFile(2) },
            FlClashPopupMenu.Item(text("保存到设备", "Save to device")) { saveDocument.launch(source.name) },
            FlClashPopupMenu.Item(text("系统打开", "Open with system")) { exportFile(4) },
            FlClashPopupMenu.Item(text("分享文件", "Share file")) { exportFile(5) }
        )
        val menu = FlClashPopupMenu(anchor, dark, items)
        if (!menu.disposed) {
            val popup = menu.window
            // The menu is shown only when the anchor is laid out and attached, and the width check
            // avoids asking createBitmap for a zero-wide bitmap.
            if (!popup.isShowing && anchor.isAttachedToWindow && anchor.width != 0) {
                // Snapshot of the anchor for the menu's opening motion
                val snapshot = Bitmap.createBitmap(anchor.width, anchor.height, Bitmap.Config.ARGB_8888)
                anchor.draw(Canvas(snapshot))
                menu.sourceImage = snapshot
                for (item in items) {
                    val row = TextView(menu.context).apply {
                        text = item.label
                        textSize = 16f
                        setTextColor(menu.textColor)
                        gravity = Gravity.CENTER_VERTICAL
                        minHeight = menu.dp(48)
                        setPadding(menu.dp(14), menu.dp(12), menu.dp(14), menu.dp(12))
                        isFocusable = true
                        val mask = GradientDrawable().apply {
                            setColor(Color.WHITE)
                            cornerRadius = menu.dp(18).toFloat()
                        }
                        background = RippleDrawable(
                            ColorStateList.valueOf(if (menu.dark) 0x20FFFFFF else 0x14000000),
                            null,
                            mask
                        )
                        // Each row gets its own listener holding the menu and the item.
                        setOnClickListener(FlClashPopupMenuClickListener(0, menu, item))
                    }
                    menu.rows.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                }
                val menuRoot = menu.root
                val menuList = menu.list
                menuRoot.addView(menuList)
                menuRoot.addView(menu.motion, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                // The list is hidden until animateIn runs, and posting that call delays it until
                // after the popup's first layout pass.
                menuList.visibility = View.INVISIBLE
                popup.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0)
                menuRoot.post { menu.animateIn() }
            }
        }
        // Kept even when the popup was not shown, so onPause and onDestroy can still dispose it.
        actionMenu = menu
    }

    private fun exportFile(mode: Int) {
        // The mode value is passed through unchanged; the export runs in a coroutine tied to this
        // activity's lifecycle.
        lifecycleScope.launch { HtmlPreviewShell.exportFile(this@HtmlPreviewActivity, source, mode) }
    }

    private fun reload() {
        // Loads the file again in the live WebView, or builds a new one when a renderer crash left
        // the field null; the error view's tap also calls this.
        webView?.loadUrl(Uri.fromFile(source).toString()) ?: createWebView(null)
    }

    private fun showError(message: String) {
        failed = true
        progress.visibility = View.GONE
        errorView.text = message
        errorView.visibility = View.VISIBLE
    }

    /**
     * Every user-facing string comes in Chinese and English, and the English one is picked only
     * when the app locale is English.
     */
    private fun text(zh: String, en: String): String =
        if (AppLocaleManager.isEnglish(this)) en else zh

    /**
     * Truncates toward zero: at density 2.75, 56 becomes 154 pixels and 2 becomes 5.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    override fun onResume() {
        super.onResume()
        webView?.onResume()
    }

    override fun onPause() {
        // The popup is closed on pause so it is never left attached to a window that is going
        // away.
        actionMenu?.dispose()
        actionMenu = null
        webView?.onPause()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only WebView history is saved under "web_state", the key onCreate reads back.
        webView?.let { outState.putBundle("web_state", Bundle().also(it::saveState)) }
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        actionMenu?.dispose()
        actionMenu = null
        // The field is cleared first so late callbacks ignore this view, and the view is removed
        // from its parent and stopped before destroy.
        webView?.let { view ->
            webView = null
            (view.parent as? ViewGroup)?.removeView(view)
            view.stopLoading()
            view.webChromeClient = null
            view.destroy()
        }
        super.onDestroy()
    }
}
