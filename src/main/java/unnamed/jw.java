package unnamed;

/** Receives what a producer gives for one request. */
public interface jw {
    void onNewResult(Object result, boolean isLast);

    void onFailure(Throwable failure);

    void onCancellation();
}
