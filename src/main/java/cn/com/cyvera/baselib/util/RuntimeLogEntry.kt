/*
 * Holds one runtime log record that Gson reads under either its full field names or one-letter
 * alternates.
 */
package cn.com.cyvera.baselib.util

import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * All parameters have defaults, so absent JSON fields keep a random id, the current time and INFO
 * level.
 */
data class RuntimeLogEntry(
    @SerializedName(value = "id", alternate = ["a"])
    val id: String = UUID.randomUUID().toString(),
    @SerializedName(value = "createdAt", alternate = ["b"])
    val createdAt: Long = System.currentTimeMillis(),
    @SerializedName(value = "level", alternate = ["c"])
    val level: String = "INFO",
    @SerializedName(value = "tag", alternate = ["d"])
    val tag: String = "",
    @SerializedName(value = "message", alternate = ["e"])
    val message: String = "",
    @SerializedName(value = "stackTrace", alternate = ["f"])
    val stackTrace: String? = null,
    @SerializedName(value = "isCrash", alternate = ["g"])
    val isCrash: Boolean = false
) {
    /**
     * Keys use the primary names in declaration order.
     */
    fun toMap(): LinkedHashMap<String, Any?> = linkedMapOf(
        "id" to id,
        "createdAt" to createdAt,
        "level" to level,
        "tag" to tag,
        "message" to message,
        "stackTrace" to stackTrace,
        "isCrash" to isCrash
    )
}
