/*
 * Passes each event on to the wrapped consumer; when the request ends (last result, failure or
 * cancellation) it hands the next waiting request of the ThrottlingProducer on, or lowers the
 * running count when none waits.
 */
package unnamed;

import android.util.Pair;

public final class dp6 implements jw {
    private final ThrottlingProducer producer;
    private final jw consumer;

    public dp6(ThrottlingProducer producer, jw consumer) {
        this.producer = producer;
        this.consumer = consumer;
    }

    @Override
    public void onNewResult(Object result, boolean isLast) {
        consumer.onNewResult(result, isLast);
        if (isLast) {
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

    private void next() {
        Pair<jw, cx> pair;
        synchronized (producer) {
            pair = producer.pendingQueue.poll();
            if (pair == null) {
                producer.numOfCurrentRunningProducers--;
            }
        }
        if (pair != null) {
            producer.executor.execute(() -> {
                pair.second.c.g(pair.second, "ThrottlingProducer", null);
                producer.nextProducer.b(new dp6(producer, pair.first), pair.second);
            });
        }
    }
}
