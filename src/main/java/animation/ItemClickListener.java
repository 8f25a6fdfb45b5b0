package animation;

import android.app.Activity;
import android.view.View;

import com.dorrotia.controlapp.App;

import io.flutter.embedding.android.FlutterFragmentActivity;

/**
 * Clicks of a Voca card (EarphoneHolder): kind 0 (the frame) opens the Voca screen on the cached
 * Flutter engine for the connected device, any other kind (the connect button) connects it.
 */
public final class ItemClickListener implements View.OnClickListener {

    public final EarphoneHolder holder;
    public final int kind;

    public ItemClickListener(EarphoneHolder holder, int kind) {
        this.holder = holder;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0: {
                // busy is set by the open that follows a connect; the screen then starts from home.
                boolean restartFromHome = holder.busy;
                holder.busy = false;
                if (holder.state.isConnected() && !holder.connectStarted) {
                    Activity activity = (Activity) holder.rootView.getContext();
                    App app = (App) activity.getApplication();
                    app.setVocaDevice(holder.state.device);
                    app.getVocaManager().channel.invokeMethod("restartFromHome", restartFromHome, null);
                    activity.startActivity(FlutterFragmentActivity.withCachedEngine("flutter_engine").build(app));
                }
                return;
            }
            default: {
                holder.prepareConnect();
                holder.connectPending = true;
                holder.connectButton.setVisibility(View.INVISIBLE);
                if (!holder.mochiView.isAnimating()) {
                    holder.mochiView.setVisibility(View.VISIBLE);
                    holder.mochiView.playAnimation();
                }
                holder.handler.postDelayed(new DelayedHide(holder, 0), 100L);
            }
        }
    }
}
