package local.codex.carlifeprobe;

/** Build-friendly resource ids for the CarLife projection shell. */
public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int lg_white = 0x7F030015;
        public static int lg_text = 0x7F030014;
        public static int lg_secondary = 0x7F030012;
        public static int lg_outline = 0x7F03000D;
        public static int lg_button = 0x7F030007;
        public static int lg_main = 0x7F03000B;
        public static int lg_music = 0x7F03000C;
        public static int lg_car = 0x7F030008;
        public static int lg_phone = 0x7F03000E;
        public static int lg_adb = 0x7F030002;
        public static int lg_green = 0x7F03000A;
        public static int lg_purple = 0x7F030010;
        public static int lg_blue = 0x7F030006;
        public static int lg_pink = 0x7F03000F;
        public static int lg_android = 0x7F030003;
        public static int lg_badge_top = 0x7F030005;
        public static int lg_badge_bottom = 0x7F030004;
        public static int lg_focus = 0x7F030009;
        public static int lg_status = 0x7F030013;
        public static int lg_ripple = 0x7F030011;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int lg_card_corner = 0x7F040009;
        public static int lg_card_elevation = 0x7F04000A;
        public static int lg_button_corner = 0x7F040008;
        public static int lg_badge_corner = 0x7F040007;
        public static int lg_outline_width = 0x7F04000B;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int launcher_icon = 0x7F050021;
        public static int lg_wallpaper_1024x600 = 0x7F050022;
        public static int bg_lg_main = 0x7F050004;
        public static int ripple_lg_main = 0x7F050032;
        public static int bg_lg_music = 0x7F050005;
        public static int ripple_lg_music = 0x7F050033;
        public static int bg_lg_car = 0x7F050002;
        public static int ripple_lg_car = 0x7F050031;
        public static int bg_lg_phone = 0x7F050006;
        public static int ripple_lg_phone = 0x7F050034;
        public static int bg_lg_adb = 0x7F050000;
        public static int ripple_lg_adb = 0x7F05002F;
        public static int bg_lg_button = 0x7F050001;
        public static int ripple_lg_button = 0x7F050030;
        public static int bg_lg_status_dot = 0x7F050007;
        public static int bg_lg_carlife_badge = 0x7F050003;
        public static int ic_lg_apps = 0x7F050011;
        public static int ic_lg_music = 0x7F050016;
        public static int ic_lg_carlife = 0x7F050014;
        public static int ic_lg_android = 0x7F050010;
        public static int ic_lg_bluetooth = 0x7F050012;
        public static int ic_lg_terminal = 0x7F050018;
        public static int ic_lg_wallpaper = 0x7F050019;
        public static int ic_lg_car = 0x7F050013;
        public static int ic_lg_home = 0x7F050015;
        public static int ic_lg_open_external = 0x7F050017;
        public static int ic_back = 0x7F050008;
        public static int ic_restore = 0x7F050020;
        public static int ic_music_back = 0x7F05001A;
        public static int ic_music_play = 0x7F05001E;
        public static int ic_music_pause = 0x7F05001D;
        public static int ic_music_next = 0x7F05001C;
        public static int ic_music_bluetooth = 0x7F05001B;
        public static int ic_music_previous = 0x7F05001F;
        public static int ic_bt_search = 0x7F05000E;
        public static int ic_bt_phone = 0x7F05000B;
        public static int ic_bt_play = 0x7F05000C;
        public static int ic_bt_pause = 0x7F05000A;
        public static int ic_bt_next = 0x7F050009;
        public static int ic_bt_previous = 0x7F05000D;
    }

    public static final class id {
        private id() {
        }

        public static int home_apps = 0x7F06002B;
        public static int home_projection = 0x7F06002D;
        public static int home_music = 0x7F06002C;
        public static int home_settings = 0x7F06002E;
        public static int settings_management = 0x7F06003E;
        public static int music_play = 0x7F060036;
        public static int music_previous = 0x7F060037;
        public static int music_next = 0x7F060035;
    }

    public static final class style {
        private style() {
        }

        public static int CarLauncherBaseTheme = 0x7F0A0000;
        public static int CarLauncherTheme = 0x7F0A0001;
    }

    public static final class xml {
        private xml() {
        }

        public static int compat_files = 0x7F0C0000;
    }

    public static final class bool {
        private bool() {
        }

        public static int enable_shizuku = 0x7F020000;
    }
}
