package cn.com.cyvera.bot.update

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import cn.com.cyvera.baselib.account.CloudServiceAccessState
import cn.com.cyvera.baselib.account.OmniAccount
import cn.com.cyvera.baselib.http.OkHttpManager
import cn.com.cyvera.baselib.util.OmniLog
import cn.com.cyvera.bot.manager.ExternalApkInstallResult
import java.io.File
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's update check against the maker's release cloud (the account cloud's base URL): the
 * newest release of the user's track with its APK, and the cloud-service version policy. Results
 * are kept in the "app_update" preferences, per track, and read back as AppUpdateState.
 */
object AppUpdateManager {
    private const val TAG = "AppUpdateManager"
    private const val CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L

    /** The unique name of the periodic AppUpdateWorker the app enqueues at start. */
    const val WORK_NAME = "app_update_check"

    /** Fetches the release and policy unless the last check is recent and force is false. */
    suspend fun checkNow(context: Context, force: Boolean): AppUpdateState = withContext(Dispatchers.IO) {
        val prefs = prefs(context)
        val current = currentVersion(context)
        val betaOptIn = isBetaOptIn(context)
        val now = System.currentTimeMillis()
        if (force || now - prefs.getLong(key(betaOptIn, "checkedAt"), 0L) >= CHECK_INTERVAL_MS) {
            val releases = JSONArray(get("/v1/app/releases"))
            val latest = (0 until releases.length()).map(releases::getJSONObject)
                .filter { trackOf(it.getString("version")).let { track -> track == ReleaseTrack.STABLE || (betaOptIn && track == ReleaseTrack.BETA) } }
                .maxWithOrNull { a, b -> compareVersions(a.getString("version"), b.getString("version")) }
            val assets = latest?.optJSONArray("assets") ?: JSONArray()
            val apk = (0 until assets.length()).map(assets::getJSONObject)
                .map { ReleaseAsset(it.getString("name"), it.getString("downloadUrl")) }
                .firstOrNull { it.name.endsWith(".apk") }
            prefs.edit()
                .putString(key(betaOptIn, "latestVersion"), latest?.getString("version") ?: current)
                .putLong(key(betaOptIn, "publishedAt"), latest?.optString("publishedAt")?.takeIf { it.isNotBlank() }?.let { Instant.parse(it).toEpochMilli() } ?: 0L)
                .putString(key(betaOptIn, "releaseUrl"), latest?.optString("url").orEmpty())
                .putString(key(betaOptIn, "releaseNotes"), latest?.optString("notes").orEmpty())
                .putString(key(betaOptIn, "apkName"), apk?.name.orEmpty())
                .putString(key(betaOptIn, "apkDownloadUrl"), apk?.downloadUrl.orEmpty())
                .putLong(key(betaOptIn, "checkedAt"), now)
                .apply()
            runCatching { parsePolicy(JSONObject(get("/v1/app/cloud-service-policy")), current, now) }
                .onSuccess { policy ->
                    prefs.edit()
                        .putBoolean("policyKnown", true)
                        .putBoolean("policyEnabled", policy.enabled)
                        .putString("policyMinimumVersion", policy.access.minimumVersion)
                        .putString("policyMessage", policy.access.message)
                        .putLong("policyCheckedAt", policy.checkedAt)
                        .apply()
                }
                .onFailure { OmniLog.w(TAG, "Cloud-service policy check failed: ${it.message}") }
        }
        readState(context, current, betaOptIn)
    }

    /** The kept state for the track; access is allowed unless a known, enabled policy needs a newer version. */
    fun readState(context: Context, currentVersion: String, betaOptIn: Boolean): AppUpdateState {
        val prefs = prefs(context)
        fun text(name: String) = prefs.getString(key(betaOptIn, name), "").orEmpty()
        val latest = text("latestVersion").ifEmpty { currentVersion }
        val policyKnown = prefs.getBoolean("policyKnown", false)
        val policyEnabled = prefs.getBoolean("policyEnabled", false)
        val minimum = prefs.getString("policyMinimumVersion", "").orEmpty()
        return AppUpdateState(
            currentVersion = currentVersion,
            latestVersion = latest,
            hasUpdate = compareVersions(latest, currentVersion) > 0,
            checkedAt = prefs.getLong(key(betaOptIn, "checkedAt"), 0L),
            publishedAt = prefs.getLong(key(betaOptIn, "publishedAt"), 0L),
            releaseUrl = text("releaseUrl"),
            releaseNotes = text("releaseNotes"),
            apkName = text("apkName"),
            apkDownloadUrl = text("apkDownloadUrl"),
            cloudServicePolicyKnown = policyKnown,
            cloudServicePolicyEnabled = policyEnabled,
            cloudServiceAccessAllowed = !policyKnown || !policyEnabled || compareVersions(currentVersion, minimum) >= 0,
            cloudServiceMinimumVersion = minimum,
            cloudServicePolicyMessage = prefs.getString("policyMessage", "").orEmpty(),
            cloudServicePolicyCheckedAt = prefs.getLong("policyCheckedAt", 0L),
        )
    }

    fun currentVersion(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()

    fun isBetaOptIn(context: Context): Boolean = prefs(context).getBoolean("betaOptIn", false)

    /** Downloads the kept release's APK into the cache and hands it to the system installer. */
    suspend fun installLatestApk(context: Context): ExternalApkInstallResult = withContext(Dispatchers.IO) {
        val state = readState(context, currentVersion(context), isBetaOptIn(context))
        check(state.apkDownloadUrl.isNotBlank()) { "没有可安装的新版本，请先检查更新" }
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        val file = File(dir, state.apkName.substringAfterLast('/').ifBlank { "update.apk" })
        OkHttpManager.enqueue(Request.Builder().url(state.apkDownloadUrl).build()).use { response ->
            if (!response.isSuccessful) throw IOException("APK download failed: HTTP ${response.code}")
            file.outputStream().use { response.body.byteStream().copyTo(it) }
        }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        withContext(Dispatchers.Main) { context.startActivity(intent) }
        ExternalApkInstallResult(true, "installer_started", "已打开系统安装程序", file.absolutePath)
    }

    private fun parsePolicy(json: JSONObject, current: String, now: Long): ParsedCloudServicePolicy {
        val enabled = json.optBoolean("enabled")
        val minimum = json.optString("minimumVersion")
        val allowed = !enabled || compareVersions(current, minimum) >= 0
        return ParsedCloudServicePolicy(enabled, CloudServiceAccessState(allowed, true, current, minimum, json.optString("message")), now)
    }

    private suspend fun get(path: String): String =
        OkHttpManager.enqueue(Request.Builder().url(OmniAccount.baseUrl + path).build()).use { response ->
            if (!response.isSuccessful) throw IOException("$path: HTTP ${response.code}")
            response.body.string()
        }

    /** x.y.z is stable, x.y.z-beta.n beta, anything else unsupported. */
    private fun trackOf(version: String): ReleaseTrack = when {
        Regex("""\d+(\.\d+)*""").matches(version) -> ReleaseTrack.STABLE
        Regex("""\d+(\.\d+)*-beta(\.\d+)?""").matches(version) -> ReleaseTrack.BETA
        else -> ReleaseTrack.UNSUPPORTED
    }

    /** Numeric parts compared in order; on equal numbers a release ranks above its pre-release. */
    private fun compareVersions(a: String, b: String): Int {
        fun numbers(v: String) = v.substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }
        val x = numbers(a)
        val y = numbers(b)
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = compareVersionPart(x, y, i)
            if (d != 0) return d
        }
        return b.contains('-').compareTo(a.contains('-'))
    }

    private fun key(betaOptIn: Boolean, name: String) = (if (betaOptIn) "beta." else "stable.") + name

    private fun prefs(context: Context) = context.getSharedPreferences("app_update", Context.MODE_PRIVATE)
}
