/*
 * Drives one earphone card in a device list: it binds a presenter's status, name and per-side
 * battery levels to the card's views, and animates the card between a compact disconnected layout
 * and a taller connected one. The static Property objects expose layout sizes, margins and colors
 * as integers, so that ObjectAnimator can tween them through readLayoutValue and writeLayoutValue.
 * Control runs bind, then onAttach, which registers listeners on the presenter, runs
 * animateStateChange and bindDevice, and then ends the animators those two just started. onDetach
 * and onRecycle undo this in turn, and every method that touches device needs bind to have run
 * first.
 */
package app.bud.control;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.os.Handler;
import android.util.Property;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrotia.controlapp.R;

import app.devices.DeviceStore;
import app.file.AppUtils;
import handlers.ViewClickListener;
import devicelist.BaseItem;
import devicelist.BaseViewHolder;
import ui.dialogs.DebouncedTrigger;

public final class EarphoneViewHolder extends BaseViewHolder {
    /**
     * Animates the card's outer height; the cast to RecyclerView.LayoutParams requires rootView to
     * be the view placed directly in the RecyclerView, and ConstraintLayout parameters would throw
     * here.
     */
    public static final Property<EarphoneViewHolder, Integer> rootViewHeightProperty =
            new Property<>(Integer.class, "rootViewHeight") {
                @Override
                public Integer get(final EarphoneViewHolder holder) {
                    return ((RecyclerView.LayoutParams) holder.rootView.getLayoutParams()).height;
                }

                @Override
                public void set(final EarphoneViewHolder holder, final Integer height) {
                    // Layout params are changed in place and then set again, because
                    // setLayoutParams is what requests a new layout; a bare field write would not
                    // redraw the card until some other layout pass.
                    final var layoutParams = (RecyclerView.LayoutParams) holder.rootView.getLayoutParams();
                    layoutParams.height = height;
                    holder.rootView.setLayoutParams(layoutParams);
                }
            };

    /**
     * Tweens the frame image height between 166 dp when connected and 74 dp when not, as chosen in
     * animateStateChange.
     */
    public static final Property<EarphoneViewHolder, Integer> frameHeightProperty =
            new Property<>(Integer.class, "frameHeight") {
                @Override
                public Integer get(final EarphoneViewHolder holder) {
                    return readLayoutValue(holder.frameImageView, layoutParams -> layoutParams.height);
                }

                @Override
                public void set(final EarphoneViewHolder holder, final Integer height) {
                    writeLayoutValue(holder.frameImageView, layoutParams -> layoutParams.height = height);
                }
            };

    /**
     * Color properties are driven by ObjectAnimator.ofArgb, which blends each ARGB channel, so a
     * move from 0xff868686 to gold passes through intermediate tints rather than hues.
     */
    public static final Property<EarphoneViewHolder, Integer> stateColorProperty =
            new Property<>(Integer.class, "stateColor") {
                @Override
                public Integer get(final EarphoneViewHolder holder) {
                    // Returns the cached field instead of reading the views back; before the first
                    // set it is the int default 0, so the first tween starts from fully
                    // transparent black.
                    return holder.currentStateColor;
                }

                @Override
                public void set(final EarphoneViewHolder holder, final Integer color) {
                    // One color is written to both the state icon's tint and the state text, so
                    // they always change together.
                    holder.currentStateColor = color;
                    holder.stateImageView.setColorFilter(color);
                    holder.stateTextView.setTextColor(color);
                }
            };

    /**
     * Width and height are written with the same value, keeping the state icon square, while the
     * getter reads only the height.
     */
    public static final Property<EarphoneViewHolder, Integer> stateImageSizeProperty =
            new Property<>(Integer.class, "stateImageSize") {
                @Override
                public Integer get(final EarphoneViewHolder holder) {
                    return readLayoutValue(holder.stateImageView, layoutParams -> layoutParams.height);
                }

                @Override
                public void set(final EarphoneViewHolder holder, final Integer size) {
                    writeLayoutValue(holder.stateImageView, layoutParams ->
                    {
                        layoutParams.height = size;
                        layoutParams.width = size;
                    });
                }
            };

    /**
     * The setter writes the same value to start and end margins, so reading back only the start
     * margin still returns the last value set.
     */
    public static final Property<EarphoneViewHolder, Integer> stateImageLeftProperty =
            new Property<>(Integer.class, "stateImageLeft") {
                @Override
                public Integer get(final EarphoneViewHolder holder) {
                    // Reading the start margin needs the view to sit in a ConstraintLayout, since
                    // readLayoutValue casts to its parameters.
                    return readLayoutValue(holder.stateImageView, ConstraintLayout.LayoutParams::getMarginStart);
                }

                @Override
                public void set(final EarphoneViewHolder holder, final Integer left) {
                    writeLayoutValue(holder.stateImageView, layoutParams ->
                    {
                        layoutParams.setMarginStart(left);
                        layoutParams.setMarginEnd(left);
                    });
                }
            };

    public static final Property<EarphoneViewHolder, Integer> stateImageTopProperty =
            new Property<>(Integer.class, "stateImageTop") {
                @Override
                public Integer get(final EarphoneViewHolder holder) {
                    return readLayoutValue(holder.stateImageView, layoutParams -> layoutParams.topMargin);
                }

                @Override
                public void set(final EarphoneViewHolder holder, final Integer top) {
                    writeLayoutValue(holder.stateImageView, layoutParams -> layoutParams.topMargin = top);
                }
            };

    /**
     * Both margins get the same value, so this getter reads the end margin and still returns the
     * value last set through this property.
     */
    public static final Property<EarphoneViewHolder, Integer> stateTextLeftProperty =
            new Property<>(Integer.class, "stateTextLeft") {
                @Override
                public Integer get(final EarphoneViewHolder holder) {
                    return readLayoutValue(holder.stateTextView, ConstraintLayout.LayoutParams::getMarginEnd);
                }

                @Override
                public void set(final EarphoneViewHolder holder, final Integer left) {
                    writeLayoutValue(holder.stateTextView, layoutParams ->
                    {
                        layoutParams.setMarginStart(left);
                        layoutParams.setMarginEnd(left);
                    });
                }
            };

    /**
     * Only the start margin of the name moves: 20 dp when connected and 10 dp when not.
     */
    public static final Property<EarphoneViewHolder, Integer> nameLeftProperty =
            new Property<>(Integer.class, "nameLeft") {
                @Override
                public Integer get(final EarphoneViewHolder holder) {
                    return readLayoutValue(holder.nameTextView, ConstraintLayout.LayoutParams::getMarginStart);
                }

                @Override
                public void set(final EarphoneViewHolder holder, final Integer left) {
                    writeLayoutValue(holder.nameTextView, layoutParams -> layoutParams.setMarginStart(left));
                }
            };

    /**
     * Tweens the name color between 0x99ffffff (white at partial alpha) when connected and opaque
     * white when not, caching it in currentNameColor for the getter.
     */
    public static final Property<EarphoneViewHolder, Integer> nameColorProperty =
            new Property<>(Integer.class, "nameColor") {
                @Override
                public Integer get(final EarphoneViewHolder holder) {
                    return holder.currentNameColor;
                }

                @Override
                public void set(final EarphoneViewHolder holder, final Integer color) {
                    holder.currentNameColor = color;
                    holder.nameTextView.setTextColor(color);
                }
            };

    /**
     * Sizes both earphone images as a pair; the getter reads only the left one, since the setter
     * always writes both.
     */
    public static final Property<EarphoneViewHolder, Integer> earphoneWidthProperty =
            new Property<>(Integer.class, "earphoneWidth") {
                @Override
                public Integer get(final EarphoneViewHolder holder) {
                    return readLayoutValue(holder.leftEarphoneImageView, layoutParams -> layoutParams.width);
                }

                @Override
                public void set(final EarphoneViewHolder holder, final Integer width) {
                    // The left and right images are written one after another, each with its own
                    // setLayoutParams call.
                    writeLayoutValue(holder.leftEarphoneImageView, layoutParams -> layoutParams.width = width);
                    writeLayoutValue(holder.rightEarphoneImageView, layoutParams -> layoutParams.width = width);
                }
            };

    /**
     * Height counterpart of earphoneWidthProperty: 71 dp when connected, 0 dp when not, applied to
     * both images.
     */
    public static final Property<EarphoneViewHolder, Integer> earphoneHeightProperty =
            new Property<>(Integer.class, "earphoneHeight") {
                @Override
                public Integer get(final EarphoneViewHolder holder) {
                    return readLayoutValue(holder.leftEarphoneImageView, layoutParams -> layoutParams.height);
                }

                @Override
                public void set(final EarphoneViewHolder holder, final Integer height) {
                    writeLayoutValue(holder.leftEarphoneImageView, layoutParams -> layoutParams.height = height);
                    writeLayoutValue(holder.rightEarphoneImageView, layoutParams -> layoutParams.height = height);
                }
            };

    /**
     * Moves the left earphone image horizontally, from 101 dp when disconnected to 77 dp when
     * connected.
     */
    public static final Property<EarphoneViewHolder, Integer> leftEarphoneLeftProperty =
            new Property<>(Integer.class, "leftEarphoneLeft") {
                @Override
                public Integer get(final EarphoneViewHolder holder) {
                    return readLayoutValue(holder.leftEarphoneImageView, ConstraintLayout.LayoutParams::getMarginStart);
                }

                @Override
                public void set(final EarphoneViewHolder holder, final Integer left) {
                    writeLayoutValue(holder.leftEarphoneImageView, layoutParams -> layoutParams.setMarginStart(left));
                }
            };

    /**
     * Positions the right earphone at 158 dp when disconnected and 134 dp when connected, writing
     * both margins so the getter can read the end margin.
     */
    public static final Property<EarphoneViewHolder, Integer> rightEarphoneLeftProperty =
            new Property<>(Integer.class, "rightEarphoneLeft") {
                @Override
                public Integer get(final EarphoneViewHolder holder) {
                    // Reads the end margin, which matches the start margin once set, since the
                    // setter writes the same value to both.
                    return readLayoutValue(holder.rightEarphoneImageView, ConstraintLayout.LayoutParams::getMarginEnd);
                }

                @Override
                public void set(final EarphoneViewHolder holder, final Integer right) {
                    writeLayoutValue(holder.rightEarphoneImageView, layoutParams ->
                    {
                        layoutParams.setMarginStart(right);
                        layoutParams.setMarginEnd(right);
                    });
                }
            };

    /**
     * Vertical offset shared by both earphone images, 55 dp when connected and 0 dp when not; only
     * the left image is read back.
     */
    public static final Property<EarphoneViewHolder, Integer> earphoneTopProperty =
            new Property<>(Integer.class, "earphoneTop") {
                @Override
                public Integer get(final EarphoneViewHolder holder) {
                    return readLayoutValue(holder.leftEarphoneImageView, layoutParams -> layoutParams.topMargin);
                }

                @Override
                public void set(final EarphoneViewHolder holder, final Integer top) {
                    writeLayoutValue(holder.leftEarphoneImageView, layoutParams -> layoutParams.topMargin = top);
                    writeLayoutValue(holder.rightEarphoneImageView, layoutParams -> layoutParams.topMargin = top);
                }
            };

    /**
     * Bound to the Looper of the thread that built the holder, because the no-argument Handler
     * constructor takes the current thread's Looper; it carries the delayed auto-connect runnable
     * that onRecycle clears.
     */
    public final Handler handler;
    public final View rootView;
    public final ImageView frameImageView;
    public final ImageView stateImageView;
    public final TextView stateTextView;
    public final TextView nameTextView;
    public final ImageButton editNameButton;
    public final ImageView leftEarphoneImageView;
    public final ImageView rightEarphoneImageView;
    public final TextView leftBatteryTextView;
    public final ImageView leftBatteryImageView;
    public final TextView rightBatteryTextView;
    public final ImageView rightBatteryImageView;
    public final View connectButton;
    /**
     * One-shot request: animateStateChange consumes it on the first connected state it sees and
     * then sets autoConnecting.
     */
    public boolean shouldAutoConnect;
    /**
     * Raised when the delayed auto-connect action is posted, and cleared again on recycle.
     */
    public boolean autoConnecting;
    /**
     * Presenter for the bound item; non-null only from bind until onRecycle, and each binding and
     * animation method dereferences it unchecked.
     */
    public BudControlPresenter device;
    /**
     * Fades rootView toward full alpha; created in onAttach and cancelled in onDetach.
     */
    public Animator alphaAnimator;
    /**
     * Holds the set that tweens every layout and color property together; it is replaced on each
     * state change and the previous one is cancelled first.
     */
    public AnimatorSet stateAnimatorSet;
    public Animator editButtonAlphaAnimator;
    public Animator leftEarphoneAlphaAnimator;
    public Animator rightEarphoneAlphaAnimator;
    public Animator leftBatteryImageAnimator;
    public Animator leftBatteryTextAnimator;
    public Animator rightBatteryImageAnimator;
    public Animator rightBatteryTextAnimator;
    /**
     * Caches for the two color properties, since their getters cannot read an int color back from
     * the views.
     */
    public int currentStateColor;
    public int currentNameColor;
    public boolean hasPendingUpdate;

    /**
     * Finds every child view once and wires the click listeners; the views' layout parameter types
     * must match the casts used by the Property objects.
     */
    public EarphoneViewHolder(final View itemView, final DebouncedTrigger debouncedTrigger) {
        super(itemView, debouncedTrigger);

        handler = new Handler();
        rootView = itemView.findViewById(R.id.rootView);
        frameImageView = itemView.findViewById(R.id.frameImageView);
        stateImageView = itemView.findViewById(R.id.stateImageView);
        stateTextView = itemView.findViewById(R.id.stateTextView);
        nameTextView = itemView.findViewById(R.id.nameTextView);
        editNameButton = itemView.findViewById(R.id.editNameButton);
        leftEarphoneImageView = itemView.findViewById(R.id.leftEarphoneImageView);
        rightEarphoneImageView = itemView.findViewById(R.id.rightEarphoneImageView);
        leftBatteryTextView = itemView.findViewById(R.id.leftBatteryTextView);
        leftBatteryImageView = itemView.findViewById(R.id.leftBatteryImageView);
        rightBatteryTextView = itemView.findViewById(R.id.rightBatteryTextView);
        rightBatteryImageView = itemView.findViewById(R.id.rightBatteryImageView);
        connectButton = itemView.findViewById(R.id.connectButton);

        // The frame and the connect button share one handler class and differ only by the index
        // passed; bind's callOnClick on the connect button goes through the same path as a tap.
        frameImageView.setOnClickListener(new ViewClickHandler(this, 0));

        editNameButton.setOnClickListener(new ViewClickListener(9, this));

        connectButton.setOnClickListener(new ViewClickHandler(this, 1));
    }

    /**
     * Functional interfaces let each Property pass a lambda or a method reference such as
     * ConstraintLayout.LayoutParams::getMarginStart.
     */
    public interface LayoutValueGetter {
        int getValue(final ConstraintLayout.LayoutParams layoutParams);
    }

    public interface LayoutValueSetter {
        void setValue(final ConstraintLayout.LayoutParams layoutParams);
    }

    /**
     * Casts the view's current parameters to ConstraintLayout.LayoutParams and returns the one
     * integer picked by the getter, throwing ClassCastException for other parent layouts.
     */
    public static int readLayoutValue(final View view, final LayoutValueGetter getter) {
        return getter.getValue((ConstraintLayout.LayoutParams) view.getLayoutParams());
    }

    /**
     * Lets the setter mutate the parameters, then reapplies them so the change is laid out.
     */
    public static void writeLayoutValue(final View view, final LayoutValueSetter setter) {
        final var layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        setter.setValue(layoutParams);
        // Without this call the mutated parameters would not trigger a relayout, and animated
        // frames would not show.
        view.setLayoutParams(layoutParams);
    }

    /**
     * Order matters: listeners are set first, then the initial alpha, and the state and battery
     * animators are started and then forced to their end values. The card therefore shows its
     * current layout at once, and only the rootView fade keeps playing.
     */
    @Override
    public void onAttach() {
        // Three separate callback objects, each wrapping this holder, are handed to the
        // presenter's listener slots; onDetach sets all three back to null.
        device.stateListener = new PresenterCallback(this);
        device.viewListener = new PresenterCallback(this);
        device.gattListener = new PresenterCallback(this);

        // First attach for a presenter: every fading view starts at alpha 0 and the active flag is
        // set, so later attaches of the same presenter skip the fade from invisible.
        if (device.active == false) {
            rootView.setAlpha(0.0f);
            editNameButton.setAlpha(0.0f);
            leftEarphoneImageView.setAlpha(0.0f);
            rightEarphoneImageView.setAlpha(0.0f);
            leftBatteryTextView.setAlpha(0.0f);
            rightBatteryTextView.setAlpha(0.0f);
            leftBatteryImageView.setAlpha(0.0f);
            rightBatteryImageView.setAlpha(0.0f);
            device.active = true;
        } else
            rootView.setAlpha(1.0f);

        // Starts the rootView fade to full alpha; when the card was already active its alpha is
        // already 1, so this has no visible effect.
        alphaAnimator = createAlphaAnimator(rootView, true);

        // Both calls start animators: animateStateChange starts the state set and the alpha
        // animators, and bindDevice replaces the alpha animators again.
        animateStateChange();
        bindDevice();

        // end() jumps a started animator to its final values, so each checked animator snaps to
        // the target state and its field is cleared.
        if (stateAnimatorSet != null && stateAnimatorSet.isStarted()) {
            stateAnimatorSet.end();
            stateAnimatorSet = null;
        }

        if (editButtonAlphaAnimator != null && editButtonAlphaAnimator.isStarted()) {
            editButtonAlphaAnimator.end();
            editButtonAlphaAnimator = null;
        }

        if (leftEarphoneAlphaAnimator != null && leftEarphoneAlphaAnimator.isStarted()) {
            leftEarphoneAlphaAnimator.end();
            leftEarphoneAlphaAnimator = null;
        }

        if (rightEarphoneAlphaAnimator != null && rightEarphoneAlphaAnimator.isStarted()) {
            rightEarphoneAlphaAnimator.end();
            rightEarphoneAlphaAnimator = null;
        }

        if (leftBatteryImageAnimator != null && leftBatteryImageAnimator.isStarted()) {
            leftBatteryImageAnimator.end();
            leftBatteryImageAnimator = null;
        }

        if (leftBatteryTextAnimator != null && leftBatteryTextAnimator.isStarted()) {
            leftBatteryTextAnimator.end();
            leftBatteryTextAnimator = null;
        }

        if (rightBatteryImageAnimator != null && rightBatteryImageAnimator.isStarted()) {
            rightBatteryImageAnimator.end();
            rightBatteryImageAnimator = null;
        }

        if (rightBatteryTextAnimator != null && rightBatteryTextAnimator.isStarted()) {
            rightBatteryTextAnimator.end();
            rightBatteryTextAnimator = null;
        }
    }

    /**
     * Undoes onAttach: the presenter stops calling into this holder, and every running animation
     * is cancelled.
     */
    @Override
    public void onDetach() {
        // Clearing the listener slots stops presenter callbacks from reaching views that may be
        // reused for another item.
        device.stateListener = null;
        device.viewListener = null;
        device.gattListener = null;

        // cancel() stops where it stands rather than jumping to the end, so views may be left
        // mid-fade; fields are nulled so the next onAttach checks skip them.
        if (alphaAnimator != null) {
            alphaAnimator.cancel();
            alphaAnimator = null;
        }

        if (stateAnimatorSet != null) {
            stateAnimatorSet.cancel();
            stateAnimatorSet = null;
        }

        if (editButtonAlphaAnimator != null) {
            editButtonAlphaAnimator.cancel();
            editButtonAlphaAnimator = null;
        }

        if (leftEarphoneAlphaAnimator != null) {
            leftEarphoneAlphaAnimator.cancel();
            leftEarphoneAlphaAnimator = null;
        }

        if (rightEarphoneAlphaAnimator != null) {
            rightEarphoneAlphaAnimator.cancel();
            rightEarphoneAlphaAnimator = null;
        }

        if (leftBatteryImageAnimator != null) {
            leftBatteryImageAnimator.cancel();
            leftBatteryImageAnimator = null;
        }

        if (leftBatteryTextAnimator != null) {
            leftBatteryTextAnimator.cancel();
            leftBatteryTextAnimator = null;
        }

        if (rightBatteryImageAnimator != null) {
            rightBatteryImageAnimator.cancel();
            rightBatteryImageAnimator = null;
        }

        if (rightBatteryTextAnimator != null) {
            rightBatteryTextAnimator.cancel();
            rightBatteryTextAnimator = null;
        }
    }

    @Override
    public void bind(final BaseItem item) {
        // device must be set before onItemBound, since onAttach and bindDevice dereference it
        // without a null check.
        device = (BudControlPresenter) item;

        onItemBound();

        // When this item's address matches the stored active device and it is not connected yet,
        // the connect click fires programmatically, as a user tap would.
        if (item.getAddress().equals(new DeviceStore(rootView.getContext()).getActiveDeviceAddress()) && !device.isConnected())
            connectButton.callOnClick();
    }

    /**
     * Clears the auto-connect flags and pending handler work before dropping the presenter, so no
     * delayed action runs against a recycled card.
     */
    @Override
    public void onRecycle() {
        onItemUnbound();
        shouldAutoConnect = false;
        autoConnecting = false;
        // A null token removes every pending callback and message, including the 500 ms delayed
        // runnable posted by animateStateChange.
        handler.removeCallbacksAndMessages(null);

        // From here until the next bind, any method that reads device would throw
        // NullPointerException.
        device = null;
    }

    /**
     * Loads alpha_to_one when isTarget is true and alpha_to_zero otherwise, binds it to the target
     * view and starts it immediately; the caller keeps the returned animator so it can cancel or
     * end it.
     */
    public final Animator createAlphaAnimator(final View target, final boolean isTarget) {
        final var context = rootView.getContext();
        final var animator = AnimatorInflater
                .loadAnimator(context, isTarget ? R.animator.alpha_to_one : R.animator.alpha_to_zero);
        animator.setTarget(target);
        // Captures the view's current alpha as the start value, so a fade that replaces an
        // interrupted one continues from where it stopped.
        animator.setupStartValues();
        animator.start();

        return animator;
    }

    /**
     * Fills the status text, the device name and the per-side battery text and icons, then
     * refreshes which of those views fade in or out.
     */
    @SuppressLint("SetTextI18n")
    public final void bindDevice() {
        final var stateText = device.getStatusText();

        stateTextView.setText(stateText);

        // Name lookup falls back in order: the presenter's own name, then the name stored for this
        // address in DeviceStore, then the name reported by the wrapped device object; if all are
        // null the TextView shows empty text.
        var deviceName = device.device.name;

        if (deviceName == null) {
            deviceName = new DeviceStore(rootView.getContext()).getDeviceName(device.getAddress());

            if (deviceName == null)
                deviceName = device.device.device.getName();
        }

        nameTextView.setText(deviceName);

        // Each side is handled only when its feature flag (index 0 for left, 1 for right) is on; a
        // negative level leaves the old text and icon in place.
        if (device.isFeatureEnabled(0)) {
            final var leftLevel = device.getBatteryLevel(0);

            // Negative levels count as no reading, and the matching views are faded out by
            // updateBatteryAnimators through the same test.
            if (leftLevel >= 0) {
                final var leftBatteryText = device.getBatteryLevel(0) + "%";
                leftBatteryTextView.setText(leftBatteryText);

                // Three icon bands: 90 and above is full, 30 to 89 is half, below 30 is low; for
                // example 95 gives ic_battery_100, 30 gives ic_battery_050 and 29 gives
                // ic_battery_020.
                final var imageResource = leftLevel >= 90
                        ? R.drawable.ic_battery_100
                        : leftLevel >= 30 ? R.drawable.ic_battery_050 : R.drawable.ic_battery_020;

                leftBatteryImageView.setImageResource(imageResource);
            }
        }

        if (device.isFeatureEnabled(1)) {
            final var rightLevel = device.getBatteryLevel(1);

            if (rightLevel >= 0) {
                final var rightBatteryText = device.getBatteryLevel(1) + "%";
                rightBatteryTextView.setText(rightBatteryText);

                // Written with the comparisons reversed, but the bands match the left side: 90 to
                // full, 30 to half, 29 to low.
                final var imageResource = rightLevel >= 90
                        ? R.drawable.ic_battery_100
                        : rightLevel < 30 ? R.drawable.ic_battery_020 : R.drawable.ic_battery_050;

                rightBatteryImageView.setImageResource(imageResource);
            }
        }

        // Runs after the text and icons are set, so views fading in already show the new values.
        updateBatteryAnimators();
    }

    // Shows or hides the low battery icon for levels below 20%.
    @Override
    public void setBatteryVisible(final boolean isCharging) {
        // Only levels from 0 to 19 are touched; for example at 15 a charging state sets the low
        // icon, while a non-charging state passes resource 0, which clears the image, and a level
        // of 25 is left unchanged.
        if (device.isFeatureEnabled(0)) {
            final var leftLevel = device.getBatteryLevel(0);

            if (leftLevel >= 0 && leftLevel < 20)
                leftBatteryImageView.setImageResource(isCharging ? R.drawable.ic_battery_020 : 0);
        }

        if (device.isFeatureEnabled(1)) {
            final var rightLevel = device.getBatteryLevel(1);

            if (rightLevel >= 0 && rightLevel < 20)
                rightBatteryImageView.setImageResource(isCharging ? R.drawable.ic_battery_020 : 0);
        }
    }

    /**
     * Rebuilds the connected or disconnected layout from the presenter's current state and tweens
     * every property to it; each call cancels the previous transition and starts from wherever the
     * views currently are.
     */
    public final void animateStateChange() {
        final var stateText = device.getStatusText();
        stateTextView.setText(stateText);

        // INVISIBLE rather than GONE keeps the connect button's space in the layout while
        // connected.
        if (device.isConnected()) {
            connectButton.setVisibility(View.INVISIBLE);

            // The flag is cleared before posting, so repeated state changes while connected post
            // the auto-connect action only once per request.
            if (shouldAutoConnect) {
                shouldAutoConnect = false;
                autoConnecting = true;

                handler.postDelayed(new ActionRunnable(0, this), 500);
            }
        } else
            connectButton.setVisibility(View.VISIBLE);

        // Name editing is possible only while connected.
        editNameButton.setEnabled(device.isConnected());

        final var context = rootView.getContext();
        final var displayMetrics = context.getResources().getDisplayMetrics();
        final var gold = context.getResources().getColor(R.color.gold, null);

        // The old set is cancelled so that two sets never write the same properties at once.
        if (stateAnimatorSet != null)
            stateAnimatorSet.cancel();

        // All fourteen tweens run in parallel with one duration; each target is picked by
        // isConnected, and sizes go through dpToPx, so for example the card height moves between
        // 196 dp and 104 dp.
        stateAnimatorSet = new AnimatorSet();
        stateAnimatorSet.playTogether(
                ObjectAnimator.ofInt(this, rootViewHeightProperty, AppUtils.dpToPx(displayMetrics, device.isConnected() ? 196 : 104)),
                ObjectAnimator.ofInt(this, frameHeightProperty, AppUtils.dpToPx(displayMetrics, device.isConnected() ? 166 : 74)),
                ObjectAnimator.ofArgb(this, stateColorProperty, device.isConnected() ? gold : 0xff868686),
                ObjectAnimator.ofInt(this, stateImageSizeProperty, AppUtils.dpToPx(displayMetrics, device.isConnected() ? 15 : 10)),
                ObjectAnimator.ofInt(this, stateImageLeftProperty, AppUtils.dpToPx(displayMetrics, device.isConnected() ? 0 : 20)),
                ObjectAnimator.ofInt(this, stateImageTopProperty, AppUtils.dpToPx(displayMetrics, device.isConnected() ? 26 : 40)),
                ObjectAnimator.ofInt(this, stateTextLeftProperty, AppUtils.dpToPx(displayMetrics, device.isConnected() ? 6 : 3)),
                ObjectAnimator.ofInt(this, nameLeftProperty, AppUtils.dpToPx(displayMetrics, device.isConnected() ? 20 : 10)),
                ObjectAnimator.ofArgb(this, nameColorProperty, device.isConnected() ? 0x99ffffff : 0xffffffff),
                ObjectAnimator.ofInt(this, earphoneWidthProperty, AppUtils.dpToPx(displayMetrics, device.isConnected() ? 48 : 0)),
                ObjectAnimator.ofInt(this, earphoneHeightProperty, AppUtils.dpToPx(displayMetrics, device.isConnected() ? 71 : 0)),
                ObjectAnimator.ofInt(this, leftEarphoneLeftProperty, AppUtils.dpToPx(displayMetrics, device.isConnected() ? 77 : 101)),
                ObjectAnimator.ofInt(this, rightEarphoneLeftProperty, AppUtils.dpToPx(displayMetrics, device.isConnected() ? 134 : 158)),
                ObjectAnimator.ofInt(this, earphoneTopProperty, AppUtils.dpToPx(displayMetrics, device.isConnected() ? 55 : 0))
        );
        // setupStartValues reads the current values through each Property getter, so an
        // interrupted transition reverses smoothly rather than jumping.
        stateAnimatorSet.setDuration(context.getResources().getInteger(R.integer.animationDuration));
        stateAnimatorSet.setupStartValues();
        stateAnimatorSet.start();

        // Keeps the alpha fades in step with the connection change, since feature flags and
        // battery levels may have changed too.
        updateBatteryAnimators();
    }

    /**
     * Turns feature flags and battery readings into seven fade directions: the edit button shows
     * if either side is enabled, each earphone image follows its side's flag, and battery views
     * need the flag plus a level of 0 or more.
     */
    public final void updateBatteryAnimators() {
        final var leftEnabled = device.isFeatureEnabled(0);
        final var rightEnabled = device.isFeatureEnabled(1);
        // With the left flag on but a level of -1, the earphone image fades in while its battery
        // text and icon fade out.
        final var leftVisible = leftEnabled && device.getBatteryLevel(0) >= 0;
        final var rightVisible = rightEnabled && device.getBatteryLevel(1) >= 0;

        // Each field is replaced by a fresh animator, so onAttach and onDetach always see the
        // latest fade for each view.
        editButtonAlphaAnimator = replaceAlphaAnimator(editButtonAlphaAnimator, editNameButton, leftEnabled || rightEnabled);
        leftEarphoneAlphaAnimator = replaceAlphaAnimator(leftEarphoneAlphaAnimator, leftEarphoneImageView, leftEnabled);
        rightEarphoneAlphaAnimator = replaceAlphaAnimator(rightEarphoneAlphaAnimator, rightEarphoneImageView, rightEnabled);
        leftBatteryImageAnimator = replaceAlphaAnimator(leftBatteryImageAnimator, leftBatteryImageView, leftVisible);
        leftBatteryTextAnimator = replaceAlphaAnimator(leftBatteryTextAnimator, leftBatteryTextView, leftVisible);
        rightBatteryImageAnimator = replaceAlphaAnimator(rightBatteryImageAnimator, rightBatteryImageView, rightVisible);
        rightBatteryTextAnimator = replaceAlphaAnimator(rightBatteryTextAnimator, rightBatteryTextView, rightVisible);
    }

    /**
     * Cancels the running fade, if any, before starting the new one, so two animators never fight
     * over the same view's alpha.
     */
    private Animator replaceAlphaAnimator(final Animator previous, final View target, final boolean isTarget) {
        if (previous != null)
            previous.cancel();

        return createAlphaAnimator(target, isTarget);
    }
}
