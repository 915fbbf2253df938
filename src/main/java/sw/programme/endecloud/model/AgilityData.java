/*
 * Immutable holder for one Agility data request: its id, method, data type, data, time and
 * environment. These six values appear in the same order as the middle arguments of
 * getAgilityDataChecksum, which places them between serialNumber and model before them and the
 * time after them. The request time is a String, as the checksum method expects.
 */
package sw.programme.endecloud.model;

public class AgilityData {
    private final String dataRequestId;
    private final int dataRequestMethod;
    private final String dataRequestDataType;
    private final String dataRequestData;
    private final String dataRequestTime;
    private final int environment;

    public AgilityData(String dataRequestId,
                       int dataRequestMethod,
                       String dataRequestDataType,
                       String dataRequestData,
                       String dataRequestTime,
                       int environment) {
        this.dataRequestId = dataRequestId;
        this.dataRequestMethod = dataRequestMethod;
        this.dataRequestDataType = dataRequestDataType;
        this.dataRequestData = dataRequestData;
        this.dataRequestTime = dataRequestTime;
        this.environment = environment;
    }

    public String getDataRequestId() {
        return dataRequestId;
    }

    public int getDataRequestMethod() {
        return dataRequestMethod;
    }

    public String getDataRequestDataType() {
        return dataRequestDataType;
    }

    public String getDataRequestData() {
        return dataRequestData;
    }

    public String getDataRequestTime() {
        return dataRequestTime;
    }

    public int getEnvironment() {
        return environment;
    }
}
