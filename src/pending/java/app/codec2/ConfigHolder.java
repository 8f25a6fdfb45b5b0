/*
 * Unpacks a five-slot t5.c tuple into typed final fields: slot a is cast to BarcodeSettings, b to
 * FormatInfo, c and d to EncodedValue and e to ExtraConfigValue, so a mistyped slot fails with
 * ClassCastException in the constructor.
 */
package app.codec2;

public final class ConfigHolder {
    public final ExtraConfigValue extraConfig;
    public final BarcodeSettings barcodeSettings;
    public final FormatInfo value;
    public final EncodedValue value1;
    public final EncodedValue value2;

    public ConfigHolder(t5.c configTuple) {
        this.barcodeSettings = (BarcodeSettings) configTuple.a;
        this.value = (FormatInfo) configTuple.b;
        this.value1 = (EncodedValue) configTuple.c;
        this.value2 = (EncodedValue) configTuple.d;
        this.extraConfig = (ExtraConfigValue) configTuple.e;
    }
}
