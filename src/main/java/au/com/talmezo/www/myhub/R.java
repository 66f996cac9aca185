package au.com.talmezo.www.myhub;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f050021;
        public static int hub_launcher_background = 0x7f05005e;
        public static int white = 0x7f0502e7;

        private color() {}
    }

    public static final class drawable {
        public static int hub_launcher_background = 0x7f070086;

        private drawable() {}
    }

    public static final class id {
        public static int progressBar1 = 0x7f08015f;
        public static int webView = 0x7f0801e6;

        private id() {}
    }

    public static final class integer {
        public static int download_message_duration = 0x7f090008;
        public static int file_buffer_size = 0x7f090009;

        private integer() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int hub_launcher = 0x7f0d0000;
        public static int hub_launcher_foreground = 0x7f0d0001;
        public static int hub_launcher_round = 0x7f0d0002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int default_download_folder = 0x7f0f0028;
        public static int download_error_message = 0x7f0f0029;
        public static int download_error_read_filename = 0x7f0f002a;
        public static int download_message = 0x7f0f002b;
        public static int hub24_url = 0x7f0f0032;
        public static int last_installed_version_code = 0x7f0f0035;
        public static int notification_channel_desc = 0x7f0f009a;
        public static int notification_channel_id = 0x7f0f009b;
        public static int notification_channel_name = 0x7f0f009c;
        public static int shared_preference_key = 0x7f0f00a6;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_MyHub = 0x7f100078;
        public static int Theme_MyHub = 0x7f100272;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        public static int provider_paths = 0x7f120002;

        private xml() {}
    }
}
