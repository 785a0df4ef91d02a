package br.com.velririx.m3u;

public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int velririx_icon_background = 0x7f030002;
    }

    public static final class drawable {
        private drawable() {}
        public static int velririx_logo = 0x7f050001;
        public static int ic_launcher_foreground = 0x7f050059;
        public static int ic_whatsapp_support = 0x7f05005a;
        public static int tv_banner = 0x7f050068;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0a0000;
    }

    public static final class style {
        private style() {}
        public static int Theme_VelriRix = 0x7f0d0029;
    }
}
