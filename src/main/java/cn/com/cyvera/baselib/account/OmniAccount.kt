package cn.com.cyvera.baselib.account

import android.content.Context
import cn.com.cyvera.baselib.llm.PlatformAiProvisioner

/**
 * The app's account on the maker's cloud, configured once at start with the cloud's base URL and
 * the provider of the cloud-service access state (the app's version policy).
 */
object OmniAccount {
    @Volatile
    private var configured: AccountRepository? = null
    private var cloudServiceAccessProvider: () -> CloudServiceAccessState = { CloudServiceAccessState() }

    /** The account cloud's base URL, without a trailing slash. */
    @Volatile
    var baseUrl: String = ""
        private set

    fun configure(context: Context, baseUrl: String, cloudServiceAccessProvider: () -> CloudServiceAccessState) {
        this.baseUrl = baseUrl.trimEnd('/')
        this.cloudServiceAccessProvider = cloudServiceAccessProvider
        configured = AccountRepository(
            AccountRemoteClient(this.baseUrl),
            AccountTokenStore(context.applicationContext),
            cloudServiceAccessProvider,
        )
    }

    fun isConfigured(): Boolean = configured != null

    fun repository(): AccountRepository = configured ?: throw IllegalStateException("OmniAccount is not configured")

    fun configuredCloudServiceAccessProvider(): () -> CloudServiceAccessState = cloudServiceAccessProvider

    /** How AI requests go now: the synced AI settings, with the session's token for the platform. */
    fun currentAiRequestAccess(): AiRequestAccess {
        val settings = PlatformAiProvisioner.settings
        val tokens = configured?.let { synchronized(it.sessionLock) { it.tokenStore.read() } }
        return AiRequestAccess(
            mode = settings?.mode,
            platformGatewayUrl = settings?.platformGatewayUrl,
            bearerToken = tokens?.accessToken,
            unavailableReason = if (settings?.mode == AiAccessMode.PLATFORM && tokens == null) "请先登录账号" else null,
        )
    }
}
