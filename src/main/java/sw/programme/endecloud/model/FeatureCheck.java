/*
 * Immutable record of a feature check: serial number, model, feature number, time in milliseconds
 * and a checksum. The first four match the arguments of getFeatureCheckChecksum, in the same
 * order. The checksum is stored as given and is not recomputed here.
 */
package sw.programme.endecloud.model;

public class FeatureCheck {
    private final String serialNumber;
    private final String model;
    private final int feature;
    private final long timeMillis;
    private final String checksum;

    public FeatureCheck(String serialNumber,
                        String model,
                        int feature,
                        long timeMillis,
                        String checksum) {
        this.serialNumber = serialNumber;
        this.model = model;
        this.feature = feature;
        this.timeMillis = timeMillis;
        this.checksum = checksum;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getModel() {
        return model;
    }

    public int getFeature() {
        return feature;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public String getChecksum() {
        return checksum;
    }
}
