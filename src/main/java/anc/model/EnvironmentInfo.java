package anc.model;

/**
 * The environment (and wind) detection values an earbud reports: sensor status, the two
 * temperature parts, the measured distance or level, and the wind velocity.
 */
public final class EnvironmentInfo {
    public final byte sensorStatus;
    public final double temperatureInt;
    public final double temperatureFraction;
    public final short measurement;
    public final short windVelocity;

    public EnvironmentInfo(byte sensorStatus, double temperatureInt, double temperatureFraction,
                           short measurement, short windVelocity) {
        this.sensorStatus = sensorStatus;
        this.temperatureInt = temperatureInt;
        this.temperatureFraction = temperatureFraction;
        this.measurement = measurement;
        this.windVelocity = windVelocity;
    }
}
