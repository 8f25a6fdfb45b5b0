package protocol;

/**
 * Commands of the Aero OTA over BLE (written for the build: sytevo.FirmwareUpdater builds its
 * packets with them, but the first commit holds no file of it). A packet is the header 50 41 06 00,
 * the length of the rest (two bytes, low first), the command byte and its arguments; the version
 * request is command 0x34 with Image_version as its first argument. The values are this project's
 * own.
 */
public enum CommandId {
    Image_version(1),
    Erase_load_region(2),
    Set_load_info(3),
    Calc_load_region_crc(4),
    Calc_load_region_crc32(5),
    // BleConnection counts the answers of command 6 as the acknowledgements of more-frame loads.
    Load_more(6),
    Update(7),
    Ota_mode(8),
    Storage_read(9),
    More_frame_read(10);

    private final int value;

    CommandId(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
