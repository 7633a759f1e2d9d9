package com.haarman.supertooltips;

public final class R {
    public static final class drawable {
        public static final int quickcontact_drop_shadow = 2130837734;
        public static final int tooltip_arrow_down = 2130837738;
        public static final int tooltip_arrow_up = 2130837739;
        public static final int tooltip_bottom_frame = 2130837740;
        public static final int tooltip_top_frame = 2130837741;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131427333;
        public static final int bg_tooltip_padding_bottom = 2131427331;
        public static final int bg_tooltip_padding_left = 2131427329;
        public static final int bg_tooltip_padding_right = 2131427330;
        public static final int bg_tooltip_padding_top = 2131427328;
        public static final int bg_tooltip_pointer_padding_bottom = 2131427332;
    }

    public static final class id {
        public static final int action_settings = 2131362088;
        public static final int tooltip_bottomframe = 2131362077;
        public static final int tooltip_contentholder = 2131362074;
        public static final int tooltip_contenttv = 2131362075;
        public static final int tooltip_pointer_down = 2131362078;
        public static final int tooltip_pointer_up = 2131362073;
        public static final int tooltip_shadow = 2131362076;
        public static final int tooltip_topframe = 2131362072;
    }

    public static final class layout {
        public static final int tooltip = 2130903096;
    }

    public static final class menu {
        public static final int main = 2131623942;
    }

    public static final class string {
        public static final int action_settings = 2131230728;
        public static final int app_name = 2131230727;
        public static final int hello_world = 2131230729;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131296262;
        public static final int AppTheme = 2131296263;
    }
}
