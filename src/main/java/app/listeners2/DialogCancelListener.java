/*
 * Click listener whose action is fixed by the option number given at construction: options 1, 2,
 * 4, 6 and any value outside 0 to 6 (negatives included) cancel the dialog, while options 0, 3 and
 * 5 leave it open.
 */
package app.listeners2;

import android.content.DialogInterface;
import android.util.Property;


public final class DialogCancelListener implements DialogInterface.OnClickListener {
    /**
     * Final, so each instance always takes the same branch of the switch in onClick.
     */
    public final int option;

    public DialogCancelListener(int option) {
        this.option = option;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The pressed button (which) plays no part; only option decides whether the dialog is
        // cancelled.
        switch (option) {
            case 0: {
                break;
            }
            case 1: {
                @SuppressWarnings("unused")
                final Property<?, ?> property = app.bud.control.EarphoneViewHolder.rootViewHeightProperty;
                dialog.cancel();
                break;
            }
            case 2: {
                @SuppressWarnings("unused")
                final Property<?, ?> property = app.device.ui.EarphoneViewHolder.ROOT_HEIGHT_PROPERTY;
                dialog.cancel();
                break;
            }
            case 3: {
                @SuppressWarnings("unused")
                final Property<?, ?> property = app.device.ui.EarphoneViewHolder.ROOT_HEIGHT_PROPERTY;
                break;
            }
            case 4: {
                @SuppressWarnings("unused")
                final Property<?, ?> property = app.earphone.ui.EarphoneViewHolder.ROOT_HEIGHT;
                dialog.cancel();
                break;
            }
            case 5: {
                break;
            }
            case 6: {
                dialog.cancel();
                break;
            }
            default: {
                @SuppressWarnings("unused")
                final Property<?, ?> property = animation.EarphoneHolder.rootHeightProperty;
                dialog.cancel();
                break;
            }
        }
    }
}
