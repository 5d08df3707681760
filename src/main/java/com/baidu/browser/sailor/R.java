package com.baidu.browser.sailor;

public final class R {

    public static final class anim {
        public static final int sailor_progress_animation = 2130772049;
    }

    public static final class color {

        /** 弹出框提示信息字体颜色
         */
        public static final int core_permission_dialog_info_color = 2131099967;

        /** 引导dialog, 去设置按钮字体颜色
         */
        public static final int core_permission_go_setting_text_color = 2131099968;

        /** 指导提示面板icon字体颜色
         */
        public static final int core_permission_guide_icon_text_color = 2131099969;
        public static final int sailor_antihijack_upload_color_selector = 2131100411;

        /** 背景色
         */
        public static final int sailor_appswitch_app_list_dialog_background = 2131100412;

        /** 描述字体颜色
         */
        public static final int sailor_appswitch_app_list_item_description = 2131100413;

        /** 应用list分割线颜色
         */
        public static final int sailor_appswitch_app_list_item_divider = 2131100414;
        public static final int sailor_appswitch_app_list_item_header_title = 2131100415;
        public static final int sailor_appswitch_app_list_item_title = 2131100416;

        /** app 名字的字体颜色
         */
        public static final int sailor_appswitch_app_title_text = 2131100417;
        public static final int sailor_appswitch_btn_download_text = 2131100418;
        public static final int sailor_appswitch_btn_ok_disabled = 2131100419;
        public static final int sailor_appswitch_btn_ok_normal = 2131100420;
        public static final int sailor_appswitch_btn_ok_pressed = 2131100421;
        public static final int sailor_appswitch_btn_ok_text = 2131100422;

        /** always 提示字体颜色
         */
        public static final int sailor_appswitch_tip_alway_settings = 2131100423;
        public static final int sailor_common_black = 2131100424;
        public static final int sailor_safe_bg = 2131100425;
        public static final int sailor_safe_bg_night = 2131100426;
        public static final int sailor_safe_btn_bordor_color = 2131100427;
        public static final int sailor_safe_btn_bordor_color_night = 2131100428;
        public static final int sailor_safe_download_btn_color = 2131100429;
        public static final int sailor_safe_download_btn_color_night = 2131100430;
        public static final int sailor_safe_download_btn_text_color = 2131100431;
        public static final int sailor_safe_download_btn_text_color_night = 2131100432;
        public static final int sailor_safe_line_color = 2131100433;
        public static final int sailor_safe_line_color_night = 2131100434;
        public static final int sailor_safe_text_color = 2131100435;
        public static final int sailor_safe_text_color_night = 2131100436;
        public static final int sailor_safe_url_color = 2131100437;
        public static final int sailor_safe_url_color_night = 2131100438;
        public static final int sailor_ssl_text_label = 2131100439;
        public static final int sailor_ssl_text_value = 2131100440;
        public static final int sailor_web_loading_point = 2131100441;
        public static final int sailor_web_loading_point_select = 2131100442;
        public static final int sailor_web_loading_point_select_night = 2131100443;
        public static final int sailor_white = 2131100444;
    }

    public static final class dimen {

        /** 弹出框宽度尺寸
         */
        public static final int core_permission_dialog_width = 2131165394;

        /** 引导dialog, 去设置按钮margin_top
         */
        public static final int core_permission_go_setting_button_margin_top = 2131165395;

        /** 引导dialog, 暂不设置按钮margin_bottom
         */
        public static final int core_permission_go_setting_cancel_button_margin_bottom = 2131165396;

        /** 引导dialog, 暂不设置按钮margin_left
         */
        public static final int core_permission_go_setting_cancel_button_margin_left = 2131165397;
        public static final int core_permission_go_setting_padding = 2131165398;

        /** 引导dialog, 去设置按钮字体大小
         */
        public static final int core_permission_go_setting_text_size = 2131165399;
        public static final int core_permission_guide_dialog_button_height = 2131165400;
        public static final int core_permission_guide_dialog_button_width = 2131165401;

        /** 指导提示面板高diemns
         */
        public static final int core_permission_guide_dialog_height = 2131165402;

        /** 指导提示面板icon四边留白
         */
        public static final int core_permission_guide_icon_margin = 2131165403;

        /** 指导提示面板icon距离顶部高度
         */
        public static final int core_permission_guide_icon_margin_top = 2131165404;

        /** 指导提示面板icon直径
         */
        public static final int core_permission_guide_icon_size = 2131165405;

        /** 指导提示面板icon 与 字体按钮间间隔
         */
        public static final int core_permission_guide_icon_text_margin_top = 2131165406;

        /** 指导提示面板icon提示字体大小
         */
        public static final int core_permission_guide_icon_text_size = 2131165407;

        /** 指导提示面板提示信息距离顶部高度
         */
        public static final int core_permission_guide_info_margin_top = 2131165408;

        /** 指导提示面板提示信息大小
         */
        public static final int core_permission_guide_info_size = 2131165409;

        /** 指导提示面板标题大小
         */
        public static final int core_permission_guide_title_size = 2131165410;
        public static final int sailor_appswitch_app_list_item_divider_h = 2131166145;
        public static final int sailor_appswitch_list_h_btndownload_h = 2131166146;
        public static final int sailor_appswitch_list_h_btndownload_m = 2131166147;

        /** download按钮文字大小
         */
        public static final int sailor_appswitch_list_h_btndownload_text_size = 2131166148;
        public static final int sailor_appswitch_list_h_btndownload_w = 2131166149;

        /** 提示文字的大小
         */
        public static final int sailor_appswitch_list_h_desc_text_size = 2131166150;

        /** item_head 在listm里的大小
         */
        public static final int sailor_appswitch_list_header_size = 2131166151;

        /** item_head 文字大小
         */
        public static final int sailor_appswitch_list_header_text_size = 2131166152;

        /** 标题字体
         */
        public static final int sailor_appswitch_list_header_title_text_size = 2131166153;

        /** 单选按钮的右边预留边距
         */
        public static final int sailor_appswitch_list_item_btnradio_m = 2131166154;

        /** 单选按钮的大小
         */
        public static final int sailor_appswitch_list_item_btnradio_size = 2131166155;

        /** 内容部分的高度
         */
        public static final int sailor_appswitch_list_item_height = 2131166156;

        /** 图标的边距
         */
        public static final int sailor_appswitch_list_item_icon_m = 2131166157;

        /** 图标的左右边距
         */
        public static final int sailor_appswitch_list_item_icon_m_l = 2131166158;
        public static final int sailor_appswitch_list_item_title_text_size = 2131166159;
        public static final int sailor_appswitch_main_at_always_text_m = 2131166160;
        public static final int sailor_appswitch_main_at_always_text_size = 2131166161;

        /** 底部区域
         */
        public static final int sailor_appswitch_main_at_bottom_h = 2131166162;
        public static final int sailor_appswitch_main_at_btnalways_size = 2131166163;
        public static final int sailor_appswitch_main_at_btnok_h = 2131166164;
        public static final int sailor_appswitch_main_at_btnok_m = 2131166165;

        /** 单选按钮区域的位置
         */
        public static final int sailor_appswitch_main_at_groupalways_h = 2131166166;
        public static final int sailor_appswitch_main_at_groupalways_m = 2131166167;

        /** dialog标题部分
         */
        public static final int sailor_appswitch_main_at_tilte = 2131166168;
        public static final int sailor_appswitch_main_at_tilte_h = 2131166169;
        public static final int sailor_appswitch_main_at_tilte_m = 2131166170;
        public static final int subject_framelayout_margin_other = 2131166232;
        public static final int subject_framelayout_margin_top = 2131166233;
        public static final int subject_relativelayout_closebutton_left_padding = 2131166234;
        public static final int subject_relativelayout_shinebutton_wight = 2131166235;
        public static final int subject_reletivelaout_left_padding = 2131166236;
        public static final int subject_reletivelaout_right_padding = 2131166237;
        public static final int subject_reletivelayout_height = 2131166238;
        public static final int subject_show_view_top_margin = 2131166239;
        public static final int subject_view_line_one_height = 2131166240;
        public static final int subject_view_line_one_margin_top = 2131166241;
    }

    public static final class drawable {
        public static final int defaultDrawable = 2131230726;

        /** 指导提示"下一步"按钮背景
         */
        public static final int core_permission_guide_next_step_button_bg = 2131231377;

        /** 指导提示 定位icon背景
         */
        public static final int core_permission_location_icon = 2131231378;

        /** 指导提示 电话icon背景
         */
        public static final int core_permission_phone_icon = 2131231379;

        /** 指导提示 储存icon背景
         */
        public static final int core_permission_storage_icon = 2131231380;
        public static final int sailor_antihijack_upload_normal = 2131232677;
        public static final int sailor_antihijack_upload_press = 2131232678;
        public static final int sailor_antihijack_upload_selector = 2131232679;
        public static final int sailor_appswitch_btn_checkbox = 2131232680;

        /** 选中
         */
        public static final int sailor_appswitch_btn_checkbox_checked = 2131232681;

        /** 未选中的背景
         */
        public static final int sailor_appswitch_btn_checkbox_normal = 2131232682;

        /** 下载按钮背景
         */
        public static final int sailor_appswitch_btn_download = 2131232683;
        public static final int sailor_appswitch_btn_radio = 2131232684;
        public static final int sailor_appswitch_btn_radio_checked = 2131232685;
        public static final int sailor_appswitch_btn_radio_normal = 2131232686;

        /** item选中的背景
         */
        public static final int sailor_appswitch_btn_selected = 2131232687;
        public static final int sailor_appswitch_logo_baidu_browser = 2131232688;

        /** 搜索app的logo
         */
        public static final int sailor_appswitch_logo_baidu_searchbox = 2131232689;
        public static final int sailor_drag_bar_normal = 2131232690;
        public static final int sailor_drag_bar_normal_night = 2131232691;
        public static final int sailor_drag_bar_press = 2131232692;
        public static final int sailor_drag_bar_press_night = 2131232693;
        public static final int sailor_error_page_refresh = 2131232694;
        public static final int sailor_error_refresh_arrow = 2131232695;
        public static final int sailor_error_refresh_arrow_night = 2131232696;
        public static final int sailor_error_refresh_bg = 2131232697;
        public static final int sailor_error_refresh_bg_night = 2131232698;
        public static final int sailor_errorpage_reload_pressed = 2131232699;
        public static final int sailor_errorpage_reload_view = 2131232700;
        public static final int sailor_ic_dialog_browser_security_bad = 2131232701;
        public static final int sailor_webview_errorpage_hijack = 2131232702;
    }

    public static final class id {
        public static final int appIcon = 2131296402;
        public static final int appswitchListItemBtnRadio = 2131296415;
        public static final int appswitchListItemIcon = 2131296416;
        public static final int appswitchListItemTitle = 2131296417;

        /** 去设置按钮
         */
        public static final int core_permission_go_setting_button = 2131297558;

        /** 取消设置按钮
         */
        public static final int core_permission_go_setting_cancel_button = 2131297559;

        /** 去设置Dialog 提示信息
         */
        public static final int core_permission_go_setting_message = 2131297560;
        public static final int iconGroup = 2131298432;
        public static final int progress_bar = 2131299343;
        public static final int progress_text = 2131299352;
        public static final int res_searchbox_background = 2131299500;
        public static final int sailor_address = 2131299570;
        public static final int sailor_address_header = 2131299571;
        public static final int sailor_appswitch_ListHead_BtnRadio = 2131299572;
        public static final int sailor_appswitch_activityList = 2131299573;
        public static final int sailor_appswitch_activityTitle = 2131299574;
        public static final int sailor_appswitch_btnAlways = 2131299575;
        public static final int sailor_appswitch_btnDownload = 2131299576;
        public static final int sailor_appswitch_btnok = 2131299577;
        public static final int sailor_appswitch_downloadIndicator = 2131299578;
        public static final int sailor_appswitch_groupAlways = 2131299579;
        public static final int sailor_appswitch_icon = 2131299580;
        public static final int sailor_appswitch_list_head_description = 2131299581;
        public static final int sailor_appswitch_list_head_title = 2131299582;
        public static final int sailor_by_common = 2131299583;
        public static final int sailor_by_common_header = 2131299584;
        public static final int sailor_by_org = 2131299585;
        public static final int sailor_by_org_header = 2131299586;
        public static final int sailor_by_org_unit = 2131299587;
        public static final int sailor_by_org_unit_header = 2131299588;
        public static final int sailor_error_page_tip = 2131299589;
        public static final int sailor_expires_on = 2131299590;
        public static final int sailor_expires_on_header = 2131299591;
        public static final int sailor_issued_by_header = 2131299592;
        public static final int sailor_issued_on = 2131299593;
        public static final int sailor_issued_on_header = 2131299594;
        public static final int sailor_issued_to_header = 2131299595;
        public static final int sailor_noapp_support_warnings_header = 2131299596;
        public static final int sailor_noapp_support_warnings_text = 2131299597;
        public static final int sailor_placeholder = 2131299598;
        public static final int sailor_title = 2131299599;
        public static final int sailor_title_separator = 2131299600;
        public static final int sailor_to_common = 2131299601;
        public static final int sailor_to_common_header = 2131299602;
        public static final int sailor_to_org = 2131299603;
        public static final int sailor_to_org_header = 2131299604;
        public static final int sailor_to_org_unit = 2131299605;
        public static final int sailor_to_org_unit_header = 2131299606;
        public static final int sailor_upload_btn = 2131299607;
        public static final int sailor_validity_header = 2131299608;
        public static final int sailor_warning = 2131299609;
        public static final int sailor_warnings_header = 2131299610;
        public static final int sailor_webview_error_imageview = 2131299611;
        public static final int title = 2131300184;
    }

    public static final class layout {

        /** 去设置布局
         */
        public static final int core_permission_go_setting = 2131427618;
        public static final int sailor_antihijack_page = 2131427992;
        public static final int sailor_appswitch_list_header = 2131427993;
        public static final int sailor_appswitch_list_item = 2131427994;
        public static final int sailor_appswitch_main_activity = 2131427995;
        public static final int sailor_noapp_support_warnings = 2131427996;
        public static final int sailor_page_info = 2131427997;
        public static final int sailor_ssl_certificate = 2131427998;
        public static final int sailor_ssl_warning = 2131427999;
        public static final int sailor_ssl_warnings = 2131428000;
    }

    public static final class string {
        public static final int core_permission_go_setting = 2131624647;

        /** 权限申请暂不设置
         */
        public static final int core_permission_go_setting_cancel = 2131624648;

        /** 去设置中心设置权限
         */
        public static final int core_permission_go_setting_message = 2131624649;

        /** 前往设置
         */
        public static final int core_permission_go_setting_title = 2131624650;
        public static final int core_permission_guide_info = 2131624651;

        /** 下一步
         */
        public static final int core_permission_guide_next_step = 2131624652;
        public static final int core_permission_guide_title = 2131624653;

        /** 获取地理位置
         */
        public static final int core_permission_location_text = 2131624654;

        /** 获取电话权限
         */
        public static final int core_permission_phone_text = 2131624655;

        /** 循环展示权限
         */
        public static final int core_permission_show_permission_cycle = 2131624656;

        /** 获取储存
         */
        public static final int core_permission_storage_text = 2131624657;
        public static final int sailor_antihijack_upload = 2131626556;
        public static final int sailor_antihijack_upload_fail = 2131626557;
        public static final int sailor_antihijack_upload_succ = 2131626558;
        public static final int sailor_appswitch_appswitch_window_title_name = 2131626559;
        public static final int sailor_appswitch_btn_always = 2131626560;
        public static final int sailor_appswitch_btn_downlaod = 2131626561;
        public static final int sailor_appswitch_btn_downlaoding = 2131626562;
        public static final int sailor_appswitch_btn_install = 2131626563;
        public static final int sailor_appswitch_btn_ok = 2131626564;
        public static final int sailor_appswitch_btn_once = 2131626565;
        public static final int sailor_appswitch_btn_resume_downlaod = 2131626566;
        public static final int sailor_appswitch_list_head_des = 2131626567;

        /** header的文字
         */
        public static final int sailor_appswitch_list_header = 2131626568;
        public static final int sailor_appswitch_no_network = 2131626569;
        public static final int sailor_appswitch_tip_always_settings = 2131626570;
        public static final int sailor_choose_upload = 2131626571;
        public static final int sailor_common_cancel = 2131626572;
        public static final int sailor_common_name = 2131626573;
        public static final int sailor_common_ok = 2131626574;

        /** 可能错误的字体
         */
        public static final int sailor_error_page_maybe = 2131626575;

        /** 网络错误的字体
         */
        public static final int sailor_error_page_network = 2131626576;

        /** 错误信息
         */
        public static final int sailor_error_page_reason1 = 2131626577;
        public static final int sailor_error_page_reason2 = 2131626578;
        public static final int sailor_error_page_reason3 = 2131626579;
        public static final int sailor_error_page_tip = 2131626580;

        /** 错误页外搜字体
         */
        public static final int sailor_errorpage_search_outsea_text = 2131626581;
        public static final int sailor_expires_on = 2131626582;
        public static final int sailor_issued_by = 2131626583;
        public static final int sailor_issued_on = 2131626584;
        public static final int sailor_issued_to = 2131626585;

        /** 没有应用支持
         */
        public static final int sailor_msg_activity_not_found = 2131626586;
        public static final int sailor_noapp_support_warning = 2131626587;
        public static final int sailor_noapp_support_warnings_header = 2131626588;
        public static final int sailor_org_name = 2131626589;
        public static final int sailor_org_unit = 2131626590;
        public static final int sailor_page_info = 2131626591;

        /** sailor page info url 文本
         */
        public static final int sailor_page_info_address = 2131626592;
        public static final int sailor_page_info_view = 2131626593;
        public static final int sailor_popup_copy_link = 2131626594;
        public static final int sailor_popup_open = 2131626595;
        public static final int sailor_popup_open_bg = 2131626596;
        public static final int sailor_popup_open_new = 2131626597;
        public static final int sailor_popup_select_text = 2131626598;
        public static final int sailor_popup_share = 2131626599;
        public static final int sailor_security_warning = 2131626600;
        public static final int sailor_share_reader_text_content = 2131626601;
        public static final int sailor_ssl_certificate = 2131626602;
        public static final int sailor_ssl_certificate_is_valid = 2131626603;
        public static final int sailor_ssl_common_name = 2131626604;
        public static final int sailor_ssl_continue = 2131626605;
        public static final int sailor_ssl_expired = 2131626606;
        public static final int sailor_ssl_mismatch = 2131626607;
        public static final int sailor_ssl_not_yet_valid = 2131626608;
        public static final int sailor_ssl_untrusted = 2131626609;
        public static final int sailor_ssl_warnings_header = 2131626610;
        public static final int sailor_validity_period = 2131626611;
        public static final int sailor_view_certificate = 2131626612;

        /** 劫持的文字
         */
        public static final int sailor_webview_serarch_hijack_detail = 2131626613;
        public static final int sailor_webview_serarch_hijack_text = 2131626614;
        public static final int sailor_webview_serarch_hijack_text2 = 2131626615;
        public static final int share_popup_toast = 2131627056;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131689480;
        public static final int AppTheme = 2131689481;

        /** 去设置样式
         */
        public static final int BdPermissionGotoSettingDialog = 2131689641;
        public static final int BdPermissionGotoSettingTitle = 2131689642;
        public static final int BdPermissionGuideDialog = 2131689643;
        public static final int BdPermissionGuideTitle = 2131689644;
        public static final int BdWaitingDialog = 2131689645;
    }
}
