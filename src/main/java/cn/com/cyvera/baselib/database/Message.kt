package cn.com.cyvera.baselib.database

/**
 * Plain data class with no Room annotations, so no table is declared for it.
 */
data class Message(
    val id: Long,
    val messageId: String,
    val type: Int,
    val user: Int,
    val content: String,
    val createdAt: Long,
    val updatedAt: Long
)
