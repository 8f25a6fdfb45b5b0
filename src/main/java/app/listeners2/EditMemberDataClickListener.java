/*
 * Click handler for EditMemberDataActivity. Kind 0 hides the keyboard and opens a date picker set
 * to the birthdate shown on screen, and any other kind finishes the activity.
 */
package app.listeners2;

import android.view.View;

import com.dorrotia.controlapp.EditMemberDataActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import app.file.AppUtils;
import app.callback.MultiEventListener;

public final class EditMemberDataClickListener implements View.OnClickListener {
    private final int kind;
    private final EditMemberDataActivity activity;

    public EditMemberDataClickListener(EditMemberDataActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                EditMemberDataActivity activity2 = this.activity;
                AppUtils.hideKeyboard(activity2);
                // This listener is handed to the date picker along with the starting calendar.
                MultiEventListener multiEventListener = new MultiEventListener(25, (EditMemberDataActivity) activity2);
                String charSequence = activity2.birthdateTextView.getText().toString();
                Date date = null;
                Calendar instance = Calendar.getInstance();
                // Text that does not parse as yyyy/MM/dd, including an empty field, leaves date
                // null, so the picker opens on the current time from Calendar.getInstance().
                // Parsing is lenient by default, so a month of 13 rolls into the next year instead
                // of failing.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
                try {
                    date = simpleDateFormat.parse(charSequence);
                } catch (ParseException unused) {
                }
                if (date != null) {
                    instance.setTime(date);
                }
                AppUtils.showDatePicker(activity2, multiEventListener, instance);
                return;
            }
            default: {
                EditMemberDataActivity activity = this.activity;
                activity.finish();
                return;
            }
        }
    }
}
