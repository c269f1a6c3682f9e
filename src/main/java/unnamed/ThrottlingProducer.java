/*
 * Limits how many requests are passed to nextProducer at once: while five or more are counted as
 * running, each new consumer and context pair is stored in pendingQueue instead of being
 * forwarded.
 */
package unnamed;

import android.util.Pair;

import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public final class ThrottlingProducer implements zx4 {
    public final Executor executor;
    public final go5 nextProducer;
    public final ConcurrentLinkedQueue<Pair<jw, cx>> pendingQueue;
    /**
     * Read and changed here only inside synchronized(this), and compared against a limit of 5.
     */
    public long numOfCurrentRunningProducers;

    public ThrottlingProducer(Executor executor, go5 nextProducer) {
        Objects.requireNonNull(executor);
        this.executor = executor;
        this.nextProducer = nextProducer;
        this.pendingQueue = new ConcurrentLinkedQueue<>();
        this.numOfCurrentRunningProducers = 0L;
    }

    @Override
    public final void b(jw consumer, cx context) {
        context.c.c(context, "ThrottlingProducer");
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
            context.c.g(context, "ThrottlingProducer", null);
            // Forwarding happens outside the lock, wrapping the consumer in dp6 together with this
            // producer.
            this.nextProducer.b(new dp6(this, consumer), context);
        }
    }
}
