package cn.com.cyvera.baselib.llm

import cn.com.cyvera.baselib.account.AccountAiSettings

/**
 * Keeps the app's platform AI route in step with the account's AI settings: synchronize takes the
 * settings the cloud gave, deactivate drops them when the account leaves.
 */
object PlatformAiProvisioner {
    @Volatile
    var settings: AccountAiSettings? = null
        private set

    suspend fun synchronize(settings: AccountAiSettings) {
        this.settings = settings
    }

    fun deactivate() {
        settings = null
    }
}
