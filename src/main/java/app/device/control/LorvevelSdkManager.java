/*
 * Runs device requests for Lorvevel chips one at a time and hands out per-chip controllers.
 * Callers queue a DeviceRequest with addFlow. runNextFlow moves one request into runningFlow, and
 * execFlow routes it by FlowCommand to the PEQ, common or chip-specific device controller. The
 * getters build each controller lazily from connector and chipType. When the connector now points
 * at a device with another target address, they tear down the old controller's managers and build
 * a new one. The queue, runningFlow and the fair reentrant lock are shared by addFlow, runNextFlow
 * and execFlow, which call one another on the same thread while holding the lock.
 */
package app.device.control;

import android.annotation.SuppressLint;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelFeatureCapabilities;
import com.lorvevel.sdk.api.ota.LorvevelFOTAControl;
import com.lorvevel.sdk.api.utils.ChipType;
import com.lorvevel.sdk.api.utils.DeviceType;
import com.lorvevel.sdk.api.utils.FotaStatus;

import app.peq.manager.PeqManager;

import control.RelayFotaControl;
import lorvevel.listeners.AncLogHelper;

import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public final class LorvevelSdkManager {
    /**
     * Built by getFotaControl for the AB1562 and AB1562E chip types, and replaced when the
     * connected device's target address changes.
     */
    public FotaController ab1562FotaControl;
    /**
     * Built by getFotaControl for AB155x only, and replaced when the connected device changes.
     */
    public FotaControl ab155xFotaControl;
    /**
     * Built by getDeviceControl for AB155x. Its mmiManager is destroyed both by destroyMgr and
     * before a replacement is built.
     */
    public Ab155xDeviceControl ab155xDeviceControl;
    /**
     * Built by getDeviceControl for AB1562 and AB1562E. Unlike the other device controllers, it is
     * matched against the connector by its localDevice.
     */
    public Ab1562DeviceControl ab1562DeviceControl;
    /**
     * One field shared by AB1568, AB1568_V3, AB158x, AB157x and AB159x in getFotaControl. The last
     * three build it with the extra 0 argument.
     */
    public FotaControlImpl ab1568FotaControl;
    /**
     * Request currently being executed. null means idle, and that is what lets addFlow start the
     * next request. It is cleared when a request is rejected or throws.
     */
    public DeviceRequest runningFlow;
    /**
     * Built by getDeviceControl for AB1568, AB1565_DUAL and AB1568_DUAL. It has three managers to
     * release before replacement.
     */
    public LorvevelDeviceControlImpl ab1568DeviceControl;
    /**
     * Target of the five EQ commands in execFlow. It is built and kept current by getPeqControl,
     * which also sets its label.
     */
    public PeqControlImpl peqControl;
    /**
     * Target of the chip name, role, type and NVDM version queries in execFlow. It is built by
     * getCommonControl.
     */
    public LorvevelCommonFlowControl commonControl;
    /**
     * Link to the current device. Each getter returns null while it is null, and isDifferentDevice
     * compares against its device.
     */
    public LorvevelConnector connector;
    /**
     * Eagerly created shared instance holding the queue, the lock and every controller.
     */
    @SuppressLint("StaticFieldLeak")
    public static final LorvevelSdkManager instance = new LorvevelSdkManager();
    /**
     * One relay FOTA field shared by all six dual chip types. AB158x_DUAL and AB157x_DUAL build it
     * with the extra 0 argument.
     */
    public RelayFotaControl ab1568RelayFotaControl;
    public final LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * Fair lock around the queue hand-off. It must be reentrant: addFlow holds it while calling
     * runNextFlow, which locks again and may reach runNextFlow once more through execFlow. Each
     * level releases only its own hold.
     */
    public final ReentrantLock lock = new ReentrantLock(true);
    /**
     * Kinds of DeviceRequest. execFlow sends the five EQ commands to peqControl and GET_CHIP_NAME,
     * GET_DEVICE_ROLE, GET_DEVICE_TYPE and GET_NVDM_VERSION to commonControl. Any command in none
     * of its listed groups, such as GET_BATTERY_INFO, goes to the controller from
     * getDeviceControl.
     */
    public enum FlowCommand {
        GET_ALL_EQ_SETTINGS,
        GET_RUNNING_EQ_SETTINGS,
        SET_EQ_SETTINGS,
        RESET_EQ_SETTINGS,
        REPLACE_EQ_SETTINGS,
        GET_DEVICE_INFO,
        SET_DEVICE_NAME,
        GET_ANC_SETTINGS,
        SET_ANC_SETTINGS,
        SET_PURE_ANC_GAIN,
        GET_AUTO_PLAY_PAUSE_STATUS,
        SET_AUTO_PLAY_PAUSE_STATUS,
        GET_AUTO_POWER_OFF_STATUS,
        SET_AUTO_POWER_OFF_STATUS,
        GET_MULTI_AI_STATUS,
        SET_MULTI_AI_STATUS,
        GET_FIND_MY_BUDS,
        SET_FIND_MY_BUDS,
        GET_GESTURE_STATUS,
        SET_GESTURE_STATUS,
        RESET_GESTURE_STATUS,
        GET_RUNNING_OTA_INFO,
        GET_TWS_CONNECT_STATUS,
        SYNC_CRC_WITH_DEVICE,
        GET_SEALING_STATUS,
        GET_SEALING_STATUS_WITH_MUSIC,
        GET_BATTERY_INFO,
        GET_CHIP_NAME,
        GET_NVDM_VERSION,
        GET_DEVICE_ROLE,
        GET_SMART_SWITCH_STATUS,
        SET_SMART_SWITCH_STATUS,
        GET_TOUCH_STATUS,
        SET_TOUCH_STATUS,
        SEND_CUSTOM_CMD,
        GET_SDK_VERSION,
        GET_SHARE_MODE_STATE,
        SET_SHARE_MODE,
        GET_DEVICE_TYPE,
        GET_SIDETONE_STATUS,
        SET_SIDETONE_STATUS,
        GET_GAME_CHAT_MIX_RATIO,
        SET_GAME_CHAT_MIX_RATIO,
        GET_GAME_MIC_VOLUME,
        SET_GAME_MIC_VOLUME,
        GET_DYNAMIC_LR_STATUS,
        GET_PAIRING_MODE_STATE,
        SET_PAIRING_MODE_STATE,
        GET_LINK_HISTORY,
        SET_DEVICE_LINK,
        GET_ADVANCED_PASSTHROUGH_STATUS,
        SET_ADVANCED_PASSTHROUGH_STATUS,
        START_ANC_USER_TRIGGER,
        STOP_ANC_USER_TRIGGER,
        RESTORE_ANC_USER_TRIGGER_COEF,
        UPDATE_ANC_USER_TRIGGER_COEF,
        GET_EAR_CANAL_COMPENSATION_STATUS,
        SET_EAR_CANAL_COMPENSATION_STATUS,
        GET_ENVIRONMENT_DETECTION_INFO,
        GET_ENVIRONMENT_DETECTION_STATUS,
        SET_ENVIRONMENT_DETECTION_STATUS,
        GET_ADAPTIVE_EQ_DETECTION_STATUS,
        GET_ADAPTIVE_EQ_DETECTION_RUNTIME_STATUS,
        SET_ADAPTIVE_EQ_DETECTION_STATUS,
        GET_ADAPTIVE_EQ_INDEX,
        GET_FULL_ADAPTIVE_ANC_STATUS,
        SET_FULL_ADAPTIVE_ANC_STATUS,
        GET_FULL_ADAPTIVE_ANC_PERFORMANCE,
        GET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS,
        SET_ADAPTIVE_EQ_OUT_OF_EAR_DETECTION_STATUS,
        GET_ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS,
        SET_ADAPTIVE_EQ_SUSPEND_UPDATE_STATUS,
        GET_WIND_INFO,
        GET_WIND_DETECTION_STATUS,
        SET_WIND_DETECTION_STATUS,
        GET_HEAR_THROUGH_SWITCH_ONOFF,
        SET_HEAR_THROUGH_SWITCH_ONOFF,
        GET_HA_VOLUME_LEVEL_SETTING,
        SET_HA_VOLUME_LEVEL_SETTING,
        GET_HA_RUNNING_SPECIFIC_MODE_SETTING,
        GET_HA_SPECIFIC_MODE_SETTING,
        SET_HA_SPECIFIC_MODE_SETTING,
        GET_HA_AEA_SETTING,
        SET_HA_AEA_SETTING,
        GET_HA_WNR_ONOFF,
        SET_HA_WNR_ONOFF,
        GET_HA_BEAMFORMING_SETTING,
        SET_HA_BEAMFORMING_SETTING,
        GET_HA_AFC_SETTING,
        SET_HA_AFC_SETTING,
        GET_HA_INR_SETTING,
        SET_HA_INR_SETTING,
        GET_HA_USER_EQ_SETTING,
        SET_HA_USER_EQ_SETTING,
        GET_HA_COARSE_USER_EQ_SETTING,
        SET_HA_COARSE_USER_EQ_SETTING,
        GET_HA_SPEAKER_REF_TABLE,
        GET_PURETONE_GENERATOR,
        SET_PURETONE_GENERATOR,
        GET_HA_MIX_MODE_SETTING,
        SET_HA_MIX_MODE_SETTING,
        GET_HA_TUNING_MODE_STATUS,
        SET_HA_TUNING_MODE_STATUS,
        GET_HA_TEST_MODE_STATUS,
        SET_HA_TEST_MODE_STATUS,
        RESTORE_HA_SETTING,
        SET_HA_MUTE_STATUS,
        GET_HOWLING_DETECTION_SETTING,
        SET_HOWLING_DETECTION_SETTING,
        GET_MPO_ADJUSTMENT,
        SET_MPO_ADJUSTMENT,
        GET_HA_INEAR_DETECTION_ONOFF,
        SET_HA_INEAR_DETECTION_ONOFF,
        GET_HA_MIC_CONTROL_CHANNEL,
        SET_HA_MIC_CONTROL_CHANNEL,
        CAL_HA_COMPENSATION,
        SAVE_HA_COMPENSATION,
        GET_AUDIOGRAM_INFO,
        SCAN_BROADCAST_SOURCE_BIS,
        SELECT_BROADCAST_SOURCE_BIS,
        PLAY_SUBGROUP_BIS,
        STOP_BIS,
        RESET_BIS,
        GET_BIS_STATE,
        SET_BROADCAST_CODE,
        GET_AUDIO_FEATURE_CAPABILITY,
        GET_HEAR_THROUGH_MODE,
        SET_HEAR_THROUGH_MODE,
        GET_VIVID_PT_AFC_SETTING,
        SET_VIVID_PT_AFC_SETTING,
        GET_VIVID_PT_LDNR_SETTING,
        SET_VIVID_PT_LDNR_SETTING,
        GET_VIVID_PT_MODE,
        SET_VIVID_PT_MODE,
        GET_VIVID_PT_GAINTABLE_MAXCOUNT,
        GET_VIVID_PT_GAINTABLE,
        SET_VIVID_PT_GAINTABLE,
        SET_NVKEY_RESP_NVID,
        GET_NVKEY_RESP_NVID,
        SUSPEND_DSP,
        RESUME_DSP,
        GET_HEARING_TEST_MODE,
        SET_HEARING_TEST_MODE
    }
    /**
     * Built by getDeviceControl for the V3 types and for AB158x, AB157x, AB159x and their dual
     * forms. It has four managers to release before replacement.
     */
    public LorvevelDeviceControlImpl2 ab158xDeviceControl;
    /**
     * Starts as UNKNOWN, which no case in getDeviceControl or getFotaControl matches, so both
     * return null until it is set. Its name is also pushed into the PEQ and common managers.
     */
    public ChipType chipType = ChipType.UNKNOWN;
    public DeviceType deviceType = DeviceType.UNKNOWN;
    public String chipName = "";

    static {
        new HashMap<>();
    }

    public FotaStatus fotaStatus = FotaStatus.STATUS_UNKNOWN;
    public boolean isFotaRunning = false;
    public boolean isPartnerExisting = false;
    public boolean isChipInitialized = false;
    public boolean isAgentRight = false;
    /**
     * Starts from an empty capability payload until another value is assigned.
     */
    public LorvevelFeatureCapabilities featureCapabilities = new LorvevelFeatureCapabilities(new byte[0]);
    /**
     * Lock-free queue, so addFlow can append even while the lock is busy or the lock wait later
     * times out. runNextFlow takes requests from its head in FIFO order.
     */
    public final ConcurrentLinkedQueue<DeviceRequest> flowQueue = new ConcurrentLinkedQueue<>();
    /**
     * Takes the oldest queued request into runningFlow and runs it. With an empty queue it sets
     * runningFlow to null, so the next addFlow starts work again.
     */
    public final void runNextFlow() {
        this.logger.d("LorvevelSDK", "function = runNextFlow-begin");

        try
        {
            // Tries an immediate acquire first, then a fair wait of up to 3000 ms. If both fail,
            // nothing is dequeued and the queued requests wait for a later call.
            if (this.lock.tryLock() || this.lock.tryLock(3000L, TimeUnit.MILLISECONDS)) {
                // The emptiness check and the poll below both run under the lock, which every
                // caller of runNextFlow takes first.
                if (this.flowQueue.isEmpty()) {
                    this.runningFlow = null;
                    this.logger.d("LorvevelSDK", "state = mFlowQueue-isEmpty");
                    return;
                }
                DeviceRequest next = this.flowQueue.poll();
                this.runningFlow = next;
                if (next == null) {
                    this.logger.d("LorvevelSDK", "state = mRunningFlow is null");
                    return;
                }
                // execFlow may call back into runNextFlow on this same thread when a controller
                // rejects the request. The reentrant lock allows this, so a chain of rejected
                // requests is drained by nested calls.
                this.execFlow(next);
            }
        }catch (Exception e)
        {
            // A request whose execution throws is dropped: runningFlow is cleared and the next
            // queued request is tried at once, still inside this level's lock hold.
            this.logger.e(e);
            this.runningFlow = null;
            runNextFlow();
        }
        finally
        {
            // Releases one hold. When both tryLock calls failed the thread owns nothing, and the
            // unlock is skipped.
            if (this.lock.isHeldByCurrentThread()) {
                this.lock.unlock();
            }
        }

        this.logger.d("LorvevelSDK", "function = runNextFlow-end");
    }
    // True when the given device is not the one the connector is bound to.
    public final boolean isDifferentDevice(LorvevelDevice device) {
        // connector.device is read without a check, so a connector must carry a device here.
        // Devices are compared by target address only, so two different objects with the same
        // address count as the same device.
        LorvevelDevice connectedDevice = this.connector.device;
        return !device.getTargetAddr().equals(connectedDevice.getTargetAddr());
    }
    /**
     * Dispatches one request by its command. A controller returning true leaves the request in
     * runningFlow, so addFlow keeps queuing new requests until runningFlow is cleared and
     * runNextFlow runs again.
     */
    public final void execFlow(DeviceRequest flow){
        this.logger.d("LorvevelSDK", "function = execFlow-begin");
        boolean ret;
        switch (flow.command) {
            case GET_ALL_EQ_SETTINGS, GET_RUNNING_EQ_SETTINGS, RESET_EQ_SETTINGS, REPLACE_EQ_SETTINGS, SET_EQ_SETTINGS:
                // Reads the peqControl field directly rather than through getPeqControl, so
                // getPeqControl must have built it before an EQ request is queued.
                ret = this.peqControl.executeRequest(flow);
                break;

            case GET_CHIP_NAME, GET_DEVICE_ROLE, GET_DEVICE_TYPE, GET_NVDM_VERSION:
                // Reads commonControl directly as well, so getCommonControl must have created it
                // before these queries are queued.
                ret = this.commonControl.executeRequest(flow);
                break;

            case CAL_HA_COMPENSATION, GET_AUDIOGRAM_INFO,
                    GET_HA_AEA_SETTING, GET_HA_AFC_SETTING, GET_HA_BEAMFORMING_SETTING,
                    GET_HA_COARSE_USER_EQ_SETTING, GET_HA_INEAR_DETECTION_ONOFF, GET_HA_INR_SETTING,
                    GET_HA_MIC_CONTROL_CHANNEL, GET_HA_MIX_MODE_SETTING, GET_HA_RUNNING_SPECIFIC_MODE_SETTING,
                    GET_HA_SPEAKER_REF_TABLE, GET_HA_SPECIFIC_MODE_SETTING, GET_HA_TEST_MODE_STATUS,
                    GET_HA_TUNING_MODE_STATUS, GET_HA_USER_EQ_SETTING, GET_HA_VOLUME_LEVEL_SETTING,
                    GET_HA_WNR_ONOFF, GET_HEARING_TEST_MODE, GET_HEAR_THROUGH_MODE, GET_HEAR_THROUGH_SWITCH_ONOFF,
                    GET_HOWLING_DETECTION_SETTING, GET_MPO_ADJUSTMENT, GET_PURETONE_GENERATOR,
                    GET_VIVID_PT_AFC_SETTING, GET_VIVID_PT_GAINTABLE, GET_VIVID_PT_GAINTABLE_MAXCOUNT,
                    GET_VIVID_PT_LDNR_SETTING, GET_VIVID_PT_MODE, RESTORE_HA_SETTING, SAVE_HA_COMPENSATION,
                    SET_HA_AEA_SETTING, SET_HA_AFC_SETTING, SET_HA_BEAMFORMING_SETTING,
                    SET_HA_COARSE_USER_EQ_SETTING, SET_HA_INEAR_DETECTION_ONOFF, SET_HA_INR_SETTING,
                    SET_HA_MIC_CONTROL_CHANNEL, SET_HA_MIX_MODE_SETTING, SET_HA_MUTE_STATUS,
                    SET_HA_SPECIFIC_MODE_SETTING, SET_HA_TEST_MODE_STATUS, SET_HA_TUNING_MODE_STATUS,
                    SET_HA_USER_EQ_SETTING, SET_HA_VOLUME_LEVEL_SETTING, SET_HA_WNR_ONOFF, SET_HEARING_TEST_MODE,
                    SET_HEAR_THROUGH_MODE, SET_HEAR_THROUGH_SWITCH_ONOFF, SET_HOWLING_DETECTION_SETTING,
                    SET_MPO_ADJUSTMENT, SET_PURETONE_GENERATOR, SET_VIVID_PT_AFC_SETTING, SET_VIVID_PT_GAINTABLE,
                    SET_VIVID_PT_LDNR_SETTING, SET_VIVID_PT_MODE:
                // Hearing-aid commands always fail with a NullPointerException here.
                throw null;

            default: {
                // getDeviceControl may build or replace the chip controller here, based on the
                // current chipType and connected device.
                LorvevelDeviceControl deviceControl = this.getDeviceControl();
                // The controller is cast to SdkBaseControl to reach executeRequest, so every
                // controller getDeviceControl returns has to be of that type.
                ret = ((SdkBaseControl) deviceControl).executeRequest(flow);
                break;
            }
        }

        // A rejected request counts as finished at once so the queue keeps moving: runningFlow is
        // cleared and the next request starts on this thread.
        if (!ret) {
            this.logger.d("LorvevelSDK", "state = ret is false");
            this.runningFlow = null;
            this.runNextFlow();
        }

        this.logger.d("LorvevelSDK", "function = execFlow-end");
    }
    /**
     * Releases the managers of every device, PEQ and common controller built so far. It runs under
     * the queue lock, so no request is being dispatched through runNextFlow meanwhile. The fields
     * keep their objects afterwards.
     */
    public final void destroyMgr() {
        this.logger.d("LorvevelSDK", "function = destroyMgr-begin");
        try {
            // Same 3000 ms fallback as runNextFlow. If the lock cannot be had, nothing is torn
            // down and the method only logs its end.
            if (this.lock.tryLock() || this.lock.tryLock(3000L, TimeUnit.MILLISECONDS)) {
                // Each teardown here repeats, in the same order, the one getDeviceControl runs
                // before replacing that controller. For the AB1562 family, for example, that is
                // destroy2 on mmiManager followed by destroy3 on environmentManager.
                if (this.ab155xDeviceControl != null) {
                    this.ab155xDeviceControl.mmiManager.destroy();
                }
                if (this.ab1562DeviceControl != null) {
                    this.ab1562DeviceControl.mmiManager.destroy2();
                    this.ab1562DeviceControl.environmentManager.destroy3();
                }
                if (this.ab1568DeviceControl != null) {
                    this.ab1568DeviceControl.ancCommandSender.destroy4();
                    this.ab1568DeviceControl.mmiManager.destroy();
                    this.ab1568DeviceControl.environmentCommandSender.destroy3();
                }
                if (this.ab158xDeviceControl != null) {
                    this.ab158xDeviceControl.adaptiveEqCmdSender.destroy3();
                    this.ab158xDeviceControl.cmdSender.destroy();
                    this.ab158xDeviceControl.featureControl.destroy5();
                    this.ab158xDeviceControl.ancControl.destroy4();
                }
                // Same teardown that getPeqControl uses before rebuilding the PEQ controller on a
                // device change.
                if (this.peqControl != null) {
                    this.peqControl.peqMgr.destroy6();
                }
                // Same teardown that getCommonControl uses before building a new common
                // controller.
                if (this.commonControl != null) {
                    this.commonControl.commonMgr.destroy();
                }
            }
        } catch (Exception e) {
            this.logger.e(e);
        } finally {
            if (this.lock.isHeldByCurrentThread()) {
                this.lock.unlock();
            }
        }
        this.logger.d("LorvevelSDK", "function = destroyMgr-end");
    }
    /**
     * Appends the request, then starts it only if nothing is running. Otherwise it just logs the
     * running command and leaves the request queued behind it.
     */
    public final void addFlow(DeviceRequest flow){
        // The builder returned by AncLogHelper gets the request's command appended, and the result
        // is logged as the queued state.
        this.logger.d("LorvevelSDK", AncLogHelper.logAndStartBuilder(this.logger, "LorvevelSDK", "function = addFlow-begin", "state = addFlow: ").append(flow.command).toString());
        // Enqueued before the lock is taken, so the request stays queued even if the lock wait
        // times out.
        this.flowQueue.add(flow);
        try {
            if (this.lock.tryLock() || this.lock.tryLock(3000L, TimeUnit.MILLISECONDS)) {
                // runNextFlow sets runningFlow while holding this same lock, so two callers cannot
                // both see null and start requests at the same time.
                if (this.runningFlow == null) {
                    this.runNextFlow();
                } else {
                    this.logger.d("LorvevelSDK", "state = mRunningFlow: " + this.runningFlow.command);
                }
            }
        } catch (Exception e) {
            this.logger.e(e);
        } finally {
            if (this.lock.isHeldByCurrentThread()) {
                this.lock.unlock();
            }
        }
        this.logger.d("LorvevelSDK", "function = addFlow-end");
    }

    /**
     * Returns the common controller, building it on first use or rebuilding it when the connector
     * now points at another device. Unlike the other getters, it does not wait for
     * isChipInitialized.
     */
    public final LorvevelCommonFlowControl getCommonControl()
    {
        if (this.connector == null)
        {
            this.logger.d("LorvevelSDK", "error = mLorvevelConnector is null");
            return null;
        }
        if (this.commonControl == null)
        {
            this.logger.d("LorvevelSDK", "state = create LorvevelCommonControl");
            this.commonControl = new LorvevelCommonFlowControl(this, this.connector);
        }
        else if (this.isDifferentDevice(this.commonControl.device))
        {
            // The old manager is destroyed before the replacement is built, so two managers for
            // different devices never exist here at once.
            this.commonControl.commonMgr.destroy();
            this.logger.d("LorvevelSDK", "state = create another LorvevelCommonControl");
            this.commonControl = new LorvevelCommonFlowControl(this, this.connector);
        }

        // Pushes the chip name on every call, so a later chipType change also reaches an existing
        // controller.
        this.commonControl.commonMgr.setChipType(this.chipType.getName());
        return this.commonControl;
    }

    /**
     * Picks the controller field by chipType, and several types share one field: AB1568,
     * AB1565_DUAL and AB1568_DUAL all get ab1568DeviceControl. The method is synchronized on this
     * object, separately from the fair lock.
     */
    public final synchronized LorvevelDeviceControl getDeviceControl()
    {
        if (this.connector == null) {
            this.logger.d("LorvevelSDK", "error = mLorvevelConnector is null");
            return null;
        }
        if (!this.isChipInitialized) {
            this.logger.d("LorvevelSDK", "error = chip not initialized");
            return null;
        }
        // A controller is only rebuilt on a device change, never on a chipType change, so the
        // field matching the current type is always the one returned.
        switch(this.chipType) {

            case AB155x:
                if (this.ab155xDeviceControl == null) {
                    this.logger.d("LorvevelSDK", "state = create AB155xDeviceControl");
                    this.ab155xDeviceControl = new Ab155xDeviceControl(this, this.connector);
                } else if (this.isDifferentDevice(this.ab155xDeviceControl.agentDevice)) {
                    this.ab155xDeviceControl.mmiManager.destroy();
                    this.logger.d("LorvevelSDK", "state = create another AB155xDeviceControl");
                    this.ab155xDeviceControl = new Ab155xDeviceControl(this, this.connector);
                }
                return this.ab155xDeviceControl;
            case AB1562, AB1562E:
                if (this.ab1562DeviceControl == null) {
                    this.logger.d("LorvevelSDK", "state = create AB1562DeviceControl");
                    this.ab1562DeviceControl = new Ab1562DeviceControl(this, this.connector);
                } else if (this.isDifferentDevice(this.ab1562DeviceControl.localDevice)) {
                    // The AB1562 family is torn down with destroy2() and destroy3().
                    this.ab1562DeviceControl.mmiManager.destroy2();
                    this.ab1562DeviceControl.environmentManager.destroy3();
                    this.logger.d("LorvevelSDK", "state = create another AB1562DeviceControl");
                    this.ab1562DeviceControl = new Ab1562DeviceControl(this, this.connector);
                }
                return this.ab1562DeviceControl;
            case AB1568, AB1565_DUAL, AB1568_DUAL:
                if (this.ab1568DeviceControl == null) {
                    this.logger.d("LorvevelSDK", "state = create AB1568DeviceControl");
                    this.ab1568DeviceControl = new LorvevelDeviceControlImpl(this, this.connector);
                } else if (this.isDifferentDevice(this.ab1568DeviceControl.agentDevice)) {
                    this.ab1568DeviceControl.ancCommandSender.destroy4();
                    this.ab1568DeviceControl.mmiManager.destroy();
                    this.ab1568DeviceControl.environmentCommandSender.destroy3();
                    this.logger.d("LorvevelSDK", "state = create another AB1568DeviceControl");
                    this.ab1568DeviceControl = new LorvevelDeviceControlImpl(this, this.connector);
                }
                return this.ab1568DeviceControl;
            case AB1568_V3, AB158x, AB157x, AB159x, AB1565_DUAL_V3, AB1568_DUAL_V3, AB158x_DUAL, AB157x_DUAL:
                if (this.ab158xDeviceControl == null) {
                    this.logger.d("LorvevelSDK", "state = create AB158xDeviceControl");
                    this.ab158xDeviceControl = new LorvevelDeviceControlImpl2(this, this.connector);
                } else if (this.isDifferentDevice(this.ab158xDeviceControl.agentDevice)) {
                    this.ab158xDeviceControl.adaptiveEqCmdSender.destroy3();
                    this.ab158xDeviceControl.cmdSender.destroy();
                    this.ab158xDeviceControl.featureControl.destroy5();
                    this.ab158xDeviceControl.ancControl.destroy4();
                    this.logger.d("LorvevelSDK", "state = create another AB158xDeviceControl");
                    this.ab158xDeviceControl = new LorvevelDeviceControlImpl2(this, this.connector);
                }
                return this.ab158xDeviceControl;
            // Any other chip type, UNKNOWN included, yields null with no log.
            default:
                return null;
        }
    }

    /**
     * Returns the PEQ controller, rebuilding it on a device change. On every call it also sets the
     * controller's label and the static PeqManager base addresses from chipType.
     */
    public final PeqControlImpl getPeqControl() {
        if (this.connector == null) {
            this.logger.d("LorvevelSDK", "error = mLorvevelConnector is null");
            return null;
        }
        if (!this.isChipInitialized) {
            this.logger.d("LorvevelSDK", "error = chip not initialized");
            return null;
        }
        if (this.peqControl == null) {
            this.logger.d("LorvevelSDK", "state = create LorvevelPEQControl");
            this.peqControl = new PeqControlImpl(this, this.connector);
        } else if (this.isDifferentDevice(this.peqControl.device)) {
            this.peqControl.peqMgr.destroy6();
            this.logger.d("LorvevelSDK", "state = create another LorvevelPEQControl");
            this.peqControl = new PeqControlImpl(this, this.connector);
        }

        PeqManager peqMgr = this.peqControl.peqMgr;
        // label is set on every call, so it follows chipType even for a controller that already
        // exists.
        peqMgr.label = this.chipType.getName();
        // The chips listed here use the second set of PEQ command ids.
        if (!peqMgr.label.equalsIgnoreCase("AB158x") && !peqMgr.label.equalsIgnoreCase("AB157x")
                && !peqMgr.label.equalsIgnoreCase("AB1568_V3") && !peqMgr.label.equalsIgnoreCase("AB1565_DUAL_V3")
                && !peqMgr.label.equalsIgnoreCase("AB1568_DUAL_V3") && !peqMgr.label.equalsIgnoreCase("AB158x_DUAL")
                && !peqMgr.label.equalsIgnoreCase("AB157x_DUAL") && !peqMgr.label.equalsIgnoreCase("AB159x")) {
            // These bases are static fields of PeqManager, so they apply to every PeqManager at
            // once, and the most recent getPeqControl call decides them. A chip name outside the
            // list takes 62003, 62004 and 62048.
            PeqManager.coefAddrBase = 62003;
            PeqManager.uiAddrBase = 62004;
            PeqManager.extAddrBase = 62048;
        } else {
            // A name matching any listed entry in any letter case, such as ab158x, takes 58369,
            // 58370 and 58384.
            PeqManager.coefAddrBase = 58369;
            PeqManager.uiAddrBase = 58370;
            PeqManager.extAddrBase = 58384;
        }

        return this.peqControl;
    }

    /**
     * Returns the firmware-update controller for the current chip type. It is built lazily, and
     * when the connected device changes the old one's destroy() runs before a new one is built.
     */
    public final LorvevelFOTAControl getFotaControl() {
        if (this.connector == null) {
            this.logger.d("LorvevelSDK", "error = mLorvevelConnector is null");
            return null;
        }
        if (!this.isChipInitialized) {
            this.logger.d("LorvevelSDK", "error = chip not initialized");
            return null;
        }
        switch(this.chipType) {
            case AB155x:
                if (this.ab155xFotaControl == null) {
                    this.logger.d("LorvevelSDK", "state = create AB155xFotaControl");
                    this.ab155xFotaControl = new FotaControl(this, this.connector);
                } else if (this.isDifferentDevice(this.ab155xFotaControl.device)) {
                    this.ab155xFotaControl.destroy();
                    this.logger.d("LorvevelSDK", "state = create another AB155xFotaControl");
                    this.ab155xFotaControl = new FotaControl(this, this.connector);
                }
                return this.ab155xFotaControl;
            case AB1562, AB1562E:
                if (this.ab1562FotaControl == null) {
                    this.logger.d("LorvevelSDK", "state = create AB1562FotaControl");
                    this.ab1562FotaControl = new FotaController(this, this.connector);
                } else if (this.isDifferentDevice(this.ab1562FotaControl.device)) {
                    this.ab1562FotaControl.destroy();
                    this.logger.d("LorvevelSDK", "state = create another AB1562FotaControl");
                    this.ab1562FotaControl = new FotaController(this, this.connector);
                }
                return this.ab1562FotaControl;
            // AB1568 and AB1568_V3 use the two-argument constructor for the shared
            // ab1568FotaControl field.
            case AB1568, AB1568_V3:
                if (this.ab1568FotaControl == null) {
                    this.logger.d("LorvevelSDK", "state = create AB1568FotaControl");
                    this.ab1568FotaControl = new FotaControlImpl(this, this.connector);
                } else if (this.isDifferentDevice(this.ab1568FotaControl.device)) {
                    this.ab1568FotaControl.destroy();
                    this.logger.d("LorvevelSDK", "state = create another AB1568FotaControl");
                    this.ab1568FotaControl = new FotaControlImpl(this, this.connector);
                }
                return this.ab1568FotaControl;
            // Same field as the case above, built with the extra 0. Since the field is only
            // rebuilt on a device change, whichever constructor ran first stays in use for that
            // device.
            case AB158x, AB157x, AB159x:
                if (this.ab1568FotaControl == null) {
                    this.logger.d("LorvevelSDK", "state = create AB1568FotaControl");
                    this.ab1568FotaControl = new FotaControlImpl(this, this.connector, 0);
                } else if (this.isDifferentDevice(this.ab1568FotaControl.device)) {
                    this.ab1568FotaControl.destroy();
                    this.logger.d("LorvevelSDK", "state = create another AB1568FotaControl");
                    this.ab1568FotaControl = new FotaControlImpl(this, this.connector, 0);
                }
                return this.ab1568FotaControl;
            // The four older dual types use the two-argument RelayFotaControl constructor.
            case AB1565_DUAL, AB1568_DUAL, AB1565_DUAL_V3, AB1568_DUAL_V3:
                if (this.ab1568RelayFotaControl == null) {
                    this.logger.d("LorvevelSDK", "state = create AB1568RelayFotaControl");
                    this.ab1568RelayFotaControl = new RelayFotaControl(this, this.connector);
                } else if (this.isDifferentDevice(this.ab1568RelayFotaControl.device)) {
                    this.ab1568RelayFotaControl.destroy();
                    this.logger.d("LorvevelSDK", "state = create another AB1568RelayFotaControl");
                    this.ab1568RelayFotaControl = new RelayFotaControl(this, this.connector);
                }
                return this.ab1568RelayFotaControl;
            // Same relay field as the other dual types, built with the extra 0. The log tags this
            // variant as 2 pages, and as above the first-built variant stays until the device
            // changes.
            case AB158x_DUAL, AB157x_DUAL:
                if (this.ab1568RelayFotaControl == null) {
                    this.logger.d("LorvevelSDK", "state = create AB1568RelayFotaControl:2 pages");
                    this.ab1568RelayFotaControl = new RelayFotaControl(this, this.connector, 0);
                } else if (this.isDifferentDevice(this.ab1568RelayFotaControl.device)) {
                    this.ab1568RelayFotaControl.destroy();
                    this.logger.d("LorvevelSDK", "state = create another AB1568RelayFotaControl:2 pages");
                    this.ab1568RelayFotaControl = new RelayFotaControl(this, this.connector, 0);
                }
                return this.ab1568RelayFotaControl;
            // Any other chip type, UNKNOWN included, has no FOTA controller, and the call returns
            // null.
            default:
                return null;
        }
    }

}
