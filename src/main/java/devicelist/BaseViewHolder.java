package devicelist;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import ui.dialogs.DebouncedTrigger;

/**
 * Holder of one device card in the device list (SelectBudActivity.DeviceListAdapter). While an
 * item is bound (onItemBound to onItemUnbound) the holder is registered with the list's
 * DebouncedTrigger, whose 500 ms loop (ActionRunnable kind 7) passes the low-battery blink flag to
 * setBatteryVisible.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder implements DebouncedTrigger.BooleanCallback {

    public final DebouncedTrigger flasher;

    /** Set by the adapter for the bound item: collapses every other expanded item. */
    public Function0<Unit> collapseAction;

    public BaseViewHolder(View itemView, DebouncedTrigger flasher) {
        super(itemView);
        this.flasher = flasher;
    }

    public abstract void bind(BaseItem item);

    /** Called by the card's connect click before it connects: the other items are collapsed. */
    public final void prepareConnect() {
        if (collapseAction != null) {
            collapseAction.invoke();
        }
    }

    public abstract void onAttach();

    public abstract void onDetach();

    public abstract void onRecycle();

    public abstract void setBatteryVisible(boolean visible);

    @Override
    public void onResult(boolean triggered) {
        setBatteryVisible(triggered);
    }

    public final void onItemBound() {
        flasher.debouncer.references.add(new WeakReference<>(this));
    }

    public final void onItemUnbound() {
        flasher.debouncer.references.removeIf(reference -> reference.get() == this);
    }
}
