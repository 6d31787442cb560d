package com.dalnofen.gallery;

public final class R {
    private R() {
    }

    public static final class anim {
        public static final int bottom_menu_enter = 2130771980;
        public static final int bottom_menu_exit = 2130771981;
        public static final int icon_anim_fade_in = 2130771999;
        public static final int icon_anim_fade_out = 2130772000;
        public static final int no_animation = 2130772004;
        public static final int popup_in = 2130772005;
        public static final int popup_out = 2130772006;

        private anim() {
        }
    }

    public static final class color {
        public static final int clr_000000 = 2131034160;
        public static final int divider = 2131034217;

        private color() {
        }
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131099730;
        public static final int activity_vertical_margin = 2131099731;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int bar_selector_style = 2131165271;
        public static final int camera_btn = 2131165280;
        public static final int camera_revert1 = 2131165281;
        public static final int camera_revert2 = 2131165282;
        public static final int checkbig = 2131165283;
        public static final int dialog_center_background = 2131165309;
        public static final int dialog_text_background = 2131165310;
        public static final int dialog_text_bottom_background = 2131165311;
        public static final int flash_auto = 2131165312;
        public static final int flash_off = 2131165313;
        public static final int flash_on = 2131165314;
        public static final int header_shadow = 2131165317;
        public static final int ic_ab_back = 2131165318;
        public static final int ic_ab_other = 2131165319;
        public static final int ic_ab_search = 2131165320;
        public static final int ic_arrow_drop_down = 2131165321;
        public static final int ic_close_white = 2131165332;
        public static final int ic_done = 2131165333;
        public static final int layer_shadow = 2131165349;
        public static final int list_selector = 2131165350;
        public static final int nophotos = 2131165361;
        public static final int photo_crop = 2131165375;
        public static final int photobadge = 2131165376;
        public static final int photobadge_new = 2131165377;
        public static final int photoview_placeholder = 2131165378;
        public static final int popup_fixed = 2131165379;
        public static final int search_carret = 2131165442;
        public static final int search_gif = 2131165443;
        public static final int search_web = 2131165444;
        public static final int selectphoto_large = 2131165445;
        public static final int system = 2131165446;
        public static final int tool_rotate = 2131165448;
        public static final int transparent = 2131165451;

        private drawable() {
        }
    }

    public static final class id {
        public static final int dialog_cancel = 2131230884;
        public static final int dialog_sure = 2131230885;
        public static final int dialog_text = 2131230886;
        public static final int fl_btn_panel = 2131230933;
        public static final int fl_container = 2131230934;
        public static final int iv_close = 2131230978;
        public static final int mian = 2131231003;
        public static final int view_dialog_content = 2131231236;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_gallery = 2131427356;
        public static final int dialog_layout = 2131427375;
        public static final int layout_dialog_base = 2131427380;
        public static final int layout_media_loading = 2131427381;

        private layout() {
        }
    }

    public static final class string {
        public static final int AllPhotos = 2131755009;
        public static final int AllVideo = 2131755010;
        public static final int AttachPhoto = 2131755011;
        public static final int Cancel = 2131755012;
        public static final int ClearButton = 2131755013;
        public static final int ClearSearch = 2131755014;
        public static final int Crop = 2131755015;
        public static final int MostSelect = 2131755016;
        public static final int NoPhotos = 2131755017;
        public static final int NoRecentGIFs = 2131755018;
        public static final int NoRecentPhotos = 2131755019;
        public static final int NoVideo = 2131755021;
        public static final int Of = 2131755022;
        public static final int PickerPhotos = 2131755023;
        public static final int PickerVideo = 2131755024;
        public static final int Preview = 2131755025;
        public static final int SearchGifs = 2131755026;
        public static final int SearchGifsTitle = 2131755027;
        public static final int SearchImages = 2131755028;
        public static final int SearchImagesInfo = 2131755029;
        public static final int SearchImagesTitle = 2131755030;
        public static final int Send = 2131755031;
        public static final int Set = 2131755032;
        public static final int album_read_fail = 2131755060;
        public static final int app_name = 2131755062;
        public static final int capture_video_size_in_kb = 2131755072;
        public static final int capture_video_size_in_mb = 2131755073;
        public static final int is_send_video = 2131755121;
        public static final int over_video_size_in_kb = 2131755156;
        public static final int over_video_size_in_mb = 2131755157;
        public static final int Album = 2131755008;
        public static final int NoResult = 2131755020;

        private string() {
        }
    }

    public static final class style {
        public static final int ActionBar_Transparent_TMessages_Item = 2131820544;
        public static final int Dialog = 2131820768;
        public static final int PopupAnimation = 2131820801;
        public static final int Theme_TMessages = 2131821011;
        public static final int Theme_TMessages_ListView = 2131821012;
        public static final int bottom_menu_animation = 2131821236;
        public static final int dialog_custom = 2131821237;
        public static final int sdw_79351b = 2131821238;
        public static final int sdw_white = 2131821239;
        public static final int text_15_666666_sdw = 2131821240;
        public static final int text_15_ffffff_sdw = 2131821241;
        public static final int text_16_666666 = 2131821242;
        public static final int text_18_ffffff = 2131821243;

        private style() {
        }
    }

    public static final class bool {
        public static final int isTablet = 2130968581;

        private bool() {
        }
    }
}
