/*
 * The small helpers PdfPageFunction calls, each handing on to the Kotlin standard library.
 */
@file:Suppress("ClassName", "UNUSED_PARAMETER")

package unnamed

/** Closes, adding a close failure to the given throwable, or throwing it when there is none. */
object ht7 {
	@JvmStatic
	fun a(closeable: AutoCloseable?, cause: Throwable?) {
		if (cause == null) {
			closeable?.close()
		} else {
			runCatching { closeable?.close() }.exceptionOrNull()?.let(cause::addSuppressed)
		}
	}
}

object nh8 {
	@JvmStatic
	fun a(closeable: java.io.Closeable?, cause: Throwable?) = ht7.a(closeable, cause)
}

object c99 {
	@JvmStatic
	fun c(value: Int, min: Int, max: Int) = value.coerceIn(min, max)
}

object vm0 {
	@JvmField
	val a = Charsets.UTF_8
}

object kf6 {
	@JvmStatic
	fun O(count: Int, text: String) = text.take(count)
}

object ie3 {
	/** A byte as two lower-case hex digits. */
	@JvmField
	val s0: (Byte) -> CharSequence = { "%02x".format(it) }
}

object uh {
	/** mask marks the arguments left at their defaults: the ones after transform here. */
	@JvmStatic
	fun v(bytes: ByteArray, separator: CharSequence, transform: (Byte) -> CharSequence, mask: Int) =
		bytes.joinToString(separator, transform = transform)

	@JvmStatic
	fun <T> z(array: Array<T>, comparator: Comparator<in T>) = array.sortWith(comparator)
}
