/*
 * Base for AsyncTasks that hold their Context and result callback only weakly, so a running task
 * does not keep them alive. Subclasses must treat a null from getContext2 as a collected context.
 * showProgressDialog stores the dialog that dismissDialog closes.
 */
package app.file;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class ContextAsyncTask<Params, Progress, Result>
        extends AsyncTask<Params, Progress, Result> {

    public final WeakReference<Context> contextRef;
    /**
     * Because the callback is held weakly, the caller must keep its own reference for notifyResult
     * to reach it.
     */
    public final WeakReference<ResultCallback<? super Result>> callbackRef;
    public ProgressDialog progressDialog;

    public ContextAsyncTask(Context context, ResultCallback<? super Result> callback) {
        this.contextRef = new WeakReference<>(context);
        this.callbackRef = new WeakReference<>(callback);
    }

    public final void notifyResult(Result result) {
        ResultCallback<? super Result> callback = callbackRef.get();
        if (callback != null) {
            callback.onResult(result);
        }
    }

    public final Context getContext2() {
        return contextRef.get();
    }

    public final void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the field makes a repeated call do nothing.
            progressDialog = null;
        }
    }

    public final void showProgressDialog(int messageResId) {
        Context context = getContext2();
        if (context != null) {
            progressDialog = AppUtils.showProgress(context, messageResId);
        }
    }

    public interface ResultCallback<Result> {

        void onResult(Result result);

    }

}
