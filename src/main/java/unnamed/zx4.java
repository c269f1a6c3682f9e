package unnamed;

/** A producer of results for a request: it hands them to the consumer. */
public interface zx4 {
    void b(jw consumer, cx context);
}
