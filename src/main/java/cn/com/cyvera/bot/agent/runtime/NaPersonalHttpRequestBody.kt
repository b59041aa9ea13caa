/*
 * Forwards content type, length and bytes to another OkHttp request body but always reports
 * one-shot, so OkHttp will not replay it.
 */
package cn.com.cyvera.bot.agent.runtime

import okhttp3.RequestBody
import okio.BufferedSink

class NaPersonalHttpRequestBody(
    private val delegate: RequestBody
) : RequestBody() {
    override fun contentType() = delegate.contentType()
    override fun contentLength() = delegate.contentLength()
    override fun isOneShot() = true
    override fun writeTo(sink: BufferedSink) = delegate.writeTo(sink)
}
