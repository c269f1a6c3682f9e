/*
 * Passes each event on to the wrapped consumer; when the request ends (last result, failure or
 * cancellation) it hands the next waiting request of the ThrottlingProducer on, or lowers the
 * running count when none waits.
 */
package unnamed;

import android.util.Pair;

import com.facebook.imagepipeline.producers.BaseConsumer;
import com.facebook.imagepipeline.producers.Consumer;
import com.facebook.imagepipeline.producers.ProducerContext;

public final class ThrottlerConsumer<T> implements Consumer<T> {
    private final ThrottlingProducer<T> producer;
    private final Consumer<T> consumer;

    public ThrottlerConsumer(ThrottlingProducer<T> producer, Consumer<T> consumer) {
        this.producer = producer;
        this.consumer = consumer;
    }

    @Override
    public void onNewResult(T result, int status) {
        consumer.onNewResult(result, status);
        if (BaseConsumer.isLast(status)) {
            next();
        }
    }

    @Override
    public void onFailure(Throwable failure) {
        consumer.onFailure(failure);
        next();
    }

    @Override
    public void onCancellation() {
        consumer.onCancellation();
        next();
    }

    @Override
    public void onProgressUpdate(float progress) {
        consumer.onProgressUpdate(progress);
    }

    private void next() {
        Pair<Consumer<T>, ProducerContext> pair;
        synchronized (producer) {
            pair = producer.pendingQueue.poll();
            if (pair == null) {
                producer.numOfCurrentRunningProducers--;
            }
        }
        if (pair != null) {
            producer.executor.execute(() -> {
                pair.second.getProducerListener().onProducerFinishWithSuccess(pair.second, "ThrottlingProducer", null);
                producer.nextProducer.produceResults(new ThrottlerConsumer<>(producer, pair.first), pair.second);
            });
        }
    }
}
