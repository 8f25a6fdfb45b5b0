/*
 * Delivers the outcome of one device request as a Runnable. run maps the request's command through
 * a lookup table. Depending on the number it gets, it sends the status code and message first to
 * the session's global read or changed notification and then to the request's own listener.
 */
package app.device.control;

import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

public final class FotaEventTask implements Runnable{

    public final LorvevelBaseMsg message;
    public final LorvevelStatusCode statusCode;
    public final Ab1562DeviceControl session;
    public final DeviceRequest operation;

    public FotaEventTask(Ab1562DeviceControl session, DeviceRequest operation, LorvevelStatusCode statusCode, LorvevelBaseMsg message) {
        this.session = session;
        this.operation = operation;
        this.statusCode = statusCode;
        this.message = message;
    }

    @Override
    public void run() {
        final Ab1562DeviceControl session = this.session;
        final DeviceRequest operation = this.operation;

        try {
            // The table is indexed by the command's ordinal. Values 1 to 17 take the read path, 18
            // to 30 take the changed path, and any other value, including 0, does nothing.
            final int cmdOp = AncFilterMessageSwitchMap.REQUEST_TYPE[operation.command.ordinal()];

            switch (cmdOp) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                    // A failure in the global notification is logged and does not stop the
                    // request's listener from being called.
                    try {
                        session.notifyGlobalRead(statusCode, message);
                    } catch (Exception e) {
                        session.toolLogger.e(e);
                    }

                    // A request without a listener gets only the global notification.
                    if (operation.listener != null) {
                        session.toolLogger.d(session.toolTag, "state = updateOnRead: " + operation.command);
                        operation.listener.onRead(statusCode, message);
                    }
                    break;
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                    try {
                        session.notifyGlobalChanged(statusCode, message);
                    } catch (Exception e) {
                        session.toolLogger.e(e);
                    }

                    if (operation.listener != null) {
                        session.toolLogger.d(session.toolTag, "state = updateOnChanged: " + operation.command);
                        operation.listener.onChanged(statusCode, message);
                    }
                    break;
            }
        } catch (Exception e1) {
            session.toolLogger.e(e1);
        }
    }
}
