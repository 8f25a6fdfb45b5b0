/*
 * Callback interface that receives a single CallbackResult through onResult.
 */
package app.codec2;

public interface ResultCallback {
    void onResult(CallbackResult result);
}
