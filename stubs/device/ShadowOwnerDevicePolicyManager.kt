// Device stand-in: what Robolectric's DevicePolicyManager leaves out for the device owner:
// setTime keeps the clock it is given, setGlobalSetting writes the global setting,
// clearDeviceOwnerApp gives up ownership.
package device

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.util.ReflectionHelpers

@Implements(DevicePolicyManager::class)
class ShadowOwnerDevicePolicyManager : ShadowDevicePolicyManager() {
	/** The wall-clock time last set, in milliseconds since the epoch. */
	var time: Long? = null

	@Implementation
	fun setTime(admin: ComponentName, millis: Long): Boolean {
		time = millis
		return true
	}

	@Implementation
	fun setGlobalSetting(admin: ComponentName, setting: String, value: String) {
		Settings.Global.putString(RuntimeEnvironment.getApplication().contentResolver, setting, value)
	}

	@Implementation
	fun clearDeviceOwnerApp(packageName: String) {
		if (isDeviceOwnerApp(packageName)) {
			ReflectionHelpers.setStaticField(ShadowDevicePolicyManager::class.java, "deviceOwner", null)
		}
	}
}
