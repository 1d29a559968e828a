package im.bridge.kmp;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_stat_bridge = 0x7f040008;
        public static int ic_launcher_foreground = 0x7f040006;
        public static int ic_launcher_monochrome = 0x7f040007;

        private drawable() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f020004;
        public static int ic_launcher_glyph = 0x7f020005;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int bridge_file_paths = 0x7f0d0000;

        private xml() {
        }
    }
}
