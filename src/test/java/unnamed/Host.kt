package unnamed

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import com.facebook.react.bridge.ReactApplicationContext
import device.AndroidKeyStoreProvider
import device.MediaFilesProvider
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The host's part: installs the device stand-ins, applies the device's state from system
 * properties (owner, bootCount) and creates the modules that expo-module.config.json names.
 */
fun startHost(app: Application): Map<String, ModuleDefinitionData> {
	AndroidKeyStoreProvider.install()
	Robolectric.setupContentProvider(MediaFilesProvider::class.java, MediaStore.AUTHORITY)
	if (System.getProperty("owner") == "true") {
		shadowOf(app.getSystemService(DevicePolicyManager::class.java))
			.setDeviceOwner(ComponentName(app, "com.c4ch3d.hub.HubAdminReceiver"))
	}
	System.getProperty("bootCount")?.toIntOrNull()?.let {
		Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, it)
	}
	val names = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
	return (0 until names.length()).map { index ->
		val module = Class.forName(names.getString(index)).getDeclaredConstructor().newInstance() as Module
		module.appContext = AppContext(ReactApplicationContext(app))
		module.definition()
	}.associateBy { it.name }
}

/** Sends the real boot broadcast and gives the class of the activity it started, or "none". */
fun boot(app: Application): String {
	app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
	repeat(50) {
		shadowOf(Looper.getMainLooper()).idle()
		shadowOf(app).nextStartedActivity?.let { return it.component!!.className }
		Thread.sleep(20)
	}
	return "none"
}

/** The code of the CodedException that block throws, or null when it throws none. */
fun codeOf(block: () -> Any?) = try {
	block()
	null
} catch (e: CodedException) {
	e.code
}
