package cn.com.cyvera.bot.terminal

import android.content.ComponentName
import android.os.Looper
import com.rk.settings.Preference
import com.rk.terminal.runtime.TerminalDistribution
import com.rk.terminal.service.SessionService
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.RootfsMirror

/** What the terminal tests share: the rootfs mirror stand-in, an installed distribution, the session service. */
object TerminalTestSupport {
    private val mirror by lazy { RootfsMirror.start(0) }

    /** Points the app's rootfs download setting at the mirror, at the given path. */
    fun pointAtMirror(path: String = "{id}.tar.gz") =
        Preference.setString("terminal_rootfs_url", "http://127.0.0.1:${mirror.address.port}/$path")

    fun install(spec: TerminalDistribution.Spec = TerminalDistribution.alpine) {
        pointAtMirror()
        val result = runBlocking { EmbeddedTerminalInitCoordinator.prepareDistribution(RuntimeEnvironment.getApplication(), spec) }
        assertTrue(result.toString(), result.success)
    }

    /** Plays Android's part in binding the session service, which Robolectric does not create itself. */
    fun bindSessionService() {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.setupService(SessionService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, SessionService::class.java), service.onBind(null))
    }

    /** Runs the block off the main thread while the main looper runs, as it would on a device. */
    fun <T> onWorker(block: suspend () -> T): T {
        val future = CompletableFuture.supplyAsync { runBlocking { block() } }
        idleUntil(120_000) { future.isDone }
        return future.get()
    }

    fun idleUntil(timeoutMillis: Long, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }
}
