/*
 * Uploads one prompt attachment and records its id, pairing uploads with attachments by position.
 */
package cn.com.cyvera.bot.agent.runtime

import java.io.File

private suspend fun uploadPromptAttachment(
    runtime: NaCloudRuntime,
    connection: NaCloudConnection,
    attachments: List<Map<String, Any?>>,
    attachmentIds: MutableList<String>,
    uploadOwner: Map<String, String>,
    uploadId: String,
    temporaryFile: File,
    throwIfCancelled: () -> Unit,
) {
    // The attachment is picked by how many ids are recorded so far, so calls must follow
    // attachment order.
    val attachment = attachments[attachmentIds.size]
    // For example, "attachment-abc" is recorded as "abc", cut to 36 characters.
    attachmentIds += uploadId.removePrefix("attachment-").take(36)
    // Values not shaped like type/subtype fall back to a generic binary type.
    val mime = attachment["mimeType"]?.toString()
        ?.takeIf { value -> "[a-zA-Z0-9.+_-]+/[a-zA-Z0-9.+_-]+".toRegex().matches(value) }
        ?: "application/octet-stream"
    naUploadAttachment(
        connection,
        runtime.client,
        uploadId,
        temporaryFile,
        throwIfCancelled,
        uploadOwner + ("mimeType" to mime),
    )
}
