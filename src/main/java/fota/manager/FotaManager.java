package fota.manager;

import app.fota.Device;
import app.fota.data.FirmwareVersion;
import lorvevel.linker.LorvevelLinker;
import lorvevel.listeners.ListenerManager;

public abstract class FotaManager extends Device {
    public final ListenerManager listenerManager = new ListenerManager(1);
    public FirmwareVersion partnerInfo;

    protected FotaManager(String tag, LorvevelLinker linker) {
        super(tag, linker);
    }
}
