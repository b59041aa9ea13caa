package cn.com.cyvera.bot.agent.personal

/** Changes to apply to a contact. */
internal data class ContactPatch(
    val name: String?,
    val phones: List<ContextContactPhone>?,
    val emails: List<String>?,
    val organization: String?,
    val jobTitle: String?,
    val addresses: List<String>?,
)
