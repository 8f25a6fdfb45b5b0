package app.listeners2;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import app.model2.Equalizer;
import app.model2.GestureSettings;
import bluetooth.BudConnection;

/**
 * Reads a notification of the Aero buds on the connection's handler (written for the build: the
 * first commit posts it from BudGattCallback.onCharacteristicChanged, kind 1, but holds no file of
 * it). A reply [report | 0x40, id, length, value...] answers the read of register (report, id):
 * the value goes into the connection and its listeners hear which property changed. Registers: (0, 1)
 * the left and right firmware versions (three bytes each), (0, 2) the name, (0, 4) the side of the
 * agent bud, (0, 71) the button table (90 bytes), (0, 128) gaming mode, (1, 1) custom equalizer
 * on/off, (1, 3) the custom equalizer (ten bands of type, frequency, gain, factor), (1, 16) the
 * surround level, (1, 64) sidetone on/off. The alternate service answers requestInfo (command
 * 0x31) with a "PI" packet as the OTA link reads them (ble.connection.BleConnection: a 10-byte
 * header, the command at 10, the status at 12, the data from 13): the left and right buds' battery
 * voltages in mV, two bytes each, low first; 0 mV means that bud is not there.
 */
public final class NameLeftReader implements Runnable {

    public final BudConnection.BudGattCallback owner;
    public final int kind;
    public final byte[] value;

    public NameLeftReader(BudConnection.BudGattCallback owner, int kind, byte[] value) {
        this.owner = owner;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public void run() {
        final BudConnection connection = owner.connection;
        final byte[] v = value;
        if (v == null || v.length < 3) {
            return;
        }
        final int length = v[2] & 0xFF;
        if (v[0] == 'P' && v[1] == 'I' && v.length >= 17 && v[10] == 0x31) {
            final int left = (v[13] & 0xFF) | ((v[14] & 0xFF) << 8);
            final int right = (v[15] & 0xFF) | ((v[16] & 0xFF) << 8);
            connection.batteryLevels[0] = left > 0 ? BudConnection.BudGattCallback.voltageToPercent(left) : -1;
            connection.batteryLevels[1] = right > 0 ? BudConnection.BudGattCallback.voltageToPercent(right) : -1;
            connection.updateFlags(left > 0, right > 0);
            changed(connection, BudConnection.BudProperty.BatteryLevels);
        } else if (BudConnection.BudGattCallback.matchesPacket(0, 4, 1, v)) {
            connection.lastCommand = v[3] == 0 ? 0 : 1;
            connection.listeners.dispatch(listener -> ((BudConnection.BudListener) listener).onConnected2());
        } else if (BudConnection.BudGattCallback.matchesPacket(0, 2, -1, v)) {
            connection.name = new String(v, 3, length, StandardCharsets.UTF_8);
            changed(connection, BudConnection.BudProperty.DisplayName);
        } else if (BudConnection.BudGattCallback.matchesPacket(0, 1, 6, v)) {
            connection.pages = new byte[][] { Arrays.copyOfRange(v, 3, 6), Arrays.copyOfRange(v, 6, 9) };
            changed(connection, BudConnection.BudProperty.FirmwareVersions);
        } else if (BudConnection.BudGattCallback.matchesPacket(0, 71, 90, v)) {
            connection.buttonBytes = Arrays.copyOfRange(v, 3, 93);
            final GestureSettings settings = new GestureSettings();
            settings.left = BudConnection.parseButtonConfig(connection, connection.buttonBytes, 0);
            settings.right = BudConnection.parseButtonConfig(connection, connection.buttonBytes, 1);
            connection.buttonConfig = settings;
            changed(connection, BudConnection.BudProperty.ButtonConfig);
        } else if (BudConnection.BudGattCallback.matchesPacket(0, 128, 1, v)) {
            connection.mode = v[3] != 0;
            changed(connection, BudConnection.BudProperty.GamingMode);
        } else if (BudConnection.BudGattCallback.matchesPacket(1, 1, 1, v)) {
            connection.enabled = v[3] != 0;
            changed(connection, BudConnection.BudProperty.CustomEqualizerOnOff);
        } else if (BudConnection.BudGattCallback.matchesPacket(1, 3, 50, v)) {
            final ByteBuffer buffer = ByteBuffer.wrap(v);
            final Equalizer.BandSettings[] bands = new Equalizer.BandSettings[10];
            for (int i = 0; i < 10; i++) {
                final int offset = 3 + 5 * i;
                final Equalizer.BandSettings band = new Equalizer.BandSettings();
                band.type = v[offset];
                band.frequency = buffer.getShort(offset + 1);
                band.gain = v[offset + 3];
                band.factor = v[offset + 4];
                bands[i] = band;
            }
            connection.bands = bands;
            changed(connection, BudConnection.BudProperty.CustomEqualizer);
        } else if (BudConnection.BudGattCallback.matchesPacket(1, 16, 1, v)) {
            // The device holds surround modes 1 and 2 swapped (SurroundSwitch writes them so).
            connection.type = (byte) (v[3] == 1 ? 2 : v[3] == 2 ? 1 : v[3]);
            changed(connection, BudConnection.BudProperty.SurroundLevel);
        } else if (BudConnection.BudGattCallback.matchesPacket(1, 64, 1, v)) {
            connection.sidetoneOn = v[3] != 0;
            changed(connection, BudConnection.BudProperty.SidetoneOnOff);
        }
    }

    private static void changed(BudConnection connection, BudConnection.BudProperty property) {
        connection.listeners.dispatch(listener -> ((BudConnection.BudListener) listener).onPropertyChanged(property));
    }
}
