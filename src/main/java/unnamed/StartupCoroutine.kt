/*
 * Runs prepareStartup on the IO dispatcher, then calls the callback on the main thread, so the
 * callback starts only after preparation finishes.
 */
package unnamed

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
