package cn.com.cyvera.baselib.llm.chatgpt

/** Keeps one ChatGPT registration (client id, identity and tokens) per provider profile. */
interface ChatGptCredentialStore {
    fun read(profileId: String): ChatGptRegistration?

    fun write(profileId: String, registration: ChatGptRegistration)

    fun remove(profileId: String)

    /** This install's agent host id, sent to the sign-in server as ext_agent_host_id. */
    fun derivedClientId(): String

    /**
     * Runs a storage step. A stored value in a bad format keeps its own code; any other failure
     * becomes secure_storage_unavailable.
     */
    fun <T> safely(block: () -> T): T = try {
        block()
    } catch (error: ChatGptOAuthException) {
        throw error
    } catch (_: Exception) {
        throw ChatGptOAuthException(
            "secure_storage_unavailable",
            "Secure storage for ChatGPT sign-in is unavailable. Please try again."
        )
    }
}
