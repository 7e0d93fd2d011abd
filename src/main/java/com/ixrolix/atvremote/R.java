package com.ixrolix.atvremote;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f040006;
        public static int ic_launcher_foreground = 0x7f040007;
        public static int ic_stat_remote = 0x7f040008;
        public static int ic_w_back = 0x7f040009;
        public static int ic_w_mute = 0x7f04000a;
        public static int ic_w_playpause = 0x7f04000b;
        public static int ic_w_tv = 0x7f04000c;
        public static int widget_bg = 0x7f04001a;
    }

    public static final class id {
        private id() {}

        public static int widget_back = 0x7f050057;
        public static int widget_mute = 0x7f050058;
        public static int widget_play = 0x7f050059;
        public static int widget_root = 0x7f05005a;
        public static int widget_tv = 0x7f05005b;
    }

    public static final class layout {
        private layout() {}

        public static int widget_remote = 0x7f070009;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f090001;
        public static int widget_description = 0x7f090057;
    }

    public static final class style {
        private style() {}

        public static int Theme_ATVRemote = 0x7f0a000a;
    }

    public static final class xml {
        private xml() {}

        public static int widget_remote_info = 0x7f0c0000;
    }
}
