/*
 * Exposes a native Expo module named "HubDevice" to JavaScript for stream volumes, installed apps,
 * photo paths under a Pictures/OldFrame folder, uptime and boot count, time zone and the ADB
 * setting. Each call reaches Android through reactContext, which throws ERR_NO_CONTEXT while the
 * React context is missing. Volume, time, time-zone and ADB calls first pass requireDeviceOwner.
 * Clock, zone and ADB changes go through DevicePolicyManager on behalf of adminComponent; clock and
 * zone use the dedicated API on Android 11 and later and a global-setting write before that.
 */
package unnamed

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.util.TimeZone

/**
 * Maps the stream names JavaScript passes to AudioManager constants; any other name makes volume
 * and setVolume throw ERR_VOLUME_NAME.
 */
private val volumes by lazy(LazyThreadSafetyMode.PUBLICATION) {
	mapOf(
		"ring" to AudioManager.STREAM_RING,
		"music" to AudioManager.STREAM_MUSIC,
		"voiceCall" to AudioManager.STREAM_VOICE_CALL,
		"system" to AudioManager.STREAM_SYSTEM,
		"notification" to AudioManager.STREAM_NOTIFICATION,
		"bluetoothSco" to AudioManager.STREAM_BLUETOOTH_SCO
	)
}

class HubDeviceModule : Module() {
	/**
	 * Evaluated on every access rather than cached, so it fails only while the context is absent.
	 */
	private val reactContext: ReactApplicationContext
		get() = appContext.reactContext
			?: throw CodedException("ERR_NO_CONTEXT", "The app isn't ready", null)

	private val devicePolicyManager: DevicePolicyManager
		@SuppressLint("NewApi", "WrongConstant")
		get() = reactContext.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

	/**
	 * runCatching turns any failure, including a missing context, into false, so the isDeviceOwner
	 * function returns a boolean instead of throwing.
	 */
	private val isDeviceOwner
		get() = runCatching {
			devicePolicyManager.isDeviceOwnerApp(reactContext.packageName)
		}.getOrElse { false }

	private val adminComponent
		get() = ComponentName(reactContext.packageName, "com.c4ch3d.hub.HubAdminReceiver")

	override fun definition() = ModuleDefinition {
		Name("HubDevice")

		Function("isDeviceOwner") { isDeviceOwner }

		Function("volume") { volumeName: String ->
			requireDeviceOwner()
			// The Int stream index becomes a Double so JavaScript receives a number.
			reactContext.getSystemService(AudioManager::class.java)
				.getStreamVolume(
					volumes[volumeName]
						?: throw CodedException("ERR_VOLUME_NAME", "Unknown volume \"$volumeName\"", null)
				).toDouble()
		}
		// level is truncated toward zero, so 4.9 sets index 4; flags 0 asks for no volume UI.
		Function("setVolume") { volumeName: String, level: Double ->
			requireDeviceOwner()
			reactContext.getSystemService(AudioManager::class.java)
				.setStreamVolume(
					volumes[volumeName]
						?: throw CodedException("ERR_VOLUME_NAME", "Unknown volume \"$volumeName\"", null),
					level.toInt(),
					0
				)
		}

		/**
		 * `package name` to app name.
		 */
		AsyncFunction("otherApps") {
			// Keyed by package name, so keys are unique even when two apps share a label.
			reactContext.packageManager.getInstalledApplications(PackageManager.GET_META_DATA).associate { info ->
				info.packageName!! to reactContext.packageManager.getApplicationLabel(info).toString()
			}
		}

		AsyncFunction("oldFramePhotos") Coroutine { ->
			buildList {
				val contentResolver = reactContext.contentResolver

				// Projects only the file path column and keeps rows whose path contains
				// /Pictures/OldFrame/; a null cursor or no rows yields an empty list.
				@SuppressLint("ObsoleteSdkInt")
				val photosCursor = contentResolver.query(
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL)
					} else {
						MediaStore.Files.getContentUri("external")
					},
					arrayOf(MediaStore.MediaColumns.DATA),
					"${MediaStore.MediaColumns.DATA} LIKE ?",
					arrayOf("%/Pictures/OldFrame/%"),
					null
				) ?: return@buildList

				photosCursor.use {
					if (!photosCursor.moveToFirst()) return@buildList

					do {
						// Index 0 is the path, being the only projected column.
						add(photosCursor.getString(0))
					} while (photosCursor.moveToNext())
				}
			}
		}

		Function("elapsedRealtime") {
			// Milliseconds since boot, counting deep sleep.
			SystemClock.elapsedRealtime()
		}
		Function("bootCount") {
			// getInt without a default throws SettingNotFoundException when the setting is absent.
			Settings.Global.getInt(reactContext.contentResolver, Settings.Global.BOOT_COUNT)
		}

		AsyncFunction("setTime") { value: Double ->
			requireDeviceOwner()
			setAutoTime(false)
			devicePolicyManager.setTime(adminComponent, value.toLong())
		}
		Function("timeZone") {
			TimeZone.getDefault().id
		}
		AsyncFunction("setTimeZone") { value: String ->
			requireDeviceOwner()
			disableAutoTimeZone()
			devicePolicyManager.setTimeZone(adminComponent, value)
			// An ID TimeZone does not recognise resolves to GMT; setDefault updates this process's
			// default at once.
			TimeZone.setDefault(TimeZone.getTimeZone(value))
		}

		Function("adbEnabled") {
			// True only when the stored value is exactly 1.
			Settings.Global.getInt(reactContext.contentResolver, Settings.Global.ADB_ENABLED) == 1
		}
		AsyncFunction("setAdb") { value: Boolean ->
			requireDeviceOwner()
			devicePolicyManager.setGlobalSetting(adminComponent, Settings.Global.ADB_ENABLED, if (value) "1" else "0")
		}

		AsyncFunction("release") {
			devicePolicyManager.clearDeviceOwnerApp(reactContext.packageName)
		}

		// Copies the APK at path (file:// or a plain path) into a new install session and commits
		// it; the device owner installs without a prompt.
		AsyncFunction("installApk") Coroutine { path: String ->
			val installer = reactContext.packageManager.packageInstaller
			val sessionId = installer.createSession(
				PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
			)
			installer.openSession(sessionId).use { session ->
				session.openWrite("app.apk", 0, -1).use { out ->
					File(Uri.parse(path).path ?: path).inputStream().use { it.copyTo(out) }
					session.fsync(out)
				}
				val status = Intent("${reactContext.packageName}.INSTALL_STATUS").setPackage(reactContext.packageName)
				session.commit(
					PendingIntent.getBroadcast(reactContext, sessionId, status, PendingIntent.FLAG_MUTABLE).intentSender
				)
			}
		}
	}

	private fun requireDeviceOwner() {
		if (!isDeviceOwner) {
			throw CodedException("ERR_NOT_OWNER", "Aayoh isn't this device's owner", null)
		}
	}

	private fun setAutoTime(enabled: Boolean) {
		// Android 11 added setAutoTimeEnabled; older releases write the AUTO_TIME global setting
		// as "1" or "0".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			devicePolicyManager.setAutoTimeEnabled(adminComponent, enabled)
		} else {
			devicePolicyManager.setGlobalSetting(adminComponent, Settings.Global.AUTO_TIME, if (enabled) "1" else "0")
		}
	}

	private fun disableAutoTimeZone() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			devicePolicyManager.setAutoTimeZoneEnabled(adminComponent, false)
		} else {
			devicePolicyManager.setGlobalSetting(adminComponent, Settings.Global.AUTO_TIME_ZONE, "0")
		}
	}
}
