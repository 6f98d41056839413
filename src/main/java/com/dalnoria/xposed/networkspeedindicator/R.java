package com.dalnoria.xposed.networkspeedindicator;

public final class R {
    public static final class array {
        public static final int network_speed_interval=0x7f060000;
    }
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int desktop_flow_bg=0x7f020000;
        public static final int desktop_flow_cpu=0x7f020001;
        public static final int desktop_flow_cpu2=0x7f020002;
        public static final int desktop_flow_cpu3=0x7f020003;
        public static final int desktop_flow_cpu4=0x7f020004;
        public static final int desktop_flow_gprs=0x7f020005;
        public static final int desktop_flow_logo=0x7f020006;
        public static final int desktop_flow_wifi=0x7f020007;
        public static final int ic_launcher=0x7f020008;
    }
    public static final class id {
        public static final int action_settings=0x7f09000a;
        public static final int iv_flow_suspension_window_logo=0x7f090005;
        public static final int iv_flow_suspension_window_logo_temp=0x7f090008;
        public static final int layout_cpu=0x7f090007;
        public static final int layout_speed=0x7f090004;
        public static final int layout_switch=0x7f090003;
        public static final int miui_interval_spinner=0x7f090002;
        public static final int miui_netspeed_switch=0x7f090001;
        public static final int switch1=0x7f090000;
        public static final int tv_flow_suspension_window_text=0x7f090006;
        public static final int tv_flow_suspension_window_text_temp=0x7f090009;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int floating_view=0x7f030001;
    }
    public static final class menu {
        public static final int main=0x7f080000;
    }
    public static final class string {
        public static final int action_settings=0x7f050002;
        public static final int app_name=0x7f050000;
        public static final int hello_world=0x7f050001;
        public static final int xposeddescription=0x7f050003;
    }
    public static final class style {
        public static final int AppTheme=0x7f070000;
        public static final int GroupTextView=0x7f070001;
        public static final int NormalTextView=0x7f070002;
        public static final int Divider=0x7f070003;
    }
}
