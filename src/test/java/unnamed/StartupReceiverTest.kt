/*
 * Sends the boot broadcast after starting the host with and without device ownership. MainActivity
 * must start only when the app owns the device, and the owner property is cleared after each test.
 */
package unnamed

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartupReceiverTest {
	private fun bootAs(owner: Boolean): String {
		System.setProperty("owner", "$owner")
		val app = RuntimeEnvironment.getApplication()
		startHost(app)
		return boot(app)
	}

	@After
	fun clear() {
		System.clearProperty("owner")
	}

	@Test
	fun bootStartsTheAppOnlyWhenItOwnsTheDevice() {
		assertEquals("com.c4ch3d.hub.MainActivity", bootAs(true))
	}

	@Test
	fun bootStartsNothingOtherwise() {
		assertEquals("none", bootAs(false))
	}
}
