/*
 * Drives TcpSocket against a real server socket, a service list for discovery, temporary files and
 * the in-memory key store. The module is built lazily on the first call, after a test has set any
 * property such as services, and the After method clears that property again.
 */
package unnamed

import android.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class TcpSocketModuleTest {
	private val tcp by lazy { startHost(RuntimeEnvironment.getApplication()).getValue("TcpSocket") }

	private fun call(function: String, vararg args: Any?) = tcp.call(function, args.toList())

	@After
	fun clear() {
		System.clearProperty("services")
	}

	@Test
	fun sessionWithAServerAtHome() {
		ServerSocket(0, 1, InetAddress.getByName("10.0.0.2")).use { server ->
			val peer = thread {
				// The peer sends the four bytes back reversed, so 'ping' returns as 'gnip', and
				// then it closes the connection.
				server.accept().use { it.getOutputStream().write(it.getInputStream().readNBytes(4).reversedArray()) }
			}
			val id = call("connect", "10.0.0.2", server.localPort.toDouble(), 1000.0)
			call("write", id, Base64.encodeToString("ping".toByteArray(), Base64.NO_WRAP))
			assertEquals("gnip", String(Base64.decode(call("read", id, 2000.0, 16.0) as String, Base64.DEFAULT)))
			peer.join()
			// Once the peer has closed, read gives an empty string instead of failing.
			assertEquals("", call("read", id, 2000.0, 16.0))
			call("close", id)
			assertThrows(IllegalArgumentException::class.java) { call("read", id, 10.0, 1.0) }
		}
		assertEquals("ERR_NOT_HOME", codeOf { call("connect", "8.8.8.8", 53.0, 100.0) })
		assertEquals("ERR_NOT_HOME", codeOf { call("connect", "10.0.0.256", 53.0, 100.0) })
	}

	@Test
	fun scanAndLocalAddresses() {
		val services = File.createTempFile("services", "").apply { writeText("_hub._tcp hub 10.0.0.2 4000\n_hub._tcp ghost - 1\n") }
		System.setProperty("services", services.path)
		val found = call("scan", listOf("_hub._tcp"), 100.0, 2.0) as List<*>
		assertEquals(1, found.size)
		val service = found[0] as Map<*, *>
		assertEquals(listOf("10.0.0.2", 4000), listOf(service["ip"], service["port"]))
		assertTrue(service.containsKey("name"))
		assertTrue(mapOf("ip" to "10.0.0.2", "prefixLength" to 24) in call("localAddresses") as List<*>)
	}

	@Test
	fun readsFiles() {
		val file = File.createTempFile("data", "").apply { writeText("hello world") }
		// Reads up to 100 bytes from offset 6 of 'hello world' and gets the five bytes of 'world'.
		// At offset 11, the file's length, the result is an empty string.
		assertEquals("world", String(Base64.decode(call("readFile", "file://${file.path}", 6.0, 100.0) as String, 0)))
		assertEquals("", call("readFile", "file://${file.path}", 11.0, 4.0))
		// A missing file gives null, while an address that is not a file: address throws ERR_FILE.
		assertNull(call("fileSize", "file:///no/such/file"))
		assertEquals("ERR_FILE", codeOf { call("fileSize", "http://host/file") })
	}

	@Test
	fun signsWithTheNewKey() {
		// rsaNewKey gives the public key as Base64 X.509 bytes, and a 'secure' signature verifies
		// with it as SHA256withRSA. The mode 'fast' is refused with IllegalArgumentException.
		val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(call("rsaNewKey") as String, 0)))
		val signature = Base64.decode(call("rsaSign", "data", "secure") as String, 0)
		assertTrue(Signature.getInstance("SHA256withRSA").apply { initVerify(key); update("data".toByteArray()) }.verify(signature))
		assertThrows(IllegalArgumentException::class.java) { call("rsaSign", "data", "fast") }
	}
}
