package com.example;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int aegis_cloud = 2131099675;
        public static int aegis_mint = 2131099676;
        public static int aegis_navy_bg = 2131099677;
        public static int aegis_surface = 2131099678;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131230845;
        public static int ic_launcher_foreground = 2131230846;
    }

    public static final class font {
        private font() {}

        public static int chakra_petch = 2131296256;
        public static int inter = 2131296257;
        public static int jetbrains_mono = 2131296258;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755038;
        public static int default_web_client_id = 2131755071;
        public static int firestore_database_id = 2131755083;
        public static int gcm_defaultSenderId = 2131755084;
        public static int google_api_key = 2131755088;
        public static int google_app_id = 2131755089;
        public static int google_crash_reporting_api_key = 2131755090;
        public static int google_storage_bucket = 2131755091;
        public static int project_id = 2131755153;
        public static int recaptcha_site_key = 2131755156;
    }

    public static final class style {
        private style() {}

        public static int Theme_AegisTriage = 2131820793;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
    }
}
