package com.rk.terminal.runtime

import android.content.Context
import cn.com.cyvera.baselib.http.OkHttpManager
import com.rk.settings.Preference
import java.io.File
import java.io.IOException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.Response

/**
 * Downloads a distribution's root filesystem archive and unpacks it into <dataDir>/local/<rootfs>. A
 * finished unpack leaves a marker file, so a half-unpacked folder never counts as installed.
 */
object EmbeddedRuntimeInstaller {
    /** One step of a download: the handler's result, or the request to send next after a redirect. */
    sealed interface HttpsCallResult {
        class Complete(val value: Any?) : HttpsCallResult

        class Redirect(val request: Request) : HttpsCallResult
    }

    private const val READY_MARKER = ".omnibot-rootfs-ready"

    fun rootfsDir(context: Context, spec: TerminalDistribution.Spec): File =
        File(context.applicationInfo.dataDir, "local/${spec.rootfsDirectoryName}")

    fun isDistributionInstalled(context: Context, spec: TerminalDistribution.Spec): Boolean =
        File(rootfsDir(context, spec), READY_MARKER).isFile

    fun isCurrentDistributionReady(context: Context): Boolean =
        isDistributionInstalled(context, TerminalDistribution.selected())

    /**
     * The archive's address: the setting "terminal_rootfs_url" ("{id}" in it stands for the distribution's
     * id), or the distribution's official mirror when the setting is blank.
     */
    fun downloadUrl(spec: TerminalDistribution.Spec): String =
        Preference.getString("terminal_rootfs_url", "").ifBlank { spec.downloadUrl }.replace("{id}", spec.id)

    /**
     * Downloads and unpacks the distribution, replacing what was there. onProgress gets the bytes read so
     * far and the total (-1 when the server does not say).
     */
    suspend fun install(context: Context, spec: TerminalDistribution.Spec, onProgress: (Long, Long) -> Unit) =
        withContext(Dispatchers.IO) {
            val archive = File(context.cacheDir, "rootfs-${spec.id}.tar.gz")
            httpsCall(Request.Builder().url(downloadUrl(spec)).build()) { response ->
                if (!response.isSuccessful) throw IOException("终端运行时下载失败：HTTP ${response.code}")
                val total = response.body.contentLength()
                response.body.byteStream().use { input ->
                    archive.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var done = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            done += read
                            onProgress(done, total)
                        }
                    }
                }
            }
            val target = rootfsDir(context, spec)
            val staging = File(target.parentFile, "${target.name}.partial")
            // rm does not follow the links a root filesystem holds, unlike File.deleteRecursively.
            run("rm", "-rf", staging.absolutePath)
            staging.mkdirs()
            run("tar", "-xzf", archive.absolutePath, "-C", staging.absolutePath)
            archive.delete()
            run("rm", "-rf", target.absolutePath)
            if (!staging.renameTo(target)) throw IOException("终端运行时安装失败：无法写入 $target")
            File(target, READY_MARKER).writeText(spec.id)
        }

    private fun run(vararg command: String) {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        if (process.waitFor() != 0) throw IOException("终端运行时解压失败：${command.first()}: $output")
    }

    /** Sends the request, following at most five HTTPS redirects, and returns what the handler made of the answer. */
    private suspend fun <T> httpsCall(request: Request, handler: suspend (Response) -> T): T {
        val client = OkHttpManager.client.newBuilder().followRedirects(false).followSslRedirects(false).build()
        val ref = Ref.ObjectRef<Request>().apply { element = request }
        var redirects = 0
        while (true) {
            val step = client.newCall(ref.element).execute().use { followRedirect(it, redirects, ref, handler) }
            when (step) {
                is HttpsCallResult.Complete -> {
                    @Suppress("UNCHECKED_CAST")
                    return step.value as T
                }
                is HttpsCallResult.Redirect -> {
                    ref.element = step.request
                    redirects++
                }
            }
        }
    }

    /**
     * One answer of a download: handled, or turned into the redirect's next request. ref holds the request
     * that got this answer and index the number of redirects followed so far.
     */
    internal suspend fun followRedirect(
        r: Response,
        index: Int,
        ref: Ref.ObjectRef<Request>,
        function: suspend (Response) -> Any?,
    ): HttpsCallResult {
        val httpResponse = r
        val statusCode = httpResponse.code
        // Any status outside 300–399, errors included, goes to the handler and ends the
        // chain.
        if (statusCode !in 300..399) {
            val result = function(httpResponse)
            return HttpsCallResult.Complete(result)
        }

        val location = httpResponse.header("Location")
        // index acts as a redirect limit here: values of 5 and up are refused, as is a
        // missing or blank Location.
        if (index >= 5 || location.isNullOrBlank()) {
            throw IOException("终端运行时下载重定向无效。")
        }

        // A relative Location is resolved against the current request URL; null means it
        // could not be resolved.
        val redirectUrl = ref.element.url.resolve(location)
        if (redirectUrl == null) {
            throw IOException("终端运行时下载重定向无效。")
        }
        // Only HTTPS targets are followed, so a redirect cannot move the download to plain
        // HTTP.
        if (redirectUrl.scheme != "https") {
            throw IOException("终端运行时下载拒绝非 HTTPS 重定向。")
        }

        // newBuilder keeps the current request's method, headers and body and changes only
        // the URL.
        val builder = ref.element.newBuilder().url(redirectUrl)

        return HttpsCallResult.Redirect(builder.build())
    }
}
