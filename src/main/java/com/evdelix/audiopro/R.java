package com.evdelix.audiopro;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int gc_emblem = 0x7f07009a;
        public static int gc_knob = 0x7f07009b;
        public static int gc_post_l = 0x7f07009c;
        public static int gc_post_r = 0x7f07009d;
        public static int gc_rail_bar = 0x7f07009e;
        public static int gc_rail_lip = 0x7f07009f;
        public static int gc_rail_top = 0x7f0700a0;
        public static int gc_room = 0x7f0700a1;
        public static int gc_wood_post_l = 0x7f0700a2;
        public static int gc_wood_post_r = 0x7f0700a3;
        public static int gc_wood_rail_bar = 0x7f0700a4;
        public static int gc_wood_rail_lip = 0x7f0700a5;
        public static int gc_wood_rail_top = 0x7f0700a6;
        public static int gc_wordmark = 0x7f0700a7;
        public static int ic_launcher_background = 0x7f0700b4;
        public static int ic_launcher_foreground = 0x7f0700b5;
        public static int ic_stat_ek = 0x7f0700be;
        public static int ic_stat_ek_mono = 0x7f0700bf;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class color {
        private color() {}
        public static int black = 0x7f050021;
        public static int white = 0x7f0502f3;
    }

    public static final class id {
        private id() {}
        public static int main = 0x7f0800f6;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f10001c;
    }

    public static final class style {
        private style() {}
        public static int Base_Theme_EvdeLix = 0x7f110059;
        public static int Theme_EvdeLix = 0x7f110228;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130002;
    }
}
