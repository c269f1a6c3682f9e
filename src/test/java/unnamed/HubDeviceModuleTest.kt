/*
 * Checks HubDevice in a Robolectric device, both with and without device ownership. Each test sets
 * its system properties before it builds the module, because startHost and the media provider read
 * them as they start. The After method removes them so the next test starts from a plain device. A
 * shadow of the installer session records the bytes that installApk writes and commits.
 */
package unnamed

import android.app.admin.DevicePolicyManager
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.provider.Settings
import device.ShadowOwnerDevicePolicyManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPackageInstaller
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FilterOutputStream
import java.util.TimeZone
import kotlin.io.path.createTempDirectory

@RunWith(RobolectricTestRunner::class)
class HubDeviceModuleTest {
	private val app = RuntimeEnvironment.getApplication()

	/**
	 * Sets owner and the extra properties first, then starts the host, so that they take effect.
	 * It returns the module's bound call function.
	 */
	private fun hub(owner: Boolean, vararg properties: Pair<String, String>): (String, List<Any?>) -> Any? {
		System.setProperty("owner", "$owner")
		properties.forEach { System.setProperty(it.first, it.second) }
		val module = startHost(app).getValue("HubDevice")
		return module::call
	}

	@After
	fun clear() = listOf("owner", "storage", "bootCount").forEach { System.clearProperty(it) }

	@Test
	fun ownerSetsVolumeClockAndZoneThenReleases() {
		val call = hub(true)
		assertEquals(true, call("isDeviceOwner", listOf()))
		// 4.9 arrives as a Double like any JSON number, and volume reads back 4.0, so the level is
		// cut to the whole step rather than rounded.
		call("setVolume", listOf("music", 4.9))
		assertEquals(4.0, call("volume", listOf("music")))
		assertEquals("ERR_VOLUME_NAME", codeOf { call("volume", listOf("loud")) })
		call("setTime", listOf(1.7e12))
		val policy = Shadow.extract<ShadowOwnerDevicePolicyManager>(app.getSystemService(DevicePolicyManager::class.java))
		assertEquals(1_700_000_000_000L, policy.time)
		call("setTimeZone", listOf("Asia/Tokyo"))
		assertEquals("Asia/Tokyo", policy.timeZone)
		assertEquals("Asia/Tokyo", call("timeZone", listOf()))
		call("setAdb", listOf(true))
		assertEquals(true, call("adbEnabled", listOf()))
		TimeZone.setDefault(null)
		call("release", listOf())
		assertEquals(false, call("isDeviceOwner", listOf()))
	}

	@Test
	fun notOwnerIsRefused() {
		val call = hub(false)
		listOf("volume" to listOf("music"), "setTime" to listOf(0.0), "setTimeZone" to listOf("UTC"), "setAdb" to listOf(true)).forEach {
			assertEquals("ERR_NOT_OWNER", codeOf { call(it.first, it.second) })
		}
	}

	@Test
	fun appsUptimeAndBootCount() {
		// Without a bootCount property the global setting is absent, so reading it throws
		// SettingNotFoundException instead of giving a default.
		assertThrows(Settings.SettingNotFoundException::class.java) { hub(false)("bootCount", listOf()) }
		val call = hub(false, "bootCount" to "4")
		assertEquals("Hub", (call("otherApps", listOf()) as Map<*, *>)["com.c4ch3d.hub"])
		assertEquals(true, call("elapsedRealtime", listOf()) as Long >= 0)
		assertEquals(4, call("bootCount", listOf()))
	}

	@Test
	fun oldFramePhotosOnlyUnderTheirFolder() {
		val storage = createTempDirectory().toFile()
		// Both a.jpg and b.jpg are indexed by the media provider, but only a.jpg, under
		// Pictures/OldFrame, may come back.
		val photo = File(storage, "Pictures/OldFrame/a.jpg").apply { parentFile.mkdirs(); writeText("a") }
		File(storage, "Pictures/b.jpg").writeText("b")
		val call = hub(false, "storage" to storage.path)
		assertEquals(listOf(photo.path), call("oldFramePhotos", listOf()))
	}

	/**
	 * Stands in for the installer session. It copies every byte written into the companion's
	 * written buffer and snapshots that buffer as committed on commit, so the test can compare it
	 * with the APK.
	 */
	@Implements(PackageInstaller.Session::class)
	class KeptSession : ShadowPackageInstaller.ShadowSession() {
		@Implementation
		public override fun openWrite(name: String, offset: Long, length: Long) =
			object : FilterOutputStream(super.openWrite(name, offset, length)) {
				// Only the single-byte write is overridden. FilterOutputStream's array writes loop
				// through it, so every byte lands in written and none reaches the wrapped stream.
				override fun write(b: Int) = written.write(b)
			}

		@Implementation
		public override fun commit(statusReceiver: IntentSender) {
			committed = written.toByteArray()
			super.commit(statusReceiver)
		}
	}

	@Test
	@Config(shadows = [KeptSession::class])
	fun installApkCommitsTheApk() {
		val apk = File.createTempFile("app", ".apk").apply { writeBytes(byteArrayOf(1, 2, 3)) }
		hub(true)("installApk", listOf("file://${apk.path}"))
		assertArrayEquals(apk.readBytes(), committed)
	}

	/**
	 * Kept in the companion because Robolectric creates the shadow itself, so the test holds no
	 * reference to it.
	 */
	companion object {
		val written = ByteArrayOutputStream()
		var committed: ByteArray? = null
	}
}
