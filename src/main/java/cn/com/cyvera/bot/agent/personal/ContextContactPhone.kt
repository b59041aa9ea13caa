package cn.com.cyvera.bot.agent.personal

/** One phone number of a contact, with its type as the contacts provider labels it (e.g. "mobile"). */
internal data class ContextContactPhone(
    val number: String,
    val type: String?,
)
