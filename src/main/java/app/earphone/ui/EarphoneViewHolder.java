/*
 * Renders one earphone device row in a RecyclerView list and animates it between a compact
 * disconnected layout and a taller connected one that shows left, right and box images with
 * battery readouts. bind attaches an EarphoneModel; onAttach registers animateLayout and
 * updateBatteryViews as its listeners, and onDetach and onRecycle release them. animateLayout
 * drives one AnimatorSet over the static Property objects, which read and write layout params or
 * colors through readLayoutValue and applyLayoutValue. Part and battery visibility are alpha fades
 * restarted by updateBatteryAnimations on each refresh, and the running animators are kept in
 * fields so the lifecycle methods can end or cancel them.
 */
package app.earphone.ui;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.res.Resources;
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

import com.airbnb.lottie.LottieAnimationView;

import devicelist.BaseItem;
import devicelist.BaseViewHolder;
import app.rennorio.internal.DelayedAction;
import app.callback.AeroStateEvent;
import app.controller.LayoutMarginSetter;
import app.controller.LayoutParamsSetter;
import app.devices.DeviceStore;
import app.file.AppUtils;
import com.dorrotia.controlapp.R;
import com.dorrotia.controlapp.forge.EqualizerController;
import ui.dialogs.DebouncedTrigger;

/**
 * The holder itself is the target object of every ObjectAnimator in animateLayout: each Property
 * casts its target back to EarphoneViewHolder and reaches the views through the public fields, so
 * these properties only work on instances of this class.
 */
public final class EarphoneViewHolder extends BaseViewHolder {
    /**
     * Shared, stateless Property singletons. Because ObjectAnimator is given the Property object,
     * it calls its get and set directly instead of looking up setters by the name string. All
     * per-row state lives in the holder passed as target, so one instance can serve every row.
     */
    public static final RootHeightProperty ROOT_HEIGHT = new RootHeightProperty();
    public static final FrameHeightProperty FRAME_HEIGHT = new FrameHeightProperty();
    public static final StateColorProperty STATE_COLOR = new StateColorProperty();
    public static final StateImageSizeProperty STATE_IMAGE_SIZE = new StateImageSizeProperty();
    public static final StateImageLeftProperty STATE_IMAGE_LEFT = new StateImageLeftProperty();
    public static final StateImageTopProperty STATE_IMAGE_TOP = new StateImageTopProperty();
    public static final StateTextLeftProperty STATE_TEXT_LEFT = new StateTextLeftProperty();
    public static final NameLeftProperty NAME_LEFT = new NameLeftProperty();
    public static final NameColorProperty NAME_COLOR = new NameColorProperty();
    public static final EarphoneWidthProperty EARPHONE_WIDTH = new EarphoneWidthProperty();
    public static final EarphoneHeightProperty EARPHONE_HEIGHT = new EarphoneHeightProperty();
    public static final BoxWidthProperty BOX_WIDTH = new BoxWidthProperty();
    public static final BoxHeightProperty BOX_HEIGHT = new BoxHeightProperty();
    public static final LeftEarphoneLeftProperty LEFT_EARPHONE_LEFT = new LeftEarphoneLeftProperty();
    public static final RightEarphoneLeftProperty RIGHT_EARPHONE_LEFT = new RightEarphoneLeftProperty();
    public static final BoxLeftProperty BOX_LEFT = new BoxLeftProperty();
    public static final EarphoneTopProperty EARPHONE_TOP = new EarphoneTopProperty();
    public static final BoxTopProperty BOX_TOP = new BoxTopProperty();

    /**
     * Backing values for STATE_COLOR and NAME_COLOR, whose get returns these fields rather than
     * reading the views. Both start at 0, so the first color animation interpolates from
     * 0x00000000, fully transparent black, toward the target color.
     */
    public int currentStateColor;
    public int currentNameColor;

    /**
     * Looked up once in the constructor. The layout-param properties cast these views' params to
     * ConstraintLayout.LayoutParams, except rootView, whose params are cast to
     * RecyclerView.LayoutParams.
     */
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
    public final View leftBatteryGroup;
    public final TextView leftBatteryTextView;
    public final ImageView leftBatteryImageView;
    public final View rightBatteryGroup;
    public final TextView rightBatteryTextView;
    public final ImageView rightBatteryImageView;
    public final View boxBatteryGroup;
    public final TextView boxBatteryTextView;
    public final ImageView boxBatteryImageView;
    public final View connectButton;

    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * constructs the holder. onRecycle clears every message it holds, which includes the delayed
     * action posted in animateLayout.
     */
    public final Handler handler = new Handler();
    /**
     * Assigned in bind and nulled in onRecycle; updateBatteryViews, animateLayout,
     * updateBatteryAnimations, onAttach and onDetach all dereference it without a null check.
     */
    public EarphoneModel model;

    /**
     * The most recent animators started for this row, kept so onAttach can end them and onDetach
     * can cancel them. Each call of updateBatteryAnimations replaces the seven battery and part
     * fields with new animators.
     */
    public Animator alphaAnimator;
    public AnimatorSet mainAnimator;
    public Animator buttonAnimator;
    public Animator leftAnimator;
    public Animator rightAnimator;
    public Animator boxAnimator;
    public Animator leftGroupAnimator;
    public Animator rightGroupAnimator;
    public Animator boxGroupAnimator;

    /**
     * Passed to getBatteryIcon for every part, so changing it must go through setBatteryVisible to redraw
     * the icons.
     */
    public boolean inEar;
    /**
     * Set together with clearing pendingReveal when animateLayout sees a connected model; both
     * flags are reset in onRecycle, so a reused holder does not carry a reveal meant for another
     * row.
     */
    public boolean revealStarted;
    /**
     * While true, animateLayout makes the Lottie view visible and plays it. The flag is cleared
     * only once the model reports connected, so a reveal requested while disconnected waits for a
     * later refresh.
     */
    public boolean pendingReveal;
    public boolean openedAfterConnect;

    /**
     * Binds all child views by id and installs click listeners; no model is attached yet, so
     * nothing here reads model-dependent state.
     */
    public EarphoneViewHolder(View itemView, DebouncedTrigger debouncedTrigger) {
        super(itemView, debouncedTrigger);
        rootView = itemView.findViewById(R.id.rootView);
        frameImageView = itemView.findViewById(R.id.frameImageView);
        stateImageView = itemView.findViewById(R.id.stateImageView);
        stateTextView = itemView.findViewById(R.id.stateTextView);
        mochiView = itemView.findViewById(R.id.mochiView);
        nameTextView = itemView.findViewById(R.id.nameTextView);
        editNameButton = itemView.findViewById(R.id.editNameButton);
        leftImageView = itemView.findViewById(R.id.leftImageView);
        rightImageView = itemView.findViewById(R.id.rightImageView);
        boxImageView = itemView.findViewById(R.id.boxImageView);
        leftBatteryGroup = itemView.findViewById(R.id.leftBatteryGroup);
        leftBatteryTextView = itemView.findViewById(R.id.leftBatteryTextView);
        leftBatteryImageView = itemView.findViewById(R.id.leftBatteryImageView);
        rightBatteryGroup = itemView.findViewById(R.id.rightBatteryGroup);
        rightBatteryTextView = itemView.findViewById(R.id.rightBatteryTextView);
        rightBatteryImageView = itemView.findViewById(R.id.rightBatteryImageView);
        boxBatteryGroup = itemView.findViewById(R.id.boxBatteryGroup);
        boxBatteryTextView = itemView.findViewById(R.id.boxBatteryTextView);
        boxBatteryImageView = itemView.findViewById(R.id.boxBatteryImageView);
        connectButton = itemView.findViewById(R.id.connectButton);

        // frameImageView and connectButton share the ClickListener class and are told apart by the
        // integer passed with the holder; bind also triggers the connectButton listener
        // programmatically through callOnClick.
        frameImageView.setOnClickListener(new ClickListener(this, 0));
        editNameButton.setOnClickListener(new handlers.ViewClickListener(18, this));
        connectButton.setOnClickListener(new ClickListener(this, 1));
    }

    /**
     * Pushes the model's current text, part images and battery readings into the views, then
     * restarts the fade animators so visibility follows each part's enabled state. Runs as the
     * model's secondaryListener while attached, and from setBatteryVisible and onAttach.
     */
    @SuppressLint("SetTextI18n")
    public final void updateBatteryViews() {
        String stateText = model.getStateText();
        stateTextView.setText(stateText);

        String deviceName = model.equalizer.getDeviceName();
        nameTextView.setText(deviceName);

        // The three part images follow one pattern: the controller returns a boxed drawable id for
        // the part, and AppUtils.getDrawableOrNull resolves it against the model's context before
        // it is set on the view.
        Integer leftDrawable = model.equalizer.getPartDrawable(EqualizerController.EarPart.LEFT);
        Drawable leftImage = AppUtils.getDrawableOrNull(model.context, leftDrawable);
        leftImageView.setImageDrawable(leftImage);
        
        Integer rightDrawable = model.equalizer.getPartDrawable(EqualizerController.EarPart.RIGHT);
        Drawable rightImage = AppUtils.getDrawableOrNull(model.context, rightDrawable);
        rightImageView.setImageDrawable(rightImage);
        
        Integer boxDrawable = model.equalizer.getPartDrawable(EqualizerController.EarPart.BOX);
        Drawable boxImage = AppUtils.getDrawableOrNull(model.context, boxDrawable);
        boxImageView.setImageDrawable(boxImage);

        // Each battery reading feeds two outputs: text from batteryText, and an icon from
        // batteryIcon, which is chosen from the part, the level and the inEar flag together.
        Integer leftBattery = model.equalizer.getBatteryLevel(EqualizerController.EarPart.LEFT);
        String leftBatteryText = EqualizerController.BatteryHelper.batteryText(leftBattery);
        leftBatteryTextView.setText(leftBatteryText);
        Integer leftIcon = EqualizerController.BatteryHelper.batteryIcon(EqualizerController.EarPart.LEFT, leftBattery, inEar);
        Drawable leftIconDrawable = AppUtils.getDrawableOrNull(model.context, leftIcon);
        leftBatteryImageView.setImageDrawable(leftIconDrawable);

        Integer rightBattery = model.equalizer.getBatteryLevel(EqualizerController.EarPart.RIGHT);
        String rightBatteryText = EqualizerController.BatteryHelper.batteryText(rightBattery);
        rightBatteryTextView.setText(rightBatteryText);
        Integer rightIcon = EqualizerController.BatteryHelper.batteryIcon(EqualizerController.EarPart.RIGHT, rightBattery, inEar);
        Drawable rightIconDrawable = AppUtils.getDrawableOrNull(model.context, rightIcon);
        rightBatteryImageView.setImageDrawable(rightIconDrawable);

        Integer boxBattery = model.equalizer.getBatteryLevel(EqualizerController.EarPart.BOX);
        String boxBatteryText = EqualizerController.BatteryHelper.batteryText(boxBattery);
        boxBatteryTextView.setText(boxBatteryText);
        Integer boxIcon = EqualizerController.BatteryHelper.batteryIcon(EqualizerController.EarPart.BOX, boxBattery, inEar);
        Drawable boxIconDrawable = AppUtils.getDrawableOrNull(model.context, boxIcon);
        boxBatteryImageView.setImageDrawable(boxIconDrawable);
        // Called last so the fades read the enabled state after the images are set; a new set of
        // animators is started on every call.
        updateBatteryAnimations();
    }

    /**
     * Refreshes the state text, the Lottie reveal and the connect button, then animates every
     * layout Property to the connected or disconnected target. Runs as the model's eventListener
     * and from onAttach. Each call replaces mainAnimator, so rapid repeated calls retarget the
     * layout from wherever the previous animation stopped.
     */
    public final void animateLayout() {
        String stateText = model.getStateText();
        stateTextView.setText(stateText);

        // The isAnimating check keeps a second call from restarting an animation that is already
        // in progress.
        if (pendingReveal && !mochiView.isAnimating()) {
            mochiView.setVisibility(View.VISIBLE);
            mochiView.playAnimation();
        }

        if (model.isConnected()) {
            connectButton.setVisibility(View.INVISIBLE);
            // pendingReveal is consumed only on a connected model. The delayed action goes to the
            // holder's handler 500 ms later, and onRecycle removes it if the row is recycled
            // first.
            if (pendingReveal) {
                pendingReveal = false;
                revealStarted = true;
                handler.postDelayed(new DelayedAction(5, this), 500L);
            }
        } else {
            // While disconnected, any running reveal is cancelled and hidden, but pendingReveal is
            // left set, so a later call starts it again.
            connectButton.setVisibility(View.VISIBLE);
            if (mochiView.isAnimating()) {
                mochiView.cancelAnimation();
                mochiView.setVisibility(View.INVISIBLE);
            }
        }

        boolean isConnected = model.isConnected();
        // The edit button is clickable only while connected; its alpha is animated separately in
        // updateBatteryAnimations.
        editNameButton.setEnabled(isConnected);

        View parent = rootView;
        Resources resources = parent.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // Passing null as the theme resolves the color without theme attributes.
        int goldColor = resources.getColor(R.color.gold, null);

        // Cancelling leaves the views at their current in-between values. The new set's
        // setupStartValues then reads those values through each Property's get, so a reversal
        // mid-animation continues from where it stopped instead of jumping. Without the cancel,
        // two sets would write the same layout params at once.
        if (mainAnimator != null) {
            mainAnimator.cancel();
        }
        mainAnimator = new AnimatorSet();
        // Every target is chosen by isConnected and, apart from the two colors, converted with
        // AppUtils.dpToPx. For example, connected uses 196 and 166 for root and frame height
        // against 104 and 74 when disconnected. The earphone and box images collapse to 0 width
        // and height when disconnected, while their left offsets move 24 to the right, such as 77
        // to 101 for the left earphone. The connected name color has alpha 0x99, 153 of 255 or 60
        // percent white, against opaque white.
        mainAnimator.playTogether(
                ObjectAnimator.ofInt(this, ROOT_HEIGHT, AppUtils.dpToPx(displayMetrics, model.isConnected() ? 196 : 104)),
                ObjectAnimator.ofInt(this, FRAME_HEIGHT, AppUtils.dpToPx(displayMetrics, model.isConnected() ? 166 : 74)),
                ObjectAnimator.ofArgb(this, STATE_COLOR, model.isConnected() ? goldColor : Color.argb(0xFF, 134, 134, 134)),
                ObjectAnimator.ofInt(this, STATE_IMAGE_SIZE, AppUtils.dpToPx(displayMetrics, model.isConnected() ? 15 : 10)),
                ObjectAnimator.ofInt(this, STATE_IMAGE_LEFT, AppUtils.dpToPx(displayMetrics, model.isConnected() ? 0 : 20)),
                ObjectAnimator.ofInt(this, STATE_IMAGE_TOP, AppUtils.dpToPx(displayMetrics, model.isConnected() ? 26 : 40)),
                ObjectAnimator.ofInt(this, STATE_TEXT_LEFT, AppUtils.dpToPx(displayMetrics, model.isConnected() ? 6 : 3)),
                ObjectAnimator.ofInt(this, NAME_LEFT, AppUtils.dpToPx(displayMetrics, model.isConnected() ? 20 : 10)),
                ObjectAnimator.ofArgb(this, NAME_COLOR, model.isConnected() ? Color.argb(0x99, 255, 255, 255) : Color.WHITE),
                ObjectAnimator.ofInt(this, EARPHONE_WIDTH, AppUtils.dpToPx(displayMetrics, model.isConnected() ? 53 : 0)),
                ObjectAnimator.ofInt(this, EARPHONE_HEIGHT, AppUtils.dpToPx(displayMetrics, model.isConnected() ? 48 : 0)),
                ObjectAnimator.ofInt(this, BOX_WIDTH, AppUtils.dpToPx(displayMetrics, model.isConnected() ? 67 : 0)),
                ObjectAnimator.ofInt(this, BOX_HEIGHT, AppUtils.dpToPx(displayMetrics, model.isConnected() ? 50 : 0)),
                ObjectAnimator.ofInt(this, LEFT_EARPHONE_LEFT, AppUtils.dpToPx(displayMetrics, model.isConnected() ? 77 : 101)),
                ObjectAnimator.ofInt(this, RIGHT_EARPHONE_LEFT, AppUtils.dpToPx(displayMetrics, model.isConnected() ? 140 : 164)),
                ObjectAnimator.ofInt(this, BOX_LEFT, AppUtils.dpToPx(displayMetrics, model.isConnected() ? 199 : 223)),
                ObjectAnimator.ofInt(this, EARPHONE_TOP, AppUtils.dpToPx(displayMetrics, model.isConnected() ? 66 : 0)),
                ObjectAnimator.ofInt(this, BOX_TOP, AppUtils.dpToPx(displayMetrics, model.isConnected() ? 66 : 2))
        );
        // One duration from resources applies to all eighteen animators in the set.
        mainAnimator.setDuration(resources.getInteger(R.integer.animationDuration));
        // Each child animator has only an end value, so its start value comes from its Property's
        // get at this point.
        mainAnimator.setupStartValues();
        mainAnimator.start();
        // Battery fades restart after the layout set is started, so the part images fade to their
        // enabled alpha while they grow or shrink.
        updateBatteryAnimations();
    }

    /**
     * Overrides the base hook. It requires a bound model because updateBatteryViews reads it, and
     * it restarts every battery and part fade, not only the icons.
     */
    @Override
    public final void setBatteryVisible(boolean inEar) {
        this.inEar = inEar;
        updateBatteryViews();
    }

    /**
     * Prepares a freshly attached row: wires the model's listeners, sets starting alphas and fades
     * the root in. It then ends the layout and battery animators, so those views jump to their
     * final values and only the root fade actually plays.
     */
    @Override
    public final void onAttach() {
        // The model keeps references to this holder through these listeners until onDetach
        // clears them.
        EarphoneModel model = this.model;
        model.eventListener = this::animateLayout;
        model.secondaryListener = this::updateBatteryViews;

        // The first attach for a model starts the root, edit button, part images and battery
        // groups at alpha 0 so the fades bring them in, while the battery text views are reset to
        // 1. The initialized flag lives on the model, so a later attach of the same model, even in
        // another holder, keeps the root fully opaque instead.
        if (!model.initialized) {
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
            model.initialized = true;
        } else {
            rootView.setAlpha(1);
        }

        // On a first attach this fades the root in from 0; on later attaches the root is already
        // at 1, so the fade to one leaves it unchanged. alphaAnimator is not ended below, so it is
        // the one animation that still runs.
        alphaAnimator = createFadeAnimator(rootView, true);
        animateLayout();
        // animateLayout has already started one batch of battery animators, and updateBatteryViews
        // starts another, so the first batch is ended here before its references are replaced.
        for (Animator batteryAnimator : new Animator[]{buttonAnimator, leftAnimator, rightAnimator,
                boxAnimator, leftGroupAnimator, rightGroupAnimator, boxGroupAnimator}) {
            if (batteryAnimator != null && batteryAnimator.isStarted()) {
                batteryAnimator.end();
            }
        }
        updateBatteryViews();

        // End any ongoing animations
        if (mainAnimator != null && mainAnimator.isStarted()) {
            // end() jumps each animator to its final value and fires its end callbacks. After
            // attach, the layout therefore already matches the model's connection state and each
            // part's enabled alpha, and the fields are cleared because these animators are
            // finished.
            mainAnimator.end();
            mainAnimator = null;
        }
        if (buttonAnimator != null && buttonAnimator.isStarted()) {
            buttonAnimator.end();
            buttonAnimator = null;
        }
        if (leftAnimator != null && leftAnimator.isStarted()) {
            leftAnimator.end();
            leftAnimator = null;
        }
        if (rightAnimator != null && rightAnimator.isStarted()) {
            rightAnimator.end();
            rightAnimator = null;
        }
        if (boxAnimator != null && boxAnimator.isStarted()) {
            boxAnimator.end();
            boxAnimator = null;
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

    /**
     * Assigns the item, which must be an EarphoneModel or the cast throws ClassCastException, then
     * runs the base class hook. If the item's address equals the stored active device address and
     * the model is not connected, it clicks connectButton programmatically, which runs the same
     * listener a tap would.
     */
    @Override
    public final void bind(final BaseItem baseItem) {
        model = (EarphoneModel) baseItem;
        onItemBound();
        
        String activeDeviceAddress = new DeviceStore(rootView.getContext()).getActiveDeviceAddress();
        // A null active address fails the equals check, so no connect is attempted in that case.
        if (baseItem.getAddress().equals(activeDeviceAddress) && !model.isConnected()) {
            connectButton.callOnClick();
        }
    }

    /**
     * Releases the listeners first so model events stop reaching this holder, then cancels every
     * animator. Unlike the end used in onAttach, cancel leaves views at their current in-between
     * values. Pending handler messages are not touched here; onRecycle removes them.
     */
    @Override
    public final void onDetach() {
        EarphoneModel model = this.model;
        model.eventListener = null;
        model.secondaryListener = null;

        if (alphaAnimator != null) {
            alphaAnimator.cancel();
            alphaAnimator = null;
        }
        if (mainAnimator != null) {
            mainAnimator.cancel();
            mainAnimator = null;
        }
        if (buttonAnimator != null) {
            buttonAnimator.cancel();
            buttonAnimator = null;
        }
        if (leftAnimator != null) {
            leftAnimator.cancel();
            leftAnimator = null;
        }
        if (rightAnimator != null) {
            rightAnimator.cancel();
            rightAnimator = null;
        }
        if (boxAnimator != null) {
            boxAnimator.cancel();
            boxAnimator = null;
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

    /**
     * Resets per-row state before reuse: the base unbind hook runs first, then the reveal flags
     * are cleared. Every pending handler message, including the delayed action from animateLayout,
     * is dropped so it cannot run against the next bound item.
     */
    @Override
    public final void onRecycle() {
        onItemUnbound();
        pendingReveal = false;
        revealStarted = false;
        handler.removeCallbacksAndMessages(null);
        if (mochiView.isAnimating()) {
            mochiView.cancelAnimation();
            mochiView.setVisibility(View.INVISIBLE);
        }
        // model is null from here until the next bind. Any method that reads model, such as
        // updateBatteryViews, animateLayout or onAttach, must not run in between.
        model = null;
    }

    /**
     * Loads the animator resource alpha_to_one when fadeIn is true and alpha_to_zero otherwise,
     * points it at targetView and starts it at once. setupStartValues records the target's current
     * values as the start, so a fade that begins mid-way continues from there. The running
     * animator is returned so callers can end or cancel it.
     */
    public final Animator createFadeAnimator(View targetView, boolean fadeIn) {
        Animator animator = AnimatorInflater.loadAnimator(rootView.getContext(),
                fadeIn ? R.animator.alpha_to_one : R.animator.alpha_to_zero);
        animator.setTarget(targetView);
        animator.setupStartValues();
        animator.start();
        return animator;
    }

    /**
     * Starts one fade per view from the controller's enabled flags. The left and right earphone
     * images choose between alpha_to_one and alpha_to_half. The box image, the three battery
     * groups and the edit button go through createFadeAnimator and fade to zero when disabled.
     */
    public final void updateBatteryAnimations() {
        boolean leftEnabled = model.equalizer.isPartEnabled(EqualizerController.EarPart.LEFT);
        boolean rightEnabled = model.equalizer.isPartEnabled(EqualizerController.EarPart.RIGHT);
        boolean boxEnabled = model.equalizer.isPartEnabled(EqualizerController.EarPart.BOX);
        // True when at least one earbud part is enabled, so left enabled with right disabled still
        // fades the edit button in.
        boolean bothEnabled = leftEnabled || rightEnabled;

        buttonAnimator = createFadeAnimator(editNameButton, bothEnabled);

        View rootViewContext = rootView;
        // These two load the animator directly because their choice is alpha_to_one or
        // alpha_to_half, which createFadeAnimator does not offer.
        leftAnimator = AnimatorInflater.loadAnimator(rootViewContext.getContext(),
                leftEnabled ? R.animator.alpha_to_one : R.animator.alpha_to_half);
        leftAnimator.setTarget(leftImageView);
        leftAnimator.setupStartValues();
        leftAnimator.start();

        rightAnimator = AnimatorInflater.loadAnimator(rootViewContext.getContext(),
                rightEnabled ? R.animator.alpha_to_one : R.animator.alpha_to_half);
        rightAnimator.setTarget(rightImageView);
        rightAnimator.setupStartValues();
        rightAnimator.start();

        boxAnimator = createFadeAnimator(boxImageView, boxEnabled);
        leftGroupAnimator = createFadeAnimator(leftBatteryGroup, leftEnabled);
        rightGroupAnimator = createFadeAnimator(rightBatteryGroup, rightEnabled);
        boxGroupAnimator = createFadeAnimator(boxBatteryGroup, boxEnabled);
    }

    /**
     * Reads one int from a view's layout params, with the getter choosing which one. The view's
     * params must be ConstraintLayout.LayoutParams, or the cast throws ClassCastException.
     */
    public static int readLayoutValue(View view, LayoutValueGetter getter) {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        return getter.getValue(layoutParams);
    }

    /**
     * Lets the setter change the params in place, then hands them back with setLayoutParams, which
     * requests a new layout. Changing the fields alone would not trigger a relayout, so the
     * animation frame would not show.
     */
    public static void applyLayoutValue(View view, LayoutValueSetter setter) {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        setter.setValue(layoutParams);
        view.setLayoutParams(layoutParams);
    }

    /**
     * Animates the row's total height through RecyclerView.LayoutParams, because rootView's params
     * come from the RecyclerView rather than a ConstraintLayout. This only works while rootView is
     * laid out directly by the RecyclerView.
     */
    public static final class RootHeightProperty extends Property {
        public RootHeightProperty() {
            super(Integer.class, "rootViewHeight");
        }

        @Override
        public final Object get(Object model) {
            EarphoneViewHolder ctx = (EarphoneViewHolder) model;
            View view = ctx.rootView;
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
            return layoutParams.height;
        }

        @Override
        public final void set(Object model, Object value) {
            EarphoneViewHolder ctx = (EarphoneViewHolder) model;
            int height = (Integer) value;
            View view = ctx.rootView;
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
            // Setting the height and then calling setLayoutParams makes the list re-measure the
            // row on each frame, which is how the row grows from 104 dp to 196 dp when connected.
            layoutParams.height = height;
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * As with every layout property below, get and set reach the params through separate helper
     * objects selected by integer arguments. The pair must address the same field, or the start
     * value read by setupStartValues will not match what set writes and the animation will jump.
     */
    public static final class FrameHeightProperty extends Property {
        public FrameHeightProperty() {
            super(Integer.class, "frameHeight");
        }

        @Override
        public final Object get(Object context) {
            EarphoneViewHolder ctx = (EarphoneViewHolder) context;
            return readLayoutValue(ctx.frameImageView, new LayoutSizeGetter(3));
        }

        @Override
        public final void set(Object context, Object value) {
            EarphoneViewHolder ctx = (EarphoneViewHolder) context;
            int height = (Integer) value;
            applyLayoutValue(ctx.frameImageView, new LayoutMarginSetter(height, 24));
        }
    }

    /**
     * Drives both the state icon's color filter and the state text color from one interpolated
     * value; the field keeps the last color written so get can report it.
     */
    public static final class StateColorProperty extends Property {
        public StateColorProperty() {
            super(Integer.class, "stateColor");
        }

        @Override
        public final Object get(Object context) {
            EarphoneViewHolder ctx = (EarphoneViewHolder) context;
            return ctx.currentStateColor;
        }

        @Override
        public final void set(Object context, Object value) {
            EarphoneViewHolder ctx = (EarphoneViewHolder) context;
            int color = (Integer) value;
            ctx.currentStateColor = color;
            ctx.stateImageView.setColorFilter(color);
            ctx.stateTextView.setTextColor(color);
        }
    }

    /**
     * Size of the state icon, animated from 10 dp disconnected to 15 dp connected in
     * animateLayout.
     */
    public static final class StateImageSizeProperty extends Property {
        public StateImageSizeProperty() {
            super(Integer.class, "stateImageSize");
        }

        @Override
        public final Object get(Object context) {
            EarphoneViewHolder ctx = (EarphoneViewHolder) context;
            return readLayoutValue(ctx.stateImageView, new AeroStateEvent(29));
        }

        @Override
        public final void set(Object context, Object value) {
            EarphoneViewHolder ctx = (EarphoneViewHolder) context;
            int size = (Integer) value;
            applyLayoutValue(ctx.stateImageView, new LayoutParamsSetter(size, 25));
        }
    }

    /**
     * Left position of the state icon: 0 dp when connected and 20 dp when disconnected.
     */
    public static final class StateImageLeftProperty extends Property {
        public StateImageLeftProperty() {
            super(Integer.class, "stateImageLeft");
        }

        @Override
        public final Object get(Object context) {
            EarphoneViewHolder ctx = (EarphoneViewHolder) context;
            return readLayoutValue(ctx.stateImageView, new AeroStateEvent(28));
        }

        @Override
        public final void set(Object context, Object value) {
            EarphoneViewHolder ctx = (EarphoneViewHolder) context;
            int left = (Integer) value;
            applyLayoutValue(ctx.stateImageView, new LayoutParamsSetter(left, 26));
        }
    }

    /**
     * Top position of the state icon: 26 dp connected and 40 dp disconnected.
     */
    public static final class StateImageTopProperty extends Property {
        public StateImageTopProperty() {
            super(Integer.class, "stateImageTop");
        }

        @Override
        public final Object get(Object context) {
            EarphoneViewHolder ctx = (EarphoneViewHolder) context;
            return readLayoutValue(ctx.stateImageView, new LayoutPositionGetter(1));
        }

        @Override
        public final void set(Object context, Object value) {
            EarphoneViewHolder ctx = (EarphoneViewHolder) context;
            int top = (Integer) value;
            applyLayoutValue(ctx.stateImageView, new LayoutMarginSetter(top, 18));
        }
    }

    /**
     * Left position of the state text: 6 dp connected and 3 dp disconnected.
     */
    public static final class StateTextLeftProperty extends Property {
        public StateTextLeftProperty() {
            super(Integer.class, "stateTextLeft");
        }

        @Override
        public final Object get(Object context) {
            EarphoneViewHolder ctx = (EarphoneViewHolder) context;
            return readLayoutValue(ctx.stateTextView, new LayoutPositionGetter(0));
        }

        @Override
        public final void set(Object context, Object value) {
            EarphoneViewHolder ctx = (EarphoneViewHolder) context;
            int left = (Integer) value;
            applyLayoutValue(ctx.stateTextView, new LayoutMarginSetter(left, 20));
        }
    }

    /**
     * Left position of the name text: 20 dp connected and 10 dp disconnected.
     */
    public static final class NameLeftProperty extends Property {
        public NameLeftProperty() {
            super(Integer.class, "nameLeft");
        }

        @Override
        public final Object get(Object context) {
            EarphoneViewHolder ctx = (EarphoneViewHolder) context;
            return readLayoutValue(ctx.nameTextView, new LayoutPositionGetter(2));
        }

        @Override
        public final void set(Object context, Object value) {
            EarphoneViewHolder ctx = (EarphoneViewHolder) context;
            int left = (Integer) value;
            applyLayoutValue(ctx.nameTextView, new LayoutParamsSetter(left, 22));
        }
    }

    /**
     * Name text color, kept in currentNameColor. animateLayout moves it between opaque white and
     * 60 percent white with ofArgb, which interpolates each channel, alpha included.
     */
    public static final class NameColorProperty extends Property {
        public NameColorProperty() {
            super(Integer.class, "nameColor");
        }

        @Override
        public final Object get(Object context) {
            EarphoneViewHolder ctx = (EarphoneViewHolder) context;
            return ctx.currentNameColor;
        }

        @Override
        public final void set(Object context, Object value) {
            EarphoneViewHolder ctx = (EarphoneViewHolder) context;
            int color = (Integer) value;
            ctx.currentNameColor = color;
            ctx.nameTextView.setTextColor(color);
        }
    }

    /**
     * One animated width is applied to both earphone images so they stay the same size while
     * animating. get reads only the left image, so the right image takes the same start value.
     */
    public static final class EarphoneWidthProperty extends Property {
        public EarphoneWidthProperty() {
            super(Integer.class, "earphoneWidth");
        }

        @Override
        public final Object get(Object context) {
            EarphoneViewHolder ctx = (EarphoneViewHolder) context;
            return readLayoutValue(ctx.leftImageView, new LayoutSizeGetter(0));
        }

        @Override
        public final void set(Object context, Object value) {
            EarphoneViewHolder ctx = (EarphoneViewHolder) context;
            int width = (Integer) value;
            applyLayoutValue(ctx.leftImageView, new LayoutMarginSetter(width, 22));
            applyLayoutValue(ctx.rightImageView, new LayoutParamsSetter(width, 24));
        }
    }

    /**
     * Same two-view pattern as the width: one value sets both earphone heights, 48 dp connected
     * and 0 disconnected, with the start read from the left image.
     */
    public static final class EarphoneHeightProperty extends Property {
        public EarphoneHeightProperty() {
            super(Integer.class, "earphoneHeight");
        }

        @Override
        public final Object get(Object context) {
            EarphoneViewHolder ctx = (EarphoneViewHolder) context;
            return readLayoutValue(ctx.leftImageView, new LayoutSizeGetter(4));
        }

        @Override
        public final void set(Object context, Object value) {
            EarphoneViewHolder ctx = (EarphoneViewHolder) context;
            int height = (Integer) value;
            applyLayoutValue(ctx.leftImageView, new LayoutMarginSetter(height, 17));
            applyLayoutValue(ctx.rightImageView, new LayoutParamsSetter(height, 21));
        }
    }

    /**
     * Box image width: 67 dp connected and 0 disconnected, so the box collapses to zero width
     * while disconnected.
     */
    public static final class BoxWidthProperty extends Property {
        public BoxWidthProperty() {
            super(Integer.class, "boxWidth");
        }

        @Override
        public final Object get(Object context) {
            EarphoneViewHolder ctx = (EarphoneViewHolder) context;
            return readLayoutValue(ctx.boxImageView, new LayoutSizeGetter(5));
        }

        @Override
        public final void set(Object context, Object value) {
            EarphoneViewHolder ctx = (EarphoneViewHolder) context;
            int width = (Integer) value;
            applyLayoutValue(ctx.boxImageView, new LayoutParamsSetter(width, 27));
        }
    }

    /**
     * Box image height: 50 dp connected and 0 disconnected.
     */
    public static final class BoxHeightProperty extends Property {
        public BoxHeightProperty() {
            super(Integer.class, "boxHeight");
        }

        @Override
        public final Object get(Object context) {
            EarphoneViewHolder ctx = (EarphoneViewHolder) context;
            return readLayoutValue(ctx.boxImageView, new LayoutPositionGetter(3));
        }

        @Override
        public final void set(Object context, Object value) {
            EarphoneViewHolder ctx = (EarphoneViewHolder) context;
            int height = (Integer) value;
            applyLayoutValue(ctx.boxImageView, new LayoutMarginSetter(height, 19));
        }
    }

    /**
     * Left earphone's left offset: 77 dp connected and 101 dp disconnected. It is animated
     * separately from the right image because the two sit at different offsets.
     */
    public static final class LeftEarphoneLeftProperty extends Property {
        public LeftEarphoneLeftProperty() {
            super(Integer.class, "leftEarphoneLeft");
        }

        @Override
        public final Object get(Object context) {
            EarphoneViewHolder ctx = (EarphoneViewHolder) context;
            return readLayoutValue(ctx.leftImageView, new LayoutSizeGetter(1));
        }

        @Override
        public final void set(Object context, Object value) {
            EarphoneViewHolder ctx = (EarphoneViewHolder) context;
            int left = (Integer) value;
            applyLayoutValue(ctx.leftImageView, new LayoutMarginSetter(left, 25));
        }
    }

    /**
     * Right earphone's left offset: 140 dp connected and 164 dp disconnected, which keeps it 63 dp
     * to the right of the left earphone in both states.
     */
    public static final class RightEarphoneLeftProperty extends Property {
        public RightEarphoneLeftProperty() {
            super(Integer.class, "rightEarphoneLeft");
        }

        @Override
        public final Object get(Object context) {
            EarphoneViewHolder ctx = (EarphoneViewHolder) context;
            return readLayoutValue(ctx.rightImageView, new LayoutSizeGetter(2));
        }

        @Override
        public final void set(Object context, Object value) {
            EarphoneViewHolder ctx = (EarphoneViewHolder) context;
            int left = (Integer) value;
            applyLayoutValue(ctx.rightImageView, new LayoutParamsSetter(left, 28));
        }
    }

    /**
     * Box left offset: 199 dp connected and 223 dp disconnected. Like the earphones it moves by 24
     * dp, so the three images shift together.
     */
    public static final class BoxLeftProperty extends Property {
        public BoxLeftProperty() {
            super(Integer.class, "boxLeft");
        }

        @Override
        public final Object get(Object context) {
            EarphoneViewHolder ctx = (EarphoneViewHolder) context;
            return readLayoutValue(ctx.boxImageView, new LayoutPositionGetter(5));
        }

        @Override
        public final void set(Object context, Object value) {
            EarphoneViewHolder ctx = (EarphoneViewHolder) context;
            int left = (Integer) value;
            applyLayoutValue(ctx.boxImageView, new LayoutMarginSetter(left, 23));
        }
    }

    /**
     * One top value, 66 dp connected and 0 disconnected, is written to both earphone images; the
     * start value is read from the left image.
     */
    public static final class EarphoneTopProperty extends Property {
        public EarphoneTopProperty() {
            super(Integer.class, "earphoneTop");
        }

        @Override
        public final Object get(Object context) {
            EarphoneViewHolder ctx = (EarphoneViewHolder) context;
            return readLayoutValue(ctx.leftImageView, new LayoutPositionGetter(4));
        }

        @Override
        public final void set(Object context, Object value) {
            EarphoneViewHolder ctx = (EarphoneViewHolder) context;
            int top = (Integer) value;
            applyLayoutValue(ctx.leftImageView, new LayoutMarginSetter(top, 21));
            applyLayoutValue(ctx.rightImageView, new LayoutParamsSetter(top, 23));
        }
    }

    /**
     * Box top: 66 dp connected and 2 dp disconnected, so when connected it lines up with the
     * earphones' 66 dp top.
     */
    public static final class BoxTopProperty extends Property {
        public BoxTopProperty() {
            super(Integer.class, "boxTop");
        }

        @Override
        public final Object get(Object context) {
            EarphoneViewHolder ctx = (EarphoneViewHolder) context;
            return readLayoutValue(ctx.boxImageView, new LayoutSizeGetter(6));
        }

        @Override
        public final void set(Object context, Object value) {
            EarphoneViewHolder ctx = (EarphoneViewHolder) context;
            int top = (Integer) value;
            applyLayoutValue(ctx.boxImageView, new LayoutMarginSetter(top, 26));
        }
    }

    /**
     * Read side of the layout properties: readLayoutValue casts the params and hands them to this
     * callback, whose result becomes the Property's boxed get value.
     */
    public interface LayoutValueGetter {
        int getValue(ConstraintLayout.LayoutParams params);
    }

    /**
     * Write side of the layout properties: implementations change fields on the params they are
     * given, and applyLayoutValue then commits them with setLayoutParams.
     */
    public interface LayoutValueSetter {
        void setValue(ConstraintLayout.LayoutParams params);
    }
}
