package cn.com.cyvera.baselib.permission

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Asks for runtime permissions from any context: this transparent activity shows the system dialog
 * and reports to the callback whether every permission was granted.
 */
class PermissionRequest : ComponentActivity() {
    private val launcher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        pending.remove(intent.getIntExtra(EXTRA_ID, 0))?.invoke(result.isNotEmpty() && result.values.all { it })
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) launcher.launch(intent.getStringArrayExtra(EXTRA_PERMISSIONS) ?: emptyArray())
    }

    companion object {
        private const val EXTRA_ID = "request_id"
        private const val EXTRA_PERMISSIONS = "permissions"
        private val pending = ConcurrentHashMap<Int, (Boolean) -> Unit>()
        private val ids = AtomicInteger()

        fun requestPermissions(context: Context, permissions: Array<String>, callback: (Boolean) -> Unit) {
            if (permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
                callback(true)
                return
            }
            val id = ids.incrementAndGet()
            pending[id] = callback
            context.startActivity(
                Intent(context, PermissionRequest::class.java)
                    .putExtra(EXTRA_ID, id)
                    .putExtra(EXTRA_PERMISSIONS, permissions)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
