/*
 * Composes the text and destination of a billing SMS for one of six fee points, using codes and
 * subscriber details read once from DeviceInfo. A single instance is kept in a static field. The
 * constructor loads the device data, and sendMessage(sequence) then fills content and address,
 * either from DeviceInfo.readAddress when its type is 1 or by joining the stored fields with
 * spaces. The shown code builds the message without opening a connection.
 */
import javax.wireless.messaging.MessageConnection;

public final class SmsSender {

  /** 短信内容 */
  public String content;

  /** 短信目标号码 */
  public String address;

  private static SmsSender instance;

  private String commandPrefix;

  private String serviceNumber;

  private String productCode;

  private String versionCode;

  private String imsi;

  private String subscriberId;

  private String deviceModel;

  private String networkCode;

  private String regionCode;

  /** 各计费点的计费码 */
  private String[] feeCodes = {"06", "03", "15", "04", "02", "01"};

  /**
   * feeCodes, feeIndices and addressOrder are indexed by the same fee-point sequence, so each
   * needs six entries; sequence 2 picks "15", "03" and 3.
   */
  public String[] feeIndices = {"01", "02", "03", "03", "04", "05"};

  public byte[] addressOrder = {2, 4, 3, 0, 5, 1};

  private String channelCode;

  public DeviceInfo deviceInfo;

  public SmsSender(GameMIDlet midlet) {
    new Config();
    instance = this;
    try {
      deviceInfo = new DeviceInfo(midlet);
      // Failures while reading device data are printed and leave the fields unset.
      loadDeviceInfo();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void loadDeviceInfo() {
    // The result of readCodes(1) is discarded; readCodes(2) supplies the prefix and number, and
    // deviceInfo is closed after the last read.
    deviceInfo.readCodes(1);
    String[] as = deviceInfo.readCodes(2);
    commandPrefix = as[0];
    serviceNumber = as[1];
    productCode = "58";
    versionCode = "084";
    imsi = deviceInfo.getImsi();
    subscriberId = deviceInfo.getSubscriberId();
    deviceModel = deviceInfo.getDeviceModel();
    networkCode = deviceInfo.getNetworkCode();
    regionCode = deviceInfo.getRegionCode();
    channelCode = "Z600";
    deviceInfo.close();
  }

  public static final SmsSender getInstance(GameMIDlet ams) {
    if (instance == null) {
      instance = new SmsSender(ams);
    }
    return instance;
  }

  /**
   * 生成短信内容和目标号码
   *
   * @param sequence 计费点序号
   * @return 生成成功为true，出错为false
   */
  public final boolean sendMessage(byte sequence) {
    MessageConnection connection = null;
    try {
      if (deviceInfo.getType() == 1) {
        // content and address come from the first two entries returned by readAddress.
        String[] as = deviceInfo.readAddress(addressOrder[sequence], Integer.parseInt(this.productCode));
        content = as[0];
        address = as[1];
      } else {
        address = serviceNumber;
        content = commandPrefix + " " + this.productCode + " " + versionCode + " " + channelCode + " " + imsi + " " + subscriberId + " " + deviceModel + " " + networkCode + " " + regionCode + " " +
            feeCodes[sequence] + " " + feeIndices[sequence] + " " + channelCode;
      }
      return true;
    } catch (Exception e) {
      if (connection != null) {
        try {
          connection.close();
        } catch (Exception ee) {
        }
      }
    }
    return false;
  }
}
