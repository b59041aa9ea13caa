package cn.com.cyvera.baselib.llm.chatgpt

/**
 * What a caller chose a ChatGPT profile under: the profile and the account revision it saw.
 * ChatGptOAuthCoordinator.accessToken refuses the token when the account changed since.
 */
interface ProtocolProfileSelectionContext {
    val profileId: String
    val accountRevision: Long
}
