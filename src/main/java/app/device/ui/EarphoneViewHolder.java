/*
 * Binds one earphone device record to a RecyclerView row and animates the row between a compact
 * disconnected layout and a taller connected layout showing left, right and box images with
 * battery levels. bind stores the record in model, which every other method reads, and onAttach
 * installs the record's callbacks, then runs refreshButtons and refreshDevice. refreshButtons
 * reacts to the connection state, drives the connect button and loading animation, and starts one
 * AnimatorSet that moves the Property constants toward connected or disconnected targets.
 * refreshDevice fills texts and icons and calls updateAnimators for per-part alpha fades. onDetach
 * and onRecycle undo this by clearing callbacks, cancelling animators, removing posted tasks and
 * dropping model.
 */
package app.device.ui;

import app.aero2.Aero2Device;
import app.aero2.Aero2Device.ChannelSide;
import app.aero2.ReadFirmwareVersionJob;
import app.callback.AeroStateEvent;
import app.callback.LayoutOffsetGetter;
import app.controller.LayoutFieldSetter;
import app.controller.LayoutMarginSetter;
import app.devices.DeviceStore;
import app.file.AppUtils;
import app.listeners.ClickDispatcher;
import app.listeners2.DialogCancelListener;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Property;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.dorrotia.controlapp.R;

import kotlin.Unit;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import ui.dialogs.DebouncedTrigger;

import devicelist.BaseItem;
import devicelist.BaseViewHolder;

public final class EarphoneViewHolder extends BaseViewHolder {
   /**
    * Each Property constant below lets ObjectAnimator treat one layout value as an int. get reads
    * the current value so setupStartValues can start from where the view is now, and set writes a
    * new value each frame through writeLayoutParams, which also requests a new layout. The getter
    * and setter objects receive the view's ConstraintLayout.LayoutParams, so each target view must
    * sit directly in a ConstraintLayout.
    */
   public static final Property FRAME_HEIGHT_PROPERTY = new Property(Integer.class, "frameHeight") {
      @Override
      public Object get(final Object object) {
         return readLayoutInt(((EarphoneViewHolder)object).frameImageView, new LayoutOffsetGetter(28));
      }

      @Override
      public void set(final Object object, final Object object2) {
         final EarphoneViewHolder earphoneViewHolder = (EarphoneViewHolder)object;
         final int intValue = (int)object2;
         writeLayoutParams(earphoneViewHolder.frameImageView, new LayoutMarginSetter(intValue, 13));
      }
   };
   public static final Property BOX_TOP_PROPERTY = new Property(Integer.class, "boxTop") {
      @Override
      public Object get(final Object object) {
         return readLayoutInt(((EarphoneViewHolder)object).boxImageView, new LayoutOffsetGetter(27));
      }

      @Override
      public void set(final Object object, final Object object2) {
         final EarphoneViewHolder earphoneViewHolder = (EarphoneViewHolder)object;
         final int intValue = (int)object2;
         writeLayoutParams(earphoneViewHolder.boxImageView, new LayoutFieldSetter(intValue, 13));
      }
   };
   public static final Property BOX_HEIGHT_PROPERTY = new Property(Integer.class, "boxHeight") {
      @Override
      public Object get(final Object object) {
         return readLayoutInt(((EarphoneViewHolder)object).boxImageView, new LayoutOffsetGetter(26));
      }

      @Override
      public void set(final Object object, final Object object2) {
         final EarphoneViewHolder earphoneViewHolder = (EarphoneViewHolder)object;
         final int intValue = (int)object2;
         writeLayoutParams(earphoneViewHolder.boxImageView, new LayoutMarginSetter(intValue, 12));
      }
   };
   public static final Property BOX_WIDTH_PROPERTY = new Property(Integer.class, "boxWidth") {
      @Override
      public Object get(final Object object) {
         return readLayoutInt(((EarphoneViewHolder)object).boxImageView, new AeroStateEvent(26));
      }

      @Override
      public void set(final Object object, final Object object2) {
         final EarphoneViewHolder earphoneViewHolder = (EarphoneViewHolder)object;
         final int intValue = (int)object2;
         writeLayoutParams(earphoneViewHolder.boxImageView, new LayoutFieldSetter(intValue, 14));
      }
   };
   /**
    * One animated value drives both earbud images: set writes the same number into the left and
    * the right image's layout params, while get reads only the left one and assumes the two stay
    * equal.
    */
   public static final Property EARPHONE_TOP_PROPERTY = new Property(Integer.class, "earphoneTop") {
      @Override
      public Object get(final Object object) {
         return readLayoutInt(((EarphoneViewHolder)object).leftImageView, new AeroStateEvent(27));
      }

      @Override
      public void set(final Object object, final Object object2) {
         final EarphoneViewHolder earphoneViewHolder = (EarphoneViewHolder)object;
         final int intValue = (int)object2;
         writeLayoutParams(earphoneViewHolder.leftImageView, new LayoutFieldSetter(intValue, 17));
         writeLayoutParams(earphoneViewHolder.rightImageView, new LayoutMarginSetter(intValue, 11));
      }
   };
   public static final Property BOX_LEFT_PROPERTY = new Property(Integer.class, "boxLeft") {
      @Override
      public Object get(final Object object) {
         return readLayoutInt(((EarphoneViewHolder)object).boxImageView, new AeroStateEvent(24));
      }

      @Override
      public void set(final Object object, final Object object2) {
         final EarphoneViewHolder earphoneViewHolder = (EarphoneViewHolder)object;
         final int intValue = (int)object2;
         writeLayoutParams(earphoneViewHolder.boxImageView, new LayoutFieldSetter(intValue, 16));
      }
   };
   public static final Property RIGHT_EARPHONE_LEFT_PROPERTY = new Property(Integer.class, "rightEarphoneLeft") {
      @Override
      public Object get(final Object object) {
         return readLayoutInt(((EarphoneViewHolder)object).rightImageView, new AeroStateEvent(23));
      }

      @Override
      public void set(final Object object, final Object object2) {
         final EarphoneViewHolder earphoneViewHolder = (EarphoneViewHolder)object;
         final int intValue = (int)object2;
         writeLayoutParams(earphoneViewHolder.rightImageView, new LayoutFieldSetter(intValue, 12));
      }
   };
   public static final Property LEFT_EARPHONE_LEFT_PROPERTY = new Property(Integer.class, "leftEarphoneLeft") {
      @Override
      public Object get(final Object object) {
         return readLayoutInt(((EarphoneViewHolder)object).leftImageView, new LayoutOffsetGetter(24));
      }

      @Override
      public void set(final Object object, final Object object2) {
         final EarphoneViewHolder earphoneViewHolder = (EarphoneViewHolder)object;
         final int intValue = (int)object2;
         writeLayoutParams(earphoneViewHolder.leftImageView, new LayoutMarginSetter(intValue, 16));
      }
   };
   /**
    * As with the earphone top value, height is shared by both earbud images; the getter reads the
    * left image only.
    */
   public static final Property EARPHONE_HEIGHT_PROPERTY = new Property(Integer.class, "earphoneHeight") {
      @Override
      public Object get(final Object object) {
         return readLayoutInt(((EarphoneViewHolder)object).leftImageView, new AeroStateEvent(20));
      }

      @Override
      public void set(final Object object, final Object object2) {
         final EarphoneViewHolder earphoneViewHolder = (EarphoneViewHolder)object;
         final int intValue = (int)object2;
         writeLayoutParams(earphoneViewHolder.leftImageView, new LayoutFieldSetter(intValue, 19));
         writeLayoutParams(earphoneViewHolder.rightImageView, new LayoutMarginSetter(intValue, 14));
      }
   };
   /**
    * Width is shared the same way as height, so an animation to 0 shrinks both earbud images
    * together.
    */
   public static final Property EARPHONE_WIDTH_PROPERTY = new Property(Integer.class, "earphoneWidth") {
      @Override
      public Object get(final Object object) {
         return readLayoutInt(((EarphoneViewHolder)object).leftImageView, new LayoutOffsetGetter(23));
      }

      @Override
      public void set(final Object object, final Object object2) {
         final EarphoneViewHolder earphoneViewHolder = (EarphoneViewHolder)object;
         final int intValue = (int)object2;
         writeLayoutParams(earphoneViewHolder.leftImageView, new LayoutFieldSetter(intValue, 20));
         writeLayoutParams(earphoneViewHolder.rightImageView, new LayoutMarginSetter(intValue, 15));
      }
   };
   /**
    * A color is not a layout value, so the last value set is cached in nameColor for get to
    * return; setupStartValues on an ARGB animation starts from this cached value, not from the
    * text view itself.
    */
   public static final Property NAME_COLOR_PROPERTY = new Property(Integer.class, "nameColor") {
      @Override
      public Object get(final Object object) {
         return ((EarphoneViewHolder)object).nameColor;
      }

      @Override
      public void set(final Object object, final Object object2) {
         final EarphoneViewHolder earphoneViewHolder = (EarphoneViewHolder)object;
         final int intValue = (int)object2;
         earphoneViewHolder.nameColor = intValue;
         earphoneViewHolder.nameTextView.setTextColor(intValue);
      }
   };
   public static final Property NAME_LEFT_PROPERTY = new Property(Integer.class, "nameLeft") {
      @Override
      public Object get(final Object object) {
         return readLayoutInt(((EarphoneViewHolder)object).nameTextView, new AeroStateEvent(22));
      }

      @Override
      public void set(final Object object, final Object object2) {
         final EarphoneViewHolder earphoneViewHolder = (EarphoneViewHolder)object;
         final int intValue = (int)object2;
         writeLayoutParams(earphoneViewHolder.nameTextView, new LayoutMarginSetter(intValue, 9));
      }
   };
   public static final Property STATE_TEXT_LEFT_PROPERTY = new Property(Integer.class, "stateTextLeft") {
      @Override
      public Object get(final Object object) {
         return readLayoutInt(((EarphoneViewHolder)object).stateTextView, new AeroStateEvent(25));
      }

      @Override
      public void set(final Object object, final Object object2) {
         final EarphoneViewHolder earphoneViewHolder = (EarphoneViewHolder)object;
         final int intValue = (int)object2;
         writeLayoutParams(earphoneViewHolder.stateTextView, new LayoutFieldSetter(intValue, 15));
      }
   };
   public static final Property STATE_IMAGE_TOP_PROPERTY = new Property(Integer.class, "stateImageTop") {
      @Override
      public Object get(final Object object) {
         return readLayoutInt(((EarphoneViewHolder)object).stateImageView, new LayoutOffsetGetter(29));
      }

      @Override
      public void set(final Object object, final Object object2) {
         final EarphoneViewHolder earphoneViewHolder = (EarphoneViewHolder)object;
         final int intValue = (int)object2;
         writeLayoutParams(earphoneViewHolder.stateImageView, new LayoutMarginSetter(intValue, 8));
      }
   };
   /**
    * The cached stateColor tints both the state icon (as a color filter) and the state text, so
    * the two always change color together.
    */
   public static final Property STATE_COLOR_PROPERTY = new Property(Integer.class, "stateColor") {
      @Override
      public Object get(final Object object) {
         return ((EarphoneViewHolder)object).stateColor;
      }

      @Override
      public void set(final Object object, final Object object2) {
         final EarphoneViewHolder earphoneViewHolder = (EarphoneViewHolder)object;
         final int intValue = (int)object2;
         earphoneViewHolder.stateColor = intValue;
         earphoneViewHolder.stateImageView.setColorFilter(intValue);
         earphoneViewHolder.stateTextView.setTextColor(intValue);
      }
   };
   public static final Property STATE_IMAGE_LEFT_PROPERTY = new Property(Integer.class, "stateImageLeft") {
      @Override
      public Object get(final Object object) {
         return readLayoutInt(((EarphoneViewHolder)object).stateImageView, new LayoutOffsetGetter(25));
      }

      @Override
      public void set(final Object object, final Object object2) {
         final EarphoneViewHolder earphoneViewHolder = (EarphoneViewHolder)object;
         final int intValue = (int)object2;
         writeLayoutParams(earphoneViewHolder.stateImageView, new LayoutMarginSetter(intValue, 10));
      }
   };
   public static final Property STATE_IMAGE_SIZE_PROPERTY = new Property(Integer.class, "stateImageSize") {
      @Override
      public Object get(final Object object) {
         return readLayoutInt(((EarphoneViewHolder)object).stateImageView, new AeroStateEvent(21));
      }

      @Override
      public void set(final Object object, final Object object2) {
         final EarphoneViewHolder earphoneViewHolder = (EarphoneViewHolder)object;
         final int intValue = (int)object2;
         writeLayoutParams(earphoneViewHolder.stateImageView, new LayoutFieldSetter(intValue, 18));
      }
   };
   /**
    * The root view's parent is the RecyclerView, so its params are RecyclerView.LayoutParams
    * rather than ConstraintLayout params and the shared helpers cannot be used; the params are
    * assigned back so the new height triggers a relayout.
    */
   public static final Property ROOT_HEIGHT_PROPERTY = new Property(Integer.class, "rootViewHeight") {
      @Override
      public Object get(final Object object) {
         return ((RecyclerView.LayoutParams)((EarphoneViewHolder)object).rootView.getLayoutParams()).height;
      }

      @Override
      public void set(final Object object, final Object object2) {
         final EarphoneViewHolder earphoneViewHolder = (EarphoneViewHolder)object;
         final int intValue = (int)object2;
         final RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams)earphoneViewHolder.rootView.getLayoutParams();
         layoutParams.height = intValue;
         earphoneViewHolder.rootView.setLayoutParams(layoutParams);
      }
   };
   public boolean wasShown;
   public Animator boxBatteryAnimator;
   public final ImageView boxBatteryImageView;
   public final View boxBatteryGroup;
   public final TextView boxBatteryTextView;
   public final ImageView boxImageView;
   public final View connectButton;
   public final ImageButton editNameButton;
   public Animator fadeInAnimator;
   public final ImageView frameImageView;
   /**
    * Used only for delayed posts from refreshButtons; onRecycle removes everything still queued on
    * it.
    */
   public final Handler handler;
   public Animator leftBatteryAnimator;
   public final ImageView leftBatteryImageView;
   public final View leftBatteryGroup;
   public final TextView leftBatteryTextView;
   public final ImageView leftImageView;

   /**
    * Set in bind and cleared in onRecycle; every refresh, attach and detach method dereferences
    * it, so they must run only while a record is bound.
    */
   public Aero2DeviceRecord model;
   public final LottieAnimationView mochiView;
   /**
    * Last color written by NAME_COLOR_PROPERTY; it starts at 0 until the first animation writes
    * it.
    */
   public int nameColor;
   public final TextView nameTextView;
   public final View rootView;
   public final ImageView rightBatteryImageView;
   public final View rightBatteryGroup;
   public final TextView rightBatteryTextView;
   public final ImageView rightImageView;
   public Animator rightBatteryAnimator;
   public Animator rightImageAnimator;
   public Animator leftImageAnimator;
   public AnimatorSet animatorSet;
   public Animator buttonAnimator;
   public Animator boxImageAnimator;
   /**
    * True while a connect request is in flight. refreshButtons clears it once the device connects,
    * fails, or reports state 3 or 4, and onRecycle clears it for the next record.
    */
   public boolean pendingConnect;
   public final ImageView stateImageView;
   /**
    * Last color written by STATE_COLOR_PROPERTY, kept for the same reason as nameColor.
    */
   public int stateColor;
   public final TextView stateTextView;
   /**
    * Set when a pending connect completes and the background job is launched; reset only in
    * onRecycle.
    */
   public boolean syncStarted;
   /**
    * Passed to getPartIcon for all three battery icons; setBatteryVisible changes it and redraws.
    */
   public boolean lowBatteryMode;

   public EarphoneViewHolder(final View view, final DebouncedTrigger actionEmitter) {
      super(view, actionEmitter);
      // The no-argument Handler is tied to the looper of the thread that builds the holder, so
      // delayed tasks run there.
      this.handler = new Handler();
      this.rootView = view.findViewById(R.id.rootView);
      this.frameImageView = (ImageView)view.findViewById(R.id.frameImageView);
      this.stateImageView = (ImageView)view.findViewById(R.id.stateImageView);
      this.stateTextView = (TextView)view.findViewById(R.id.stateTextView);
      this.mochiView = (LottieAnimationView)view.findViewById(R.id.mochiView);
      this.nameTextView = (TextView)view.findViewById(R.id.nameTextView);
      this.editNameButton = (ImageButton)view.findViewById(R.id.editNameButton);
      this.leftImageView = (ImageView)view.findViewById(R.id.leftImageView);
      this.rightImageView = (ImageView)view.findViewById(R.id.rightImageView);
      this.boxImageView = (ImageView)view.findViewById(R.id.boxImageView);
      this.leftBatteryGroup = view.findViewById(R.id.leftBatteryGroup);
      this.leftBatteryTextView = (TextView)view.findViewById(R.id.leftBatteryTextView);
      this.leftBatteryImageView = (ImageView)view.findViewById(R.id.leftBatteryImageView);
      this.rightBatteryGroup = view.findViewById(R.id.rightBatteryGroup);
      this.rightBatteryTextView = (TextView)view.findViewById(R.id.rightBatteryTextView);
      this.rightBatteryImageView = (ImageView)view.findViewById(R.id.rightBatteryImageView);
      this.boxBatteryGroup = view.findViewById(R.id.boxBatteryGroup);
      this.boxBatteryTextView = (TextView)view.findViewById(R.id.boxBatteryTextView);
      this.boxBatteryImageView = (ImageView)view.findViewById(R.id.boxBatteryImageView);
      this.connectButton = view.findViewById(R.id.connectButton);
      // The frame and the connect button share one listener class, told apart by the second
      // argument; bind can fire the connect button's listener through callOnClick.
      this.frameImageView.setOnClickListener(new FragmentClickHandler(this, 0));
      this.editNameButton.setOnClickListener(new ClickDispatcher(8, this));
      this.connectButton.setOnClickListener(new FragmentClickHandler(this, 1));
   }

   /**
    * Throws ClassCastException if the view's params are not ConstraintLayout.LayoutParams.
    */
   public static int readLayoutInt(final View view, final LayoutIntGetter layoutIntGetter) {
      return layoutIntGetter.getValue((ConstraintLayout.LayoutParams)view.getLayoutParams());
   }

   /**
    * The params object is changed in place and then set back on the view; changing it alone would
    * not request a new layout, so the view would not move until something else forced one.
    */
   public static void writeLayoutParams(final View view, final LayoutParamsSetter layoutParamsSetter) {
      final ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)view.getLayoutParams();
      layoutParamsSetter.setValue(layoutParams);
      view.setLayoutParams(layoutParams);
   }

   @SuppressLint({"SetTextI18n"})
   public void refreshDevice() {
      // The same local first holds the state text and is then reused for the stored name.
      String activeDeviceName = this.model.getConnectionStateText();
      this.stateTextView.setText(activeDeviceName);
      DeviceStore deviceStore = new DeviceStore(this.model.device.getApp());
      // A user-chosen name is looked up by device address; when none is stored the row falls back
      // to a fixed default label.
      activeDeviceName = deviceStore.getDeviceName(this.model.device.getAddress());
      TextView textView = this.nameTextView;
      String str = "AERO PRO";
      if (activeDeviceName != null) {
         str = activeDeviceName;
      }
      textView.setText(str);
      this.leftImageView.setImageDrawable(this.model.getPartStateIcon(ChannelSide.LEFT));
      this.rightImageView.setImageDrawable(this.model.getPartStateIcon(ChannelSide.RIGHT));
      this.boxImageView.setImageDrawable(this.model.getPartStateIcon(ChannelSide.BOX));

      // Battery levels are boxed Integers; the same value is handed to both the text formatter and
      // the icon chooser, so the label and icon always describe one reading.
      Integer leftLevel = this.model.getPartBattery(ChannelSide.LEFT);
      this.leftBatteryTextView.setText(this.model.formatBatteryLevel(leftLevel));
      this.leftBatteryImageView.setImageDrawable(this.model.getPartIcon(ChannelSide.LEFT, leftLevel, lowBatteryMode));

      Integer rightLevel = this.model.getPartBattery(ChannelSide.RIGHT);
      this.rightBatteryTextView.setText(this.model.formatBatteryLevel(rightLevel));
      this.rightBatteryImageView.setImageDrawable(this.model.getPartIcon(ChannelSide.RIGHT, rightLevel, lowBatteryMode));

      Integer boxLevel = this.model.getPartBattery(ChannelSide.BOX);
      this.boxBatteryTextView.setText(this.model.formatBatteryLevel(boxLevel));
      this.boxBatteryImageView.setImageDrawable(this.model.getPartIcon(ChannelSide.BOX, boxLevel, lowBatteryMode));
      // Part activity may change along with battery data, so the per-part fades are restarted on
      // each refresh.
      this.updateAnimators();
   }

   public void refreshButtons() {
      // State 4: the device is not a TWS pair
      if (this.model.device.getState() == 4) {
         AlertDialog.Builder builder = new AlertDialog.Builder((Activity)this.rootView.getContext());
         builder.setMessage(R.string.error_message_not_tws);
         builder.setPositiveButton(R.string.ok, new DialogCancelListener(3));
         builder.show();
         this.pendingConnect = false;
         this.connectButton.setVisibility(View.VISIBLE);
         this.hideLoading();
         return;
      }
      // State 3 also ends the connect attempt and shows the button again; like state 4 it returns
      // before the layout AnimatorSet is rebuilt, so the row keeps whatever layout it had.
      if (this.model.device.getState() == 3) {
         this.stateTextView.setText(this.model.getConnectionStateText());
         this.pendingConnect = false;
         this.connectButton.setVisibility(View.VISIBLE);
         this.hideLoading();
         return;
      }
      this.stateTextView.setText(this.model.getConnectionStateText());
      // The loader starts only if it is not already playing, so repeated refreshes during one
      // connect attempt do not restart the animation.
      if (this.pendingConnect && !this.mochiView.isAnimating()) {
         this.mochiView.setVisibility(View.VISIBLE);
         this.mochiView.playAnimation();
      }
      if (this.model.isConnected()) {
         this.connectButton.setVisibility(View.INVISIBLE);
         if (this.pendingConnect) {
            this.pendingConnect = false;
            this.syncStarted = true;
            // Connection just completed: launch the device job in the background
            final Aero2Device device = this.model.device;
            // Aero2Device serves as the coroutine scope and the job runs on the IO dispatcher, so
            // the firmware read stays off the main thread and its lifetime follows the device's
            // scope, not this holder.
            BuildersKt.launch(device, Dispatchers.getIO(), CoroutineStart.DEFAULT, (scope, continuation) -> {
               new ReadFirmwareVersionJob(scope, device).run();
               return Unit.INSTANCE;
            });
            // The follow-up task runs 500 ms later on the handler; onRecycle removes it if the row
            // is reused before then.
            this.handler.postDelayed(new DelayedTask(this, 1), 500L);
         }
      } else if (this.pendingConnect) {
         // Not yet connected but a request is in flight: the button stays hidden and the loader
         // keeps running.
         this.connectButton.setVisibility(View.INVISIBLE);
      } else {
         this.connectButton.setVisibility(View.VISIBLE);
         this.hideLoading();
      }
      // Renaming is allowed only while connected.
      this.editNameButton.setEnabled(this.model.isConnected());
      DisplayMetrics metrics = this.rootView.getResources().getDisplayMetrics();
      int gold = this.rootView.getResources().getColor(R.color.gold, null);
      // The previous set is cancelled first so two sets never drive the same properties at once;
      // cancel leaves values where they are, and the new set starts from there.
      if (this.animatorSet != null) {
         this.animatorSet.cancel();
      }
      this.animatorSet = new AnimatorSet();
      // Each target is a dp value turned into pixels by AppUtils.dpToPx, chosen by isConnected:
      // for example root height goes to 196 dp connected or 104 dp disconnected, and earphone and
      // box sizes go to 0 when disconnected, which hides them. Name color goes from opaque white
      // to white with alpha 153, which is 153/255 = 60% opacity, when connected; state color goes
      // to the gold resource or to opaque grey (134, 134, 134).
      this.animatorSet.playTogether(ObjectAnimator.ofInt(this, EarphoneViewHolder.ROOT_HEIGHT_PROPERTY, AppUtils.dpToPx(metrics, this.model.isConnected() ? 196 : 104)), ObjectAnimator.ofInt(this, EarphoneViewHolder.FRAME_HEIGHT_PROPERTY, AppUtils.dpToPx(metrics, this.model.isConnected() ? 166 : 74)), ObjectAnimator.ofArgb(this, EarphoneViewHolder.STATE_COLOR_PROPERTY, this.model.isConnected() ? gold : Color.argb(255, 134, 134, 134)), ObjectAnimator.ofInt(this, EarphoneViewHolder.STATE_IMAGE_SIZE_PROPERTY, AppUtils.dpToPx(metrics, this.model.isConnected() ? 15 : 10)), ObjectAnimator.ofInt(this, EarphoneViewHolder.STATE_IMAGE_LEFT_PROPERTY, AppUtils.dpToPx(metrics, this.model.isConnected() ? 0 : 20)), ObjectAnimator.ofInt(this, EarphoneViewHolder.STATE_IMAGE_TOP_PROPERTY, AppUtils.dpToPx(metrics, this.model.isConnected() ? 26 : 40)), ObjectAnimator.ofInt(this, EarphoneViewHolder.STATE_TEXT_LEFT_PROPERTY, AppUtils.dpToPx(metrics, this.model.isConnected() ? 6 : 3)), ObjectAnimator.ofInt(this, EarphoneViewHolder.NAME_LEFT_PROPERTY, AppUtils.dpToPx(metrics, this.model.isConnected() ? 20 : 10)), ObjectAnimator.ofArgb(this, EarphoneViewHolder.NAME_COLOR_PROPERTY, this.model.isConnected() ? Color.argb(153, 255, 255, 255) : Color.argb(255, 255, 255, 255)), ObjectAnimator.ofInt(this, EarphoneViewHolder.EARPHONE_WIDTH_PROPERTY, AppUtils.dpToPx(metrics, this.model.isConnected() ? 53 : 0)), ObjectAnimator.ofInt(this, EarphoneViewHolder.EARPHONE_HEIGHT_PROPERTY, AppUtils.dpToPx(metrics, this.model.isConnected() ? 48 : 0)), ObjectAnimator.ofInt(this, EarphoneViewHolder.BOX_WIDTH_PROPERTY, AppUtils.dpToPx(metrics, this.model.isConnected() ? 67 : 0)), ObjectAnimator.ofInt(this, EarphoneViewHolder.BOX_HEIGHT_PROPERTY, AppUtils.dpToPx(metrics, this.model.isConnected() ? 50 : 0)), ObjectAnimator.ofInt(this, EarphoneViewHolder.LEFT_EARPHONE_LEFT_PROPERTY, AppUtils.dpToPx(metrics, this.model.isConnected() ? 77 : 101)), ObjectAnimator.ofInt(this, EarphoneViewHolder.RIGHT_EARPHONE_LEFT_PROPERTY, AppUtils.dpToPx(metrics, this.model.isConnected() ? 140 : 164)), ObjectAnimator.ofInt(this, EarphoneViewHolder.BOX_LEFT_PROPERTY, AppUtils.dpToPx(metrics, this.model.isConnected() ? 199 : 223)), ObjectAnimator.ofInt(this, EarphoneViewHolder.EARPHONE_TOP_PROPERTY, AppUtils.dpToPx(metrics, this.model.isConnected() ? 66 : 0)), ObjectAnimator.ofInt(this, EarphoneViewHolder.BOX_TOP_PROPERTY, AppUtils.dpToPx(metrics, this.model.isConnected() ? 66 : 2)));
      this.animatorSet.setDuration(this.rootView.getResources().getInteger(R.integer.animationDuration));
      // Reads every property's current value through its get method, so each animation starts from
      // the layout on screen rather than from a stale value.
      this.animatorSet.setupStartValues();
      this.animatorSet.start();
      // Called after the set starts so the per-part fades also reflect the new connection state.
      this.updateAnimators();
   }

   /**
    * Acts only while the loader is animating; a loader that is visible but already stopped is left
    * visible.
    */
   public void hideLoading() {
      if (this.mochiView.isAnimating()) {
         this.mochiView.cancelAnimation();
         this.mochiView.setVisibility(View.INVISIBLE);
      }
   }

   @Override
   public void setBatteryVisible(boolean lowBatteryMode) {
      this.lowBatteryMode = lowBatteryMode;
      this.refreshDevice();
   }

   @Override
   public void onAttach() {
      // Installed before the refreshes so that model updates reach this holder. onDetach removes
      // them again.
      this.model.stateCallback = new DeferredRelease(this, 0);
      this.model.batteryCallback = new DeferredCancel(this, 0);
      // pendingUpdate lives on the record, not the holder, so the fully transparent start happens
      // only on the first attach of a record; later attaches of the same record start the root at
      // full opacity.
      if (!this.model.pendingUpdate) {
         this.rootView.setAlpha(0.0f);
         this.editNameButton.setAlpha(0.0f);

         this.leftImageView.setAlpha(0.0f);
         this.rightImageView.setAlpha(0.0f);
         this.boxImageView.setAlpha(0.0f);
         this.leftBatteryGroup.setAlpha(0.0f);
         // Battery text stays opaque while its group is hidden, so the text becomes visible
         // exactly as the group alpha fades in.
         this.leftBatteryTextView.setAlpha(1.0f);
         this.rightBatteryGroup.setAlpha(0.0f);
         this.rightBatteryTextView.setAlpha(1.0f);
         this.boxBatteryGroup.setAlpha(0.0f);
         this.boxBatteryTextView.setAlpha(1.0f);
         this.model.pendingUpdate = true;
      } else {
         this.rootView.setAlpha(1.0f);
      }
      // On a later attach the root is already at 1, so this fade starts and ends at 1 and shows no
      // change.
      this.fadeInAnimator = this.animateAlpha(this.rootView, true);
      this.refreshButtons();
      this.refreshDevice();
      // The refreshes above just started new animations; ending each one jumps it to its final
      // value at once, so an attached row appears in its settled layout instead of replaying the
      // transition. fadeInAnimator is not in this list, so the fade-in still plays.
      if (this.animatorSet != null && this.animatorSet.isStarted()) {
         this.animatorSet.end();
         this.animatorSet = null;
      }
      if (this.buttonAnimator != null && this.buttonAnimator.isStarted()) {
         this.buttonAnimator.end();
         this.buttonAnimator = null;
      }
      if (this.leftImageAnimator != null && this.leftImageAnimator.isStarted()) {
         this.leftImageAnimator.end();
         this.leftImageAnimator = null;
      }
      if (this.rightImageAnimator != null && this.rightImageAnimator.isStarted()) {
         this.rightImageAnimator.end();
         this.rightImageAnimator = null;
      }
      if (this.boxImageAnimator != null && this.boxImageAnimator.isStarted()) {
         this.boxImageAnimator.end();
         this.boxImageAnimator = null;
      }
      if (this.leftBatteryAnimator != null && this.leftBatteryAnimator.isStarted()) {
         this.leftBatteryAnimator.end();
         this.leftBatteryAnimator = null;
      }
      if (this.rightBatteryAnimator != null && this.rightBatteryAnimator.isStarted()) {
         this.rightBatteryAnimator.end();
         this.rightBatteryAnimator = null;
      }
      if (this.boxBatteryAnimator != null && this.boxBatteryAnimator.isStarted()) {
         this.boxBatteryAnimator.end();
         this.boxBatteryAnimator = null;
      }
   }

   @Override
   public void bind(final BaseItem baseItem) {
      // Set before onItemBound, since every other method reads model.
      this.model = (Aero2DeviceRecord)baseItem;
      // onItemBound is handled by the base class.
      this.onItemBound();
      // When this record is the stored active device, binding acts as a press on the connect
      // button. getAddress() must not return null here.
      if (baseItem.getAddress().equals(new DeviceStore(this.rootView.getContext()).getActiveDeviceAddress()) && !this.model.isConnected()) {
         // Skipped when already connected, so rebinding a connected row does not start another
         // connect.
         this.connectButton.callOnClick();
      }
   }

   @Override
   public void onDetach() {
      // Without this, model updates would keep reaching a holder whose views may already show
      // another record.
      this.model.stateCallback = null;
      this.model.batteryCallback = null;
      // Unlike end() in onAttach, cancel() stops each animator where it is.
      if (this.fadeInAnimator != null) {
         this.fadeInAnimator.cancel();
         this.fadeInAnimator = null;
      }
      if (this.animatorSet != null) {
         this.animatorSet.cancel();
         this.animatorSet = null;
      }
      if (this.buttonAnimator != null) {
         this.buttonAnimator.cancel();
         this.buttonAnimator = null;
      }
      if (this.leftImageAnimator != null) {
         this.leftImageAnimator.cancel();
         this.leftImageAnimator = null;
      }
      if (this.rightImageAnimator != null) {
         this.rightImageAnimator.cancel();
         this.rightImageAnimator = null;
      }
      if (this.boxImageAnimator != null) {
         this.boxImageAnimator.cancel();
         this.boxImageAnimator = null;
      }
      if (this.leftBatteryAnimator != null) {
         this.leftBatteryAnimator.cancel();
         this.leftBatteryAnimator = null;
      }
      if (this.rightBatteryAnimator != null) {
         this.rightBatteryAnimator.cancel();
         this.rightBatteryAnimator = null;
      }
      if (this.boxBatteryAnimator != null) {
         this.boxBatteryAnimator.cancel();
         this.boxBatteryAnimator = null;
      }
   }

   @Override
   public void onRecycle() {
      // Order matters: the flags and the handler are cleared before model is nulled, and
      // afterwards no method that reads model may run until bind sets it again.
      this.onItemUnbound();
      this.pendingConnect = false;
      this.syncStarted = false;
      // A null token removes every pending callback and message on the handler, including the
      // delayed task posted by refreshButtons.
      this.handler.removeCallbacksAndMessages(null);
      this.hideLoading();
      this.model = null;
   }

   /**
    * A new animator is inflated per call, fading the view to full or zero opacity;
    * setupStartValues captures the view's current alpha so the fade starts from where the view is.
    * The started animator is returned so the caller can store it and cancel or end it later.
    */
   public Animator animateAlpha(final View view, final boolean b) {
      final Animator loadAnimator = AnimatorInflater.loadAnimator(this.rootView.getContext(), b ? R.animator.alpha_to_one : R.animator.alpha_to_zero);
      loadAnimator.setTarget(view);
      loadAnimator.setupStartValues();
      loadAnimator.start();
      return loadAnimator;
   }

   public void updateAnimators() {
      // Each part's activity decides its fades: for example left active and right inactive shows
      // the edit button, keeps the left image and left battery group opaque, dims the right image
      // to half and hides the right battery group.
      final boolean leftActive = this.model.isPartActive(ChannelSide.LEFT);
      final boolean rightActive = this.model.isPartActive(ChannelSide.RIGHT);
      final boolean boxActive = this.model.isPartActive(ChannelSide.BOX);
      // All seven previous fades are cancelled before new ones start, so no old animator keeps
      // writing alpha on the same view.
      for (final Animator animator : new Animator[] { this.buttonAnimator, this.leftImageAnimator, this.rightImageAnimator, this.boxImageAnimator, this.leftBatteryAnimator, this.rightBatteryAnimator, this.boxBatteryAnimator }) {
         if (animator != null) {
            animator.cancel();
         }
      }
      // The edit button shows when at least one earbud is active; box activity alone does not show
      // it.
      this.buttonAnimator = this.animateAlpha(this.editNameButton, leftActive || rightActive);
      // Earbud images use a half-alpha animator when inactive instead of fading to zero, so an
      // inactive earbud stays visible but dimmed; this is why they are not built with
      // animateAlpha.
      Animator loadAnimator = AnimatorInflater.loadAnimator(this.rootView.getContext(), leftActive ? R.animator.alpha_to_one : R.animator.alpha_to_half);
      loadAnimator.setTarget(this.leftImageView);
      loadAnimator.setupStartValues();
      loadAnimator.start();
      this.leftImageAnimator = loadAnimator;
      loadAnimator = AnimatorInflater.loadAnimator(this.rootView.getContext(), rightActive ? R.animator.alpha_to_one : R.animator.alpha_to_half);
      loadAnimator.setTarget(this.rightImageView);
      loadAnimator.setupStartValues();
      loadAnimator.start();
      this.rightImageAnimator = loadAnimator;
      // The box image and all battery groups fade fully out when their part is inactive.
      this.boxImageAnimator = this.animateAlpha(this.boxImageView, boxActive);
      this.leftBatteryAnimator = this.animateAlpha(this.leftBatteryGroup, leftActive);
      this.rightBatteryAnimator = this.animateAlpha(this.rightBatteryGroup, rightActive);
      this.boxBatteryAnimator = this.animateAlpha(this.boxBatteryGroup, boxActive);
   }

   /**
    * Reads one int from a view's ConstraintLayout params; used by readLayoutInt for the Property
    * getters.
    */
   public interface LayoutIntGetter {
      int getValue(final ConstraintLayout.LayoutParams layoutParams);
   }

   /**
    * Changes a view's ConstraintLayout params in place; used by writeLayoutParams, which then sets
    * the params back on the view.
    */
   public interface LayoutParamsSetter {
      void setValue(final ConstraintLayout.LayoutParams layoutParams);
   }
}
