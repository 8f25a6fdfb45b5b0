package sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.host.AbstractHost;
import app.host.TxScheduler;
import packet2.CommandPacket;

import static org.robolectric.Shadows.shadowOf;

/**
 * A host whose far end is a pair of earbuds: each RACE command the managers send is answered on
 * the main looper from the state the buds keep (NV keys; a partner reached through the agent's
 * relay). Tests add the commands of their job by overriding answer.
 */
public class EarbudHost extends AbstractHost {

    /** One bud: its relay destination id and its NV keys. */
    public static final class Bud {
        public final int id;
        public final Map<Integer, byte[]> nvKeys = new HashMap<>();

        public Bud(int id) {
            this.id = id;
        }
    }

    public static final int PARTNER_TYPE = 5;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Bud agent = new Bud(0);
    /** Null for a single bud. */
    public Bud partner = new Bud(1);
    /** Every command id received, the agent's and (relayed) the partner's. */
    public final List<Integer> commands = new ArrayList<>();
    /** The scheduler's item in flight is released by the locker key the manager names. */
    public final List<String> released = new ArrayList<>();

    public EarbudHost(Context context) {
        super(context);
    }

    /** The answers of bud to one command; type, id and payload of the command. */
    protected void answer(Bud bud, int type, int id, byte[] p, List<byte[]> out) {
        switch (id) {
            case 0x0A00: {
                byte[] value = bud.nvKeys.getOrDefault(u16(p, 0), new byte[0]);
                byte[] body = new byte[2 + value.length];
                body[0] = (byte) value.length;
                body[1] = (byte) (value.length >> 8);
                System.arraycopy(value, 0, body, 2, value.length);
                out.add(packet(0x5B, id, body));
                break;
            }
            case 0x0A01:
                bud.nvKeys.put(u16(p, 0), Arrays.copyOfRange(p, 2, p.length));
                out.add(packet(0x5B, id, 0));
                break;
            case 0x0A03:
                out.add(packet(0x5B, id, 0));
                break;
            case 0x0D00:
                out.add(bud == agent && partner != null ? packet(0x5B, id, PARTNER_TYPE, partner.id) : packet(0x5B, id));
                break;
            case 0x0D01: {
                boolean reachable = bud == agent && partner != null && p[0] == PARTNER_TYPE && p[1] == partner.id;
                out.add(packet(0x5B, id, reachable ? 0 : 1));
                if (reachable) {
                    List<byte[]> inner = respond(partner, Arrays.copyOfRange(p, 2, p.length));
                    if (!inner.isEmpty()) {
                        byte[] last = inner.get(inner.size() - 1);
                        byte[] body = new byte[2 + last.length];
                        body[0] = p[0];
                        body[1] = p[1];
                        System.arraycopy(last, 0, body, 2, last.length);
                        out.add(packet(0x5D, id, body));
                    }
                }
                break;
            }
            default:
                out.add(packet(0x5B, id, 1));
        }
    }

    final List<byte[]> respond(Bud bud, byte[] raw) {
        int type = raw[1];
        int id = u16(raw, 4);
        commands.add(id);
        List<byte[]> out = new ArrayList<>();
        if (type == 0x5A || type == 0x5C) {
            answer(bud, type, id, Arrays.copyOfRange(raw, 6, raw.length), out);
        }
        if (type == 0x5C) {
            out.clear();
        }
        return out;
    }

    @Override
    public boolean writePacket(byte[] raw) {
        for (byte[] answer : respond(agent, raw)) {
            handler.post(() -> dataListeners.dispatchPacket(answer));
        }
        return true;
    }

    /** Sends a packet of the buds' own (a notification) to the app. */
    public void notifyApp(byte[] raw) {
        handler.post(() -> dataListeners.dispatchPacket(raw));
    }

    @Override
    public void setDataCallback(TxScheduler.TxData callback) {
        byte[] data = callback.getData();
        if (data != null) {
            writePacket(data);
        }
    }

    @Override
    public void setDeviceName(String name) {
        released.add(name);
    }

    @Override public boolean isReady() { return true; }
    @Override public void reopen() { }
    @Override public void init() { }
    @Override public void closeBus() { }
    @Override public boolean isConnected() { return true; }

    public static byte[] packet(int type, int id, byte[] payload) {
        return new CommandPacket((byte) type, id, payload).getRaw((byte) 0);
    }

    public static byte[] packet(int type, int id, int... payload) {
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            bytes[i] = (byte) payload[i];
        }
        return packet(type, id, bytes);
    }

    public static int u16(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
    }

    /** Runs the main looper until every posted answer has been handled. */
    public static void run() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
