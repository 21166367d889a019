package app.belvito.camera;

/**
 * Resource identifiers.
 */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ui_back = 2130771969;
        public static int ui_eye = 2130771972;
        public static int ui_eye_off = 2130771973;
        public static int ui_monitor = 2130771977;
        public static int ui_flashlight = 2130771974;
        public static int ui_bolt = 2130771970;
        public static int ui_usb = 2130771984;
        public static int ui_video = 2130771985;
        public static int ui_moon = 2130771978;
        public static int ui_settings = 2130771981;
        public static int ui_mic_off = 2130771976;
        public static int ui_shield = 2130771982;
        public static int ui_stop = 2130771983;
        public static int ui_wifi = 2130771986;
        public static int ui_qr = 2130771979;
        public static int ui_scan = 2130771980;
        public static int ui_chevron = 2130771971;
        public static int ui_good_old_cam = 2130771975;
        public static int ic_good_old_cam = 2130771968;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2130968576;
        public static int data_extraction_rules = 2130968577;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2130837504;
        public static int camera_rotation = 2130837505;
        public static int rotate_action = 2130837506;
        public static int rotation_angle = 2130837507;
    }

    public static final class style {
        private style() {}
        public static int GoodOldCamTheme = 2130903040;
    }
}
