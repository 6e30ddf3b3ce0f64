package com.zalvanix.android;

public final class R {
    public static final class attr {
        public static final int confirm_logout=0x7f01000c;
        public static final int fetch_user_info=0x7f01000d;
        public static final int login_text=0x7f01000e;
        public static final int logout_text=0x7f01000f;
        public static final int is_cropped=0x7f010011;
        public static final int preset_size=0x7f010010;
        public static final int results_limit=0x7f010009;
        public static final int search_text=0x7f01000a;
        public static final int show_search_box=0x7f01000b;
        public static final int multi_select=0x7f010007;
        public static final int done_button_background=0x7f010006;
        public static final int done_button_text=0x7f010004;
        public static final int title_bar_background=0x7f010005;
        public static final int title_text=0x7f010003;
        public static final int show_title_bar=0x7f010002;
        public static final int extra_fields=0x7f010001;
        public static final int show_pictures=0x7f010000;
        public static final int radius_in_meters=0x7f010008;
    }
    public static final class color {
        public static final int com_facebook_blue=0x7f080002;
        public static final int com_facebook_loginview_text_color=0x7f080006;
        /**
         * Picker
         */
        public static final int com_facebook_picker_search_bar_background=0x7f080000;
        public static final int com_facebook_picker_search_bar_text=0x7f080001;
        /** Colors for usersettingsfragment
         */
        public static final int com_facebook_usersettingsfragment_connected_shadow_color=0x7f080004;
        public static final int com_facebook_usersettingsfragment_connected_text_color=0x7f080003;
        public static final int com_facebook_usersettingsfragment_not_connected_text_color=0x7f080005;
    }
    public static final class dimen {
        /**
         * Default login view values
         */
        public static final int com_facebook_loginview_compound_drawable_padding=0x7f070008;
        public static final int com_facebook_loginview_padding_bottom=0x7f070007;
        public static final int com_facebook_loginview_padding_left=0x7f070004;
        public static final int com_facebook_loginview_padding_right=0x7f070005;
        public static final int com_facebook_loginview_padding_top=0x7f070006;
        public static final int com_facebook_loginview_text_size=0x7f070009;
        public static final int com_facebook_picker_divider_width=0x7f070001;
        /**
         * Picker
         */
        public static final int com_facebook_picker_place_image_size=0x7f070000;

        /* size for the profile picture view preset sizes.
         */
        public static final int com_facebook_profilepictureview_preset_size_large=0x7f07000c;
        public static final int com_facebook_profilepictureview_preset_size_normal=0x7f07000b;
        public static final int com_facebook_profilepictureview_preset_size_small=0x7f07000a;
        /** Dimensions for usersettingsfragment
         */
        public static final int com_facebook_usersettingsfragment_profile_picture_height=0x7f070003;
        public static final int com_facebook_usersettingsfragment_profile_picture_width=0x7f070002;
    }
    public static final class drawable {
        public static final int add_icon=0x7f020000;
        public static final int bg_bar=0x7f020001;
        public static final int button_rounded_corners=0x7f020002;
        public static final int com_facebook_button_blue=0x7f020003;
        public static final int com_facebook_button_blue_focused=0x7f020004;
        public static final int com_facebook_button_blue_normal=0x7f020005;
        public static final int com_facebook_button_blue_pressed=0x7f020006;
        public static final int com_facebook_button_check=0x7f020007;
        public static final int com_facebook_button_check_off=0x7f020008;
        public static final int com_facebook_button_check_on=0x7f020009;
        public static final int com_facebook_button_grey_focused=0x7f02000a;
        public static final int com_facebook_button_grey_normal=0x7f02000b;
        public static final int com_facebook_button_grey_pressed=0x7f02000c;
        public static final int com_facebook_close=0x7f02000d;
        public static final int com_facebook_inverse_icon=0x7f02000e;
        public static final int com_facebook_list_divider=0x7f02000f;
        public static final int com_facebook_list_section_header_background=0x7f020010;
        public static final int com_facebook_loginbutton_silver=0x7f020011;
        public static final int com_facebook_logo=0x7f020012;
        public static final int com_facebook_picker_default_separator_color=0x7f02003b;
        public static final int com_facebook_picker_item_background=0x7f020013;
        public static final int com_facebook_picker_list_focused=0x7f020014;
        public static final int com_facebook_picker_list_longpressed=0x7f020015;
        public static final int com_facebook_picker_list_pressed=0x7f020016;
        public static final int com_facebook_picker_list_selector=0x7f020017;
        public static final int com_facebook_picker_list_selector_background_transition=0x7f020018;
        public static final int com_facebook_picker_list_selector_disabled=0x7f020019;
        public static final int com_facebook_picker_magnifier=0x7f02001a;
        public static final int com_facebook_picker_top_button=0x7f02001b;
        public static final int com_facebook_place_default_icon=0x7f02001c;
        public static final int com_facebook_profile_default_icon=0x7f02001d;
        public static final int com_facebook_profile_picture_blank_portrait=0x7f02001e;
        public static final int com_facebook_profile_picture_blank_square=0x7f02001f;
        public static final int com_facebook_top_background=0x7f020020;
        public static final int com_facebook_top_button=0x7f020021;
        public static final int com_facebook_usersettingsfragment_background_gradient=0x7f020022;
        public static final int custom_button=0x7f020023;
        public static final int fb_logo=0x7f020024;
        public static final int ic_launcher=0x7f020025;
        public static final int icon=0x7f020026;
        public static final int icon_download=0x7f020027;
        public static final int icon_info=0x7f020028;
        public static final int icon_left_white30=0x7f020029;
        public static final int icon_media=0x7f02002a;
        public static final int icon_mode=0x7f02002b;
        public static final int icon_mymedia=0x7f02002c;
        public static final int icon_online_lib=0x7f02002d;
        public static final int icon_pause=0x7f02002e;
        public static final int icon_play=0x7f02002f;
        public static final int icon_refresh=0x7f020030;
        public static final int icon_rewind=0x7f020031;
        public static final int im360_256x256=0x7f020032;
        public static final int im360logo=0x7f020033;
        public static final int im360logo_basic=0x7f020034;
        public static final int im360logo_basic_40x40=0x7f020035;
        public static final int mail_logo=0x7f020036;
        public static final int pause=0x7f020037;
        public static final int play=0x7f020038;
        public static final int rewindtostart=0x7f020039;
        public static final int twitter_logo_blue=0x7f02003a;
    }
    public static final class id {
        public static final int FrameLayout_PlayVideo=0x7f06003f;
        public static final int GridView01=0x7f06003c;
        public static final int TableLayoutChannelBrowserHeader=0x7f060038;
        public static final int TableLayoutDownloadView=0x7f060027;
        public static final int TableLayout_Bottom_Play_Controls=0x7f060044;
        public static final int TableLayout_Webview_header=0x7f06002b;
        public static final int TableLayout_social_header=0x7f060049;
        public static final int TableLayout_twitter_header=0x7f060053;
        public static final int TableRow02=0x7f06002c;
        public static final int TableRowChannelBrowser1=0x7f060039;
        public static final int TableRowDownloadView=0x7f060028;
        public static final int TableRow_social=0x7f06004a;
        public static final int TableRow_twitter=0x7f060054;
        public static final int aboutImageView=0x7f060003;
        public static final int aboutTextLayout=0x7f060004;
        public static final int backButton=0x7f06002d;
        public static final int buttonAddNewDownload=0x7f060029;
        public static final int buttonBackChannel=0x7f06003a;
        public static final int buttonLine=0x7f060025;
        public static final int com_facebook_login_activity_progress_bar=0x7f06000e;
        public static final int com_facebook_picker_activity_circle=0x7f06000d;
        public static final int com_facebook_picker_checkbox=0x7f060010;
        public static final int com_facebook_picker_checkbox_stub=0x7f060014;
        public static final int com_facebook_picker_divider=0x7f060018;
        public static final int com_facebook_picker_done_button=0x7f060017;
        public static final int com_facebook_picker_image=0x7f060011;
        public static final int com_facebook_picker_list_section_header=0x7f060015;
        public static final int com_facebook_picker_list_view=0x7f06000c;
        public static final int com_facebook_picker_profile_pic_stub=0x7f060012;
        public static final int com_facebook_picker_row_activity_circle=0x7f06000f;
        public static final int com_facebook_picker_search_text=0x7f06001d;
        public static final int com_facebook_picker_title=0x7f060013;
        public static final int com_facebook_picker_title_bar=0x7f06001a;
        public static final int com_facebook_picker_title_bar_stub=0x7f060019;
        public static final int com_facebook_picker_top_bar=0x7f060016;
        public static final int com_facebook_search_bar_view=0x7f06001c;
        public static final int com_facebook_usersettingsfragment_login_button=0x7f060020;
        public static final int com_facebook_usersettingsfragment_logo_image=0x7f06001e;
        public static final int com_facebook_usersettingsfragment_profile_name=0x7f06001f;
        public static final int custom_url=0x7f06005b;
        public static final int downloadlistview=0x7f060026;
        public static final int editTextAlertInput=0x7f06000b;
        public static final int emptylayout1=0x7f06003d;
        public static final int fragment_container=0x7f060034;
        public static final int greeting=0x7f060030;
        public static final int iconLine=0x7f060024;
        public static final int icon_image=0x7f060036;
        public static final int icon_text=0x7f060037;
        public static final int imageView1=0x7f06002e;
        public static final int large=0x7f060002;
        public static final int layout_root=0x7f060009;
        public static final int lineItem=0x7f060021;
        public static final int login=0x7f060058;
        public static final int login_button=0x7f06002f;
        public static final int main_ui_container=0x7f06002a;
        public static final int normal=0x7f060001;
        public static final int picker_subtitle=0x7f06001b;
        public static final int postStatusUpdateButton=0x7f060033;
        public static final int profilePicture=0x7f060031;
        public static final int progressLine=0x7f060022;
        public static final int refresh_webview=0x7f06005a;
        public static final int relativeLayout1=0x7f06004c;
        public static final int sendmessage=0x7f060057;
        public static final int shareTextChoose=0x7f06004e;
        public static final int small=0x7f060000;
        public static final int socialBackButton=0x7f06004b;
        public static final int socialEmailButton=0x7f060052;
        public static final int socialFacebookButton=0x7f060050;
        public static final int socialTwitterButton=0x7f060051;
        public static final int social_buttons=0x7f06004f;
        public static final int social_title=0x7f06004d;
        public static final int textLine=0x7f060023;
        public static final int textPostDesc=0x7f060032;
        public static final int textViewChannelHeader=0x7f06003b;
        public static final int textViewSubmitIssue=0x7f060008;
        public static final int textViewTradeMark=0x7f060006;
        public static final int textViewVersion=0x7f060005;
        public static final int textViewWebSite=0x7f060007;
        public static final int textview2=0x7f06003e;
        public static final int textviewAlertText=0x7f06000a;
        public static final int twitterBackButton=0x7f060055;
        public static final int twitter_editText=0x7f060056;
        public static final int videoBackButton=0x7f060041;
        public static final int videoButtonMode=0x7f060042;
        public static final int videoButtonPause=0x7f060046;
        public static final int videoButtonRewind=0x7f060045;
        public static final int videoLogoImageView=0x7f060048;
        public static final int videoSeekBar=0x7f060047;
        public static final int videoShareButton=0x7f060043;
        public static final int videoTableLayout_top_header=0x7f060040;
        public static final int webview=0x7f060059;
        public static final int widget44=0x7f060035;
    }
    public static final class layout {
        public static final int aboutview=0x7f030000;
        public static final int alert_dialog_text_entry=0x7f030001;
        public static final int com_facebook_friendpickerfragment=0x7f030002;
        public static final int com_facebook_login_activity_layout=0x7f030003;
        public static final int com_facebook_picker_activity_circle_row=0x7f030004;
        public static final int com_facebook_picker_checkbox=0x7f030005;
        public static final int com_facebook_picker_image=0x7f030006;
        public static final int com_facebook_picker_list_row=0x7f030007;
        public static final int com_facebook_picker_list_section_header=0x7f030008;
        public static final int com_facebook_picker_search_box=0x7f030009;
        public static final int com_facebook_picker_title_bar=0x7f03000a;
        public static final int com_facebook_picker_title_bar_stub=0x7f03000b;
        public static final int com_facebook_placepickerfragment=0x7f03000c;
        public static final int com_facebook_placepickerfragment_list_row=0x7f03000d;
        public static final int com_facebook_search_bar_layout=0x7f03000e;
        public static final int com_facebook_usersettingsfragment=0x7f03000f;
        public static final int download_item_adapter=0x7f030010;
        public static final int downloadview=0x7f030011;
        public static final int facebook_view=0x7f030012;
        public static final int grid_thumb=0x7f030013;
        public static final int gridview=0x7f030014;
        public static final int icon=0x7f030015;
        public static final int main=0x7f030016;
        public static final int playvideo=0x7f030017;
        public static final int social_screen=0x7f030018;
        public static final int twitter_view=0x7f030019;
        public static final int twitter_webview=0x7f03001a;
    }
    public static final class menu {
        public static final int channelbrowseroptions=0x7f0a0000;
        public static final int downloadoptions=0x7f0a0001;
    }
    public static final class string {
        public static final int app_id=0x7f05001a;
        public static final int app_name=0x7f050000;
        public static final int com_facebook_choose_friends=0x7f050010;
        public static final int com_facebook_dialogloginactivity_ok_button=0x7f050001;
        public static final int com_facebook_internet_permission_error_message=0x7f050014;
        public static final int com_facebook_internet_permission_error_title=0x7f050013;
        public static final int com_facebook_loading=0x7f050012;
        public static final int com_facebook_loginview_cancel_action=0x7f050007;
        public static final int com_facebook_loginview_log_in_button=0x7f050003;
        public static final int com_facebook_loginview_log_out_action=0x7f050006;
        public static final int com_facebook_loginview_log_out_button=0x7f050002;
        public static final int com_facebook_loginview_logged_in_as=0x7f050004;
        public static final int com_facebook_loginview_logged_in_using_facebook=0x7f050005;
        public static final int com_facebook_logo_content_description=0x7f050008;
        public static final int com_facebook_nearby=0x7f050011;
        public static final int com_facebook_picker_done_button_text=0x7f05000f;
        public static final int com_facebook_placepicker_subtitle_catetory_only_format=0x7f05000d;
        public static final int com_facebook_placepicker_subtitle_format=0x7f05000c;
        public static final int com_facebook_placepicker_subtitle_were_here_only_format=0x7f05000e;
        public static final int com_facebook_requesterror_password_changed=0x7f050017;
        public static final int com_facebook_requesterror_permissions=0x7f050019;
        public static final int com_facebook_requesterror_reconnect=0x7f050018;
        public static final int com_facebook_requesterror_relogin=0x7f050016;
        public static final int com_facebook_requesterror_web_login=0x7f050015;
        public static final int com_facebook_usersettingsfragment_log_in_button=0x7f050009;
        public static final int com_facebook_usersettingsfragment_logged_in=0x7f05000a;
        public static final int com_facebook_usersettingsfragment_not_logged_in=0x7f05000b;
    }
    public static final class style {
        public static final int com_facebook_loginview_default_style=0x7f090000;
        public static final int com_facebook_loginview_silver_style=0x7f090001;
    }
    public static final class styleable {
        public static final int[] com_facebook_friend_picker_fragment = {
            R.attr.multi_select
        };

        public static final int com_facebook_friend_picker_fragment_multi_select=0;

        public static final int[] com_facebook_login_view = {
            R.attr.confirm_logout,
            R.attr.fetch_user_info,
            R.attr.login_text,
            R.attr.logout_text
        };

        public static final int com_facebook_login_view_confirm_logout=0;
        public static final int com_facebook_login_view_fetch_user_info=1;
        public static final int com_facebook_login_view_login_text=2;
        public static final int com_facebook_login_view_logout_text=3;

        public static final int[] com_facebook_picker_fragment = {
                R.attr.show_pictures,
                R.attr.extra_fields,
                R.attr.show_title_bar,
                R.attr.title_text,
                R.attr.done_button_text,
                R.attr.title_bar_background,
                R.attr.done_button_background
        };
        /**
         * Picker
         */
        public static final int com_facebook_picker_fragment_done_button_background=6;
        public static final int com_facebook_picker_fragment_done_button_text=4;
        public static final int com_facebook_picker_fragment_extra_fields=1;
        public static final int com_facebook_picker_fragment_show_pictures=0;
        public static final int com_facebook_picker_fragment_show_title_bar=2;
        public static final int com_facebook_picker_fragment_title_bar_background=5;
        public static final int com_facebook_picker_fragment_title_text=3;

        public static final int[] com_facebook_place_picker_fragment = {
                R.attr.radius_in_meters,
                R.attr.results_limit,
                R.attr.search_text,
                R.attr.show_search_box
        };

        public static final int com_facebook_place_picker_fragment_radius_in_meters=0;
        public static final int com_facebook_place_picker_fragment_results_limit=1;
        public static final int com_facebook_place_picker_fragment_search_text=2;
        public static final int com_facebook_place_picker_fragment_show_search_box=3;

        public static final int[] com_facebook_profile_picture_view = {
                R.attr.preset_size,
                R.attr.is_cropped
        };

        public static final int com_facebook_profile_picture_view_is_cropped=1;
        public static final int com_facebook_profile_picture_view_preset_size=0;
    }
    public static final class xml {
        public static final int background_gradient=0x7f040000;
        public static final int bg_black_gradient=0x7f040001;
        public static final int seek_bar_custom_progress=0x7f040002;
        public static final int slider_thumb_drawable=0x7f040003;
    }
}
