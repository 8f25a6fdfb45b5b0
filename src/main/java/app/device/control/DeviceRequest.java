package app.device.control;

import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;

import java.util.HashMap;

/**
 * One queued flow request: the command, its message id and the listener for its result.
 */
public final class DeviceRequest {
	/**
	 * A callback, not data: it stays out of the JSON that the controls log of each request.
	 */
	public final transient LorvevelDeviceListener listener;
	public final LorvevelSdkManager.FlowCommand command;
	public final LorvevelMessageID messageId;

	public boolean isPending;
	/**
	 * The partner state stamped by the control when it starts the request.
	 */
	public boolean hasPartner;
	public HashMap<String, Object> extras;

	/**
	 * extras stays null with this constructor; isPending starts false.
	 */
	public DeviceRequest(LorvevelSdkManager.FlowCommand _command, LorvevelMessageID _messageId, LorvevelDeviceListener _listener) {
		command = _command;
		messageId = _messageId;
		listener = _listener;
	}
	
	public DeviceRequest(LorvevelSdkManager.FlowCommand _command,
			LorvevelMessageID _messageId,
			HashMap<String, Object> _extras,
			LorvevelDeviceListener _listener) {
		command = _command;
		messageId = _messageId;
		listener = _listener;
		extras = _extras;
	}

}
