package unnamed;

import java.util.Map;

/** A request's context; c is its listener, told when a producer starts and finishes. */
public class cx {
    public final Listener c;

    public cx(Listener listener) {
        this.c = listener;
    }

    public interface Listener {
        void c(cx context, String producerName);

        void g(cx context, String producerName, Map<String, String> extraMap);
    }
}
