package com.calrorex.npcmonitortest;

public final class R {

    private R() {
    }

    public static final class color {
        public static int auto_boss_icon_background = 0x7f020002;
        public static int black = 0x7f020003;
        public static int commercial_portrait_icon_background = 0x7f020006;
        public static int purple_200 = 0x7f020009;
        public static int purple_500 = 0x7f02000a;
        public static int purple_700 = 0x7f02000b;
        public static int teal_200 = 0x7f02000c;
        public static int teal_700 = 0x7f02000d;
        public static int white = 0x7f020010;

        private color() {
        }
    }


    public static final class drawable {
        public static int auto_boss_floating_menu = 0x7f040001;
        public static int auto_boss_icon_foreground = 0x7f040002;
        public static int auto_boss_logo = 0x7f040003;
        public static int auto_boss_logo_cutout = 0x7f040004;
        public static int auto_boss_start_background = 0x7f040005;
        public static int commercial_bamboo = 0x7f040006;
        public static int commercial_cloud = 0x7f040007;
        public static int commercial_corner = 0x7f040008;
        public static int commercial_ink_landscape = 0x7f040009;
        public static int commercial_portrait_foreground = 0x7f04000a;
        public static int commercial_portrait_launcher_art = 0x7f04000b;
        public static int commercial_portrait_mark = 0x7f04000c;
        public static int ic_launcher_background = 0x7f040013;
        public static int ic_launcher_foreground = 0x7f040014;
        public static int npc_license_background = 0x7f040022;
        public static int npc_monitor_internet_warning = 0x7f040023;
        public static int npc_monitor_start = 0x7f040024;
        public static int point_action_chevron = 0x7f040025;
        public static int point_action_popup_background = 0x7f040026;
        public static int point_action_spinner_background = 0x7f040027;
        public static int ux01_preview_background = 0x7f040028;
        public static int ux01_preview_leaves = 0x7f040029;
        public static int ux01_preview_logo = 0x7f04002a;
        public static int ux01_preview_mist_01 = 0x7f04002b;
        public static int ux01_preview_mist_02 = 0x7f04002c;
        public static int ux01_v3_background = 0x7f04002d;
        public static int ux01_v3_button_disabled = 0x7f04002e;
        public static int ux01_v3_button_normal = 0x7f04002f;
        public static int ux01_v3_button_pressed = 0x7f040030;
        public static int ux01_v3_character = 0x7f040031;
        public static int ux01_v3_field_frame = 0x7f040032;
        public static int ux01_v3_foliage = 0x7f040033;
        public static int ux01_v3_license_frame = 0x7f040034;
        public static int ux01_v3_light_rays = 0x7f040035;
        public static int ux01_v3_logo = 0x7f040036;
        public static int ux01_v3_mist_01 = 0x7f040037;
        public static int ux01_v3_mist_02 = 0x7f040038;
        public static int ux01_v3_verified = 0x7f040039;
        public static int ux01_v4_calendar = 0x7f04003a;
        public static int ux01_v4_hourglass = 0x7f04003b;
        public static int ux01_v4_info = 0x7f04003c;
        public static int ux01_v4_launch = 0x7f04003d;
        public static int ux02_button_disabled = 0x7f04003e;
        public static int ux02_button_normal = 0x7f04003f;
        public static int ux02_button_pressed = 0x7f040040;
        public static int ux02_play = 0x7f040041;
        public static int ux02_settings = 0x7f040042;

        private drawable() {
        }
    }


    public static final class id {
        public static int commercial_surface_role = 0x7f050033;

        private id() {
        }
    }


    public static final class mipmap {
        public static int commercial_portrait_launcher = 0x7f080000;
        public static int ic_launcher = 0x7f080001;
        public static int ic_launcher_foreground = 0x7f080002;
        public static int ic_launcher_round = 0x7f080003;

        private mipmap() {
        }
    }


    public static final class raw {
        public static int npc_wulin_alert = 0x7f090000;
        public static int profile_template_ky_uc_v1 = 0x7f090001;
        public static int profile_template_tai_khoi_v1 = 0x7f090002;
        public static int profile_template_tieu_ngao_v1 = 0x7f090003;

        private raw() {
        }
    }


    public static final class string {
        public static int app_name = 0x7f0a0003;

        private string() {
        }
    }


    public static final class style {
        public static int Theme_NPCMonitorTest = 0x7f0b0009;

        private style() {
        }
    }


    public static final class xml {
        public static int accessibility_service_config = 0x7f0d0000;
        public static int backup_rules = 0x7f0d0001;
        public static int data_extraction_rules = 0x7f0d0002;

        private xml() {
        }
    }

}
