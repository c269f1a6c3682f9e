package unnamed;

/** The producer that ThrottlingProducer hands requests on to. */
public interface go5 extends zx4 {
}
