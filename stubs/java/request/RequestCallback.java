package request;

/**
 * Stand-in for the GAIA client library's listener of a request's progress, result and error.
 */
public interface RequestCallback<R, P, E> {
    void onProgress(P progress);

    void onComplete(R result);

    void onError(E error);
}
