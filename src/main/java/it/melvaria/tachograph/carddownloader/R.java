package it.melvaria.tachograph.carddownloader;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int arc_angle = 0x7f010000;
        public static final int arc_bottom_text = 0x7f010001;
        public static final int arc_bottom_text_size = 0x7f010002;
        public static final int arc_finished_color = 0x7f010003;
        public static final int arc_max = 0x7f010004;
        public static final int arc_progress = 0x7f010005;
        public static final int arc_stroke_width = 0x7f010006;
        public static final int arc_suffix_text = 0x7f010007;
        public static final int arc_suffix_text_padding = 0x7f010008;
        public static final int arc_suffix_text_size = 0x7f010009;
        public static final int arc_text_color = 0x7f01000a;
        public static final int arc_text_size = 0x7f01000b;
        public static final int arc_unfinished_color = 0x7f01000c;
    }

    public static final class bool {
        private bool() {}

        public static final int abc_action_bar_embed_tabs = 0x7f020000;
    }

    public static final class color {
        private color() {}

        public static final int colorAccent = 0x7f030000;
        public static final int colorPrimary = 0x7f030001;
        public static final int colorPrimaryDark = 0x7f030002;
        public static final int notification_action_color_filter = 0x7f030003;
        public static final int notification_icon_bg_color = 0x7f030004;
        public static final int notification_material_background_media_default_color = 0x7f030005;
        public static final int primary_text_default_material_dark = 0x7f030006;
        public static final int ripple_material_light = 0x7f030007;
        public static final int secondary_text_default_material_dark = 0x7f030008;
        public static final int secondary_text_default_material_light = 0x7f030009;
    }

    public static final class dimen {
        private dimen() {}

        public static final int activity_horizontal_margin = 0x7f040000;
        public static final int activity_vertical_margin = 0x7f040001;
        public static final int notification_action_icon_size = 0x7f040007;
        public static final int notification_action_text_size = 0x7f040008;
        public static final int notification_big_circle_margin = 0x7f040009;
        public static final int notification_content_margin_start = 0x7f04000a;
        public static final int notification_large_icon_height = 0x7f04000b;
        public static final int notification_large_icon_width = 0x7f04000c;
        public static final int notification_main_column_padding_top = 0x7f04000d;
        public static final int notification_media_narrow_margin = 0x7f04000e;
        public static final int notification_right_icon_size = 0x7f04000f;
        public static final int notification_right_side_padding_top = 0x7f040010;
        public static final int notification_small_icon_background_padding = 0x7f040011;
        public static final int notification_small_icon_size_as_large = 0x7f040012;
        public static final int notification_subtext_size = 0x7f040013;
        public static final int notification_top_pad = 0x7f040014;
        public static final int notification_top_pad_large_text = 0x7f040015;
    }

    public static final class drawable {
        private drawable() {}

        public static final int notification_action_background = 0x7f050000;
        public static final int notification_bg = 0x7f050001;
        public static final int notification_bg_low = 0x7f050002;
        public static final int notification_bg_low_normal = 0x7f050003;
        public static final int notification_bg_low_pressed = 0x7f050004;
        public static final int notification_bg_normal = 0x7f050005;
        public static final int notification_bg_normal_pressed = 0x7f050006;
        public static final int notification_icon_background = 0x7f050007;
        public static final int notification_template_icon_bg = 0x7f050008;
        public static final int notification_template_icon_low_bg = 0x7f050009;
        public static final int notification_tile_bg = 0x7f05000a;
        public static final int notify_panel_notification_icon_bg = 0x7f05000b;
    }

    public static final class id {
        private id() {}

        public static final int action0 = 0x7f060000;
        public static final int action_container = 0x7f060001;
        public static final int action_divider = 0x7f060002;
        public static final int action_image = 0x7f060003;
        public static final int action_text = 0x7f060004;
        public static final int actions = 0x7f060005;
        public static final int bottom = 0x7f060009;
        public static final int button_quit = 0x7f06000a;
        public static final int button_start_download = 0x7f06000b;
        public static final int cancel_action = 0x7f06000c;
        public static final int chronometer = 0x7f060010;
        public static final int end = 0x7f060013;
        public static final int end_padder = 0x7f060014;
        public static final int icon = 0x7f060019;
        public static final int icon_group = 0x7f06001a;
        public static final int info = 0x7f06001b;
        public static final int line1 = 0x7f06001e;
        public static final int line3 = 0x7f06001f;
        public static final int log_view = 0x7f060020;
        public static final int media_actions = 0x7f060021;
        public static final int none = 0x7f060022;
        public static final int normal = 0x7f060023;
        public static final int notification_background = 0x7f060024;
        public static final int notification_main_column = 0x7f060025;
        public static final int notification_main_column_container = 0x7f060026;
        public static final int progress_bar = 0x7f060027;
        public static final int progress_bar_container = 0x7f060028;
        public static final int right_icon = 0x7f06002a;
        public static final int right_side = 0x7f06002b;
        public static final int status_bar_latest_event_content = 0x7f06002d;
        public static final int text = 0x7f06002f;
        public static final int text2 = 0x7f060030;
        public static final int text_view_subtitle = 0x7f060031;
        public static final int time = 0x7f060032;
        public static final int title = 0x7f060033;
        public static final int top = 0x7f060034;
    }

    public static final class integer {
        private integer() {}

        public static final int cancel_button_image_alpha = 0x7f070000;
        public static final int status_bar_notification_info_maxnum = 0x7f070001;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_card_downloader = 0x7f080000;
        public static final int log_list_item = 0x7f080001;
        public static final int notification_action = 0x7f080002;
        public static final int notification_action_tombstone = 0x7f080003;
        public static final int notification_media_action = 0x7f080004;
        public static final int notification_media_cancel_action = 0x7f080005;
        public static final int notification_template_big_media = 0x7f080006;
        public static final int notification_template_big_media_custom = 0x7f080007;
        public static final int notification_template_big_media_narrow = 0x7f080008;
        public static final int notification_template_big_media_narrow_custom = 0x7f080009;
        public static final int notification_template_custom_big = 0x7f08000a;
        public static final int notification_template_icon_group = 0x7f08000b;
        public static final int notification_template_lines_media = 0x7f08000c;
        public static final int notification_template_media = 0x7f08000d;
        public static final int notification_template_media_custom = 0x7f08000e;
        public static final int notification_template_part_chronometer = 0x7f08000f;
        public static final int notification_template_part_time = 0x7f080010;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher = 0x7f090000;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 0x7f0a0001;
        public static final int status_bar_notification_info_overflow = 0x7f0a0003;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] ArcProgress = { 0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c };
        public static final int ArcProgress_arc_angle = 0;
        public static final int ArcProgress_arc_bottom_text = 1;
        public static final int ArcProgress_arc_bottom_text_size = 2;
        public static final int ArcProgress_arc_finished_color = 3;
        public static final int ArcProgress_arc_max = 4;
        public static final int ArcProgress_arc_progress = 5;
        public static final int ArcProgress_arc_stroke_width = 6;
        public static final int ArcProgress_arc_suffix_text = 7;
        public static final int ArcProgress_arc_suffix_text_padding = 8;
        public static final int ArcProgress_arc_suffix_text_size = 9;
        public static final int ArcProgress_arc_text_color = 10;
        public static final int ArcProgress_arc_text_size = 11;
        public static final int ArcProgress_arc_unfinished_color = 12;
    }
}
