package com.samsung.srjo.redemption.analytics;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static final int font = 2130968810;
        public static final int fontProviderAuthority = 2130968812;
        public static final int fontProviderCerts = 2130968813;
        public static final int fontProviderFetchStrategy = 2130968814;
        public static final int fontProviderFetchTimeout = 2130968815;
        public static final int fontProviderPackage = 2130968816;
        public static final int fontProviderQuery = 2130968817;
        public static final int fontStyle = 2130968818;
        public static final int fontWeight = 2130968820;
    }


    public static final class bool {
        private bool() {
        }
        public static final int abc_action_bar_embed_tabs = 2131034112;
    }

    public static final class color {
        private color() {
        }

        public static final int notification_action_color_filter = 2131099794;
        public static final int notification_icon_bg_color = 2131099796;
        public static final int ripple_material_light = 2131099814;
        public static final int secondary_text_default_material_light = 2131099818;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int compat_button_inset_horizontal_material = 2131165287;
        public static final int compat_button_inset_vertical_material = 2131165288;
        public static final int compat_button_padding_horizontal_material = 2131165289;
        public static final int compat_button_padding_vertical_material = 2131165290;
        public static final int compat_control_corner_material = 2131165291;
        public static final int notification_action_icon_size = 2131165487;
        public static final int notification_action_text_size = 2131165488;
        public static final int notification_big_circle_margin = 2131165489;
        public static final int notification_content_margin_start = 2131165490;
        public static final int notification_large_icon_height = 2131165491;
        public static final int notification_large_icon_width = 2131165492;
        public static final int notification_main_column_padding_top = 2131165493;
        public static final int notification_media_narrow_margin = 2131165494;
        public static final int notification_right_icon_size = 2131165495;
        public static final int notification_right_side_padding_top = 2131165496;
        public static final int notification_small_icon_background_padding = 2131165497;
        public static final int notification_small_icon_size_as_large = 2131165498;
        public static final int notification_subtext_size = 2131165499;
        public static final int notification_top_pad = 2131165500;
        public static final int notification_top_pad_large_text = 2131165501;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int notification_action_background = 2131230983;
        public static final int notification_bg = 2131230984;
        public static final int notification_bg_low = 2131230985;
        public static final int notification_bg_low_normal = 2131230986;
        public static final int notification_bg_low_pressed = 2131230987;
        public static final int notification_bg_normal = 2131230988;
        public static final int notification_bg_normal_pressed = 2131230989;
        public static final int notification_icon_background = 2131230990;
        public static final int notification_template_icon_bg = 2131230991;
        public static final int notification_template_icon_low_bg = 2131230992;
        public static final int notification_tile_bg = 2131230993;
        public static final int notify_panel_notification_icon_bg = 2131230994;
    }

    public static final class id {
        private id() {
        }

        public static final int action_container = 2131296277;
        public static final int action_divider = 2131296279;
        public static final int action_image = 2131296280;
        public static final int action_text = 2131296288;
        public static final int actions = 2131296289;
        public static final int async = 2131296304;
        public static final int blocking = 2131296308;
        public static final int chronometer = 2131296345;
        public static final int forever = 2131296443;
        public static final int icon = 2131296470;
        public static final int icon_group = 2131296472;
        public static final int info = 2131296482;
        public static final int italic = 2131296486;
        public static final int line1 = 2131296517;
        public static final int line3 = 2131296518;
        public static final int normal = 2131296577;
        public static final int notification_background = 2131296578;
        public static final int notification_main_column = 2131296579;
        public static final int notification_main_column_container = 2131296580;
        public static final int right_icon = 2131296677;
        public static final int right_side = 2131296678;
        public static final int text = 2131296777;
        public static final int text2 = 2131296779;
        public static final int time = 2131296802;
        public static final int title = 2131296803;
    }

    public static final class integer {
        private integer() {
        }

        public static final int status_bar_notification_info_maxnum = 2131361828;
    }

    public static final class layout {
        private layout() {
        }

        public static final int notification_action = 2131493011;
        public static final int notification_action_tombstone = 2131493012;
        public static final int notification_template_custom_big = 2131493019;
        public static final int notification_template_icon_group = 2131493020;
        public static final int notification_template_part_chronometer = 2131493024;
        public static final int notification_template_part_time = 2131493025;
    }

    public static final class string {
        private string() {
        }

        public static final int status_bar_notification_info_overflow = 2131755631;
    }

    public static final class style {
        private style() {
        }
        public static final int TextAppearance_Compat_Notification = 2131820893;
        public static final int TextAppearance_Compat_Notification_Info = 2131820894;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131820896;
        public static final int TextAppearance_Compat_Notification_Time = 2131820899;
        public static final int TextAppearance_Compat_Notification_Title = 2131820901;
        public static final int Widget_Compat_NotificationActionContainer = 2131821070;
        public static final int Widget_Compat_NotificationActionText = 2131821071;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] FontFamily = {2130968812, 2130968813, 2130968814, 2130968815, 2130968816, 2130968817};
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968810, 2130968818, 2130968819, 2130968820, 2130969121};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
    }
}
