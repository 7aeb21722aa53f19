/*
 * Stand-in for the SMS billing SDK's device-information class (not rebuilt: a billing service).
 * It answers unpaid: getType refuses the way a phone's billing service refuses, so
 * SmsSender.sendMessage fails and nothing is bought. Only a test's own call to setPaid(true) makes
 * it answer paid.
 */
public class DeviceInfo {
    private static boolean paid = false;

    public static void setPaid(boolean value) {
        paid = value;
    }

    public DeviceInfo(GameMIDlet midlet) {
    }

    public String[] readCodes(int set) {
        return new String[]{"", ""};
    }

    public String[] readAddress(int sequence, int product) {
        return new String[]{"", ""};
    }

    public int getType() {
        if (!paid) {
            throw new SecurityException("billing refused");
        }
        return 0;
    }

    public String getImsi() {
        return "";
    }

    public String getSubscriberId() {
        return "";
    }

    public String getDeviceModel() {
        return "";
    }

    public String getNetworkCode() {
        return "";
    }

    public String getRegionCode() {
        return "";
    }

    public void close() {
    }
}
