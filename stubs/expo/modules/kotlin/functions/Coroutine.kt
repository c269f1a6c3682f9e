// Stand-in for Expo's Coroutine: an AsyncFunction body that runs as a suspend function.
package expo.modules.kotlin.functions

import expo.modules.kotlin.modules.AsyncFunctionBuilder
import expo.modules.kotlin.modules.arg

infix fun <R> AsyncFunctionBuilder.Coroutine(body: suspend () -> R) = builder.add(name) { body() }
/**
 * Arguments pass only through arg here; Expo converts each through its type converters.
 */
inline infix fun <R, reified P0> AsyncFunctionBuilder.Coroutine(noinline body: suspend (P0) -> R) =
	builder.add(name) { body(arg(it[0])) }
inline infix fun <R, reified P0, reified P1> AsyncFunctionBuilder.Coroutine(noinline body: suspend (P0, P1) -> R) =
	builder.add(name) { body(arg(it[0]), arg(it[1])) }
inline infix fun <R, reified P0, reified P1, reified P2> AsyncFunctionBuilder.Coroutine(
	noinline body: suspend (P0, P1, P2) -> R
) = builder.add(name) { body(arg(it[0]), arg(it[1]), arg(it[2])) }
