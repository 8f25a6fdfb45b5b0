package animation;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.dorrotia.controlapp.R;
import com.dorrotia.controlapp.SelectBudActivity;

import app.device.control.LorvevelSdkManager;
import app.file.AppUtils;
import app.function.NoArgFunction;
import app.plugin.VocaDevice;

import devicelist.BaseItem;

/**
 * List item of a Voca device (VocaDevice) on the device list, shown by EarphoneHolder. onRelease
 * hears the connection state changes and onCancel the battery and firmware changes; the holder
 * sets both while it is attached.
 */
public final class EarphoneState extends BaseItem implements VocaDevice.StateListener {

    public final VocaDevice device;
    public final Context context;
    /** Set on the first attach, so only the first one fades the card in. */
    public boolean introShown;
    public NoArgFunction<?> onRelease;
    public NoArgFunction<?> onCancel;

    public EarphoneState(VocaDevice device, SelectBudActivity activity) {
        this.device = device;
        this.context = activity;
        device.getListeners().add(this);
    }

    @Override
    public void onDeviceEvent(VocaDevice.VocaEvent event) {
        switch (event) {
            case STATE_CHANGED:
                // The battery levels are asked for each time the device turns connected.
                if (device.state == 2) {
                    device.requestBatteryLevels();
                }
                if (onRelease != null) {
                    onRelease.invoke();
                }
                break;
            default:
                if (onCancel != null) {
                    onCancel.invoke();
                }
                break;
        }
    }

    @Override
    public String getAddress() {
        return device.getAddress();
    }

    @Override
    public boolean isConnected() {
        return device.state == 2;
    }

    @Override
    public void disconnect() {
        LorvevelSdkManager.instance.connector.pendingDisconnect = false;
        LorvevelSdkManager.instance.connector.disconnect();
        device.setState(0);
    }

    /** States 0 to 3 are disconnected, connecting, connected and error; any other has no text. */
    public String statusText() {
        switch (device.state) {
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

    public Drawable sideDrawable(VocaDevice.EarbudSide side) {
        int resId;
        switch (side) {
            case BOX:
                resId = R.drawable.voca_box;
                break;
            case LEFT:
                resId = R.drawable.voca_left;
                break;
            default:
                resId = R.drawable.voca_right;
                break;
        }
        return AppUtils.getDrawableOrNull(context, resId);
    }

    public Integer batteryLevel(VocaDevice.EarbudSide side) {
        return device.getBatteryLevels().get(side);
    }

    /** For example 42 gives "42%"; null stays null. */
    public String batteryText(Integer level) {
        return level == null ? null : level + "%";
    }

    /**
     * 80 and up gives four bars, 65 to 79 three and 35 to 64 two. Below 35 the red icon shows only
     * while dimmed (the low-battery blink) is set.
     */
    public Drawable batteryDrawable(VocaDevice.EarbudSide side, Integer level, boolean dimmed) {
        Integer resId = null;
        if (level != null) {
            if (level >= 80) {
                resId = R.drawable.ic_battery_4_4;
            } else if (level >= 65) {
                resId = R.drawable.ic_battery_4_3;
            } else if (level >= 35) {
                resId = R.drawable.ic_battery_4_2;
            } else if (dimmed) {
                resId = R.drawable.ic_battery_4_1_red;
            }
        }
        return AppUtils.getDrawableOrNull(context, resId);
    }

    /** A side counts only while connected and only when the device reports it present. */
    public boolean isSideActive(VocaDevice.EarbudSide side) {
        return device.state == 2 && Boolean.TRUE.equals(device.getConnected().get(side));
    }
}
