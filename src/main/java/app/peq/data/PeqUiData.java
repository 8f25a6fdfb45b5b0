package app.peq.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The UI data of one PEQ group as the device keeps it: the group byte, rawData (the rescale
 * flag), then the bands (PeqBand.SIZE bytes each).
 */
public final class PeqUiData {
    public byte group;
    public byte[] rawData;
    /**
     * Passed to the coefficient generator after the coefficients are made.
     */
    public int rescale;
    public float gain;
    public final List<PeqBand> bands;

    public PeqUiData(PeqBand[] bands) {
        this.rawData = new byte[]{0};
        this.bands = new ArrayList<>(Arrays.asList(bands));
    }

    public PeqUiData(byte[] payload) {
        this.group = payload[0];
        this.rawData = new byte[]{payload[1]};
        this.rescale = payload[1];
        this.bands = new ArrayList<>();
        for (int offset = 2; offset + PeqBand.SIZE <= payload.length; offset += PeqBand.SIZE) {
            bands.add(new PeqBand(payload, offset));
        }
    }

    public String describe() {
        return "group=" + group + ", rescale=" + rescale + ", bands=" + bands;
    }
}
