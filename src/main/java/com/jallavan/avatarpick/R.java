package com.jallavan.avatarpick;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class string {
        public static final int app_name=2131165273;
        public static final int gl_wait=2131165353;
        public static final int gl_choose_title=2131165352;
    }
    public static final class drawable {
        public static final int gl_btn_gray_normal=2130837675;
        public static final int gl_indicator_autocrop2=2130837684;
        public static final int gl_btn_green_normal=2130837678;
        public static final int gl_btn_green=2130837676;
        public static final int gl_btn_gray_click=2130837674;
        public static final int gl_btn_green_click=2130837677;
        public static final int gl_indicator_autocrop=2130837683;
        public static final int gl_btn_gray=2130837673;
        public static final int gl_button_gray_click=2130837679;
        public static final int gl_button_gray_normal=2130837680;
        public static final int gl_button_green_click=2130837681;
        public static final int gl_button_green_normal=2130837682;
        public static final int gl_rotate_left=2130837685;
        public static final int gl_rotate_left_click=2130837686;
        public static final int gl_rotate_left_normal=2130837687;
        public static final int gl_rotate_right=2130837688;
        public static final int gl_rotate_right_click=2130837689;
        public static final int gl_rotate_right_normal=2130837690;
        public static final int ic_rotate=2130837692;
    }
    public static final class dimen {
        public static final int activity_vertical_margin=2131296324;
        public static final int activity_horizontal_margin=2131296272;
    }
    public static final class color {
        public static final int save_true=2131492985;
        public static final int qqblue=2131492981;
        public static final int gl_background=2131492941;
        public static final int transparent=2131493016;
        public static final int save_false=2131492984;
        public static final int window_bg=2131493044;
    }
    public static final class layout {
        public static final int gl_modify_avatar=2130968663;
        public static final int gl_modify_avatar_choose_dialog=2130968664;
        public static final int main_tab_setting_information=2130968713;
    }
    public static final class style {
        public static final int AppBaseTheme=2131361923;
        public static final int AppTheme=2131361924;
    }
    public static final class id {
        public static final int gl_choose_img=2131558761;
        public static final int gl_modify_avatar_image=2131558756;
        public static final int gl_modify_avatar_cancel=2131558758;
        public static final int gl_choose_phone=2131558762;
        public static final int gl_choose_cancel=2131558763;
        public static final int gl_modify_avatar_rotate_right=2131558760;
        public static final int gl_modify_avatar_save=2131558759;
        public static final int gl_modify_avatar_bottom=2131558757;
        public static final int main_tab_setting_information_head=2131558902;
        public static final int main_tab_setting_information_rl=2131558901;
    }
}
