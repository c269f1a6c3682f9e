/*
 * Runs prepareStartup on the IO dispatcher, then calls the callback on the main thread, so the
 * callback starts only after preparation finishes.
 */
package unnamed

import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

typealias StartupCallback = () -> Unit

/** Starts the app when the device boots, if the app is the device's owner. */
class StartupReceiver : BroadcastReceiver() {
	override fun onReceive(context: Context, intent: Intent) {
		val pending = goAsync()
		val enabled = context.getSystemService(DevicePolicyManager::class.java).isDeviceOwnerApp(context.packageName)
		CoroutineScope(Dispatchers.Default).launch {
			StartupCoroutine(this@StartupReceiver, context, enabled, pending::finish).run(this)
		}
	}
}

/** When enabled, starts the app's launch activity in a new task; otherwise starts nothing. */
fun prepareStartup(context: Context, enabled: Boolean) {
	if (!enabled) return
	val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
	context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

private class StartupCoroutine(
	private val receiver: StartupReceiver,
	private val context: Context,
	private val enabled: Boolean,
	private val callback: StartupCallback
) {
	suspend fun run(scope: CoroutineScope) {
		withContext(Dispatchers.IO) {
			prepareStartup(context, enabled)
		}
		withContext(Dispatchers.Main) {
			callback()
		}
	}
}
