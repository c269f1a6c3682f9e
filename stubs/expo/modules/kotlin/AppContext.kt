// Stand-in for Expo's AppContext: what the host hands each module.
package expo.modules.kotlin

import android.content.Context
import com.facebook.react.bridge.ReactApplicationContext

class AppContext(val reactContext: ReactApplicationContext?) {
	/** The host's reference to the Android context; f() gives it, or null once it is gone. */
	@JvmField
	val b = ContextReference(reactContext)

	class ContextReference(private val context: Context?) {
		fun f() = context
	}
}
