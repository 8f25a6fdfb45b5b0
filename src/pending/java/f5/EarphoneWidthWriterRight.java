package f5;

import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;

import java.util.HashMap;

/**
 * One queued flow request: the command, its message id and the listener for its result.
 */
public final class EarphoneWidthWriterRight {
	public final LorvevelDeviceListener listener;
	public final ControlContext.FlowType command;
	public final LorvevelMessageID messageId;

	public boolean isPending;
	public HashMap<String, Object> extras;

	/**
	 * extras stays null with this constructor; isPending starts false.
	 */
	public EarphoneWidthWriterRight(ControlContext.FlowType _command, LorvevelMessageID _messageId, LorvevelDeviceListener _listener) {
		command = _command;
		messageId = _messageId;
		listener = _listener;
	}
	
	public EarphoneWidthWriterRight(ControlContext.FlowType _command,
			LorvevelMessageID _messageId,
			HashMap<String, Object> _extras,
			LorvevelDeviceListener _listener) {
		command = _command;
		messageId = _messageId;
		listener = _listener;
		extras = _extras;
	}

}
