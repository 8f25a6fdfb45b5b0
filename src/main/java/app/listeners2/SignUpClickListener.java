/*
 * Handles clicks on SignUpActivity, and mode picks the action. Mode 0 opens a date picker seeded
 * with the current Calendar whose result goes to a MultiEventListener built with 27 and the
 * activity. Mode 1 opens PrivacyPolicyActivity for a result under request code 1. Any other mode
 * checks the form field by field in a fixed order and stops at the first failure with one error
 * dialog. Birthdate, sex, race and mobile are asked for only when their AppUtils region check is
 * true. Fields not asked for are sent as null, or 0 for sex, in the RegisterAccountRequest given
 * to a RegisterUserTask.
 */
package app.listeners2;

import android.content.Intent;
import android.view.View;

import app.file.AppUtils;
import app.model.RegisterAccountRequest;
import app.callback.MultiEventListener;

import com.dorrotia.controlapp.PrivacyPolicyActivity;
import com.dorrotia.controlapp.R;
import com.dorrotia.controlapp.SignUpActivity;
import com.dorrotia.controlapp.ui.RaceDropdownButton;

import java.util.Calendar;
import java.util.regex.Pattern;

public final class SignUpClickListener implements View.OnClickListener {
    public final int mode;
    public final SignUpActivity activity;

    public SignUpClickListener(SignUpActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0: {
                AppUtils.hideKeyboard(activity);
                AppUtils.showDatePicker(activity, new MultiEventListener(27, activity), Calendar.getInstance());
                break;
            }
            case 1: {
                AppUtils.hideKeyboard(activity);
                activity.startActivityForResult(new Intent(activity, PrivacyPolicyActivity.class), 1);
                break;
            }
            default: {
                AppUtils.hideKeyboard(activity);
                String name = activity.nameEditText.getText().toString().trim();
                // The name is trimmed, so a name made only of spaces is rejected.
                if (name.isEmpty()) {
                    AppUtils.showErrorDialog(activity, R.string.error_message_empty_name);
                } else {
                    String birthdate;
                    // Birthdate is taken from the text view, not an edit field, and is required
                    // only when isHkOrMyOrTw is true.
                    if (AppUtils.isHkOrMyOrTw(activity)) {
                        birthdate = activity.birthdateTextView.getText().toString().trim();
                        if (birthdate.isEmpty()) {
                            AppUtils.showErrorDialog(activity, R.string.error_message_empty_birthdate);
                            // Each failing check returns at once, so the later checks and the
                            // request are skipped and only the first problem is shown.
                            return;
                        }
                    } else {
                        birthdate = null;
                    }
                    // Selected tags are zero-based; 0 is sent when no sex is asked for.
                    int sex;
                    // The sex check uses isHkOrMyOrTwLegacy, a different region check from the
                    // birthdate one.
                    if (AppUtils.isHkOrMyOrTwLegacy(activity)) {
                        // Tags are shifted up by one: a tag of -1 gives 0 and is rejected, and tag
                        // 0 is sent as 1.
                        sex = activity.sexDropdownButton.getSelectedTag() + 1;
                        if (sex < 1) {
                            AppUtils.showErrorDialog(activity, R.string.error_message_empty_sex);
                            return;
                        }
                    } else {
                        sex = 0;
                    }
                    String race;
                    if (AppUtils.isMalaysia(activity)) {
                        // A negative tag means nothing is selected, and it leads to the empty-race
                        // error below.
                        int selectedTag = activity.raceDropdownButton.getSelectedTag();
                        if (selectedTag < 0) {
                            @SuppressWarnings("unused")
                            int[] labels = RaceDropdownButton.RACE_NAME_RES;
                            race = null;
                        } else {
                            // The tag indexes RACE_NAMES. A null entry there is treated the same
                            // as no selection.
                            race = RaceDropdownButton.RACE_NAMES[selectedTag];
                        }
                        if (race == null) {
                            AppUtils.showErrorDialog(activity, R.string.error_message_empty_race);
                            return;
                        }
                    } else {
                        race = null;
                    }
                    String email = activity.emailEditText.getText().toString().trim();
                    if (email.isEmpty()) {
                        AppUtils.showErrorDialog(activity, R.string.error_message_empty_email);
                    } else if (!Pattern.compile("^[a-zA-Z0-9_+&*-]+(?:\\.[a-zA-Z0-9_+&*-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,7}$")
                            .matcher(email).matches()) {
                        AppUtils.showErrorDialog(activity, R.string.error_message_invalid_email);
                    } else {
                        String mobile;
                        // Mobile uses a third region check, isHkOrMyOrTwAlt.
                        if (AppUtils.isHkOrMyOrTwAlt(activity)) {
                            mobile = activity.mobileEditText.getText().toString().trim();
                            if (mobile.isEmpty()) {
                                AppUtils.showErrorDialog(activity, R.string.error_message_empty_mobile);
                                return;
                            }
                            // After trimming, only digits are allowed: "98765432" passes, while
                            // "+852 9876" fails on the plus sign and the space.
                            if (!Pattern.compile("^[0-9]+$").matcher(mobile).matches()) {
                                AppUtils.showErrorDialog(activity, R.string.error_message_invalid_mobile);
                                return;
                            }
                        } else {
                            mobile = null;
                        }
                        // The password is not trimmed and must equal the confirmation field
                        // exactly, including any spaces.
                        String password = activity.passwordEditText.getText().toString();
                        if (password.isEmpty()) {
                            AppUtils.showErrorDialog(activity, R.string.error_message_empty_password);
                        } else if (!password.equals(activity.passwordConfirmEditText.getText().toString())) {
                            AppUtils.showErrorDialog(activity, R.string.error_message_password_mismatch);
                        } else if (!activity.termsAccepted) {
                            AppUtils.showErrorDialog(activity, R.string.error_message_terms_not_agreed);
                        } else {
                            // The country code comes from AppUtils, not from a form field.
                            String countryCode = AppUtils.getCountryCode(activity);
                            RegisterAccountRequest request = new RegisterAccountRequest(
                                    name, email, birthdate, sex, race, mobile, countryCode, password);
                            // The constructor takes name, email, birthdate, sex, race, mobile,
                            // countryCode, password, which is not the order the fields are checked
                            // in.
                            new SignUpActivity.RegisterUserTask(activity, activity.pendingCallback)
                                    .execute(new RegisterAccountRequest[]{request});
                        }
                    }
                }
                break;
            }
        }
    }
}
