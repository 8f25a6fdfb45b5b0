package app.earphone.ui;

import android.content.Context;

import com.dorrotia.controlapp.R;
import com.dorrotia.controlapp.SelectBudActivity;
import com.dorrotia.controlapp.forge.EqualizerController;

import devicelist.BaseItem;

/**
 * List item of a Forge device (EqualizerController) on the device list, shown by
 * EarphoneViewHolder. eventListener hears the connection state changes and secondaryListener the
 * battery, model and part changes; the holder sets both while it is attached.
 */
public final class EarphoneModel extends BaseItem implements EqualizerController.EventListener {

    public final Context context;
    public final EqualizerController equalizer;
    public Runnable eventListener;
    public Runnable secondaryListener;
    /** Set on the first attach, so only the first one fades the card in. */
    public boolean initialized;

    public EarphoneModel(SelectBudActivity activity, EqualizerController equalizer) {
        this.context = activity;
        this.equalizer = equalizer;
        equalizer.addListener(this);
    }

    @Override
    public void onEvent(EqualizerController.ControllerEvent event) {
        switch (event) {
            case STATE_CHANGED:
                if (eventListener != null) {
                    eventListener.run();
                }
                break;
            case BATTERY_LEVELS_CHANGED:
            case MODEL_CHANGED:
            case CONNECTION_STATUS_CHANGED:
                if (secondaryListener != null) {
                    secondaryListener.run();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public String getAddress() {
        return equalizer.getAddress();
    }

    @Override
    public boolean isConnected() {
        return equalizer.getConnectionState() == 2;
    }

    @Override
    public void disconnect() {
        equalizer.disconnect();
        equalizer.setState(0);
    }

    /** States 0 to 3 are disconnected, connecting, connected and error; any other has no text. */
    public String getStateText() {
        switch (equalizer.getConnectionState()) {
            case 0:
                return context.getString(R.string.disconnected);
            case 1:
                return context.getString(R.string.connecting);
            case 2:
                return context.getString(R.string.connected);
            case 3:
                return context.getString(R.string.error);
            default:
                return null;
        }
    }
}
