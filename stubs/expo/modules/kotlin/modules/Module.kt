// Stand-in for Expo's Module, its definition builder and the host's call of a function by name.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import kotlinx.coroutines.runBlocking

abstract class Module {
	lateinit var appContext: AppContext

	abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(
	val name: String,
	private val functions: Map<String, suspend (List<Any?>) -> Any?>,
	private val onDestroy: List<() -> Unit>
) {
	/** Calls a function with JSON values, as JavaScript does, and waits for its result. */
	fun call(function: String, args: List<Any?>): Any? = runBlocking {
		(functions[function] ?: throw IllegalArgumentException("No function $name.$function"))(args)
	}

	fun destroy() = onDestroy.forEach { it() }
}

/** Numbers arrive from JSON as Double and become the declared Int or Double. */
inline fun <reified T> arg(value: Any?): T = when {
	value is Number && T::class == Int::class -> value.toInt()
	value is Number && T::class == Double::class -> value.toDouble()
	else -> value
} as T

class ModuleDefinitionBuilder {
	private var name = ""
	private val functions = HashMap<String, suspend (List<Any?>) -> Any?>()
	private val onDestroy = ArrayList<() -> Unit>()

	fun Name(name: String) {
		this.name = name
	}

	fun OnDestroy(body: () -> Unit) {
		onDestroy += body
	}

	fun add(name: String, body: suspend (List<Any?>) -> Any?) {
		functions[name] = body
	}

	fun Function(name: String, body: () -> Any?) = add(name) { body() }
	inline fun <R, reified P0> Function(name: String, noinline body: (P0) -> R) =
		add(name) { body(arg(it[0])) }
	inline fun <R, reified P0, reified P1> Function(name: String, noinline body: (P0, P1) -> R) =
		add(name) { body(arg(it[0]), arg(it[1])) }
	inline fun <R, reified P0, reified P1, reified P2> Function(name: String, noinline body: (P0, P1, P2) -> R) =
		add(name) { body(arg(it[0]), arg(it[1]), arg(it[2])) }

	fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)
	fun AsyncFunction(name: String, body: () -> Any?) = Function(name, body)
	inline fun <R, reified P0> AsyncFunction(name: String, noinline body: (P0) -> R) = Function(name, body)

	fun build() = ModuleDefinitionData(name, functions, onDestroy)
}

class AsyncFunctionBuilder(val builder: ModuleDefinitionBuilder, val name: String)
