/*
 * Sends four device reads through a common manager and turns each asynchronous answer into a
 * status and message for the session's running request. The constructor picks BLE connection
 * parameters for the BLE or LEA protocol and SPP parameters otherwise, builds the manager for the
 * device's target address and registers one listener under the log tag. executeRequest only starts
 * a read. The matching listener callback later calls updateResult, which reads the running request
 * under the session lock, hands the result to a ReadResultDispatcher on a new thread and then asks
 * for the next flow.
 */
package app.device.control;

import com.lorvevel.libcommon.LorvevelCommonListener;
import com.lorvevel.libcommon.LorvevelCommonMgr;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.DeviceType;
import com.google.gson.Gson;

import app.host.AbstractHost;
import lorvevel.listeners.AncLogHelper;
import connection.BleConnection;
import connection.ConnectionParams;
import connection.SppConnectionParams;

import java.util.concurrent.TimeUnit;

public final class LorvevelCommonFlowControl extends SdkBaseControl {
    /**
     * The result is delivered only if the lock is obtained and a request is running. If either
     * fails, nothing is delivered, but the next flow is still started. Exceptions, including an
     * interrupt while waiting, are logged and not rethrown.
     */
    public static void updateResult(LorvevelCommonFlowControl controller, LorvevelStatusCode statusCode, LorvevelBaseMsg msg) {
        LorvevelSdkManager session = controller.session;
        LorvevelLogger logger = controller.logger;
        String str = controller.logTag;
        LorvevelLogger logger2 = logger;
        logger2.d(str, AncLogHelper.logAndStartBuilder(logger2, str, "function = updateResult", "result = ") + new Gson().toJson(msg));
        boolean locked = false;
        try {
            // The first tryLock returns at once. The timed one waits up to 3000 ms. If both fail,
            // locked stays false, so the finally block never unlocks a lock this thread does not
            // hold.
            locked = session.lock.tryLock() || session.lock.tryLock(3000L, TimeUnit.MILLISECONDS);
            if (locked) {
                DeviceRequest secureMgr = session.runningFlow;
                if (secureMgr != null) {
                    // the result is delivered to the request's listener on a separate thread
                    ReadResultDispatcher comm = new ReadResultDispatcher(controller, secureMgr, statusCode, msg);
                    new Thread(comm).start();
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (locked) {
                session.lock.unlock();
            }
        }
        // This runs after the lock is released and on every path, so a timeout, failure or missed
        // lock still moves the queue on. It goes through the static instance, not
        // controller.session.
        LorvevelSdkManager.instance.runNextFlow();
    }
    public final LorvevelLogger logger;
    public final LorvevelSdkManager session;
    public final String logTag;
    public final LorvevelDevice device;
    public final LorvevelCommonMgr commonMgr;

    public LorvevelCommonFlowControl(LorvevelSdkManager session, LorvevelConnector connector) {
        logTag = "LorvevelCommonControl";
        logger = LorvevelLogger.getInstance();
        // Each callback builds a fresh message and reports through updateResult. Read callbacks
        // set a fixed message id. Timeout and stop take the id from the running request, because
        // they carry no id of their own.
        LorvevelCommonListener listener = new LorvevelCommonListener() {

            @Override
            public final void onResponseTimeout() {
                // If no request is running, the message is sent without an id, and updateResult
                // will find nothing to dispatch.
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                DeviceRequest flow = LorvevelCommonFlowControl.this.session.runningFlow;
                if (flow != null) {
                    msg.setMessageId(flow.messageId);
                }
                LorvevelCommonFlowControl.updateResult(LorvevelCommonFlowControl.this, LorvevelStatusCode.STATUS_TIMEOUT, msg);
            }

            @Override
            public final void OnRespSuccess(String response) {

            }

            @Override
            public final void onNotifyReadChipName(boolean success, String chipName) {
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.GET_CHIP_SETTING);
                msg.setMsgContent(chipName);
                LorvevelCommonFlowControl.updateResult(LorvevelCommonFlowControl.this, success ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL, msg);
            }

            @Override
            public final void onStopped(String reason) {
                // A stop is reported as STATUS_FAIL. The reason string is not put into the
                // message.
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                DeviceRequest flow = LorvevelCommonFlowControl.this.session.runningFlow;
                if (flow != null) {
                    msg.setMessageId(flow.messageId);
                }
                LorvevelCommonFlowControl.updateResult(LorvevelCommonFlowControl.this, LorvevelStatusCode.STATUS_FAIL, msg);
            }

            @Override
            public final void onNotifyAvailableDstId(byte type, byte dstId) {
                // This is always reported as success, with the destination id byte as the content.
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.AVAILABLE_DST_ID);
                msg.setMsgContent(dstId);
                LorvevelCommonFlowControl.updateResult(LorvevelCommonFlowControl.this, LorvevelStatusCode.STATUS_SUCCESS, msg);
            }

            @Override
            public final void onNotifyReadNvdmVersion(boolean success, byte version) {
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.NVDM_VERSION);
                msg.setMsgContent(version);
                LorvevelCommonFlowControl.updateResult(LorvevelCommonFlowControl.this, success ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL, msg);
            }

            @Override
            public final void onNotifyReadDeviceRole(boolean success, byte role) {

                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.DEVICE_ROLE);
                msg.setMsgContent(role);
                LorvevelCommonFlowControl.updateResult(LorvevelCommonFlowControl.this, success ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL, msg);
            }

            @Override
            public final void onNotifyReadDeviceType(byte typeFlag, byte subType) {
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                // Example: typeFlag 1 with subType 2 gives EARBUDS, typeFlag 1 with subType 1
                // gives HEADSET, and typeFlag 0 gives HEADSET whatever the sub type.
                msg.setMessageId(LorvevelMessageID.DEVICE_TYPE);
                // earbuds only when the flag is set and the sub type is 0 or 2
                if (typeFlag == 0 || (subType != 0 && subType != 2))
                    msg.setMsgContent(DeviceType.HEADSET);
                else
                    msg.setMsgContent(DeviceType.EARBUDS);
                LorvevelCommonFlowControl.updateResult(LorvevelCommonFlowControl.this, LorvevelStatusCode.STATUS_SUCCESS, msg);

            }
        };
        this.session = session;
        this.device = connector.device;
        // The host is looked up by the same target address that the manager below is bound to.
        AbstractHost host = connector.linker.getHost(device.getTargetAddr());
        ConnectionParams connectionParams;
        // Both BLE and LEA use BleConnection, which also carries the related device MAC. Every
        // other protocol gets SPP parameters with only the address.
        if (device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE || device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA) {
            connectionParams = new BleConnection(device.getTargetAddr());
            connectionParams.relatedDeviceMac = device.getRelatedDeviceMAC();

        } else {
            connectionParams = new SppConnectionParams(device.getTargetAddr());
        }

        // The manager needs the device, host and parameters resolved above. The listener is keyed
        // by logTag.
        commonMgr = new LorvevelCommonMgr(device.getTargetAddr(), host, connectionParams);
        commonMgr.addListener(logTag, listener);
        commonMgr.setMgrStopWhenFail(true);
    }

    @Override
    public final boolean executeRequest(DeviceRequest request) {
        String str = logTag;
        this.logger.d(str, "function = execFlow");
        LorvevelLogger logger = this.logger;
        logger.d(str, "variable = " + new Gson().toJson(request));
        switch (request.command) {
            case GET_CHIP_NAME:
                logger.d(str, "function = doGetChipName-begin");
                commonMgr.readChipName();
                logger.d(str, "function = doGetChipName-end");
                break;
            case GET_NVDM_VERSION:
                logger.d(str, "function = doGetNvdmVersion-begin");
                commonMgr.getNvdmVersion();
                logger.d(str, "function = doGetNvdmVersion-end");
                break;
            case GET_DEVICE_ROLE:
                logger.d(str, "function = doGetDeviceRole-begin");
                commonMgr.getDeviceRole();
                logger.d(str, "function = doGetDeviceRole-end");
                break;

            case GET_DEVICE_TYPE:
                logger.d(str, "function = doGetDeviceType-begin");
                commonMgr.getDeviceType();
                logger.d(str, "function = doGetDeviceType-end");
                break;
            default:
                return false;
        }
        return true;
    }
}
