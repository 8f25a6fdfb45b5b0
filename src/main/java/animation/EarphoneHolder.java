/*
 * Renders one earphone device row in a RecyclerView and animates it between a compact disconnected
 * layout and an expanded connected one. bind() stores the EarphoneState that every other method
 * reads, and onRecycle() drops it, so the other methods may only run in between. onAttach()
 * installs callbacks on the state, runs animateToState() and bindDeviceInfo(), then ends the
 * animators those just started so the row shows its settled look; only the root fade-in keeps
 * playing. The static Property objects read and write ConstraintLayout params through
 * readLayoutValue() and writeLayoutValue(), which lets ObjectAnimator drive them. Each method
 * cancels the animator held in a field before replacing it.
 */
package animation;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Property;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import devicelist.BaseItem;
import devicelist.BaseViewHolder;
import app.device.ui.DeferredCancel;
import app.device.ui.DeferredRelease;
import handlers.ViewClickListener;

import com.airbnb.lottie.LottieAnimationView;
import com.dorrotia.controlapp.R;

import app.plugin.VocaDevice;
import app.plugin.FirmwareVersionReader;
import ui.dialogs.DebouncedTrigger;
import app.earphone.ui.LayoutPositionGetter;
import app.earphone.ui.LayoutSizeGetter;
import app.controller.LayoutMarginSetter;
import setters.LayoutValueSetter;
import app.devices.DeviceStore;
import app.rennorio.internal.DelayedAction;

import kotlin.Unit;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import app.file.AppUtils;

/**
 * Every child view looked up here must have ConstraintLayout.LayoutParams and rootView must have
 * RecyclerView.LayoutParams, because the properties and bindDeviceInfo() cast to those types and
 * would throw ClassCastException otherwise.
 */
public final class EarphoneHolder extends BaseViewHolder {

    /**
     * Set by bind() and cleared to null by onRecycle(); bindDeviceInfo(), animateToState() and
     * animateBatteryGroups() dereference it without a check.
     */
    public EarphoneState state;
    public final View rootView;

    public final ImageView frameImageView;
    public final ImageView stateImageView;
    public final TextView stateTextView;
    public final LottieAnimationView mochiView;
    public final TextView nameTextView;
    public final ImageButton editNameButton;
    public final ImageView leftImageView;
    public final ImageView rightImageView;
    public final ImageView boxImageView;
    public final ImageView leftBatteryImageView;
    public final ImageView rightBatteryImageView;
    public final ImageView boxBatteryImageView;
    public final View connectButton;
    public final View boxBatteryGroup;
    public final View rightBatteryGroup;
    public final View leftBatteryGroup;
    public final TextView leftBatteryTextView;
    public final TextView rightBatteryTextView;
    public final TextView boxBatteryTextView;
    public final View leftMarkTextView;
    public final View leftMarkImageView;
    /**
     * Read once from the inflated layout, before any bind can change it, so a TWS bind can restore
     * it after a non-TWS bind of the same recycled view has set it to 7 dp.
     */
    private final int leftBatteryGroupTopMargin;
    /**
     * The no-argument Handler uses the Looper of the thread that builds the holder; onRecycle()
     * removes everything posted to it.
     */
    public final Handler handler = new Handler();

    /**
     * Holds the last color written by stateColorProperty, so its getter can give the animator a
     * start value without reading it back from the views.
     */
    public int stateColor;
    public int nameColor;

    /**
     * Set only through setBatteryVisible() and passed into every battery drawable.
     */
    public boolean dimmed;
    /**
     * While true, the connect button stays hidden and the mochi view plays; animateToState()
     * clears it once the state reports connected and sets connectStarted in its place.
     */
    public boolean connectPending;
    public boolean connectStarted;
    public boolean busy;

    /**
     * Replaced on every animateToState() call, and the old set is cancelled first so two sets
     * never write the same properties at once.
     */
    public AnimatorSet animatorSet;
    public Animator statusAnimator;
    public Animator introAnimator;
    public Animator leftAlphaAnimator;
    public Animator rightAlphaAnimator;
    public Animator boxAlphaAnimator;
    public Animator leftGroupAnimator;
    public Animator rightGroupAnimator;
    public Animator boxGroupAnimator;

    // Layout and color properties animated together by animateToState().
    public static final Property<EarphoneHolder, Integer> rootHeightProperty =
            new Property<EarphoneHolder, Integer>(Integer.class, "rootViewHeight") {
                @Override public Integer get(EarphoneHolder h) {
                    // The root's params belong to the RecyclerView, not a ConstraintLayout, so
                    // this property reads them directly instead of going through
                    // readLayoutValue().
                    return ((RecyclerView.LayoutParams) h.rootView.getLayoutParams()).height;
                }
                @Override public void set(EarphoneHolder h, Integer v) {
                    View root = h.rootView;
                    RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) root.getLayoutParams();
                    lp.height = v;
                    // Reassigning the params, and not only mutating them, makes the view request a
                    // new layout, so the height change shows on screen.
                    root.setLayoutParams(lp);
                }
            };

    public static final Property<EarphoneHolder, Integer> frameHeightProperty =
            new Property<EarphoneHolder, Integer>(Integer.class, "frameHeight") {
                @Override public Integer get(EarphoneHolder h) {
                    // The getter supplies the animator's start value and the setter writes each
                    // frame through writeLayoutValue().
                    return readLayoutValue(h.frameImageView, new LayoutPositionGetter(6));
                }
                @Override public void set(EarphoneHolder h, Integer v) {
                    writeLayoutValue(h.frameImageView, new LayoutMarginSetter(v, 28));
                }
            };

    public static final Property<EarphoneHolder, Integer> stateColorProperty =
            new Property<EarphoneHolder, Integer>(Integer.class, "stateColor") {
                @Override public Integer get(EarphoneHolder h) { return h.stateColor; }
                @Override public void set(EarphoneHolder h, Integer c) {
                    // One animated color tints the icon and colors the text in the same frame, so
                    // the two never drift apart.
                    h.stateColor = c;
                    h.stateImageView.setColorFilter(c);
                    h.stateTextView.setTextColor(c);
                }
            };

    public static final Property<EarphoneHolder, Integer> stateImageSizeProperty =
            new Property<EarphoneHolder, Integer>(Integer.class, "stateImageSize") {
                @Override public Integer get(EarphoneHolder h) {
                    return readLayoutValue(h.stateImageView, new LayoutSizeGetter(7));
                }
                @Override public void set(EarphoneHolder h, Integer v) {
                    // Width and height take the same value, so the state icon stays square at
                    // every frame.
                    writeLayoutValue(h.stateImageView, lp -> {
                        lp.width = v;
                        lp.height = v;
                    });
                }
            };

    public static final Property<EarphoneHolder, Integer> stateImageLeftProperty =
            new Property<EarphoneHolder, Integer>(Integer.class, "stateImageLeft") {
                @Override public Integer get(EarphoneHolder h) {
                    return readLayoutValue(h.stateImageView, new LayoutPositionGetter(13));
                }
                @Override public void set(EarphoneHolder h, Integer v) {
                    writeLayoutValue(h.stateImageView, lp ->
                            lp.leftMargin = v);
                }
            };

    public static final Property<EarphoneHolder, Integer> stateImageTopProperty =
            new Property<EarphoneHolder, Integer>(Integer.class, "stateImageTop") {
                @Override public Integer get(EarphoneHolder h) {
                    return readLayoutValue(h.stateImageView, new LayoutPositionGetter(9));
                }
                @Override public void set(EarphoneHolder h, Integer v) {
                    writeLayoutValue(h.stateImageView, lp ->
                            lp.topMargin = v);
                }
            };

    public static final Property<EarphoneHolder, Integer> stateTextLeftProperty =
            new Property<EarphoneHolder, Integer>(Integer.class, "stateTextLeft") {
                @Override public Integer get(EarphoneHolder h) {
                    return readLayoutValue(h.stateTextView, new LayoutPositionGetter(10));
                }
                @Override public void set(EarphoneHolder h, Integer v) {
                    writeLayoutValue(h.stateTextView, lp -> lp.leftMargin = v);
                }
            };

    public static final Property<EarphoneHolder, Integer> nameLeftProperty =
            new Property<EarphoneHolder, Integer>(Integer.class, "nameLeft") {
                @Override public Integer get(EarphoneHolder h) {
                    return readLayoutValue(h.nameTextView, new LayoutSizeGetter(8));
                }
                @Override public void set(EarphoneHolder h, Integer v) {
                    writeLayoutValue(h.nameTextView, new LayoutMarginSetter(v, 29));
                }
            };

    public static final Property<EarphoneHolder, Integer> nameColorProperty =
            new Property<EarphoneHolder, Integer>(Integer.class, "nameColor") {
                @Override public Integer get(EarphoneHolder h) { return h.nameColor; }
                @Override public void set(EarphoneHolder h, Integer c) {
                    h.nameColor = c;
                    h.nameTextView.setTextColor(c);
                }
            };

    public static final Property<EarphoneHolder, Integer> earphoneWidthProperty =
            new Property<EarphoneHolder, Integer>(Integer.class, "earphoneWidth") {
                @Override public Integer get(EarphoneHolder h) {
                    // Only the left image is read, so the right image is expected to carry the
                    // same width; the setter keeps them equal by writing both.
                    return readLayoutValue(h.leftImageView, new LayoutSizeGetter(13));
                }
                @Override public void set(EarphoneHolder h, Integer v) {
                    // Both earbud images get the same width on each frame.
                    writeLayoutValue(h.leftImageView, lp ->
                            lp.width = v);
                    writeLayoutValue(h.rightImageView, lp ->
                            lp.width = v);
                }
            };

    public static final Property<EarphoneHolder, Integer> earphoneHeightProperty =
            new Property<EarphoneHolder, Integer>(Integer.class, "earphoneHeight") {
                @Override public Integer get(EarphoneHolder h) {
                    return readLayoutValue(h.leftImageView, new LayoutPositionGetter(8));
                }
                @Override public void set(EarphoneHolder h, Integer v) {
                    // As with the width, only the left image is read but both are written.
                    writeLayoutValue(h.leftImageView, lp ->
                            lp.height = v);
                    writeLayoutValue(h.rightImageView, lp ->
                            lp.height = v);
                }
            };

    public static final Property<EarphoneHolder, Integer> boxWidthProperty =
            new Property<EarphoneHolder, Integer>(Integer.class, "boxWidth") {
                @Override public Integer get(EarphoneHolder h) {
                    return readLayoutValue(h.boxImageView, new LayoutPositionGetter(12));
                }
                @Override public void set(EarphoneHolder h, Integer v) {
                    writeLayoutValue(h.boxImageView, lp ->
                            lp.width = v);
                }
            };

    public static final Property<EarphoneHolder, Integer> boxHeightProperty =
            new Property<EarphoneHolder, Integer>(Integer.class, "boxHeight") {
                @Override public Integer get(EarphoneHolder h) {
                    return readLayoutValue(h.boxImageView, new LayoutSizeGetter(10));
                }
                @Override public void set(EarphoneHolder h, Integer v) {
                    writeLayoutValue(h.boxImageView, new LayoutValueSetter(v, 29));
                }
            };

    public static final Property<EarphoneHolder, Integer> leftEarphoneLeftProperty =
            new Property<EarphoneHolder, Integer>(Integer.class, "leftEarphoneLeft") {
                @Override public Integer get(EarphoneHolder h) {
                    return readLayoutValue(h.leftImageView, new LayoutSizeGetter(9));
                }
                @Override public void set(EarphoneHolder h, Integer v) {
                    writeLayoutValue(h.leftImageView, lp ->
                            lp.leftMargin = v);
                }
            };

    public static final Property<EarphoneHolder, Integer> rightEarphoneLeftProperty =
            new Property<EarphoneHolder, Integer>(Integer.class, "rightEarphoneLeft") {
                @Override public Integer get(EarphoneHolder h) {
                    return readLayoutValue(h.rightImageView, new LayoutPositionGetter(7));
                }
                @Override public void set(EarphoneHolder h, Integer v) {
                    writeLayoutValue(h.rightImageView, lp ->
                            lp.leftMargin = v);
                }
            };

    public static final Property<EarphoneHolder, Integer> boxLeftProperty =
            new Property<EarphoneHolder, Integer>(Integer.class, "boxLeft") {
                @Override public Integer get(EarphoneHolder h) {
                    return readLayoutValue(h.boxImageView, new LayoutSizeGetter(11));
                }
                @Override public void set(EarphoneHolder h, Integer v) {
                    writeLayoutValue(h.boxImageView, lp -> lp.leftMargin = v);
                }
            };

    public static final Property<EarphoneHolder, Integer> earphoneTopProperty =
            new Property<EarphoneHolder, Integer>(Integer.class, "earphoneTop") {
                @Override public Integer get(EarphoneHolder h) {
                    return readLayoutValue(h.leftImageView, new LayoutPositionGetter(11));
                }
                @Override public void set(EarphoneHolder h, Integer v) {
                    // Both earbud images share one top margin, so they move vertically together.
                    writeLayoutValue(h.leftImageView, lp ->
                            lp.topMargin = v);
                    writeLayoutValue(h.rightImageView, lp ->
                            lp.topMargin = v);
                }
            };

    public static final Property<EarphoneHolder, Integer> boxTopProperty =
            new Property<EarphoneHolder, Integer>(Integer.class, "boxTop") {
                @Override public Integer get(EarphoneHolder h) {
                    return readLayoutValue(h.boxImageView, new LayoutSizeGetter(12));
                }
                @Override public void set(EarphoneHolder h, Integer v) {
                    writeLayoutValue(h.boxImageView, new LayoutMarginSetter(v, 27));
                }
            };

    /**
     * Looks up all child views, captures the left battery group's margin and wires the three click
     * handlers; the frame and connect button share ItemClickListener with 0 and 1, while the edit
     * button uses ViewClickListener.
     */
    public EarphoneHolder(View view, DebouncedTrigger trigger) {
        super(view, trigger);

        rootView = view.findViewById(R.id.rootView);
        frameImageView = view.findViewById(R.id.frameImageView);
        stateImageView = view.findViewById(R.id.stateImageView);
        stateTextView = view.findViewById(R.id.stateTextView);
        mochiView = view.findViewById(R.id.mochiView);
        nameTextView = view.findViewById(R.id.nameTextView);
        editNameButton = view.findViewById(R.id.editNameButton);
        leftImageView = view.findViewById(R.id.leftImageView);
        rightImageView = view.findViewById(R.id.rightImageView);
        boxImageView = view.findViewById(R.id.boxImageView);
        leftBatteryGroup = view.findViewById(R.id.leftBatteryGroup);
        leftMarkTextView = view.findViewById(R.id.leftMarkTextView);
        leftMarkImageView = view.findViewById(R.id.leftMarkImageView);
        leftBatteryTextView = view.findViewById(R.id.leftBatteryTextView);
        leftBatteryImageView = view.findViewById(R.id.leftBatteryImageView);
        rightBatteryGroup = view.findViewById(R.id.rightBatteryGroup);
        rightBatteryTextView = view.findViewById(R.id.rightBatteryTextView);
        rightBatteryImageView = view.findViewById(R.id.rightBatteryImageView);
        boxBatteryGroup = view.findViewById(R.id.boxBatteryGroup);
        boxBatteryTextView = view.findViewById(R.id.boxBatteryTextView);
        boxBatteryImageView = view.findViewById(R.id.boxBatteryImageView);
        connectButton = view.findViewById(R.id.connectButton);
        leftBatteryGroupTopMargin = ((ConstraintLayout.LayoutParams) leftBatteryGroup.getLayoutParams()).topMargin;

        frameImageView.setOnClickListener(new ItemClickListener(this, 0));

        editNameButton.setOnClickListener(new ViewClickListener(29, this));

        // bind() relies on this listener, because it calls callOnClick() on the connect button to
        // start a connection without a tap.
        connectButton.setOnClickListener(new ItemClickListener(this, 1));

    }

    /**
     * Casts the view's params to ConstraintLayout.LayoutParams and hands them to the getter, which
     * picks the int to return.
     */
    public static int readLayoutValue(View view, LayoutParamsGetter getter) {
        return getter.measure((ConstraintLayout.LayoutParams) view.getLayoutParams());
    }

    /**
     * The setter mutates the params in place, and the reassignment then triggers a relayout; every
     * ConstraintLayout-based property setter goes through here.
     */
    public static void writeLayoutValue(View view, LayoutParamsSetter setter) {
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        setter.setValue(lp);
        view.setLayoutParams(lp);
    }

    @SuppressLint("SetTextI18n")
    public final void bindDeviceInfo() {
        stateTextView.setText(state.statusText());

        VocaDevice device = state.device;
        // A new DeviceStore is made on each bind from the device's app object, and the saved name
        // is looked up by the device address.
        DeviceStore store = new DeviceStore(device.getApp());
        String rawName = store.getDeviceName(device.getAddress());
        // A null name means none was stored, so the model's display name is shown; any non-null
        // string, even an empty one, is shown as is.
        String deviceName = rawName != null ? rawName : device.getModel().getDisplayName();
        nameTextView.setText(deviceName);

        Drawable leftSideDrawable = state.sideDrawable(VocaDevice.EarbudSide.LEFT);
        leftImageView.setImageDrawable(leftSideDrawable);

        boolean isTws = state.device.getModel() == VocaDevice.VocaModel.TWS;
        // One visibility value drives every TWS-only view: the right and box images, the right and
        // box battery groups and both left mark views.
        int ivVisibility = isTws ? View.VISIBLE : View.GONE;
        rightImageView.setVisibility(ivVisibility);
        rightImageView.setImageDrawable(state.sideDrawable(VocaDevice.EarbudSide.RIGHT));
        boxImageView.setVisibility(ivVisibility);
        boxImageView.setImageDrawable(state.sideDrawable(VocaDevice.EarbudSide.BOX));

        DisplayMetrics displayMetrics = rootView.getContext().getResources().getDisplayMetrics();
        // With the right and box groups gone, the left battery group gets a 7 dp top margin
        // instead. TWS rows get the layout's original margin back.
        if (!isTws) {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) leftBatteryGroup.getLayoutParams();
            lp.topMargin = AppUtils.dpToPx(displayMetrics, 7);
            leftBatteryGroup.setLayoutParams(lp);
        } else {
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) leftBatteryGroup.getLayoutParams();
            lp.topMargin = leftBatteryGroupTopMargin;
            leftBatteryGroup.setLayoutParams(lp);
        }

        // Each level is passed unchanged to batteryText() and batteryDrawable(), which decide how
        // a given level is shown.
        Integer leftLevel = state.batteryLevel(VocaDevice.EarbudSide.LEFT);
        leftMarkTextView.setVisibility(ivVisibility);
        leftMarkImageView.setVisibility(ivVisibility);
        leftBatteryTextView.setText(state.batteryText(leftLevel));
        // The dimmed flag is passed into every battery drawable, which is why setBatteryVisible() rebinds
        // everything.
        leftBatteryImageView.setImageDrawable(state.batteryDrawable(VocaDevice.EarbudSide.LEFT, leftLevel, dimmed));

        rightBatteryGroup.setVisibility(ivVisibility);
        Integer rightLevel = state.batteryLevel(VocaDevice.EarbudSide.RIGHT);
        rightBatteryTextView.setText(state.batteryText(rightLevel));
        rightBatteryImageView.setImageDrawable(state.batteryDrawable(VocaDevice.EarbudSide.RIGHT, rightLevel, dimmed));

        boxBatteryGroup.setVisibility(ivVisibility);
        Integer boxLevel = state.batteryLevel(VocaDevice.EarbudSide.BOX);
        boxBatteryTextView.setText(state.batteryText(boxLevel));
        boxBatteryImageView.setImageDrawable(state.batteryDrawable(VocaDevice.EarbudSide.BOX, boxLevel, dimmed));

        // Run last so the fades start from the alphas the views hold after the new images and
        // texts are set.
        animateBatteryGroups();
    }

    /**
     * Updates status text, the mochi view, the connect button and the edit button for the current
     * connection state. It then runs 18 property animators together toward the connected or
     * disconnected targets and restarts the battery fades.
     */
    public final void animateToState() {
        String statusString = state.statusText();
        stateTextView.setText(statusString);

        // mochiView is made visible and played only while a connection is pending and it
        // is not animating yet.
        if (connectPending && !mochiView.isAnimating()) {
            mochiView.setVisibility(View.VISIBLE);
            mochiView.playAnimation();
        }

        // Connected hides the connect button. If a connection was pending, it turns into started
        // here once, so the firmware read and the delayed action run once per pending connection.
        if (state.isConnected()) {
            connectButton.setVisibility(View.INVISIBLE);
            if (connectPending) {
                connectPending = false;
                connectStarted = true;

                // Launched once when a pending connection has completed.
                VocaDevice earphoneDevice = state.device;
                // The VocaDevice is passed as the CoroutineScope of launch, so the firmware read
                // runs on the IO dispatcher for as long as that scope lives; onRecycle() does not
                // cancel it.
                BuildersKt.launch(earphoneDevice, Dispatchers.getIO(), CoroutineStart.DEFAULT, (scope, continuation) -> {
                    new FirmwareVersionReader(scope, earphoneDevice).read();
                    return Unit.INSTANCE;
                });

                // Posted through handler so that onRecycle() drops it if the row is recycled
                // within the 500 ms.
                handler.postDelayed(new DelayedAction(11, this), 500);
            }
        } else if (connectPending) {
            // While a connection is pending but not finished, the button stays hidden and the
            // mochi view started above keeps playing.
            connectButton.setVisibility(View.INVISIBLE);
        } else {
            // Neither connected nor pending: the connect button comes back and a running mochi
            // animation is stopped and hidden.
            connectButton.setVisibility(View.VISIBLE);
            if (mochiView.isAnimating()) {
                mochiView.cancelAnimation();
                mochiView.setVisibility(View.INVISIBLE);
            }
        }

        // Renaming is allowed only while connected.
        editNameButton.setEnabled(state.isConnected());

        View v = this.rootView;
        DisplayMetrics displayMetrics = v.getResources().getDisplayMetrics();
        int gold = v.getResources().getColor(R.color.gold, null);
        boolean isTws = state.device.getModel() == VocaDevice.VocaModel.TWS;

        // Cancelling leaves every property at its current in-between value, and the new set starts
        // from there, so a state change mid-animation turns smoothly instead of jumping.
        if (animatorSet != null) animatorSet.cancel();
        animatorSet = new AnimatorSet();
        // Sizes are given in dp and converted with dpToPx. For the earbuds, a connected TWS row
        // targets 53 by 48 dp at left 77 and top 66, a connected non-TWS row 75 by 86 dp at left
        // 66 and top 40, and a disconnected row 0 by 0 at left 101 and top 0, so the earbuds
        // shrink away. The state color goes to gold or opaque grey 134,134,134. The name color
        // goes to alpha 153, about 60 percent white, or to -1, which as ARGB is opaque white.
        animatorSet.playTogether(
                ObjectAnimator.ofInt(this, rootHeightProperty, AppUtils.dpToPx(displayMetrics, state.isConnected() ? 196 : 104)),
                ObjectAnimator.ofInt(this, frameHeightProperty, AppUtils.dpToPx(displayMetrics, state.isConnected() ? 166 : 74)),
                ObjectAnimator.ofArgb(this, stateColorProperty, state.isConnected() ? gold : Color.argb(255, 134, 134, 134)),
                ObjectAnimator.ofInt(this, stateImageSizeProperty, AppUtils.dpToPx(displayMetrics, state.isConnected() ? 15 : 10)),
                ObjectAnimator.ofInt(this, stateImageLeftProperty, AppUtils.dpToPx(displayMetrics, state.isConnected() ? 0 : 20)),
                ObjectAnimator.ofInt(this, stateImageTopProperty, AppUtils.dpToPx(displayMetrics, state.isConnected() ? 26 : 40)),
                ObjectAnimator.ofInt(this, stateTextLeftProperty, AppUtils.dpToPx(displayMetrics, state.isConnected() ? 6 : 3)),
                ObjectAnimator.ofInt(this, nameLeftProperty, AppUtils.dpToPx(displayMetrics, state.isConnected() ? 20 : 10)),
                ObjectAnimator.ofArgb(this, nameColorProperty, state.isConnected() ? Color.argb(153, 255, 255, 255) : -1),
                ObjectAnimator.ofInt(this, earphoneWidthProperty, AppUtils.dpToPx(displayMetrics, state.isConnected() ? isTws ? 53 : 75 : 0)),
                ObjectAnimator.ofInt(this, earphoneHeightProperty, AppUtils.dpToPx(displayMetrics, state.isConnected() ? isTws ? 48 : 86 : 0)),
                ObjectAnimator.ofInt(this, boxWidthProperty, AppUtils.dpToPx(displayMetrics, state.isConnected() ? 67 : 0)),
                ObjectAnimator.ofInt(this, boxHeightProperty, AppUtils.dpToPx(displayMetrics, state.isConnected() ? 50 : 0)),
                ObjectAnimator.ofInt(this, leftEarphoneLeftProperty, AppUtils.dpToPx(displayMetrics, state.isConnected() ? isTws ? 77 : 66 : 101)),
                ObjectAnimator.ofInt(this, rightEarphoneLeftProperty, AppUtils.dpToPx(displayMetrics, state.isConnected() ? 140 : 164)),
                ObjectAnimator.ofInt(this, boxLeftProperty, AppUtils.dpToPx(displayMetrics, state.isConnected() ? 199 : 223)),
                ObjectAnimator.ofInt(this, earphoneTopProperty, AppUtils.dpToPx(displayMetrics, state.isConnected() ? isTws ? 66 : 40 : 0)),
                ObjectAnimator.ofInt(this, boxTopProperty, AppUtils.dpToPx(displayMetrics, state.isConnected() ? 66 : 2))
        );
        // All 18 animators share the duration from the animationDuration integer resource.
        animatorSet.setDuration(v.getResources().getInteger(R.integer.animationDuration));
        // Reads each property's current value through its getter now, as the start point for this
        // run.
        animatorSet.setupStartValues();
        animatorSet.start();
        animateBatteryGroups();
    }

    /**
     * Stores the new dimmed flag and rebinds the whole row, so the battery drawables are rebuilt
     * with it.
     */
    @Override
    public final void setBatteryVisible(boolean dimmed) {
        this.dimmed = dimmed;
        bindDeviceInfo();
    }

    @Override
    public final void onAttach() {
        // Installs release and cancel callbacks on the state that point back to this holder;
        // onDetach() sets them to null.
        state.onRelease = new DeferredRelease(this, 1);
        state.onCancel = new DeferredCancel(this, 1);

        // introShown lives on the state, not the holder, so the hidden start for the intro is
        // applied once per item even when the item is later bound to another holder.
        if (!state.introShown) {
            rootView.setAlpha(0);
            editNameButton.setAlpha(0);
            leftImageView.setAlpha(0);
            rightImageView.setAlpha(0);
            boxImageView.setAlpha(0);
            leftBatteryGroup.setAlpha(0);
            leftBatteryTextView.setAlpha(1);
            rightBatteryGroup.setAlpha(0);
            rightBatteryTextView.setAlpha(1);
            boxBatteryGroup.setAlpha(0);
            boxBatteryTextView.setAlpha(1);
            // Later attaches take the else branch and only make the root opaque, so the fade below
            // has nothing to animate.
            state.introShown = true;
        } else {
            rootView.setAlpha(1);
        }
        // Kept in a field so onDetach() can cancel it; unlike the animators below, it is not ended
        // here, so the fade-in still plays.
        introAnimator = fadeView(rootView, true);

        // Both calls start new animators; the blocks that follow end the started ones at once, so
        // the views jump to their final sizes, colors and alphas without a visible transition.
        animateToState();
        bindDeviceInfo();

        // end() applies the final values; the field is then cleared so onDetach() does not touch a
        // finished animator.
        if (animatorSet != null && animatorSet.isStarted()) {
            animatorSet.end();
            animatorSet = null;
        }

        if (statusAnimator != null && statusAnimator.isStarted()) {
            statusAnimator.end();
            statusAnimator = null;
        }

        if (leftAlphaAnimator != null && leftAlphaAnimator.isStarted()) {
            leftAlphaAnimator.end();
            leftAlphaAnimator = null;
        }

        if (rightAlphaAnimator != null && rightAlphaAnimator.isStarted()) {
            rightAlphaAnimator.end();
            rightAlphaAnimator = null;
        }

        if (boxAlphaAnimator != null && boxAlphaAnimator.isStarted()) {
            boxAlphaAnimator.end();
            boxAlphaAnimator = null;
        }

        if (leftGroupAnimator != null && leftGroupAnimator.isStarted()) {
            leftGroupAnimator.end();
            leftGroupAnimator = null;
        }

        if (rightGroupAnimator != null && rightGroupAnimator.isStarted()) {
            rightGroupAnimator.end();
            rightGroupAnimator = null;
        }

        if (boxGroupAnimator != null && boxGroupAnimator.isStarted()) {
            boxGroupAnimator.end();
            boxGroupAnimator = null;
        }
    }

    @Override
    public final void bind(BaseItem item) {
        // The cast throws ClassCastException if a different BaseItem subtype is bound to this
        // holder.
        state = (EarphoneState) item;
        onItemBound();

        String activeAddress = new DeviceStore(rootView.getContext()).getActiveDeviceAddress();
        // equals() is called on the item's address, so that must be non-null; a null stored active
        // address just gives false.
        boolean isActive = item.getAddress().equals(activeAddress);

        // The row of the stored active device starts connecting as soon as it is bound, unless it
        // is already connected, through the same path as a tap.
        if (isActive && !state.isConnected())
            connectButton.callOnClick();
    }

    @Override
    public final void onDetach() {
        state.onRelease = null;
        state.onCancel = null;

        if (introAnimator != null) {
            introAnimator.cancel();
            introAnimator = null;
        }
        if (animatorSet != null) {
            animatorSet.cancel();
            animatorSet = null;
        }
        if (statusAnimator != null) {
            statusAnimator.cancel();
            statusAnimator = null;
        }
        if (leftAlphaAnimator != null) {
            leftAlphaAnimator.cancel();
            leftAlphaAnimator = null;
        }
        if (rightAlphaAnimator != null) {
            rightAlphaAnimator.cancel();
            rightAlphaAnimator = null;
        }
        if (boxAlphaAnimator != null) {
            boxAlphaAnimator.cancel();
            boxAlphaAnimator = null;
        }
        if (leftGroupAnimator != null) {
            leftGroupAnimator.cancel();
            leftGroupAnimator = null;
        }
        if (rightGroupAnimator != null) {
            rightGroupAnimator.cancel();
            rightGroupAnimator = null;
        }
        if (boxGroupAnimator != null) {
            boxGroupAnimator.cancel();
            boxGroupAnimator = null;
        }
    }

    @Override
    public final void onRecycle() {
        onItemUnbound();
        connectPending = false;
        connectStarted = false;
        // Drops the pending delayed action from animateToState(), so it cannot run against the
        // next item bound here.
        handler.removeCallbacksAndMessages(null);
        if (mochiView.isAnimating()) {
            mochiView.cancelAnimation();
            mochiView.setVisibility(View.INVISIBLE);
        }
        state = null;
    }

    /**
     * Inflates a new animator on each call from one of two resources chosen by visible, targets
     * the view, captures its current value as the start, starts it and returns it so the caller
     * can keep it and cancel it later.
     */
    public final Animator fadeView(View view, boolean visible) {
        Animator animator = AnimatorInflater.loadAnimator(rootView.getContext(),
                visible ? R.animator.alpha_to_one : R.animator.alpha_to_zero);
        animator.setTarget(view);
        animator.setupStartValues();
        animator.start();
        return animator;
    }

    /**
     * The edit button fades by whether either earbud is active, while each earbud image, the box
     * image and each battery group fades by its own side. For example, with only the left side
     * active the edit button, left image and left group get the visible animation, the right image
     * goes to half alpha, and the box image and the right and box groups get the hidden one.
     */
    public final void animateBatteryGroups() {
        boolean isLeftConnected = state.isSideActive(VocaDevice.EarbudSide.LEFT);
        boolean isRightConnected = state.isSideActive(VocaDevice.EarbudSide.RIGHT);
        boolean isBoxConnected = state.isSideActive(VocaDevice.EarbudSide.BOX);
        boolean showEarbuds = isLeftConnected || isRightConnected;

        // All seven earlier fades are cancelled before new ones start, so none of them writes
        // alpha over its replacement.
        if (statusAnimator != null) statusAnimator.cancel();
        if (leftAlphaAnimator != null) leftAlphaAnimator.cancel();
        if (rightAlphaAnimator != null) rightAlphaAnimator.cancel();
        if (boxAlphaAnimator != null) boxAlphaAnimator.cancel();
        if (leftGroupAnimator != null) leftGroupAnimator.cancel();
        if (rightGroupAnimator != null) rightGroupAnimator.cancel();
        if (boxGroupAnimator != null) boxGroupAnimator.cancel();
        statusAnimator = fadeView(editNameButton, showEarbuds);

        // Inactive earbuds are dimmed to half alpha instead of hidden.
        Context context = rootView.getContext();
        // Loaded by hand instead of through fadeView(), because fadeView() offers only two
        // resources and the earbud images need the half-alpha one for an inactive side.
        Animator leftAnimator = (Animator) AnimatorInflater.loadAnimator(context, isLeftConnected ? R.animator.alpha_to_one : R.animator.alpha_to_half);
        leftAnimator.setTarget(leftImageView);
        leftAnimator.setupStartValues();
        leftAnimator.start();
        leftAlphaAnimator = leftAnimator;

        Animator rightAnimator = (Animator) AnimatorInflater.loadAnimator(context, isRightConnected ? R.animator.alpha_to_one : R.animator.alpha_to_half);
        rightAnimator.setTarget(rightImageView);
        rightAnimator.setupStartValues();
        rightAnimator.start();
        rightAlphaAnimator = rightAnimator;

        boxAlphaAnimator = fadeView(boxImageView, isBoxConnected);
        leftGroupAnimator = fadeView(leftBatteryGroup, isLeftConnected);
        rightGroupAnimator = fadeView(rightBatteryGroup, isRightConnected);
        boxGroupAnimator = fadeView(boxBatteryGroup, isBoxConnected);
    }

    /**
     * Implemented by the lambdas and setter classes in the Property objects, and applied by
     * writeLayoutValue() to the params before they are reassigned.
     */
    public interface LayoutParamsSetter {
        void setValue(ConstraintLayout.LayoutParams lp);
    }

    /**
     * Implemented by the getter classes in the Property objects, and called by readLayoutValue()
     * to pick one int from a view's params.
     */
    public interface LayoutParamsGetter {
        int measure(ConstraintLayout.LayoutParams lp);
    }
}
