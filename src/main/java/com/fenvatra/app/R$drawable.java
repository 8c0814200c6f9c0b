/*
 * Maps each drawable name to a fixed int resource ID, which Android code passes to resource
 * lookups in place of a file path. The class holds only constants, with no behavior or state, so
 * there are no calls to make and no call order to keep; callers simply read a field. All 193 IDs
 * share the upper half 0x7f08. Their lower half counts up by one in declaration order, from 0x0000
 * for abc_ab_share_pack_mtrl_alpha to 0x00c0 for upsdk_third_download_bg, and the names are in
 * ASCII order. Each value therefore matches its position, so the table must stay contiguous and
 * free of duplicates for every name to keep a drawable of its own.
 */
package com.fenvatra.app;

/**
 * The class is final and has only static members, so it is never subclassed or instantiated, and
 * callers read R$drawable.name directly. Each field is a static final int with a constant
 * initializer, so Java copies its value into every class that reads it at compile time. A changed
 * number here therefore does not reach classes already built against the old value until they are
 * rebuilt too.
 */
public final class R$drawable {
    /**
     * The abc_ entries run from here to abc_vector_test at 0x7f08004e, which makes 79 entries
     * (0x4e + 1). They come first because after the shared "a", "b" sorts before the "c" of
     * accept_button.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 0x7f080000;
    public static final int abc_action_bar_item_background_material = 0x7f080001;
    public static final int abc_btn_borderless_material = 0x7f080002;
    public static final int abc_btn_check_material = 0x7f080003;
    /**
     * A name that is a prefix of another sorts first. So abc_btn_check_material takes 0x7f080003
     * and its _anim form directly follows at 0x7f080004, ahead of abc_btn_check_to_on_mtrl_000.
     */
    public static final int abc_btn_check_material_anim = 0x7f080004;
    public static final int abc_btn_check_to_on_mtrl_000 = 0x7f080005;
    public static final int abc_btn_check_to_on_mtrl_015 = 0x7f080006;
    public static final int abc_btn_colored_material = 0x7f080007;
    public static final int abc_btn_default_mtrl_shape = 0x7f080008;
    public static final int abc_btn_radio_material = 0x7f080009;
    public static final int abc_btn_radio_material_anim = 0x7f08000a;
    public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f08000b;
    public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f08000c;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f08000d;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f08000e;
    public static final int abc_cab_background_internal_bg = 0x7f08000f;
    public static final int abc_cab_background_top_material = 0x7f080010;
    /**
     * When two names differ at "material" and "mtrl", the second letters decide ('a' before 't').
     * That puts ..._top_material at 0x10 before ..._top_mtrl_alpha at 0x11.
     */
    public static final int abc_cab_background_top_mtrl_alpha = 0x7f080011;
    public static final int abc_control_background_material = 0x7f080012;
    public static final int abc_dialog_material_background = 0x7f080013;
    public static final int abc_edit_text_material = 0x7f080014;
    public static final int abc_ic_ab_back_material = 0x7f080015;
    public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f080016;
    public static final int abc_ic_clear_material = 0x7f080017;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f080018;
    public static final int abc_ic_go_search_api_material = 0x7f080019;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f08001a;
    public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f08001b;
    public static final int abc_ic_menu_overflow_material = 0x7f08001c;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f08001d;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f08001e;
    public static final int abc_ic_menu_share_mtrl_alpha = 0x7f08001f;
    public static final int abc_ic_search_api_material = 0x7f080020;
    public static final int abc_ic_voice_search_api_material = 0x7f080021;
    public static final int abc_item_background_holo_dark = 0x7f080022;
    public static final int abc_item_background_holo_light = 0x7f080023;
    public static final int abc_list_divider_material = 0x7f080024;
    public static final int abc_list_divider_mtrl_alpha = 0x7f080025;
    public static final int abc_list_focused_holo = 0x7f080026;
    public static final int abc_list_longpressed_holo = 0x7f080027;
    public static final int abc_list_pressed_holo_dark = 0x7f080028;
    public static final int abc_list_pressed_holo_light = 0x7f080029;
    public static final int abc_list_selector_background_transition_holo_dark = 0x7f08002a;
    public static final int abc_list_selector_background_transition_holo_light = 0x7f08002b;
    public static final int abc_list_selector_disabled_holo_dark = 0x7f08002c;
    public static final int abc_list_selector_disabled_holo_light = 0x7f08002d;
    public static final int abc_list_selector_holo_dark = 0x7f08002e;
    public static final int abc_list_selector_holo_light = 0x7f08002f;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f080030;
    public static final int abc_popup_background_mtrl_mult = 0x7f080031;
    public static final int abc_ratingbar_indicator_material = 0x7f080032;
    public static final int abc_ratingbar_material = 0x7f080033;
    public static final int abc_ratingbar_small_material = 0x7f080034;
    public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f080035;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f080036;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f080037;
    public static final int abc_scrubber_primary_mtrl_alpha = 0x7f080038;
    public static final int abc_scrubber_track_mtrl_alpha = 0x7f080039;
    public static final int abc_seekbar_thumb_material = 0x7f08003a;
    public static final int abc_seekbar_tick_mark_material = 0x7f08003b;
    public static final int abc_seekbar_track_material = 0x7f08003c;
    public static final int abc_spinner_mtrl_am_alpha = 0x7f08003d;
    public static final int abc_spinner_textfield_background_material = 0x7f08003e;
    public static final int abc_star_black_48dp = 0x7f08003f;
    public static final int abc_star_half_black_48dp = 0x7f080040;
    public static final int abc_switch_thumb_material = 0x7f080041;
    public static final int abc_switch_track_mtrl_alpha = 0x7f080042;
    public static final int abc_tab_indicator_material = 0x7f080043;
    public static final int abc_tab_indicator_mtrl_alpha = 0x7f080044;
    public static final int abc_text_cursor_material = 0x7f080045;
    public static final int abc_text_select_handle_left_mtrl = 0x7f080046;
    public static final int abc_text_select_handle_middle_mtrl = 0x7f080047;
    public static final int abc_text_select_handle_right_mtrl = 0x7f080048;
    /**
     * The abc_textfield_ entries come after abc_text_select_handle_right_mtrl because, after the
     * shared "abc_text", '_' (0x5F) sorts before 'f' (0x66).
     */
    public static final int abc_textfield_activated_mtrl_alpha = 0x7f080049;
    public static final int abc_textfield_default_mtrl_alpha = 0x7f08004a;
    public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f08004b;
    public static final int abc_textfield_search_default_mtrl_alpha = 0x7f08004c;
    public static final int abc_textfield_search_material = 0x7f08004d;
    public static final int abc_vector_test = 0x7f08004e;
    /**
     * accept_button, accept_button_nor and accept_button_sel are three separate IDs, 0x4f, 0x50
     * and 0x51, with the base name first as the shorter prefix. Nothing in this class links the
     * three, so code that picks one by state must name the right field itself.
     */
    public static final int accept_button = 0x7f08004f;
    public static final int accept_button_nor = 0x7f080050;
    public static final int accept_button_sel = 0x7f080051;
    public static final int android12splash = 0x7f080052;
    public static final int background = 0x7f080053;
    /**
     * Still states and transitions interleave by name, not by state: checked (0x54),
     * checked_to_unchecked (0x55), unchecked (0x56), unchecked_to_checked (0x57). The radio group
     * follows the same rule, since "off" sorts before "on" ('f' before 'n').
     */
    public static final int btn_checkbox_checked_mtrl = 0x7f080054;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f080055;
    public static final int btn_checkbox_unchecked_mtrl = 0x7f080056;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f080057;
    public static final int btn_radio_off_mtrl = 0x7f080058;
    public static final int btn_radio_off_to_on_mtrl_animation = 0x7f080059;
    public static final int btn_radio_on_mtrl = 0x7f08005a;
    public static final int btn_radio_on_to_off_mtrl_animation = 0x7f08005b;
    public static final int call_background = 0x7f08005c;
    /**
     * The common_ block spans 0x5d through 0x6f, 19 entries. Within each variant "dark" sorts
     * before "disabled" ('a' before 'i'), and "disabled" before "light".
     */
    public static final int common_full_open_on_phone = 0x7f08005d;
    public static final int common_google_signin_btn_icon_dark = 0x7f08005e;
    public static final int common_google_signin_btn_icon_dark_focused = 0x7f08005f;
    public static final int common_google_signin_btn_icon_dark_normal = 0x7f080060;
    public static final int common_google_signin_btn_icon_dark_normal_background = 0x7f080061;
    public static final int common_google_signin_btn_icon_disabled = 0x7f080062;
    public static final int common_google_signin_btn_icon_light = 0x7f080063;
    public static final int common_google_signin_btn_icon_light_focused = 0x7f080064;
    public static final int common_google_signin_btn_icon_light_normal = 0x7f080065;
    public static final int common_google_signin_btn_icon_light_normal_background = 0x7f080066;
    public static final int common_google_signin_btn_text_dark = 0x7f080067;
    public static final int common_google_signin_btn_text_dark_focused = 0x7f080068;
    public static final int common_google_signin_btn_text_dark_normal = 0x7f080069;
    public static final int common_google_signin_btn_text_dark_normal_background = 0x7f08006a;
    public static final int common_google_signin_btn_text_disabled = 0x7f08006b;
    public static final int common_google_signin_btn_text_light = 0x7f08006c;
    public static final int common_google_signin_btn_text_light_focused = 0x7f08006d;
    public static final int common_google_signin_btn_text_light_normal = 0x7f08006e;
    public static final int common_google_signin_btn_text_light_normal_background = 0x7f08006f;
    public static final int fingerprint_dialog_error = 0x7f080070;
    public static final int fingerprint_dialog_fp_icon = 0x7f080071;
    public static final int floating_action_mode_shape = 0x7f080072;
    public static final int googleg_disabled_color_18 = 0x7f080073;
    public static final int googleg_standard_color_18 = 0x7f080074;
    /**
     * Each _low or _video form sits directly after the name it extends. For example,
     * ic_call_answer is 0x75, ic_call_answer_low 0x76, ic_call_answer_video 0x77 and
     * ic_call_answer_video_low 0x78.
     */
    public static final int ic_call_answer = 0x7f080075;
    public static final int ic_call_answer_low = 0x7f080076;
    public static final int ic_call_answer_video = 0x7f080077;
    public static final int ic_call_answer_video_low = 0x7f080078;
    public static final int ic_call_decline = 0x7f080079;
    public static final int ic_call_decline_low = 0x7f08007a;
    public static final int ic_launcher_foreground = 0x7f08007b;
    public static final int launch_background = 0x7f08007c;
    /**
     * These five entries share a long prefix and are ordered only by their last word, from
     * music_note at 0x7d to skip_to_previous at 0x81.
     */
    public static final int media_session_service_notification_ic_music_note = 0x7f08007d;
    public static final int media_session_service_notification_ic_pause = 0x7f08007e;
    public static final int media_session_service_notification_ic_play = 0x7f08007f;
    public static final int media_session_service_notification_ic_skip_to_next = 0x7f080080;
    public static final int media_session_service_notification_ic_skip_to_previous = 0x7f080081;
    /**
     * The notification_ entries fill 0x82 through 0x8d. notify_panel_notification_icon_bg then
     * comes at 0x8e, because after "notif" the 'i' sorts before 'y'.
     */
    public static final int notification_action_background = 0x7f080082;
    public static final int notification_bg = 0x7f080083;
    public static final int notification_bg_low = 0x7f080084;
    public static final int notification_bg_low_normal = 0x7f080085;
    public static final int notification_bg_low_pressed = 0x7f080086;
    public static final int notification_bg_normal = 0x7f080087;
    public static final int notification_bg_normal_pressed = 0x7f080088;
    public static final int notification_icon_background = 0x7f080089;
    public static final int notification_oversize_large_icon_bg = 0x7f08008a;
    public static final int notification_template_icon_bg = 0x7f08008b;
    public static final int notification_template_icon_low_bg = 0x7f08008c;
    public static final int notification_tile_bg = 0x7f08008d;
    public static final int notify_panel_notification_icon_bg = 0x7f08008e;
    public static final int push_pure_close = 0x7f08008f;
    public static final int reject_button = 0x7f080090;
    public static final int reject_button_nor = 0x7f080091;
    public static final int reject_button_sel = 0x7f080092;
    /**
     * The scankit_ block spans 0x93 through 0xa4, 18 entries. flash_selected_selector2 precedes
     * flash_selector because "selecte" sorts before "selecto". The flashlight_ names follow both
     * because '_' (0x5F) sorts before 'l' (0x6C).
     */
    public static final int scankit_appbar_pressed_selected = 0x7f080093;
    public static final int scankit_appbar_pressed_shape = 0x7f080094;
    public static final int scankit_back = 0x7f080095;
    public static final int scankit_dialog_bg = 0x7f080096;
    public static final int scankit_flash_selected_selector2 = 0x7f080097;
    public static final int scankit_flash_selector = 0x7f080098;
    public static final int scankit_flashlight_layer_off = 0x7f080099;
    public static final int scankit_flashlight_layer_on = 0x7f08009a;
    public static final int scankit_flashlight_off = 0x7f08009b;
    public static final int scankit_flashlight_on = 0x7f08009c;
    public static final int scankit_hivision_light = 0x7f08009d;
    public static final int scankit_ic_back = 0x7f08009e;
    public static final int scankit_ic_light_off = 0x7f08009f;
    public static final int scankit_ic_light_on = 0x7f0800a0;
    public static final int scankit_ic_photo = 0x7f0800a1;
    public static final int scankit_photo = 0x7f0800a2;
    public static final int scankit_scan_light = 0x7f0800a3;
    public static final int scankit_scan_tail = 0x7f0800a4;
    /**
     * splash comes after every scankit_ entry because 'c' sorts before 'p' in the second letter.
     * It is a different ID from android12splash at 0x52 and launch_background at 0x7c, so code
     * must pick the field it needs.
     */
    public static final int splash = 0x7f0800a5;
    public static final int stat_sys_third_app_notify = 0x7f0800a6;
    public static final int test_level_drawable = 0x7f0800a7;
    public static final int tooltip_frame_dark = 0x7f0800a8;
    public static final int tooltip_frame_light = 0x7f0800a9;
    /**
     * The ucrop_ block spans 0xaa through 0xbc, 19 entries. The ic_ forms come before rotate and
     * scale, and ucrop_vector_loader sits just before its _animated form as the shorter prefix.
     */
    public static final int ucrop_crop = 0x7f0800aa;
    public static final int ucrop_ic_angle = 0x7f0800ab;
    public static final int ucrop_ic_crop = 0x7f0800ac;
    public static final int ucrop_ic_crop_unselected = 0x7f0800ad;
    public static final int ucrop_ic_cross = 0x7f0800ae;
    public static final int ucrop_ic_done = 0x7f0800af;
    public static final int ucrop_ic_next = 0x7f0800b0;
    public static final int ucrop_ic_reset = 0x7f0800b1;
    public static final int ucrop_ic_rotate = 0x7f0800b2;
    public static final int ucrop_ic_rotate_unselected = 0x7f0800b3;
    public static final int ucrop_ic_scale = 0x7f0800b4;
    public static final int ucrop_ic_scale_unselected = 0x7f0800b5;
    public static final int ucrop_rotate = 0x7f0800b6;
    public static final int ucrop_scale = 0x7f0800b7;
    public static final int ucrop_shadow_upside = 0x7f0800b8;
    public static final int ucrop_vector_ic_crop = 0x7f0800b9;
    public static final int ucrop_vector_loader = 0x7f0800ba;
    public static final int ucrop_vector_loader_animated = 0x7f0800bb;
    public static final int ucrop_wrapper_controls_shape = 0x7f0800bc;
    /**
     * The last group begins here. upsdk_cancel_bg, upsdk_cancel_normal and upsdk_cancel_pressed_bg
     * follow one another at 0xbd, 0xbe and 0xbf.
     */
    public static final int upsdk_cancel_bg = 0x7f0800bd;
    public static final int upsdk_cancel_normal = 0x7f0800be;
    public static final int upsdk_cancel_pressed_bg = 0x7f0800bf;
    /**
     * This is the final entry, with low half 0xc0 = 192, making 193 constants. A new name that
     * sorts after it could take 0x7f0800c1 with nothing else changed. A name that sorts earlier
     * must push every later value up by one to keep position and value equal. Reusing an existing
     * number would make two names refer to the same drawable.
     */
    public static final int upsdk_third_download_bg = 0x7f0800c0;
}
