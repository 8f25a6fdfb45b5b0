package worker;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashMap;

import fota.FotaHost;

/**
 * Base of the update steps: the settings every step of one update shares (set by the manager
 * when an update starts) and the 4 KB flash regions read from the image files.
 */
public abstract class FotaStep extends FotaStage {

    public static int defaultTimeout = 5000;
    public static int transmitInterval = 1;
    public static int batteryThreshold = 50;
    public static int maxRetries = 3;
    public static int chunkSize = 512 * 1024;
    public static int partitionAddress;
    public static int partitionSize;
    public static byte partitionId;
    /**
     * Erase commands and write commands of the whole image; the manager's progress reads them.
     */
    public static int agentTotal;
    public static int partnerTotal;
    /**
     * Commands sent since the update started.
     */
    public static int sentPacketCount;
    /**
     * Write commands of the partner's image, sent by relay.
     */
    public static int partnerPacketCount;
    /**
     * Destination of relayed commands; the same default destination as the other relayed stages
     * of the app.
     */
    public static byte relayDstType = 6;
    public static byte relayDstId = -1;
    /**
     * Flash option of the caller's update settings.
     */
    public static int flashOption;
    /**
     * 256-byte pages per write command; the erase-status steps also count their requests by it.
     */
    public static int batchSize = 4;
    /**
     * Erase length of one region (4096, little-endian).
     */
    public static final byte[] eraseLength = {0x00, 0x10, 0x00, 0x00};

    /**
     * Regions of the single-device image, and of the agent's and partner's images, keyed by the
     * hex of their address.
     */
    public static LinkedHashMap<String, FlashRegion> regions = new LinkedHashMap<>();
    public static LinkedHashMap<String, FlashRegion> agentRegions = new LinkedHashMap<>();
    public static LinkedHashMap<String, FlashRegion> partnerRegions = new LinkedHashMap<>();

    protected FotaStep(FotaHost host) {
        super(host);
    }

    /**
     * One 4 KB block of an image file at its flash address. sha2 is the SHA-256 digest of its data,
     * which the compare steps match against the one the device reports.
     */
    public static final class FlashRegion {
        public final byte[] address;
        public final byte[] data;
        public final int length;
        public final byte[] sha2;
        public boolean enabled = true;
        public boolean skipErase;
        public boolean needsFlash = true;
        public boolean erased;

        public FlashRegion(byte[] address, byte[] buffer, int length) {
            this.address = address;
            this.data = Arrays.copyOf(buffer, length);
            this.length = length;
            this.sha2 = sha256(this.data);
        }
    }

    public static byte[] concat(byte[] first, byte[] second) {
        byte[] out = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, out, first.length, second.length);
        return out;
    }

    public static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
