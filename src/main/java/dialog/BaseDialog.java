package dialog;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's dialogs (written for the build: the first commit extends it as
 * dialog.BaseDialog, base.BaseDialog, app.base.BaseDialog and ui.base.BaseDialog, and names its
 * listener interfaces through app.tasks.BaseDialog, but holds no file of it). The dialog shows the
 * layout that the subclass names (its slim layout instead, when it has one, in landscape) and lets
 * the subclass wire the buttons of that view.
 */
public abstract class BaseDialog extends DialogFragment {

    /** Run when the user confirms a dialog. */
    public interface BandTask {
        void execute();
    }

    /** Receives the text that the user entered in a dialog. */
    public interface DialogTextResultListener {
        void onTextResult(String text);
    }

    public View contentView;

    public abstract int getLayoutId();

    /** A layout for short screens; 0 when the dialog has none. */
    public int getSlimLayoutId() {
        return 0;
    }

    /** Wires the buttons of contentView. */
    public void setupButtons() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int layout = landscape && getSlimLayoutId() != 0 ? getSlimLayoutId() : getLayoutId();
        contentView = inflater.inflate(layout, container, false);
        setupButtons();
        return contentView;
    }
}
