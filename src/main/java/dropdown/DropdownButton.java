package dropdown;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorrotia.controlapp.R;

/**
 * Base of the app's dropdown buttons (written for the build: the first commit extends it as
 * dropdown.DropdownButton, widget.DropdownButton, app.ui.DropdownButton and
 * lib.control.app.ui.widget.DropdownButton but holds no file of it). The button inflates the
 * layout that the subclass names, shows the selected item's name, and opens the subclass's popup
 * when clicked. selectedIndex is the selected item's tag; a negative one means nothing is
 * selected.
 */
public abstract class DropdownButton extends FrameLayout {

    /** Told when the user picks an item in the popup. */
    public interface OnSelectListener {
        void onSelectionChanged();
    }

    /** Told when the button is clicked, before its popup opens. */
    public interface OnExpandListener {
        void onExpand();
    }

    public int selectedIndex = -1;
    public int previousSelectedTag = -1;
    public TextView nameTextView;
    public OnSelectListener selectionListener;
    public OnExpandListener expandListener;

    public DropdownButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, getLayout(), this);
        nameTextView = findViewById(getNameTextViewId());
        setOnClickListener(v -> {
            if (expandListener != null)
                expandListener.onExpand();
            createPopup();
        });
    }

    public abstract int getLayout();

    public int getNameTextViewId() {
        return R.id.nameTextView;
    }

    /** The selected item's name, or null when nothing is selected. */
    public abstract String getSelectedName();

    /** Builds and shows the popup of this button's items. */
    public abstract DropdownButtonPopup createPopup();

    public int getSelectedTag() {
        return selectedIndex;
    }

    public void setSelectedTag(int tag) {
        selectedIndex = tag;
        nameTextView.setText(getSelectedName());
    }

    public void setOnExpandListener(OnExpandListener listener) {
        expandListener = listener;
    }

    /** The screens hand their selection listener in through this overload. */
    public void setOnClickListener(OnSelectListener listener) {
        selectionListener = listener;
    }
}
