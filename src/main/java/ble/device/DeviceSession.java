package ble.device;

import java.util.ArrayList;
import java.util.Arrays;

import ble.connection.BleConnection;
import sytevo.FirmwareUpdater;
import sytevo.PatternMatcher;
import sytevo.PendingCommand;

/**
 * The OTA session of one bud over its BleConnection (written for the build: BleConnection.getDevice
 * makes it and UpdateFirmware2Activity sends the reboot through it, but the first commit holds no
 * file of it). Commands go out on the link's write characteristic in pieces that fit the MTU. The
 * buds answer with "PI" packets, which the link hands to the matchers waiting in matchers: each
 * command that waits for its answer (a PendingCommand made by createCommand) gets a matcher of its
 * own when it is sent. The link counts the acknowledgements of more-frame loads into
 * moreFrameCount while inMoreFrameMode is set.
 */
public final class DeviceSession extends FirmwareUpdater {
    public final BleConnection connection;
    /** The bud's index (0 or 1), shown in the log. */
    public final int tag;
    public boolean debugFlag;
    public int mtuSize = 20;
    /** Received bytes not yet cut into packets. */
    public final ArrayList<Byte> buffer = new ArrayList<>();
    public final ArrayList<PatternMatcher> matchers = new ArrayList<>();

    public DeviceSession(BleConnection connection, int tag) {
        this.connection = connection;
        this.tag = tag;
    }

    /** A matcher of the next "PI" answer, registered before the command it waits for goes out. */
    public PatternMatcher getPatternMatcher() {
        PatternMatcher matcher = new PatternMatcher();
        matcher.offsets = new int[] {0, 1};
        matcher.pattern = new byte[] {'P', 'I'};
        synchronized (this) {
            matchers.add(matcher);
        }
        return matcher;
    }

    @Override
    public void sendCommand(String name, byte[] data) throws Exception {
        PendingCommand waiting = null;
        synchronized (this) {
            for (Object item : pendingCommands) {
                PendingCommand command = (PendingCommand) item;
                if (command.matcher == null && !command.result) {
                    waiting = command;
                    break;
                }
            }
            if (waiting != null) {
                pendingCommands.remove(waiting);
            }
        }
        if (waiting != null) {
            waiting.matcher = getPatternMatcher();
        }
        sentCommands.add(data);
        int piece = Math.max(1, mtuSize - 3);
        for (int start = 0; start < data.length || start == 0; start += piece) {
            connection.writeCharacteristicWithRetry(Arrays.copyOfRange(data, start, Math.min(data.length, start + piece)), name, tag);
            if (data.length == 0) {
                break;
            }
        }
        // An answer that came while the command was written settles it now: FirmwareUpdater waits
        // for the update command on the command itself, which its matcher never wakes.
        if (waiting != null && waiting.matcher.found) {
            waiting.awaitResponse();
        }
    }
}
