package cn.com.cyvera.baselib.llm

/**
 * The app's own official service, provisioned for a signed-in account (PlatformAiProvisioner).
 */
object OmniOfficialProvider {
    const val PROFILE_ID = "omni-official"

    fun isOfficialProfile(profileId: String?): Boolean = profileId?.trim() == PROFILE_ID
}
