package store.ra3i.vpos;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "store.visual.pos";
    public static final String BUILD_TYPE = "release";
    public static final String APP_TITLE = "V-POS";
    public static final String VERSION_NAME = "1.9.3";
    public static final int VERSION_CODE = 26;
    public static final String DEFAULT_SERVER = "";
    public static final String DEFAULT_PATH = "/app/pos";
    public static final String DEFAULT_PRINTER_IP = "192.168.1.87";
    public static final int DEFAULT_PRINTER_PORT = 9100;
    public static final String VENDOR_NAME = "Sample Vendor Co.";
    public static final String VENDOR_SITE = "https://vendor.example";
    public static final String UPDATE_URL = "https://vendor.example/downloads/v-pos-version.php";
    public static final int PRIMARY_COLOR = -15456709;
    public static final int ACCENT_COLOR = -3562933;
    // شارة العلامة في الشريط العلوي
    public static final String BRAND_BADGE = "V-POS";

    // هوية المطوّر
    public static final String DEVELOPER_NAME = "Sample Developer";
    public static final String DEVELOPER_SITE = "https://vendor.example";

    // هوية الشركة المالكة
    public static final String COMPANY_NAME = "Sample Vendor Co.";
    public static final String COMPANY_NAME_AR = "الشركة النموذجية";
}
