package app.earphone.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dorrotia.controlapp.App;
import com.dorrotia.controlapp.forge.ForgeHomeActivity;

/**
 * Clicks of a Forge card (EarphoneViewHolder): kind 0 (the frame) opens ForgeHomeActivity for the
 * connected device, any other kind (the connect button) connects it.
 */
public final class ClickListener implements View.OnClickListener {

    public final EarphoneViewHolder holder;
    public final int kind;

    public ClickListener(EarphoneViewHolder holder, int kind) {
        this.holder = holder;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0: {
                // openedAfterConnect is set by the open that follows a connect; the screen then checks
                // for updates.
                boolean showUpdate = holder.openedAfterConnect;
                holder.openedAfterConnect = false;
                if (holder.model.isConnected() && !holder.revealStarted) {
                    App app = (App) ((Activity) holder.rootView.getContext()).getApplication();
                    app.setForgeDevice(holder.model.equalizer);
                    Intent intent = new Intent(view.getContext(), ForgeHomeActivity.class);
                    intent.putExtra("showUpdate", showUpdate);
                    view.getContext().startActivity(intent);
                }
                return;
            }
            default: {
                holder.prepareConnect();
                holder.pendingReveal = true;
                holder.connectButton.setVisibility(View.INVISIBLE);
                if (!holder.mochiView.isAnimating()) {
                    holder.mochiView.setVisibility(View.VISIBLE);
                    holder.mochiView.playAnimation();
                }
                holder.model.equalizer.connect();
            }
        }
    }
}
