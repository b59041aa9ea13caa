/*
 * Turns a Flutter method call into an OkHttp request and sends the outcome back over the channel.
 * handleSendRequest reads the call arguments and launches a coroutine in mainJob. Inside it,
 * buildRequest is called, the request is sent through OkHttpManager.enqueue, and the reply is
 * either the status code, body text and headers or an error. buildRequest uses the content-type
 * header to choose between a multipart upload and a plain request, then adds the query parameters,
 * headers and method. mainJob is lateinit and must be assigned before handleSendRequest runs.
 */
package cn.com.cyvera.bot.ui.channel

import cn.com.cyvera.baselib.http.OkHttpManager
import cn.com.cyvera.baselib.util.OmniLog

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTP 渠道
 * 
 * 提供 HTTP 网络请求能力，支持 JSON 和 multipart 文件上传
 * 使用 OkHttp + Coroutines 实现异步网络请求
 */
class HttpChannel {
    /**
     * Scope in which every request coroutine is launched; reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mainJob: CoroutineScope

    /**
     * 构建 HTTP 请求对象
     * @param url 请求 URL
     * @param method HTTP 方法（GET, POST, PUT, PATCH, DELETE）
     * @param headers 请求头
     * @param params 查询参数
     * @param body 请求体（JSON 或纯文本字符串）
     * @param filePaths 文件路径列表（用于 multipart 上传）
     * @return OkHttp Request 对象
     */
    fun buildRequest(
        url: String,
        method: String,
        headers: Map<*, *>?,
        params: Map<*, *>?,
        body: String?,
        filePaths: List<*>?
    ): Request {
        // Defaults are GET with no body; only the multipart branch or a recognised method name
        // changes them.
        var httpMethod = "GET"
        var requestBody: RequestBody? = null
        var isMultipartRequest = false

        // 如果提供了文件列表且不为空，则尝试构建 multipart 请求
        if (filePaths != null && filePaths.isNotEmpty()) {
            // 检查 content-type 是否为 multipart/form-data
            var isMultipartFormData = false
            // Only the first header whose key matches content-type ignoring case is checked, and
            // non-String entries are skipped; for example "Content-Type: multipart/form-data;
            // boundary=x" sets the flag to true.
            if (headers != null) {
                for ((key, value) in headers) {
                    if (key is String && value is String) {
                        if (key.equals("content-type", ignoreCase = true)) {
                            isMultipartFormData = value.contains("multipart/form-data")
                            break
                        }
                    }
                }
            }

            // When files are given but the content-type is not multipart, the files are ignored
            // and the request falls through to the plain path below.
            if (isMultipartFormData) {
                // 构建 multipart 请求体
                val multipartBodyBuilder = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)

                // 每个存在的文件作为一个名为 files 的表单部分
                filePaths.forEach { filePathStr ->
                    if (filePathStr is String) {
                        val file = File(filePathStr)
                        if (file.exists()) {
                            val fileBody = file.asRequestBody("image/*".toMediaTypeOrNull())
                            multipartBodyBuilder.addPart(
                                MultipartBody.Part.createFormData(
                                    "files",
                                    file.name,
                                    fileBody
                                )
                            )
                        }
                    }
                }

                // 没有任何可用文件时 build() 会抛出异常
                requestBody = multipartBodyBuilder.build()
                // A multipart upload is always sent as POST, whatever method the caller passed.
                httpMethod = "POST"
                isMultipartRequest = true
            }
        }

        // For example, "patch" becomes PATCH, while "HEAD" stays GET.
        if (!isMultipartRequest) {
            // 仅识别常用 HTTP 方法，其余按 GET 处理
            when (val upperMethod = method.uppercase()) {
                "GET", "PUT", "POST", "PATCH", "DELETE" -> httpMethod = upperMethod
            }

            // A body built here for a GET is never attached, because the GET branch below calls
            // get().
            if (body != null) {
                // 检查 content-type 是否为 application/json
                var isJsonContentType = false
                if (headers != null) {
                    for ((key, value) in headers) {
                        if (key is String && value is String) {
                            if (key.equals("content-type", ignoreCase = true)) {
                                isJsonContentType = value.contains("application/json")
                                break
                            }
                        }
                    }
                }

                // With a null media type the body declares no type of its own, so the caller's
                // content-type header is the only one declared.
                if (isJsonContentType) {
                    // 对于 JSON 请求，直接使用原始 JSON 字符串
                    requestBody = body.toRequestBody(null)
                } else {
                    // 对于其他类型请求体，使用 text/plain
                    requestBody = body.toRequestBody("text/plain".toMediaTypeOrNull())
                }
            }
        }

        // 构建查询参数
        val urlBuilder = url.toHttpUrl().newBuilder()
        // toHttpUrl above throws on a malformed URL, and handleSendRequest catches it; values that
        // are not Strings, such as numbers, are dropped, and the rest are encoded and appended
        // after any query already in the URL.
        params?.forEach { (key, value) ->
            if (key is String && value is String) {
                urlBuilder.addQueryParameter(key, value)
            }
        }

        // 构建请求对象
        val requestBuilder = Request.Builder().url(urlBuilder.build())

        // 添加请求头
        headers?.forEach { (key, value) ->
            if (key is String && value is String) {
                // header() replaces an earlier value with the same name, so a name given twice
                // keeps only the last value.
                requestBuilder.header(key, value)
            }
        }

        // 设置请求方法和请求体
        when (httpMethod) {
            "GET" -> requestBuilder.get()
            "POST" -> requestBuilder.post(
                requestBody ?: RequestBody.create(
                    null,
                    ByteArray(0)
                )
            )

            "PUT" -> requestBuilder.put(
                requestBody ?: RequestBody.create(
                    null,
                    ByteArray(0)
                )
            )

            "DELETE" -> requestBuilder.delete(
                requestBody ?: RequestBody.create(
                    null,
                    ByteArray(0)
                )
            )

            "PATCH" -> requestBuilder.patch(
                requestBody ?: RequestBody.create(
                    null,
                    ByteArray(0)
                )
            )
        }

        // POST, PUT, DELETE and PATCH fall back to an empty body with no media type when none was
        // built, since post, put and patch need a non-null body.
        return requestBuilder.build()
    }

    /**
     * 发送 HTTP 请求
     * 支持 JSON 和 multipart 文件上传
     * @param call MethodCall 包含请求参数
     * @param result MethodChannel.Result 用于返回响应结果
     */
    fun handleSendRequest(call: MethodCall, result: MethodChannel.Result) {
        // The argument keys are "header" and "files"; url and method are force-unwrapped inside
        // the coroutine, so a missing one throws NullPointerException there and is reported as
        // NETWORK_ERROR.
        val url = call.argument<String>("url")
        val method = call.argument<String>("method")
        val headers = call.argument<Map<*, *>>("header")
        val params = call.argument<Map<*, *>>("params")
        val body = call.argument<String>("body")
        val filePaths = call.argument<List<*>>("files")
        // The call returns at once, and the result is delivered later from the coroutine.
        mainJob.launch {
            try {
                val request = buildRequest(
                    url!!,
                    method!!,
                    headers,
                    params,
                    body,
                    filePaths
                )
                val response = OkHttpManager.enqueue(request)
                // string() reads the whole body into memory; the value is null when the response
                // has no body.
                val responseBody = response.body?.string()
                val responseHeaders = mutableMapOf<String, String>()
                // Header names that repeat collapse to their last value, because the map is keyed
                // by name.
                response.headers.forEach { (name, value) ->
                    responseHeaders[name] = value
                }

                // Example reply: {statusCode=200, body="{...}",
                // headers={Content-Type=application/json}}.
                val resultMap = mapOf(
                    "statusCode" to response.code,
                    "body" to responseBody,
                    "headers" to responseHeaders
                )
                // Replies are switched to the main thread because Flutter channel results must be
                // sent on the platform thread.
                withContext(Dispatchers.Main) {
                    result.success(resultMap)
                }
            } catch (e: Exception) {
                // Catches exceptions from argument unwrapping, request building, sending and
                // reading the response.
                OmniLog.e("HttpChannel", "Network request failed", e)
                withContext(Dispatchers.Main) {
                    // Every failure uses the code NETWORK_ERROR, even a bad argument, with the
                    // message and toString() as details.
                    result.error(
                        "NETWORK_ERROR",
                        e.message,
                        e.toString()
                    )
                }
            }
        }
    }
}
