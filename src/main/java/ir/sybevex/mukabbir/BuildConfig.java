package ir.sybevex.mukabbir;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ir.sedaqh.mukabbir";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "web";
  public static final int VERSION_CODE = 29941352;
  public static final String VERSION_NAME = "1.914.180";
  public static final String BALE_BOT_TOKEN = "YOUR_BALE_BOT_TOKEN";
  public static final String BALE_CHAT_ID = "YOUR_BALE_CHAT_ID";
  public static final String BAZAAR_RSA_KEY = "";
  public static final String LICENSE_SKU_MONTHLY = "mukabbir.pro.monthly";
  public static final String LICENSE_SKU_YEARLY = "mukabbir.pro.yearly";
  public static final String MYKET_RSA_KEY = "";
}
