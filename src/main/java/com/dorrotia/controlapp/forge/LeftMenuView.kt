/*
 * Builds a slide-in left menu inside a ConstraintLayout: the constructor inflates the layout,
 * caches its child views and wires each button to a click listener, with the menu and its dimming
 * background starting hidden. The menu's position comes from a single expand progress value, which
 * ObjectAnimator changes through expandProgressProperty and which setExpandProgress turns into the
 * menu's width and right margin. refreshUi reads the stored user and the attached
 * EqualizerController to fill the account, ear and case battery, and update areas. It may also
 * launch a firmware version request whose successful reply is saved and triggers another
 * refreshUi. signOut clears stored credentials, sends a disconnect request to the device and opens
 * the login screen in a fresh task.
 */
package com.dorrotia.controlapp.forge

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.Property
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dorrotia.controlapp.LogInActivity
import com.dorrotia.controlapp.R
import com.dorrotia.controlapp.forge.EqualizerController.BatteryHelper
import com.dorrotia.controlapp.forge.EqualizerController.EarPart
import commands.DisconnectRequest
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import app.forge.DismissClickListener
import app.forge.ForgeManualClickListener
import app.forge.ForgeMenuClickListener
import app.forge.MenuToggleRunnable
import app.model.DeviceVersionRequest
import app.devices.DeviceStore
import app.file.AppUtils.copyAppInfo
import app.file.AppUtils.getDrawableOrNull
import app.file.AppUtils.isJapan

/**
 * Only the one-argument constructor is defined, so the view is built in code rather than inflated
 * from XML; the annotation silences the lint warning about the missing attribute-set constructor.
 */
@SuppressLint("ViewConstructor")
class LeftMenuView(context: Context) : ConstraintLayout(context), ForgeScreen {

    val backgroundView: View                  // 背景阴影视图
    val menuView: View                        // 左侧菜单主视图

    // 各种按钮和信息视图
    private val userInfoGroup: View                   // 用户信息组
    private val userPhotoTextView: TextView           // 用户头像文本
    private val userNameTextView: TextView            // 用户姓名
    private val userEmailTextView: TextView           // 用户邮箱
    private val deviceInfoGroup: View                 // 设备信息组
    private val leftGroup: View                       // 左耳设备组
    private val rightGroup: View                      // 右耳设备组
    private val leftImageView: ImageView              // 左耳图标
    private val rightImageView: ImageView             // 右耳图标
    private val boxImageView: ImageView               // 充电盒图标
    private val leftBatteryGroup: View                // 左耳电池组
    private val leftBatteryTextView: TextView         // 左耳电池文本
    private val leftBatteryImageView: ImageView       // 左耳电池图标
    private val rightBatteryGroup: View               // 右耳电池组
    private val rightBatteryTextView: TextView        // 右耳电池文本
    private val rightBatteryImageView: ImageView      // 右耳电池图标
    private val boxBatteryGroup: View                 // 充电盒电池组
    private val boxBatteryTextView: TextView          // 充电盒电池文本
    private val boxBatteryImageView: ImageView        // 充电盒电池图标

    private val editMemberDataButton: View            // 编辑会员数据按钮
    private val updateAvailableImageView: ImageView   // 更新可用标识图标
    private val deleteAccountButton: View             // 删除账户按钮
    private val logOutButton: View                    // 登出按钮
    private val logOutTitleTextView: TextView         // 登出文本

    /**
     * refreshUi reads this once into a local copy; when it is null the device section is hidden
     * and no firmware check runs.
     */
    var device: EqualizerController? = null // 关联的设备控制器
    var listener: MenuListener? = null     // 菜单事件监听器
    /**
     * Passed to BatteryHelper.batteryIcon when refreshUi picks each battery drawable.
     */
    var darkIcons = false               // 是否使用深色图标
    /**
     * Recomputed by refreshUi from the stored codeLeft whenever stored device state exists;
     * otherwise it keeps its last value.
     */
    var updateAvailable = false        // 是否有可用更新
    /**
     * isShown returns this flag instead of the view hierarchy's visibility; hideMenu clears it
     * before anything else.
     */
    var menuShown = false              // 菜单是否显示

    /**
     * hideMenu drops every pending callback and message posted here.
     */
    val blinkHandler = Handler(Looper.getMainLooper())  // 主线程处理器

    // 扩展进度属性动画对象
    val expandProgressProperty = object : Property<LeftMenuView, Float>(Float::class.java, "expandProgress") {
        override fun get(obj: LeftMenuView): Float {
            return obj.expandProgress
        }

        override fun set(obj: LeftMenuView, value: Float) {
            obj.setExpandProgress(value)
        }
    }
    /**
     * ObjectAnimator given only an end value reads the start from here through the property's get.
     */
    private var expandProgress = 0f   // 扩展进度值 (0-1)

    // 动画持续时间
    val animationDuration: Long

    // 初始化布局和视图
    init {
        // Inflation must come first: every findViewById below looks up children that inflate adds
        // to this layout.
        inflate(context, R.layout.view_forge_left_menu, this)
        // Read from resources once; it sets the hide animation length and, doubled, the delay in
        // startActivityDelayed.
        animationDuration = resources.getInteger(R.integer.animationDuration).toLong()

        // 初始化背景视图
        backgroundView = findViewById(R.id.backgroundView)
        backgroundView.setOnClickListener(DismissClickListener(0))
        // Starts GONE, and hideMenu puts it back to GONE.
        backgroundView.visibility = GONE

        // 初始化菜单视图
        menuView = findViewById(R.id.menuView)
        // Starts hidden; hideMenu moves it only through layout params and does not change this
        // visibility.
        menuView.visibility = GONE
        findViewById<View>(R.id.closeButton).setOnClickListener(ForgeManualClickListener(this, 0))

        // 用户信息区
        userInfoGroup = findViewById(R.id.userInfoGroup)
        userPhotoTextView = findViewById(R.id.userPhotoTextView)
        userNameTextView = findViewById(R.id.userNameTextView)
        userEmailTextView = findViewById(R.id.userEmailTextView)

        // 设备信息区
        deviceInfoGroup = findViewById(R.id.deviceInfoGroup)
        leftGroup = findViewById(R.id.leftGroup)
        rightGroup = findViewById(R.id.rightGroup)
        leftImageView = findViewById(R.id.leftImageView)
        rightImageView = findViewById(R.id.rightImageView)
        boxImageView = findViewById(R.id.boxImageView)
        leftBatteryGroup = findViewById(R.id.leftBatteryGroup)
        leftBatteryTextView = findViewById(R.id.leftBatteryTextView)
        leftBatteryImageView = findViewById(R.id.leftBatteryImageView)
        rightBatteryGroup = findViewById(R.id.rightBatteryGroup)
        rightBatteryTextView = findViewById(R.id.rightBatteryTextView)
        rightBatteryImageView = findViewById(R.id.rightBatteryImageView)
        boxBatteryGroup = findViewById(R.id.boxBatteryGroup)
        boxBatteryTextView = findViewById(R.id.boxBatteryTextView)
        boxBatteryImageView = findViewById(R.id.boxBatteryImageView)

        // 重新选择设备按钮
        findViewById<View>(R.id.reselectDeviceButton).setOnClickListener(ForgeMenuClickListener(this, 0))

        // 编辑会员数据按钮
        editMemberDataButton = findViewById(R.id.editMemberDataButton)
        editMemberDataButton.setOnClickListener(ForgeManualClickListener(this, 1))

        // 注册设备按钮
        findViewById<View>(R.id.registerDeviceButton).setOnClickListener(ForgeMenuClickListener(this, 1))
        // 用户手册按钮
        findViewById<View>(R.id.userManualButton).setOnClickListener(ForgeManualClickListener(this, 2))
        // 软件更新按钮
        findViewById<View>(R.id.softwareUpdateButton).setOnClickListener(ForgeMenuClickListener(this, 2))
        updateAvailableImageView = findViewById(R.id.updateAvailableImageView)

        // 删除账户按钮
        deleteAccountButton = findViewById(R.id.deleteAccountButton)
        deleteAccountButton.setOnClickListener(ForgeManualClickListener(this, 3))

        // 登出按钮
        logOutButton = findViewById(R.id.logOutButton)
        logOutButton.setOnClickListener(ForgeMenuClickListener(this, 3))
        logOutTitleTextView = findViewById(R.id.logOutTitleTextView)
    }

    // 设置扩展进度，并更新菜单的宽度和右边距
    private fun setExpandProgress(value: Float) {
        expandProgress = value
        // Integer maths: for width 1000, menuWidth is 900; a width of 0 before layout gives 0 for
        // both values.
        val menuWidth = (9 * width) / 10  // 菜单宽度为父容器的90%
        // 计算右边距，实现滑动效果
        val rightMargin = (menuWidth * (1 - expandProgress)).toInt() + (width - menuWidth)
        val params = menuView.layoutParams as LayoutParams
        params.width = menuWidth
        params.rightMargin = rightMargin
        // Reassigning the params makes the view request a new layout; changing their fields alone
        // does not.
        menuView.layoutParams = params
    }

    // 检查菜单是否显示
    override fun isShown(): Boolean {
        // Overrides View.isShown, so callers get the menu flag rather than whether this view and
        // its ancestors are visible.
        return menuShown
    }

    // 获取侧边图标，根据设备部分和设备状态
    fun getSideIcon(side: EqualizerController.EarPart): Drawable? {
        // Used for the left, right and case images in refreshUi; with no device, null is passed as
        // the drawable argument.
        return getDrawableOrNull(context, device?.getPartDrawable(side))
    }

    // 隐藏菜单，可带动画
    fun hideMenu(animated: Boolean) {
        // Cleared first so isShown already reports hidden while the collapse animation is still
        // running.
        menuShown = false
        // Clears only posts made on blinkHandler. startActivityDelayed posts to a separate
        // Handler, so its runnable is not removed here.
        blinkHandler.removeCallbacksAndMessages(null)
        backgroundView.visibility = GONE

        if (animated) {
            // 使用属性动画折叠菜单
            val animator = ObjectAnimator.ofFloat(this, expandProgressProperty, 0f)
            animator.duration = animationDuration
            // Auto-cancel stops any other running animator on this view and property, so an older
            // animation does not fight this one.
            animator.setAutoCancel(true)
            animator.start()
        } else {
            // Jumps straight to the collapsed layout.
            setExpandProgress(0f)
        }
    }

    // 启动 Activity，并在两倍动画时长后执行延迟任务
    fun startActivityDelayed(intent: Intent) {
        context.startActivity(intent)
        // The delay is twice animationDuration, for example 600 ms for a 300 ms duration; the
        // Handler is created per call and not kept.
        Handler(Looper.getMainLooper()).postDelayed(MenuToggleRunnable(this, 1), 2 * animationDuration)
    }

    // 执行登出操作
    fun signOut() {
        // 清除本地存储的用户信息
        val sharedPreferences = context.getSharedPreferences("data", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.remove("user")
        editor.remove("user_token")
        editor.remove("user_key")
        // Only these three keys go; other entries in the data file stay. apply updates the
        // in-memory preferences at once and writes to disk in the background.
        editor.apply()

        // Skipped when no device is attached; otherwise the disconnect request is sent before
        // registerPublications and setState(0) run.
        device?.apply {
            sendRequest(DisconnectRequest())
            registerPublications()
            setState(0)
        }

        // 启动登录 Activity
        val intent = Intent(context, LogInActivity::class.java)
        // CLEAR_TASK together with NEW_TASK removes the existing task's activities, so the login
        // screen becomes the task's only activity and back cannot return here.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivityDelayed(intent)
    }

    // The log-out confirmation of ForgeMenuClickListener lands here.
    override fun onConfirm() {
        // Runs signOut directly, with no further check.
        signOut()
    }

    // 刷新 UI，更新用户信息和设备状态
    fun refreshUi() {
        val deviceStore = DeviceStore(context)
        val user = deviceStore.loadUser()
        val email = user?.email
        // A local copy lets the compiler smart-cast the mutable property and keeps one device for
        // the whole refresh even if the property is reassigned meanwhile.
        val device = device
        val deviceAddress = device?.address

        // 更新用户信息显示
        userInfoGroup.visibility = if (email == null) GONE else VISIBLE
        // A non-null email already implies a non-null user, since it comes from user?.email; the
        // extra check gives the compiler the smart cast on user.
        if (user != null && email != null) {
            // Uses the first character as the initial; a null or empty name leaves it empty.
            userPhotoTextView.text = user.name?.take(1)
            userNameTextView.text = user.name
            userEmailTextView.text = email
        }

        // 更新设备信息显示
        deviceInfoGroup.visibility = if (device == null) GONE else VISIBLE
        if (device != null) {
            val leftPart = EarPart.LEFT
            val rightPart = EarPart.RIGHT
            val boxPart = EarPart.BOX
            val leftSelected = device.isPartEnabled(leftPart)
            val rightSelected = device.isPartEnabled(rightPart)
            val boxSelected = device.isPartEnabled(boxPart)
            val batteryRaw1 = device.getBatteryLevel(leftPart)
            val batteryRaw2 = device.getBatteryLevel(rightPart)
            val batteryRaw3 = device.getBatteryLevel(boxPart)

            // 根据选择状态设置左右耳的透明度
            leftGroup.alpha = if (leftSelected) 1.0f else 0.5f
            rightGroup.alpha = if (rightSelected) 1.0f else 0.5f
            leftImageView.setImageDrawable(getSideIcon(leftPart))
            rightImageView.setImageDrawable(getSideIcon(rightPart))
            // INVISIBLE rather than GONE keeps the case icon's space in the layout.
            boxImageView.visibility = if (boxSelected) VISIBLE else INVISIBLE
            boxImageView.setImageDrawable(getSideIcon(boxPart))

            // 设置电池显示组的可见性
            leftBatteryGroup.visibility = if (leftSelected) VISIBLE else INVISIBLE
            // The battery texts are set GONE on every refresh, so only the battery icons show; the
            // texts are filled below all the same.
            leftBatteryTextView.visibility = GONE
            rightBatteryGroup.visibility = if (rightSelected) VISIBLE else INVISIBLE
            rightBatteryTextView.visibility = GONE
            boxBatteryGroup.visibility = if (boxSelected) VISIBLE else INVISIBLE
            boxBatteryTextView.visibility = GONE

            // 更新左耳电池信息
            leftBatteryTextView.text = BatteryHelper.batteryText(batteryRaw1)
            // Each icon depends on the part, its raw level and darkIcons.
            leftBatteryImageView.setImageDrawable(getDrawableOrNull(context, BatteryHelper.batteryIcon(leftPart, batteryRaw1, darkIcons)))
            // 更新右耳电池信息
            rightBatteryTextView.text = BatteryHelper.batteryText(batteryRaw2)
            rightBatteryImageView.setImageDrawable(
                getDrawableOrNull(
                    context,
                    BatteryHelper.batteryIcon(rightPart, batteryRaw2, darkIcons)
                )
            )
            // 更新充电盒电池信息
            boxBatteryTextView.text = BatteryHelper.batteryText(batteryRaw3)
            boxBatteryImageView.setImageDrawable(
                getDrawableOrNull(
                    context,
                    BatteryHelper.batteryIcon(boxPart, batteryRaw3, darkIcons)
                )
            )
        }

        // 更新编辑会员数据按钮的可见性
        editMemberDataButton.visibility = if (email == null) GONE else VISIBLE

        // 更新设备固件信息显示
        if (device != null) {
            // No stored state for this address means the update badge is left as it was and no
            // version request is made.
            val deviceStoreState = deviceStore.getDeviceState(device.address)
            if (deviceStoreState != null) {
                // 检查是否有可用更新
                val currentSw = device.firmwareVersion
                val codeLeft = deviceStoreState.codeLeft
                // Any stored codeLeft counts as an available update; its value is not compared
                // with currentSw.
                updateAvailable = codeLeft != null
                updateAvailableImageView.visibility = if (updateAvailable) VISIBLE else INVISIBLE

                // 按需请求固件版本信息
                if (codeLeft == null && deviceStoreState.nextCheckTime <= System.currentTimeMillis()) {
                    deviceStoreState.scheduleNextCheck()
                    // The state is saved before the request starts, so a refreshUi running before
                    // the reply sees the new nextCheckTime instead of the old one.
                    deviceStore.setDeviceState(device.address, deviceStoreState)

                    // 请求固件版本信息
                    val firmwareVersionRequest = DeviceVersionRequest(email, deviceAddress, device.model?.dbName(), currentSw, currentSw)
                    // A new SessionScope is made per request; its context comes from a fresh
                    // MainScope, and launch moves the work to Dispatchers.IO.
                    val scope = SessionScope(deviceStore)
                    scope.launch(Dispatchers.IO) { scope.fetch(this, firmwareVersionRequest) { response ->
                        if (response.isSuccess) {
                            // Only a successful response is copied into the same state object and
                            // persisted; a failure leaves the state as scheduled above.
                            copyAppInfo(deviceStoreState, response)
                            // The following refreshUi re-reads the stored state, so it only
                            // requests again if codeLeft is still null and nextCheckTime has
                            // passed.
                            deviceStore.setDeviceState(device.address, deviceStoreState)
                            // 数据更新后刷新 UI
                            refreshUi()
                        }
                    } }
                }
            }
        }

        // 更新删除账户按钮的可见性
        deleteAccountButton.visibility = if (email == null) GONE else VISIBLE

        // 更新登出按钮的可见性和文本
        logOutButton.visibility = if (isJapan(context)) GONE else VISIBLE
        // With no email the same button is titled log in instead of log out.
        logOutTitleTextView.setText(if (email == null) R.string.log_in else R.string.log_out)
    }

    // 对外接口：菜单事件监听器
    interface MenuListener {
        fun onMenuHidden()

        fun onSignOut()
    }

    // 管理会话作用域的协程上下文
    class SessionScope(val deviceStore: DeviceStore) : CoroutineScope {
        /**
         * Each SessionScope gets its own MainScope, so cancelling one scope does not affect
         * another or this view.
         */
        private val scope = MainScope()
        override val coroutineContext: CoroutineContext
            get() = scope.coroutineContext
    }

    companion object {
        const val ZERO = 0
    }
}
