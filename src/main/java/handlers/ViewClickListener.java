package handlers;

import android.app.Activity;
import android.view.View;

/**
 * Shared click listener of the screens (written for the build: the first commit calls it as
 * handlers/actions/clicks/listeners.ViewClickListener but holds no file of it). The kind selects
 * what a click on the view does to the target.
 */
public class ViewClickListener implements View.OnClickListener {
    private final int kind;
    private final Object target;

    public ViewClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 4: // NewDevice2Activity: done
                ((Activity) target).finish();
                break;
            default:
                break;
        }
    }
}
