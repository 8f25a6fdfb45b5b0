package dropdown;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorrotia.controlapp.R;

/**
 * The popup list of a {@link DropdownButton} (written for the build: the first commit names it
 * dropdown.DropdownButtonPopup, popups.DropdownButtonPopup, widget.DropdownButtonPopup and
 * lib.control.app.ui.widget.DropdownPopup but holds no file of it). Each item is inflated from
 * itemLayout into a list inside the popup's view; picking one selects its tag on the button.
 */
public class DropdownButtonPopup extends PopupWindow {

    /** Makes the popup for the inflated popup view (the group) of a button. */
    public interface Binder {
        DropdownButtonPopup create(ViewGroup group);
    }

    public final int itemLayout;
    public final DropdownButton button;
    public final ViewGroup group;
    public View[] items = new View[0];
    public int[] tags = new int[0];

    public DropdownButtonPopup(int itemLayout, View button, ViewGroup group) {
        super(group, button.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.itemLayout = itemLayout;
        this.button = (DropdownButton) button;
        this.group = group;
        setOutsideTouchable(true);
    }

    /** Inflates layout, lets the binder make the popup from it, and shows it below the button. */
    public static DropdownButtonPopup create(DropdownButton button, int layout, Binder binder) {
        ViewGroup group = (ViewGroup) LayoutInflater.from(button.getContext())
                .inflate(layout, (ViewGroup) button.getRootView(), false);
        DropdownButtonPopup popup = binder.create(group);
        popup.showAsDropDown(button);
        return popup;
    }

    /** Items named by string resources, tagged by their position. */
    public void setItems(Context context, int[] names) {
        String[] texts = new String[names.length];
        int[] positions = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            texts[i] = context.getString(names[i]);
            positions[i] = i;
        }
        bind(texts, positions, (ViewGroup) group.findViewById(R.id.listView));
    }

    public void bind(String[] names, int[] tags, ViewGroup list) {
        this.tags = tags;
        items = new View[names.length];
        LayoutInflater inflater = LayoutInflater.from(list.getContext());
        for (int i = 0; i < names.length; i++) {
            View item = inflater.inflate(itemLayout, list, false);
            ((TextView) item.findViewById(R.id.nameTextView)).setText(names[i]);
            final int tag = tags[i];
            item.setOnClickListener(v -> select(tag));
            list.addView(item);
            items[i] = item;
        }
        onPresetChanged(button.getSelectedTag());
    }

    /** Marks the item at index as the selected one. */
    public void setSelected(int index) {
        for (int i = 0; i < items.length; i++) {
            items[i].setSelected(i == index);
        }
    }

    /** Marks the item tagged tag as the selected one. */
    public void onPresetChanged(int tag) {
        for (int i = 0; i < items.length; i++) {
            items[i].setSelected(tags[i] == tag);
        }
    }

    public void select(int tag) {
        button.previousSelectedTag = button.getSelectedTag();
        button.setSelectedTag(tag);
        onPresetChanged(tag);
        if (button.selectionListener != null) {
            button.selectionListener.onSelectionChanged();
        }
        dismiss();
    }
}
