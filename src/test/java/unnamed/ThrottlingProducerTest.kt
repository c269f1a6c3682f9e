package unnamed

import org.junit.Assert.assertEquals
import org.junit.Test

class ThrottlingProducerTest {
	private val executor = ArrayList<Runnable>()
	private val running = ArrayList<jw>()
	private val events = ArrayList<String>()
	private val throttle = ThrottlingProducer({ executor += it }, go5 { consumer, _ -> running += consumer })
	private val listener = object : cx.Listener {
		override fun c(context: cx, producerName: String) {}
		override fun g(context: cx, producerName: String, extraMap: Map<String, String>?) {
			events += "handed on"
		}
	}
	private val consumer = object : jw {
		override fun onNewResult(result: Any?, isLast: Boolean) {
			events += "result $isLast"
		}

		override fun onFailure(failure: Throwable) {
			events += "failure"
		}

		override fun onCancellation() {
			events += "cancellation"
		}
	}

	private fun request(count: Int) = repeat(count) { throttle.b(consumer, cx(listener)) }

	@Test
	fun endingOneHandsTheWaitingOneOnThroughTheExecutor() {
		request(6)
		assertEquals(listOf(5, 1), listOf(running.size, throttle.pendingQueue.size))
		running[0].onNewResult("part", false)
		assertEquals(0, executor.size)
		running[0].onNewResult("all", true)
		executor.single().run()
		assertEquals(listOf(6, 0), listOf(running.size, throttle.pendingQueue.size))
		assertEquals(5L, throttle.numOfCurrentRunningProducers)
		assertEquals(listOf("result false", "result true", "handed on"), events.drop(5))
	}

	@Test
	fun failureAndCancellationHandOnToo() {
		request(7)
		running[0].onFailure(Exception())
		running[1].onCancellation()
		executor.forEach { it.run() }
		assertEquals(listOf(7, 0), listOf(running.size, throttle.pendingQueue.size))
	}

	@Test
	fun withNothingWaitingTheCountDrops() {
		request(5)
		running[0].onNewResult("all", true)
		assertEquals(4L, throttle.numOfCurrentRunningProducers)
		request(1)
		assertEquals(listOf(6, 0), listOf(running.size, executor.size))
	}
}
