/*
 * Callback interface for MMI events: value changes tied to a DeviceRole2, device-wide byte and
 * count changes, the outcome of each command stage identified by its name, and raw received bytes.
 * Implementations are registered under a string tag through MmiManager.addListener, which ignores
 * a null listener.
 */
package mmi;

import device.DeviceRole2;

public interface MmiListener {

	void onLocalChanged();
	
	void onPeerChanged(DeviceRole2 role, byte peer);

	void onUnitChanged(DeviceRole2 role, byte unit);

	void onYieldChanged(DeviceRole2 role, byte yield);

	void onSessionChanged(DeviceRole2 role, byte session);
	
	void onModeChanged(byte mode);
	
	void onTypeChanged(byte type);
	
	void onIndexChanged(byte index);
	
	void onJobChanged(byte job);
	
	void onMaskChanged(byte mask);
	void onUpdate(byte time);
	
	void onDeviceChanged(byte index);
	
	void onCountChanged(int count);

	void onShortValue(short micSBCBitPool);
	
	void onNotify(byte n);	
	
	void onStopped(String stageName);
	
	void OnRespSuccess(String stageName);

	void onResponseTimeout();
	
	void onStatusByte(byte status);
	
	void onValueChanged(int channel, Object value);
	
	void onIntPair(int index,int channel);

	void onEvent(DeviceRole2 role, byte e);
	
	public void onPairStatus(DeviceRole2 role, byte status, byte group);
	
	public void onBytesReceived(byte[] bytes);
}
