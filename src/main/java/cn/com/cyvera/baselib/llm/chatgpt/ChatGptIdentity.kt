package cn.com.cyvera.baselib.llm.chatgpt

/** The account a verified ID token names: its subject and, when given, its e-mail. */
internal data class ChatGptIdentity(val subject: String, val email: String?)
