package cn.com.cyvera.bot

import android.app.Application
import cn.com.cyvera.baselib.privileged.PrivilegedCapabilityManager
import cn.com.cyvera.baselib.database.DatabaseHelper
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** The application: it keeps the one instance and runs the start-up work. */
class App : Application() {
    /** Start-up work that runs past onCreate. */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        instance = this
        com.rk.libcommons.application = this
        MMKV.initialize(this)
        PrivilegedCapabilityManager.get(this).initialize()
        DatabaseHelper.init(this)
        appScope.launch { cleanLegacyAcpStreamEvents(this@App) }
    }

    companion object {
        private lateinit var instance: App

        @JvmStatic
        fun getInstance(): App = instance
    }
}
