/*
 * Exercises ThrottlingProducer and ThrottlerConsumer. The executor is a list, so handed-on work
 * waits until the test runs it, and the next producer only records each consumer it gets. All
 * requests share one consumer and one listener, which write what reaches them to events. Six
 * requests leave five running and one queued.
 */
package unnamed

import com.facebook.imagepipeline.listener.BaseRequestListener2
import com.facebook.imagepipeline.producers.BaseProducerContext
import com.facebook.imagepipeline.producers.Consumer
import com.facebook.imagepipeline.producers.Producer
import com.facebook.imagepipeline.producers.ProducerContext
import org.junit.Assert.assertEquals
import org.junit.Test

class ThrottlingProducerTest {
	private val executor = ArrayList<Runnable>()
	private val running = ArrayList<Consumer<Any>>()
	private val events = ArrayList<String>()
	private val throttle = ThrottlingProducer({ executor += it }, object : Producer<Any> {
		override fun produceResults(consumer: Consumer<Any>, context: ProducerContext) {
			running += consumer
		}
	})
	private val listener = object : BaseRequestListener2() {
		override fun onProducerFinishWithSuccess(context: ProducerContext, producerName: String, extraMap: Map<String, String>?) {
			events += "handed on"
		}
	}
	private val consumer = object : Consumer<Any> {
		override fun onNewResult(result: Any?, status: Int) {
			events += "result $status"
		}

		override fun onFailure(failure: Throwable) {
			events += "failure"
		}

		override fun onCancellation() {
			events += "cancellation"
		}

		override fun onProgressUpdate(progress: Float) {}
	}

	private fun request(count: Int) = repeat(count) { throttle.produceResults(consumer, BaseProducerContext(null, "", listener, null, null, false, false, null, null)) }

	@Test
	fun endingOneHandsTheWaitingOneOnThroughTheExecutor() {
		request(6)
		assertEquals(listOf(5, 1), listOf(running.size, throttle.pendingQueue.size))
		// A result without IS_LAST does not end the request, so nothing is handed on yet.
		running[0].onNewResult("part", Consumer.NO_FLAGS)
		assertEquals(0, executor.size)
		running[0].onNewResult("all", Consumer.IS_LAST)
		// Running the queued task reports the waiting request to its listener and starts it with a
		// new ThrottlerConsumer, so the running count stays at 5.
		executor.single().run()
		assertEquals(listOf(6, 0), listOf(running.size, throttle.pendingQueue.size))
		assertEquals(5L, throttle.numOfCurrentRunningProducers)
		assertEquals(listOf("result 0", "result 1", "handed on"), events.drop(5))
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
		running[0].onNewResult("all", Consumer.IS_LAST)
		// With nothing queued, ending a request lowers the count from 5 to 4. The next request
		// then starts at once without going through the executor.
		assertEquals(4L, throttle.numOfCurrentRunningProducers)
		request(1)
		assertEquals(listOf(6, 0), listOf(running.size, executor.size))
	}
}
