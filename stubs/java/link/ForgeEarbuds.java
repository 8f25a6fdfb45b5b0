package link;

import framing.PacketHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Forge earbuds behind the GAIA transport: a device that reads the GAIA frames
 * the app's plugins write (PacketHeader's format) and answers them from the state it keeps.
 *
 * - GAIA v3 (API major 3, vendor 29): a command word is feature (7 bits), type (2 bits: 0 command,
 *   1 notification, 2 response, 3 error) and id (7 bits). Basic feature 0, id 0 answers the API
 *   version: protocol version, API major, API minor. A command on a (feature, id) the earbuds hold a
 *   value for answers that value, or, with a payload, stores the payload and answers empty. Anything
 *   else answers an error with reason 1 (not supported).
 * - GAIA v1/v2 (API major 1 or 2, vendor 10): replies carry bit 15 and a status byte first (0
 *   success, 1 not supported). 0x0300 answers the API version; 0x4001 registers and 0x4002 cancels
 *   a notification event; a command with bit 0x0080 reads the value held for the command without
 *   that bit, and a command the earbuds hold a value for stores its payload. notifyEvent sends
 *   0x4003 (event, data) for registered events, and the app's replies to it are kept in acks.
 * - GAIA v3, the earbuds' own vendor feature (VENDOR_FORGE 257, feature 1, as the app's
 *   ChannelEventHandler and commands.ForgeCommand speak it): GET (command 0, a type byte) answers
 *   the type byte and the value held for it (putForge); SET (command 2, a type byte and bytes)
 *   stores the value and answers the same way. The timer: TIMER_VALUE (7, 2 bytes of seconds) sets
 *   the remaining time, TIMER_CONTROL (8) starts (1) or stops (0) it; both answer TIMER_STATUS (3:
 *   running, then the remaining seconds, 2 bytes big-endian). A running timer counts down once a
 *   second and, when it ends, notifies its status (notification 14). Battery levels
 *   (BATTERY_LEVELS, 4: case, left, right) that change are notified (notification 16).
 * - GAIA v3 music processing (feature 5): command 3 sets the user equalizer's band (band, gain in
 *   1/60 dB, signed 16-bit big-endian), kept in bandGains.
 * - GAIA v3 upgrade (feature 6): command 1 begins an image of the given size, command 2 carries its
 *   bytes, command 3 answers a confirmation (confirmation, mode); the COMMIT confirmation installs
 *   the image (installedImage).
 * - Any other vendor, or a command of the other version, is answered as not supported in the
 *   earbuds' own version.
 *
 * Values are given with put and putForge (the state that the earbuds start with or change on their
 * own, such as battery levels or an ANC switch pressed on the earbuds); the app changes them only
 * through the commands above. While linked, a v3 value that put changes is notified on its word
 * (type 1), a Forge value as above. A command given to ignore is taken and never answered, as
 * firmware that drops it would. switchOff ends the link as a device that goes away would.
 */
public final class ForgeEarbuds {
    public static final int VENDOR_V3 = 29;
    public static final int VENDOR_V1V2 = 10;
    public static final int VENDOR_FORGE = 257;
    static final int FORGE_FEATURE = 1;
    static final int UPGRADE_FEATURE = 6;
    static final int TIMER_STATUS = 3;
    static final int BATTERY_LEVELS = 4;
    static final int STATUS_SUCCESS = 0;
    static final int STATUS_NOT_SUPPORTED = 1;

    public final int protocolVersion;
    public final int apiMajor;
    public final int apiMinor;
    /** The earbuds in reach, by Bluetooth address: runs and tests put them here for GaiaManager.connect(BluetoothDevice). */
    public static final Map<String, ForgeEarbuds> IN_REACH = new ConcurrentHashMap<>();

    /** The status of each reply of the app to a notification, in order. */
    public final List<Integer> acks = new ArrayList<>();
    /** The user equalizer's gain of each band, in 1/60 dB. */
    public final int[] bandGains = new int[7];
    /** The firmware image the last update installed, or null. */
    public volatile byte[] installedImage;

    private final Map<Integer, byte[]> values = new HashMap<>();
    private final Set<Integer> events = new HashSet<>();
    private final Set<Integer> ignored = new HashSet<>();
    private final Map<Integer, byte[]> forgeValues = new HashMap<>();
    private final ByteArrayOutputStream upgrade = new ByteArrayOutputStream();
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ForgeEarbudsTimer");
        thread.setDaemon(true);
        return thread;
    });
    private ScheduledFuture<?> timer;
    private int timerSeconds;
    private boolean on = true;
    private OutputStream link;
    private Runnable closeLink;

    public ForgeEarbuds(int protocolVersion, int apiMajor, int apiMinor) {
        this.protocolVersion = protocolVersion;
        this.apiMajor = apiMajor;
        this.apiMinor = apiMinor;
    }

    /** Holds value under a v3 command word (feature and id) or a v1/v2 command. */
    public synchronized void put(int command, byte[] value) {
        values.put(command, value.clone());
        if (apiMajor >= 3)
            send(VENDOR_V3, command | 0x0080, value);
    }

    /** Holds the value of a type of the earbuds' vendor feature; battery levels are notified. */
    public synchronized void putForge(int type, byte[] value) {
        forgeValues.put(type, value.clone());
        if (type == BATTERY_LEVELS)
            send(VENDOR_FORGE, FORGE_FEATURE << 9 | 0x0080 | 16, value);
    }

    public synchronized byte[] getForge(int type) {
        return type == TIMER_STATUS ? timerStatus() : forgeValues.get(type);
    }

    public synchronized byte[] get(int command) {
        byte[] value = values.get(command);
        return value == null ? null : value.clone();
    }

    /** The earbuds leave this command (v3 command word or v1/v2 command) unanswered. */
    public synchronized void ignore(int command) {
        ignored.add(command);
    }

    /** v1/v2 only: sends the event to the app if it registered it; returns whether it was sent. */
    public synchronized boolean notifyEvent(int event, byte[] data) {
        if (apiMajor >= 3 || !events.contains(event) || link == null)
            return false;
        byte[] payload = new byte[data.length + 1];
        payload[0] = (byte) event;
        System.arraycopy(data, 0, payload, 1, data.length);
        return send(VENDOR_V1V2, 0x4003, payload);
    }

    public synchronized void switchOff() {
        on = false;
        if (closeLink != null)
            closeLink.run();
        link = null;
        closeLink = null;
    }

    /** Called by BluetoothConnection.connect: takes the link if switched on and free. */
    synchronized boolean accept(InputStream in, OutputStream out, Runnable close) {
        if (!on || link != null)
            return false;
        link = out;
        closeLink = close;
        Thread reader = new Thread(() -> read(in, out), "ForgeEarbuds");
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    private void read(InputStream in, OutputStream out) {
        try {
            PacketHeader.Frame frame;
            while ((frame = PacketHeader.read(in)) != null)
                onFrame(frame.content);
        } catch (IOException e) {
            // the app side went away
        }
        synchronized (this) {
            if (link == out) {
                closeLink.run();
                link = null;
                closeLink = null;
            }
            // events registered on a link last as long as it
            events.clear();
        }
    }

    private synchronized void onFrame(byte[] content) {
        int vendor = ((content[0] & 0xFF) << 8) | (content[1] & 0xFF);
        int command = ((content[2] & 0xFF) << 8) | (content[3] & 0xFF);
        byte[] payload = Arrays.copyOfRange(content, 4, content.length);
        if (ignored.contains(command))
            return;
        if (apiMajor >= 3)
            onV3(vendor, command, payload);
        else
            onV1V2(vendor, command, payload);
    }

    private void onV3(int vendor, int command, byte[] payload) {
        int type = (command >> 7) & 0x03;
        int word = command & ~0x0180;
        if (type != 0)
            return;
        if (vendor == VENDOR_FORGE && word >> 9 == FORGE_FEATURE && payload.length > 0) {
            onForge(word, payload);
        } else if (vendor == VENDOR_V3 && word == (5 << 9 | 3) && payload.length == 3 && payload[0] >= 0 && payload[0] < bandGains.length) {
            bandGains[payload[0]] = (short) (((payload[1] & 0xFF) << 8) | (payload[2] & 0xFF));
            send(vendor, word | 0x0100, new byte[0]);
        } else if (vendor == VENDOR_V3 && word >> 9 == UPGRADE_FEATURE) {
            onUpgrade(word, payload);
        } else if (vendor == VENDOR_V3 && word == 0) {
            send(vendor, word | 0x0100, new byte[] { (byte) protocolVersion, (byte) apiMajor, (byte) apiMinor });
        } else if (vendor == VENDOR_V3 && values.containsKey(word)) {
            if (payload.length > 0) {
                values.put(word, payload);
                send(vendor, word | 0x0100, new byte[0]);
            } else {
                send(vendor, word | 0x0100, values.get(word));
            }
        } else {
            send(vendor, word | 0x0180, new byte[] { STATUS_NOT_SUPPORTED });
        }
    }

    private void onForge(int word, byte[] payload) {
        int type = payload[0];
        if ((word & 0x7F) == 2 && type == 7 && payload.length >= 3) {
            timerSeconds = ((payload[1] & 0xFF) << 8) | (payload[2] & 0xFF);
            type = TIMER_STATUS;
        } else if ((word & 0x7F) == 2 && type == 8 && payload.length >= 2) {
            if (payload[1] == 0 && timer != null) {
                timer.cancel(false);
                timer = null;
            } else if (payload[1] != 0 && timer == null && timerSeconds > 0) {
                timer = clock.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.SECONDS);
            }
            type = TIMER_STATUS;
        } else if ((word & 0x7F) == 2 && forgeValues.containsKey(type)) {
            forgeValues.put(type, Arrays.copyOfRange(payload, 1, payload.length));
        } else if ((word & 0x7F) != 0 || getForge(type) == null) {
            send(VENDOR_FORGE, word | 0x0180, new byte[] { STATUS_NOT_SUPPORTED });
            return;
        }
        byte[] value = getForge(type);
        byte[] answer = new byte[value.length + 1];
        answer[0] = (byte) type;
        System.arraycopy(value, 0, answer, 1, value.length);
        send(VENDOR_FORGE, word | 0x0100, answer);
    }

    private byte[] timerStatus() {
        return new byte[] { (byte) (timer != null ? 1 : 0), (byte) (timerSeconds >> 8), (byte) timerSeconds };
    }

    private synchronized void tick() {
        if (timer == null)
            return;
        if (--timerSeconds <= 0) {
            timerSeconds = 0;
            timer.cancel(false);
            timer = null;
            send(VENDOR_FORGE, FORGE_FEATURE << 9 | 0x0080 | 14, timerStatus());
        }
    }

    private void onUpgrade(int word, byte[] payload) {
        int id = word & 0x7F;
        if (id == 1) {
            upgrade.reset();
        } else if (id == 2) {
            upgrade.write(payload, 0, payload.length);
        } else if (id == 3 && payload.length > 0 && payload[0] == 2) {
            installedImage = upgrade.toByteArray();
        } else if (id != 3) {
            send(VENDOR_V3, word | 0x0180, new byte[] { STATUS_NOT_SUPPORTED });
            return;
        }
        send(VENDOR_V3, word | 0x0100, new byte[0]);
    }

    private void onV1V2(int vendor, int command, byte[] payload) {
        if ((command & 0x8000) != 0) {
            // a reply of the app, to a notification
            if ((command & 0x7FFF) == 0x4003 && payload.length > 0)
                acks.add(payload[0] & 0xFF);
            return;
        }
        if (vendor != VENDOR_V1V2) {
            ack(vendor, command, STATUS_NOT_SUPPORTED, new byte[0]);
        } else if (command == 0x0300) {
            ack(vendor, command, STATUS_SUCCESS, new byte[] { (byte) protocolVersion, (byte) apiMajor, (byte) apiMinor });
        } else if (command == 0x4001 && payload.length > 0) {
            events.add(payload[0] & 0xFF);
            ack(vendor, command, STATUS_SUCCESS, new byte[0]);
        } else if (command == 0x4002 && payload.length > 0) {
            events.remove(payload[0] & 0xFF);
            ack(vendor, command, STATUS_SUCCESS, new byte[0]);
        } else if ((command & 0x0080) != 0 && values.containsKey(command & ~0x0080)) {
            ack(vendor, command, STATUS_SUCCESS, values.get(command & ~0x0080));
        } else if ((command & 0x0080) == 0 && values.containsKey(command)) {
            values.put(command, payload);
            ack(vendor, command, STATUS_SUCCESS, new byte[0]);
        } else {
            ack(vendor, command, STATUS_NOT_SUPPORTED, new byte[0]);
        }
    }

    private void ack(int vendor, int command, int status, byte[] data) {
        byte[] payload = new byte[data.length + 1];
        payload[0] = (byte) status;
        System.arraycopy(data, 0, payload, 1, data.length);
        send(vendor, command | 0x8000, payload);
    }

    private boolean send(int vendor, int command, byte[] payload) {
        if (link == null)
            return false;
        byte[] content = new byte[payload.length + 4];
        content[0] = (byte) (vendor >> 8);
        content[1] = (byte) vendor;
        content[2] = (byte) (command >> 8);
        content[3] = (byte) command;
        System.arraycopy(payload, 0, content, 4, payload.length);
        try {
            link.write(PacketHeader.build(protocolVersion, content));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
