package app.device.control;

import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

/**
 * Delivers one finished request's result, first to the control's global listeners and then to the
 * request's own listener, if it has one. Reads (the GET_* commands and SEND_CUSTOM_CMD) go through
 * onRead, every other command through onChanged.
 */
public final class ResultNotifier implements Runnable {
    public final SdkBaseControl control;
    public final DeviceRequest request;
    public final LorvevelStatusCode status;
    public final LorvevelBaseMsg msg;

    public ResultNotifier(SdkBaseControl control, DeviceRequest request, LorvevelStatusCode status, LorvevelBaseMsg msg) {
        this.control = control;
        this.request = request;
        this.status = status;
        this.msg = msg;
    }

    @Override
    public void run() {
        try {
            if (request.command.name().startsWith("GET_") || request.command == LorvevelSdkManager.FlowCommand.SEND_CUSTOM_CMD) {
                try {
                    control.notifyGlobalRead(status, msg);
                } catch (Exception e) {
                    control.logger.e(e);
                }
                if (request.listener != null) {
                    control.logger.d(control.tag, "state = updateOnRead: " + request.command);
                    request.listener.onRead(status, msg);
                }
            } else {
                try {
                    control.notifyGlobalChanged(status, msg);
                } catch (Exception e) {
                    control.logger.e(e);
                }
                if (request.listener != null) {
                    control.logger.d(control.tag, "state = updateOnChanged: " + request.command);
                    request.listener.onChanged(status, msg);
                }
            }
        } catch (Exception e) {
            control.logger.e(e);
        }
    }
}
