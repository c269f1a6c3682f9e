/*
 * Replays a script of host calls from the file that -Dcalls names against the modules startHost
 * creates, and prints one line per call. An exception ends only its own line, which prints its
 * code, or its class, with its message. All modules are destroyed after the last line.
 */
package unnamed

import expo.modules.kotlin.exception.CodedException
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The start: calls each line of -Dcalls=FILE, `Module.function [json args]` or `boot`, as the host would. */
@RunWith(RobolectricTestRunner::class)
class HostExample {
	/**
	 * Every JSON number becomes a Double, as a JavaScript number would, and arg later narrows it
	 * to Int where a function declares one; JSONObject.NULL becomes null.
	 */
	private fun list(array: JSONArray): List<Any?> = (0 until array.length()).map {
		when (val value = array.get(it)) {
			is JSONArray -> list(value)
			is Number -> value.toDouble()
			JSONObject.NULL -> null
			else -> value
		}
	}

	private fun json(value: Any?) = when (val wrapped = JSONObject.wrap(value)) {
		null, JSONObject.NULL -> "null"
		is String -> JSONObject.quote(wrapped)
		else -> wrapped.toString()
	}

	@Test
	fun start() {
		val app = RuntimeEnvironment.getApplication()
		val modules = startHost(app)
		File(System.getProperty("calls")).readLines().map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
			if (line == "boot") return@forEach println("boot -> ${boot(app)}")
			val call = line.substringBefore(' ')
			val result = try {
				// A line without a space gets the empty argument list, so
				// 'HubDevice.isDeviceOwner' is called with [].
				json(modules.getValue(call.substringBefore('.')).call(call.substringAfter('.'), list(JSONArray(line.substringAfter(' ', "[]")))))
			} catch (e: CodedException) {
				"${e.code}: ${e.message}"
			} catch (e: Exception) {
				"${e.javaClass.simpleName}: ${e.message}"
			}
			println("$call -> $result")
		}
		modules.values.forEach { it.destroy() }
	}
}
