/*
 * Delivers one finished request result on whatever thread runs it. Chip-name and device-type
 * results go to the control's global read listeners and then to the request's onRead. Device-role,
 * session-role and set-type results go to the global change listeners and then to onChanged; any
 * other command is dropped.
 */
package f5;

import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

public final class EarphoneTopWriterRight implements Runnable {

	public final EarphoneWidthReader control;
	public final EarphoneWidthWriterRight request;
	public final LorvevelStatusCode code;
	public final LorvevelBaseMsg message;
	
	public EarphoneTopWriterRight(
			EarphoneWidthReader _control,
			EarphoneWidthWriterRight _request,
			LorvevelStatusCode _code,
			LorvevelBaseMsg _message) {
		
		control = _control;
		request = _request;
		code 	= _code;
		message = _message;
	}
	
	@Override
	public void run() {
		// Any exception from a listener is logged here, so it never escapes run.
		try {
			switch(request.command) {
			case GET_DEVICE_TYPE:
	        case GET_CHIP_NAME:
				control.notifyGlobalRead(code, message);
				control.controlLogger.d(control.controlTag, "state = updateOnRead: " + request.command);
				request.listener.onRead(code, message);
	        	break;
	        case GET_DEVICE_ROLE:
	        case GET_SESSION_ROLE:
	        case SET_DEVICE_TYPE:
	        	control.notifyGlobalChanged(code, message);
				control.controlLogger.d(control.controlTag, "state = updateOnChanged: " + request.command);
				request.listener.onChanged(code, message);
	        	break;
			default:
				break;
			}
		} catch (Exception ex) {
			control.controlLogger.e(ex);
		}
	}
}
