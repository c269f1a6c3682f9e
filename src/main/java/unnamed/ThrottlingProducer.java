/*
 * Limits how many requests are passed to nextProducer at once: while five or more are counted as
 * running, each new consumer and context pair is stored in pendingQueue instead of being
 * forwarded.
 */
package unnamed;

import android.util.Pair;

import com.facebook.imagepipeline.producers.Consumer;
import com.facebook.imagepipeline.producers.Producer;
import com.facebook.imagepipeline.producers.ProducerContext;

import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public final class ThrottlingProducer<T> implements Producer<T> {
    public final Executor executor;
    public final Producer<T> nextProducer;
    public final ConcurrentLinkedQueue<Pair<Consumer<T>, ProducerContext>> pendingQueue;
    /**
     * Read and changed here only inside synchronized(this), and compared against a limit of 5.
     */
    public long numOfCurrentRunningProducers;

    public ThrottlingProducer(Executor executor, Producer<T> nextProducer) {
        Objects.requireNonNull(executor);
        this.executor = executor;
        this.nextProducer = nextProducer;
        this.pendingQueue = new ConcurrentLinkedQueue<>();
        this.numOfCurrentRunningProducers = 0L;
    }

    @Override
    public final void produceResults(Consumer<T> consumer, ProducerContext context) {
        context.getProducerListener().onProducerStart(context, "ThrottlingProducer");
        boolean isEnqueued = false;
        synchronized (this) {
            if (this.numOfCurrentRunningProducers >= 5) {
                this.pendingQueue.add(Pair.create(consumer, context));
                isEnqueued = true;
            } else {
                this.numOfCurrentRunningProducers++;
            }
        }
        if (!isEnqueued) {
            context.getProducerListener().onProducerFinishWithSuccess(context, "ThrottlingProducer", null);
            // Forwarding happens outside the lock, wrapping the consumer in ThrottlerConsumer
            // together with this producer.
            this.nextProducer.produceResults(new ThrottlerConsumer<>(this, consumer), context);
        }
    }
}
