package com.selvonix;

public final class R {

    public static final class attr {
    }

    public static final class drawable {
        public static final int quick_message_edit_text_shape = 2130837925;
        public static final int quick_message_shape = 2130837926;
        public static final int quick_microphone = 2130837927;
        public static final int quick_text = 2130837928;
        public static final int quick_video = 2130837929;
        public static final int quick_voicemail = 2130837930;
        public static final int quick_voicemail_shape = 2130837931;
        public static final int recent_inbound = 2130837932;
        public static final int recent_missed = 2130837933;
        public static final int recent_missed_outbound = 2130837934;
        public static final int recent_outbound = 2130837935;
        public static final int recent_received_message = 2130837936;
        public static final int recent_sent_message = 2130837937;
        public static final int recents_blue = 2130837938;
        public static final int recents_call = 2130837939;
        public static final int recents_call_pressed = 2130837940;
        public static final int recents_close_menu = 2130837941;
        public static final int recents_close_menu_pressed = 2130837942;
        public static final int recents_contact = 2130837943;
        public static final int recents_contact_pressed = 2130837944;
        public static final int recents_delete = 2130837945;
        public static final int recents_delete_pressed = 2130837946;
        public static final int recents_empty = 2130837947;
        public static final int recents_info = 2130837948;
        public static final int recents_message = 2130837949;
        public static final int recents_message_pressed = 2130837950;
        public static final int recents_more = 2130837951;
        public static final int recents_orange = 2130837952;
        public static final int recents_purple = 2130837953;
        public static final int recents_red = 2130837954;
        public static final int record_greeting_icon = 2130837955;
        public static final int recording = 2130837956;
        public static final int refresh = 2130837957;
        public static final int refresh_dark = 2130837958;
        public static final int refresh_large = 2130837959;
        public static final int refresh_white = 2130837960;
        public static final int register_shape = 2130837961;
        public static final int registration_bg = 2130837962;
        public static final int registration_button_background = 2130837963;
        public static final int registration_button_background_pressed = 2130837964;
        public static final int registration_button_disabled = 2130837965;
        public static final int registration_key_input = 2130837966;
        public static final int registration_location = 2130837967;
        public static final int registration_logo = 2130837968;
        public static final int registration_logo_shadow = 2130837969;
        public static final int registration_phone_number = 2130837970;
        public static final int registration_tick = 2130837971;
        public static final int registration_voucher = 2130837972;
        public static final int rejoin = 2130837973;
        public static final int reregistration_button_background = 2130837974;
        public static final int resend = 2130837975;
        public static final int restore_dialpad = 2130837976;
        public static final int rounded_corners = 2130837977;
        public static final int search = 2130837978;
        public static final int search_2 = 2130837979;
        public static final int search_edittext = 2130837980;
        public static final int search_pressed = 2130837981;
        public static final int search_selected = 2130837982;
        public static final int secure_call = 2130837983;
        public static final int send = 2130837984;
        public static final int send_credit = 2130837985;
        public static final int send_group_picture = 2130837986;
        public static final int send_my_picture = 2130837987;
        public static final int send_pressed = 2130837988;
        public static final int settings = 2130837989;
        public static final int settings_dark = 2130837990;
        public static final int settings_light = 2130837991;
        public static final int settings_pressed = 2130837992;
        public static final int shape = 2130837993;
        public static final int show_dialpad = 2130837994;
        public static final int show_dialpad_pressed = 2130837995;
        public static final int show_settings = 2130837996;
        public static final int social_media = 2130837997;
        public static final int splash = 2130837998;
        public static final int split_bar_error = 2130837999;
        public static final int status_bar = 2130838000;
        public static final int status_bar_light = 2130838001;
        public static final int status_bar_orange = 2130838002;
        public static final int status_bar_purple = 2130838003;
        public static final int status_bar_red = 2130838004;
        public static final int status_bar_settings = 2130838005;
        public static final int sticker_store = 2130838006;
        public static final int stream_video = 2130838007;
        public static final int tab_background_blue = 2130838008;
        public static final int tab_background_orange = 2130838009;
        public static final int tab_background_purple = 2130838010;
        public static final int tab_background_red = 2130838011;
        public static final int tab_browser_selected = 2130838012;
        public static final int tab_browser_unselected = 2130838013;
        public static final int tab_contacts_selected = 2130838014;
        public static final int tab_contacts_unselected = 2130838015;
        public static final int tab_conversations_selected = 2130838016;
        public static final int tab_conversations_unselected = 2130838017;
        public static final int tab_dialpad_call = 2130838018;
        public static final int tab_dialpad_call_pressed = 2130838019;
        public static final int tab_dialpad_delete = 2130838020;
        public static final int tab_indicator = 2130838021;
        public static final int tab_pressed = 2130838022;
        public static final int tab_recents_selected = 2130838023;
        public static final int tab_recents_unselected = 2130838024;
        public static final int tab_selected = 2130838025;
        public static final int tab_settings_gift = 2130838026;
        public static final int tab_settings_selected = 2130838027;
        public static final int tab_settings_unselected = 2130838028;
        public static final int tab_settings_warning = 2130838029;
        public static final int tab_unselected = 2130838030;
        public static final int text_background = 2130838031;
        public static final int text_edit_border = 2130838032;
        public static final int tick = 2130838033;
        public static final int tick_white = 2130838034;
        public static final int time_white = 2130838035;
        public static final int toggle_button_off = 2130838036;
        public static final int toggle_button_on = 2130838037;
        public static final int top_up = 2130838038;
        public static final int transfer_credit = 2130838039;
        public static final int transfer_credit_white = 2130838040;
        public static final int umeng_socialize_action_back = 2130838041;
        public static final int umeng_socialize_action_back_normal = 2130838042;
        public static final int umeng_socialize_action_back_selected = 2130838043;
        public static final int umeng_socialize_at_button = 2130838044;
        public static final int umeng_socialize_at_normal = 2130838045;
        public static final int umeng_socialize_at_selected = 2130838046;
        public static final int umeng_socialize_bind_bg = 2130838047;
        public static final int umeng_socialize_button_blue = 2130838048;
        public static final int umeng_socialize_button_grey = 2130838049;
        public static final int umeng_socialize_button_grey_blue = 2130838050;
        public static final int umeng_socialize_button_login = 2130838051;
        public static final int umeng_socialize_button_login_normal = 2130838052;
        public static final int umeng_socialize_button_login_pressed = 2130838053;
        public static final int umeng_socialize_button_red = 2130838054;
        public static final int umeng_socialize_button_red_blue = 2130838055;
        public static final int umeng_socialize_button_white = 2130838056;
        public static final int umeng_socialize_button_white_blue = 2130838057;
        public static final int umeng_socialize_default_avatar = 2130838058;
        public static final int umeng_socialize_douban_off = 2130838059;
        public static final int umeng_socialize_douban_on = 2130838060;
        public static final int umeng_socialize_fetch_image = 2130838061;
        public static final int umeng_socialize_follow_check = 2130838062;
        public static final int umeng_socialize_follow_off = 2130838063;
        public static final int umeng_socialize_follow_on = 2130838064;
        public static final int umeng_socialize_light_bar_bg = 2130838065;
        public static final int umeng_socialize_light_bar_bg_pad = 2130838066;
        public static final int umeng_socialize_location_ic = 2130838067;
        public static final int umeng_socialize_location_off = 2130838068;
        public static final int umeng_socialize_location_on = 2130838069;
        public static final int umeng_socialize_nav_bar_bg = 2130838070;
        public static final int umeng_socialize_nav_bar_bg_pad = 2130838071;
        public static final int umeng_socialize_oauth_check = 2130838072;
        public static final int umeng_socialize_oauth_check_off = 2130838073;
        public static final int umeng_socialize_oauth_check_on = 2130838074;
        public static final int umeng_socialize_qq_off = 2130838075;
        public static final int umeng_socialize_qq_on = 2130838076;
        public static final int umeng_socialize_qzone_off = 2130838077;
        public static final int umeng_socialize_qzone_on = 2130838078;
        public static final int umeng_socialize_refersh = 2130838079;
        public static final int umeng_socialize_renren_off = 2130838080;
        public static final int umeng_socialize_renren_on = 2130838081;
        public static final int umeng_socialize_search_icon = 2130838082;
        public static final int umeng_socialize_shape_solid_black = 2130838083;
        public static final int umeng_socialize_shape_solid_grey = 2130838084;
        public static final int umeng_socialize_share_music = 2130838085;
        public static final int umeng_socialize_share_pic = 2130838086;
        public static final int umeng_socialize_share_to_button = 2130838087;
        public static final int umeng_socialize_share_transparent_corner = 2130838088;
        public static final int umeng_socialize_share_video = 2130838089;
        public static final int umeng_socialize_shareboard_item_background = 2130838090;
        public static final int umeng_socialize_sidebar_normal = 2130838091;
        public static final int umeng_socialize_sidebar_selected = 2130838092;
        public static final int umeng_socialize_sidebar_selector = 2130838093;
        public static final int umeng_socialize_sina_off = 2130838094;
        public static final int umeng_socialize_sina_on = 2130838095;
        public static final int umeng_socialize_sms_off = 2130838096;
        public static final int umeng_socialize_sms_on = 2130838097;
        public static final int umeng_socialize_title_back_bt = 2130838098;
        public static final int umeng_socialize_title_back_bt_normal = 2130838099;
        public static final int umeng_socialize_title_back_bt_selected = 2130838100;
        public static final int umeng_socialize_title_right_bt = 2130838101;
        public static final int umeng_socialize_title_right_bt_normal = 2130838102;
        public static final int umeng_socialize_title_right_bt_selected = 2130838103;
        public static final int umeng_socialize_title_tab_button_left = 2130838104;
        public static final int umeng_socialize_title_tab_button_right = 2130838105;
        public static final int umeng_socialize_title_tab_left_normal = 2130838106;
        public static final int umeng_socialize_title_tab_left_pressed = 2130838107;
        public static final int umeng_socialize_title_tab_right_normal = 2130838108;
        public static final int umeng_socialize_title_tab_right_pressed = 2130838109;
        public static final int umeng_socialize_tx_off = 2130838110;
        public static final int umeng_socialize_tx_on = 2130838111;
        public static final int umeng_socialize_wechat = 2130838112;
        public static final int umeng_socialize_wechat_gray = 2130838113;
        public static final int umeng_socialize_window_shadow_pad = 2130838114;
        public static final int umeng_socialize_wxcircle = 2130838115;
        public static final int umeng_socialize_wxcircle_gray = 2130838116;
        public static final int umeng_socialize_x_button = 2130838117;
        public static final int user_option_edit_name = 2130838118;
        public static final int user_option_ringback_listen = 2130838119;
        public static final int user_option_ringback_record = 2130838120;
        public static final int user_option_voicemail_listen = 2130838121;
        public static final int user_option_voicemail_record = 2130838122;
        public static final int view_contact_splitline = 2130838123;
        public static final int voicemail = 2130838124;
        public static final int voicemail_1 = 2130838125;
        public static final int voicemail_2 = 2130838126;
        public static final int voicemail_3 = 2130838127;
        public static final int voicemail_orange = 2130838128;
        public static final int voicemail_pause = 2130838129;
        public static final int voicemail_play = 2130838130;
        public static final int voicemail_send = 2130838131;
        public static final int voicemail_start = 2130838132;
        public static final int voicemail_white = 2130838133;
        public static final int voicemail_white_large = 2130838134;
        public static final int warning = 2130838135;
        public static final int webview_back = 2130838136;
        public static final int webview_loading = 2130838137;
        public static final int welcome_1 = 2130838138;
        public static final int welcome_2 = 2130838139;
        public static final int welcome_3 = 2130838140;
    }

    public static final class dimen {
        /** 拨号键盘按钮大小（横屏）*/
        public static final int DialpadButtonLandscape = 2131296257;

        /** 拨号键盘按钮宽度（横屏）*/
        public static final int DialpadButtonLandscapeWidth = 2131296258;
        
        /** 拨号键盘按钮大小（竖屏）*/
        public static final int DialpadButtonPortrait = 2131296256;
        public static final int DialpadButtonPortraitWidth = 2131296259;
        
        /** 通用字体大小*/
        public static final int BasicTextSize = 2131296260;
        public static final int OnePixel = 2131296273;
        /** 字母大小*/
        public static final int alphabet_size = 2131296302;
        public static final int FloatingMenuIconPadding = 2131296261;
        public static final int FloatingMenuIconSize = 2131296262;
        public static final int FloatingMenuPopupIconSize = 2131296263;
        
        public static final int MainActionBarSize = 2131296264;
        public static final int MenuButtonHeight = 2131296265;
        public static final int MenuButtonWidth = 2131296266;
        public static final int MenuIconSize = 2131296267;
        public static final int MenuIconSizeBig = 2131296268;
        public static final int MenuIconSizeSmall = 2131296269;
        public static final int MessagingOptionsIconSize = 2131296270;
        public static final int MessagingOptionsTextsize = 2131296271;
        public static final int MessagingProfilePicSize = 2131296272;
        
        public static final int SettingsHeadingSize = 2131296274;
        public static final int SettingsMenuIconSize = 2131296275;
        public static final int SettingsRowHeight = 2131296276;
        public static final int SettingsSmallLabelTextSize = 2131296277;
        public static final int SettingsSmallTextBoxHeight = 2131296278;
        public static final int SettingsSmallTextBoxTextSize = 2131296279;
        public static final int SettingsTextBoxHeight = 2131296280;
        public static final int SettingsTextBoxTextSize = 2131296281;
        public static final int SettingsTextBoxWidth = 2131296282;
        public static final int SettingsTextIndent = 2131296283;
        public static final int SettingsTextIndentRight = 2131296284;
        public static final int SettingsToggleBoxHeight = 2131296285;
        public static final int SettingsToggleBoxshareHeight = 2131296286;
        public static final int SettingsToggleButtonHeight = 2131296287;
        public static final int SettingsToggleButtonWidth = 2131296288;
        
        public static final int TabHeight = 2131296289;
        public static final int TabWidth = 2131296290;
        public static final int TutorialButtonTextSize = 2131296291;
        public static final int TutorialTextSize = 2131296292;
        public static final int TutorialTextSizeBig = 2131296293;
        public static final int TutorialTitleTextSize = 2131296294;
        public static final int UserOptionsIconSize = 2131296295;
        public static final int UserOptionsMenuHeight = 2131296296;
        public static final int UserOptionsPaddingIcon = 2131296297;
        public static final int UserOptionsPaddingText = 2131296298;
        public static final int UserOptionsTextSize = 2131296299;
        public static final int activity_horizontal_margin = 2131296300;
        public static final int activity_vertical_margin = 2131296301;
        public static final int umeng_socialize_pad_window_height = 2131296303;
        public static final int umeng_socialize_pad_window_width = 2131296304;
    }

    public static final class color {
        public static final int AboutText = 2131427328;
        public static final int AdvertBanner = 2131427329;
        public static final int AdvertBanner_dark = 2131427330;
        public static final int Black = 2131427331;
        public static final int ButtonColor = 2131427332;
        public static final int CallScreenGrey = 2131427333;
        public static final int CallScreenGreyDark = 2131427334;
        public static final int CallScreenText = 2131427335;
        public static final int CoachMarksTransparency = 2131427336;
        public static final int Color_Notification_Orange = 2131427337;
        public static final int ContactViewHighlight = 2131427338;
        public static final int ContactViewHorizonUser = 2131427339;
        public static final int DarkBlue = 2131427340;
        public static final int DarkGrey = 2131427341;
        
        public static final int Dialpad_Background = 2131427342;
        public static final int Dialpad_Divider = 2131427343;
        
        public static final int DiverColor = 2131427344;
        public static final int EmptyListBackground = 2131427345;
        public static final int EmptyListText = 2131427346;
        
        public static final int Grey = 2131427347;
        /** 列表项背景颜色*/
        public static final int ListItemBackground = 2131427355;
        public static final int WebViewTitleBar = 2131427403;
        public static final int GroupMenu = 2131427348;
        public static final int Hyperlink = 2131427349;
        public static final int LightBlue = 2131427350;
        public static final int LightGrey = 2131427351;
        public static final int LightGreyText = 2131427352;
        /** 列表行背景颜色*/
        public static final int ListViewRowBackground = 2131427356;
        public static final int ListBackground = 2131427353;
        public static final int ListDivider = 2131427354;
        public static final int UnitCount = 2131427401;
        /** 设置页面背景颜色*/
        public static final int SettingsBackground = 2131427376;
        public static final int MainMenuGrey = 2131427357;
        public static final int MessageFromText = 2131427358;
        
        public static final int MessagingFrom = 2131427359;
        public static final int MessagingTo = 2131427360;
        public static final int NAVPAGE = 2131427361;
        public static final int NewGiftHighlight = 2131427362;
        public static final int Orange = 2131427363;
        public static final int RecentChildBackground = 2131427364;
        public static final int RedHighlight = 2131427366;
        public static final int Red = 2131427365;
        
        
        public static final int RegisteredGreen = 2131427367;
        public static final int RegisteredOrange = 2131427368;
        public static final int RegisteredRed = 2131427369;
        public static final int RegistrationTextBox = 2131427370;
        /** 注册按钮字体颜色*/
        public static final int Registration_Button_Text = 2131427371;
        /** 注册页面字体颜色*/
        public static final int Registration_Text = 2131427372;
        
        public static final int SecureCall = 2131427373;
        public static final int SettingHeader = 2131427375;
        public static final int SettingDivider = 2131427374;
        public static final int SettingsHeaderDivider = 2131427377;
        public static final int SettingsRow = 2131427378;
        /** 设置页面字体颜色*/
        public static final int SettingsTextColour = 2131427379;
        public static final int StatusDarkGrey = 2131427380;
        public static final int StatusGreen = 2131427381;
        public static final int StatusGreenDark = 2131427382;
        public static final int StatusGrey = 2131427383;
        public static final int StatusGreyDark = 2131427384;
        public static final int StatusPurple = 2131427385;
        public static final int StatusPurpleDark = 2131427386;
        
        public static final int StickerTabHighlight = 2131427387;
        public static final int TabBackground = 2131427388;
        
        public static final int TabBarBackground = 2131427389;
        public static final int TabContacts = 2131427390;
        public static final int TabConversations = 2131427391;
        public static final int TabRecents = 2131427392;
        public static final int TabSelected = 2131427393;
        public static final int TabUnselected = 2131427394;
        public static final int TextHint = 2131427395;
        public static final int TextWebLinksFrom = 2131427396;
        public static final int TextWebLinksTo = 2131427397;
        public static final int TitleBar = 2131427398;
        public static final int TransparentBlack = 2131427399;
        public static final int TransparentWhite = 2131427400;
       
        public static final int WebViewBackground = 2131427402;
        public static final int White = 2131427404;
        public static final int background_color_change = 2131427405;
        
        public static final int umeng_socialize_color_group = 2131427406;
        public static final int umeng_socialize_comments_bg = 2131427407;
        public static final int umeng_socialize_divider = 2131427408;
        public static final int umeng_socialize_edit_bg = 2131427409;
        public static final int umeng_socialize_grid_divider_line = 2131427410;
        public static final int umeng_socialize_list_item_bgcolor = 2131427411;
        public static final int umeng_socialize_list_item_textcolor = 2131427412;
        public static final int umeng_socialize_text_friends_list = 2131427413;
        public static final int umeng_socialize_text_share_content = 2131427414;
        public static final int umeng_socialize_text_time = 2131427415;
        public static final int umeng_socialize_text_title = 2131427416;
        public static final int umeng_socialize_text_ucenter = 2131427417;
        public static final int umeng_socialize_ucenter_bg = 2131427418;
        public static final int mm_btn_text = 2131427419;
        public static final int mm_style_one_btn_text = 2131427420;
        public static final int mm_style_two_btn_text = 2131427421;
    }

    public static final class bool {
        public static final int Preference_Can_Send_Profile = 2131361794;
        public static final int Preference_Default_Echo_Cancel = 2131361795;
        public static final int Preference_Is_Report_To_Node = 2131361796;
        public static final int Preference_Is_SMS_Only_App = 2131361797;
        public static final int Preference_Is_Satellite_App = 2131361798;
        public static final int Preference_Should_Show_Tutorial = 2131361799;
        public static final int Preference_Should_Show_Welcome = 2131361800;
        public static final int Preference_Show_Post_Call_Screen = 2131361801;
        public static final int Preference_Show_Sponsors = 2131361802;
        public static final int Preference_Uses_Automatic_CallerId_Selection = 2131361803;
        public static final int Preference_Uses_Licencing = 2131361804;
        public static final int Preference_Uses_WebView_Compatibility = 2131361805;
        public static final int Preference_Virtual_SIM = 2131361806;
        public static final int isTablet = 2131361792;
        public static final int portrait_only = 2131361793;
    }

    public static final class animator {
        public static final int slide_in_left = 2131034112;
        public static final int slide_in_right = 2131034113;
        public static final int slide_out_left = 2131034114;
        public static final int slide_out_right = 2131034115;
    }

    public static final class anim {
        public static final int expand_keypad_button = 2130968576;
        public static final int fade_in = 2130968577;
        public static final int fade_out = 2130968578;
        public static final int flipper_slide_in_right = 2130968579;
        public static final int flipper_slide_out_left = 2130968580;
        public static final int hide_search_down = 2130968581;
        public static final int hide_search_up = 2130968582;
        public static final int hide_user_options = 2130968583;
        public static final int open_gift = 2130968584;
        public static final int pulse = 2130968585;
        public static final int quick_contact_slide_in_left = 2130968586;
        public static final int quick_contact_slide_in_right = 2130968587;
        public static final int quick_message_fade_in = 2130968588;
        public static final int quick_message_fade_out = 2130968589;
        public static final int quick_message_slide_down = 2130968590;
        public static final int quick_message_slide_down_away = 2130968591;
        public static final int quick_message_slide_in_left = 2130968592;
        public static final int quick_message_slide_in_right = 2130968593;
        public static final int rotate = 2130968594;
        public static final int show_search_up = 2130968595;
        public static final int show_user_options = 2130968596;
        public static final int shrink_keypad_button = 2130968597;
        public static final int slide_in_left = 2130968598;
        public static final int slide_in_right = 2130968599;
        public static final int slide_in_up = 2130968600;
        public static final int slide_out_left = 2130968601;
        public static final int slide_out_right = 2130968602;
        public static final int slide_out_up = 2130968603;
        public static final int tutorial_fade_in = 2130968604;
        public static final int tutorial_fade_out = 2130968605;
        public static final int tutorial_slide_down = 2130968606;
        public static final int tutorial_slide_in_left = 2130968607;
        public static final int tutorial_slide_in_right = 2130968608;
        public static final int umeng_socialize_fade_in = 2130968609;
        public static final int umeng_socialize_fade_out = 2130968610;
        public static final int umeng_socialize_shareboard_animation_in = 2130968611;
        public static final int umeng_socialize_shareboard_animation_out = 2130968612;
        public static final int umeng_socialize_slide_in_from_bottom = 2130968613;
        public static final int umeng_socialize_slide_out_from_bottom = 2130968614;
    }
}
