package tr.com.evnera;

public final class R {
    public static final class layout {
        public static final int activity_main = 0x7f040000;
    }
    public static final class id {
        public static final int root_layout = 0x7f03000D;
        public static final int progressBar = 0x7f03000B;
        public static final int splashLogo = 0x7f03000E;
        public static final int modeSelectionLayout = 0x7f03000A;
        public static final int cardFull = 0x7f030006;
        public static final int cardLite = 0x7f030007;
        public static final int btnPlayFull = 0x7f030002;
        public static final int btnPlayLite = 0x7f030003;
        public static final int chkRememberMode = 0x7f030008;
        public static final int errorMessage = 0x7f030009;
        public static final int quickActions = 0x7f03000C;
        public static final int btnHome = 0x7f030000;
        public static final int btnReload = 0x7f030004;
        public static final int btnMode = 0x7f030001;
        public static final int btnSettings = 0x7f030005;
        public static final int webview = 0x7f03000F;
    }
    public static final class string {
        public static final int app_name = 0x7f060000;
    }
    public static final class color {
        public static final int black = 0x7f010000;
        public static final int primary = 0x7f010001;
    }
    public static final class style {
        public static final int Theme_OpenMU = 0x7f070000;
    }
    public static final class drawable {
        public static final int evnera_logo = 0x7f020004;
        public static final int splash_foreground = 0x7f02000A;
        public static final int ic_launcher_background = 0x7f020006;
        public static final int ic_launcher = 0x7f020005;
        public static final int mu_banner = 0x7f020007;
        public static final int splash_art = 0x7f020009;
        public static final int btn_gold_pill = 0x7f020000;
        public static final int btn_teal_pill = 0x7f020001;
        public static final int quick_bar_bg = 0x7f020008;
        public static final int card_full_bg = 0x7f020002;
        public static final int card_lite_bg = 0x7f020003;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f050000;
    }
    public static final class xml {
        public static final int network_security_config = 0x7f080000;
    }
}
