/*
 * Delivers one read result on its own thread, using the request captured while the session lock
 * was held, so it is unaffected if the running request later changes. For the four read commands
 * it first makes a global notification through the controller, then calls the request listener's
 * onRead. Any other command is dropped without a callback.
 */
package app.device.control;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

public final class ReadResultDispatcher implements Runnable {
    public final LorvevelCommonFlowControl controller;
    public final DeviceRequest task;
    public final LorvevelStatusCode statusCode;
    public final LorvevelBaseMsg msg;

    public ReadResultDispatcher(
            LorvevelCommonFlowControl controller,
            DeviceRequest task,
            LorvevelStatusCode statusCode,
            LorvevelBaseMsg msg
    ) {
        this.controller = controller;
        this.task = task;
        this.statusCode = statusCode;
        this.msg = msg;
    }

    @Override
    public final void run() {
        LorvevelBaseMsg msg = this.msg;
        LorvevelStatusCode statusCode = this.statusCode;
        LorvevelCommonFlowControl controller = this.controller;
        DeviceRequest task = this.task;
        try {
            switch (task.command) {
                case GET_CHIP_NAME:
                case GET_DEVICE_TYPE:
                case GET_NVDM_VERSION:
                case GET_DEVICE_ROLE:
                    try {
                        // Its own try block ensures that a failure in the global notification is
                        // only logged and the request's listener still receives onRead.
                        controller.notifyGlobalRead(statusCode, msg);
                    } catch (Exception e) {
                        controller.logger.e(e);
                    }
                    LorvevelLogger logger = controller.logger;
                    String str = controller.logTag;
                    logger.d(str, "state = updateOnRead: " + task.command);
                    task.listener.onRead(statusCode, msg);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Exceptions thrown by the request listener end up here and are logged, so they do not
            // escape the thread.
            controller.logger.e(e);
        }
    }
}
