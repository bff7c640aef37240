package com.cylavio.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int accent = 2131034137;
        public static int background = 2131034142;
        public static int primary = 2131034860;
        public static int primary_dark = 2131034861;
        public static int surface = 2131034876;
        public static int white = 2131034885;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_notification = 2131165329;
        public static int ic_shortcut_add = 2131165331;
        public static int ic_splash_logo = 2131165332;
        public static int splash_background = 2131165404;
    }

    public static final class id {
        private id() {}
        public static int bannerPermission = 2131230801;
        public static int btnAtivarNotificacoes = 2131230809;
        public static int splashOverlay = 2131231087;
        public static int webView = 2131231165;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
        public static int btn_authorize = 2131689508;
        public static int btn_later = 2131689509;
        public static int permission_message = 2131689627;
        public static int permission_title = 2131689628;
        public static int shortcut_nova_despesa = 2131689633;
        public static int shortcut_nova_despesa_long = 2131689634;
        public static int shortcut_testar_notificacao = 2131689635;
        public static int shortcut_testar_notificacao_long = 2131689636;
    }

    public static final class style {
        private style() {}
        public static int Theme_CylaVio = 2131755553;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131886080;
        public static int shortcuts = 2131886081;
    }
}
