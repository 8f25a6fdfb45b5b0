package devicelist;

/**
 * One device entry of the device list (SelectBudActivity). Each device family has its own item
 * (BudControlPresenter, EarphoneModel, EarphoneState, Aero2DeviceRecord, DeviceStatusPresenter,
 * BatteryPanel); its card is expanded while the device is connected.
 */
public abstract class BaseItem {

    /** Bluetooth address of the device; the list holds one item per address. */
    public abstract String getAddress();

    public abstract boolean isConnected();

    public abstract void disconnect();
}
