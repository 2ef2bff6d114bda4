package com.elvator.support;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int bb_icon_left = 0x7f030054;
        public static final int bb_icon_right = 0x7f030055;
        public static final int bb_roundedCorners = 0x7f030056;
        public static final int bb_size = 0x7f030057;
        public static final int bb_text_alignment = 0x7f030058;
        public static final int bb_text_gravity = 0x7f030059;
        public static final int bb_type = 0x7f03005a;
        public static final int bct_image = 0x7f03005b;
        public static final int bct_minimal = 0x7f03005c;
        public static final int bct_size = 0x7f03005d;
        public static final int be_roundedCorners = 0x7f03005e;
        public static final int be_state = 0x7f03005f;
        public static final int bt_height = 0x7f030080;
        public static final int bt_image = 0x7f030081;
        public static final int bt_inside_padding = 0x7f030082;
        public static final int bt_roundedCorners = 0x7f030083;
        public static final int bt_width = 0x7f030084;
        public static final int fa_icon = 0x7f030183;

        private attr() {
        }
    }

    public static final class string {
        public static final int app_name = 0x7f11015e;
        public static final int day = 0x7f110263;
        public static final int finish = 0x7f1102ff;
        public static final int format_input_max = 0x7f110302;
        public static final int format_input_prefix = 0x7f110303;
        public static final int format_input_remain = 0x7f110304;
        public static final int item_about_faq = 0x7f110328;
        public static final int item_about_history = 0x7f110329;
        public static final int item_about_permission = 0x7f11032a;

        public static final int item_about_version = 0x7f11032b;
        public static final int item_backup = 0x7f11032c;
        public static final int item_list_sync_manage = 0x7f11032d;
        public static final int item_recover = 0x7f11032e;
        public static final int left_fling = 0x7f110338;
        public static final int left_fling_edit = 0x7f110339;
        public static final int list_item_voice_effect = 0x7f11033b;
        public static final int list_item_voice_effect_prompt = 0x7f11033c;
        public static final int list_item_voice_numberic = 0x7f11033d;
        public static final int list_item_voice_numberic_prompt = 0x7f11033e;
        public static final int list_item_voice_pitch = 0x7f11033f;
        public static final int list_item_voice_role = 0x7f110340;

        public static final int list_item_voice_role_prompt = 0x7f110341;
        public static final int list_item_voice_speed = 0x7f110342;
        public static final int list_item_voice_style = 0x7f110343;
        public static final int list_item_voice_style_prompt = 0x7f110344;
        public static final int list_item_voice_volume = 0x7f110345;
        public static final int list_item_voice_word = 0x7f110346;
        public static final int list_item_voice_word_prompt = 0x7f110347;
        public static final int month = 0x7f110387;
        public static final int right_fling = 0x7f110465;

        public static final int welcome = 0x7f110596;
        public static final int year = 0x7f110598;

        private string() {
        }
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f120008;
        public static final int AppTheme = 0x7f120009;

        private style() {
        }
    }

    public static final class styleable {
        public static final int BootstrapButton_android_enabled = 0x00000000;
        public static final int BootstrapButton_android_layout_weight = 0x00000004;

        public static final int BootstrapButton_android_layout_width = 0x00000002;

        public static final int BootstrapButton_android_text = 0x00000003;

        public static final int BootstrapButton_android_textSize = 0x00000001;
        public static final int BootstrapButton_bb_icon_left = 0x00000005;
        public static final int BootstrapButton_bb_icon_right = 0x00000006;

        public static final int BootstrapButton_bb_roundedCorners = 0x00000007;

        public static final int BootstrapButton_bb_size = 0x00000008;

        public static final int BootstrapButton_bb_text_alignment = 0x00000009;

        public static final int BootstrapButton_bb_text_gravity = 0x0000000a;

        public static final int BootstrapButton_bb_type = 0x0000000b;

        public static final int BootstrapCircleThumbnail_android_text = 0x00000000;

        public static final int BootstrapCircleThumbnail_bct_image = 0x00000001;

        public static final int BootstrapCircleThumbnail_bct_minimal = 0x00000002;

        public static final int BootstrapCircleThumbnail_bct_size = 0x00000003;
        public static final int BootstrapEditText_android_enabled = 0x00000000;
        public static final int BootstrapEditText_android_hint = 0x00000003;
        public static final int BootstrapEditText_android_text = 0x00000002;
        public static final int BootstrapEditText_android_textSize = 0x00000001;
        public static final int BootstrapEditText_be_roundedCorners = 0x00000004;
        public static final int BootstrapEditText_be_state = 0x00000005;
        public static final int BootstrapThumbnail_android_text = 0x00000000;
        public static final int BootstrapThumbnail_bt_height = 0x00000001;
        public static final int BootstrapThumbnail_bt_image = 0x00000002;
        public static final int BootstrapThumbnail_bt_inside_padding = 0x00000003;
        public static final int BootstrapThumbnail_bt_roundedCorners = 0x00000004;

        public static final int BootstrapThumbnail_bt_width = 0x00000005;
        public static final int FontAwesomeText_fa_icon = 0x00000000;

        public static final int[] BootstrapButton = {
                android.R.attr.enabled, android.R.attr.textSize,
                android.R.attr.layout_width, android.R.attr.text,
                android.R.attr.layout_weight, R.attr.bb_icon_left,
                R.attr.bb_icon_right, R.attr.bb_roundedCorners, R.attr.bb_size,
                R.attr.bb_text_alignment, R.attr.bb_text_gravity,
                R.attr.bb_type
        };
        public static final int[] BootstrapCircleThumbnail = {
                android.R.attr.text, R.attr.bct_image, R.attr.bct_minimal,
                R.attr.bct_size
        };
        public static final int[] BootstrapEditText = {
                android.R.attr.enabled, android.R.attr.textSize,
                android.R.attr.text, android.R.attr.hint, R.attr.be_roundedCorners,
                R.attr.be_state
        };

        public static final int[] BootstrapThumbnail = {
                android.R.attr.text, R.attr.bt_height, R.attr.bt_image,
                R.attr.bt_inside_padding, R.attr.bt_roundedCorners,
                R.attr.bt_width
        };

        public static final int[] FontAwesomeText = {
                R.attr.fa_icon
        };

        private styleable() {
        }
    }

    public static final class id {
        public static final int RelativeLayout = 0x7f080008;
        public static final int RelativeLayout1 = 0x7f080009;
        public static final int action_layout = 0x7f080055;
        public static final int bt_agree = 0x7f0800a3;
        public static final int bt_disagree = 0x7f0800a4;
        public static final int btn_left = 0x7f0800a5;

        public static final int btn_right = 0x7f0800a6;
        public static final int day = 0x7f0800db;
        public static final int divider = 0x7f0800f1;
        public static final int headline = 0x7f080131;
        public static final int icon = 0x7f080138;
        public static final int imageView = 0x7f080142;
        public static final int layout = 0x7f080189;
        public static final int list = 0x7f080193;
        public static final int month = 0x7f0801c6;
        public static final int name = 0x7f0801f0;
        public static final int textView1 = 0x7f0802c0;
        public static final int title = 0x7f0802d1;
        public static final int tv_app_name = 0x7f0802f1;
        public static final int tv_privatepolicy = 0x7f080318;
        public static final int webview = 0x7f080347;
        public static final int welcomeinfo = 0x7f080348;
        public static final int year = 0x7f080351;

        private id() {
        }
    }

    public static final class xml {
        public static final int provider_paths = 0x7f140005;

        private xml() {
        }
    }

    public static final class layout {
        public static final int activity_titled = 0x7f0b0020;
        public static final int dialog_confirm = 0x7f0b0058;
        public static final int dialog_date = 0x7f0b0059;

        public static final int dialog_input = 0x7f0b005a;

        public static final int dialog_num_picker = 0x7f0b005c;
        public static final int dialog_privatepolicy = 0x7f0b005d;
        public static final int web = 0x7f0b00d7;

        private layout() {
        }
    }

    public static final class drawable {
        public static final int btn_left = 0x7f070093;
        public static final int btn_right = 0x7f070098;

        public static final int fling_left = 0x7f0700ad;
        public static final int fling_left_ = 0x7f0700ae;
        public static final int fling_left_pressed = 0x7f0700af;
        public static final int fling_right = 0x7f0700b0;
        public static final int fling_right_pressed = 0x7f0700b1;
        public static final int ic_launcher = 0x7f0700c6;
        public static final int ic_menu_help = 0x7f0700ca;

        private drawable() {
        }
    }

    public static final class color {
        public static final int blue = 0x7f050034;
        public static final int opaque_black = 0x7f050102;

        private color() {
        }
    }
}
