package androidx.core;

public final class R {
    
    public static final class attr {
        public static final int alpha = 2130772178;
        public static final int font = 2130772213;
        public static final int fontProviderAuthority = 2130772206;
        public static final int fontProviderCerts = 2130772209;
        public static final int fontProviderFetchStrategy = 2130772210;
        public static final int fontProviderFetchTimeout = 2130772211;
        public static final int fontProviderPackage = 2130772207;
        public static final int fontProviderQuery = 2130772208;
        public static final int fontStyle = 2130772212;
        public static final int fontVariationSettings = 2130772215;
        public static final int fontWeight = 2130772214;
        public static final int ttcIndex = 2130772216;
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131558400;
        public static final int notification_icon_bg_color = 2131558538;
        public static final int ripple_material_light = 2131558549;
        public static final int secondary_text_default_material_light = 2131558551;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131296372;
        public static final int compat_button_inset_vertical_material = 2131296373;
        public static final int compat_button_padding_horizontal_material = 2131296374;
        public static final int compat_button_padding_vertical_material = 2131296375;
        public static final int compat_control_corner_material = 2131296376;
        public static final int compat_notification_large_icon_max_height = 2131296377;
        public static final int compat_notification_large_icon_max_width = 2131296378;
        public static final int notification_action_icon_size = 2131296449;
        public static final int notification_action_text_size = 2131296450;
        public static final int notification_big_circle_margin = 2131296451;
        public static final int notification_content_margin_start = 2131296284;
        public static final int notification_large_icon_height = 2131296452;
        public static final int notification_large_icon_width = 2131296453;
        public static final int notification_main_column_padding_top = 2131296285;
        public static final int notification_media_narrow_margin = 2131296286;
        public static final int notification_right_icon_size = 2131296454;
        public static final int notification_right_side_padding_top = 2131296282;
        public static final int notification_small_icon_background_padding = 2131296455;
        public static final int notification_small_icon_size_as_large = 2131296456;
        public static final int notification_subtext_size = 2131296457;
        public static final int notification_top_pad = 2131296458;
        public static final int notification_top_pad_large_text = 2131296459;
    }

    public static final class drawable {
        public static final int notification_action_background = 2130837712;
        public static final int notification_bg = 2130837713;
        public static final int notification_bg_low = 2130837714;
        public static final int notification_bg_low_normal = 2130837715;
        public static final int notification_bg_low_pressed = 2130837716;
        public static final int notification_bg_normal = 2130837717;
        public static final int notification_bg_normal_pressed = 2130837718;
        public static final int notification_icon_background = 2130837719;
        public static final int notification_template_icon_bg = 2130837726;
        public static final int notification_template_icon_low_bg = 2130837727;
        public static final int notification_tile_bg = 2130837720;
        public static final int notify_panel_notification_icon_bg = 2130837721;
    }

    public static final class id {
        public static final int action_container = 2131624306;
        public static final int action_divider = 2131624313;
        public static final int action_image = 2131624307;
        public static final int action_text = 2131624308;
        public static final int actions = 2131624322;
        public static final int async = 2131624009;
        public static final int blocking = 2131624010;
        public static final int chronometer = 2131624318;
        public static final int forever = 2131624011;
        public static final int icon = 2131624054;
        public static final int icon_group = 2131624323;
        public static final int info = 2131624319;
        public static final int italic = 2131624012;
        public static final int line1 = 2131623943;
        public static final int line3 = 2131623944;
        public static final int normal = 2131623968;
        public static final int notification_background = 2131624320;
        public static final int notification_main_column = 2131624315;
        public static final int notification_main_column_container = 2131624314;
        public static final int right_icon = 2131624321;
        public static final int right_side = 2131624316;
        public static final int tag_transition_group = 2131623952;
        public static final int tag_unhandled_key_event_manager = 2131623953;
        public static final int tag_unhandled_key_listeners = 2131623954;
        public static final int text = 2131623955;
        public static final int text2 = 2131623956;
        public static final int time = 2131624317;
        public static final int title = 2131623959;
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131492880;
    }

    public static final class layout {
        public static final int notification_action = 2130903155;
        public static final int notification_action_tombstone = 2130903156;
        public static final int notification_template_custom_big = 2130903163;
        public static final int notification_template_icon_group = 2130903164;
        public static final int notification_template_part_chronometer = 2130903168;
        public static final int notification_template_part_time = 2130903169;
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131165253;
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131361958;
        public static final int TextAppearance_Compat_Notification_Info = 2131361959;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131362123;
        public static final int TextAppearance_Compat_Notification_Time = 2131361962;
        public static final int TextAppearance_Compat_Notification_Title = 2131361964;
        public static final int Widget_Compat_NotificationActionContainer = 2131361966;
        public static final int Widget_Compat_NotificationActionText = 2131361967;
    }

    public static final class styleable {
        public static final int[] ColorStateListItem = new int[]{16843173, 16843551, 2130772178};
        public static final int ColorStateListItem_alpha = 2;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int[] FontFamily = new int[]{2130772206, 2130772207, 2130772208, 2130772209, 2130772210, 2130772211};
        public static final int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130772212, 2130772213, 2130772214, 2130772215, 2130772216};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 6;
        public static final int FontFamilyFont_fontStyle = 5;
        public static final int FontFamilyFont_fontVariationSettings = 8;
        public static final int FontFamilyFont_fontWeight = 7;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int FontFamily_fontProviderFetchTimeout = 5;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;
        public static final int[] GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int[] GradientColorItem = new int[]{16843173, 16844052};
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;
    }
}
