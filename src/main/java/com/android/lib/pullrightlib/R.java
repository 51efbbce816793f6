package com.android.lib.pullrightlib;

public final class R {

    public static final class attr {

        public static final int mode = 0x7f010000;
        public static final int viewAbove = 0x7f010001;
        public static final int viewBehind = 0x7f010002;
        public static final int behindOffset = 0x7f010003;
        public static final int behindScrollScale = 0x7f010005;
        public static final int behindWidth = 0x7f010004;

        public static final int touchModeAbove = 0x7f010006;
        public static final int touchModeBehind = 0x7f010007;
        public static final int shadowDrawable = 0x7f010008;
        public static final int shadowWidth = 0x7f010009;
        public static final int fadeEnabled = 0x7f01000a;
        public static final int fadeDegree = 0x7f01000b;
        public static final int selectorEnabled = 0x7f01000c;
        public static final int selectorDrawable = 0x7f01000d;

        public static final int ptrRefreshableViewBackground = 0x7f01000e;
        public static final int ptrHeaderBackground = 0x7f01000f;
        public static final int ptrHeaderTextColor = 0x7f010010;
        public static final int ptrHeaderSubTextColor = 0x7f010011;
        public static final int ptrMode = 0x7f010012;
        public static final int ptrShowIndicator = 0x7f010013;
        public static final int ptrDrawable = 0x7f010014;
        public static final int ptrRelDrawable = 0x7f010015;
        public static final int ptrDrawableStart = 0x7f010016;
        public static final int ptrDrawableEnd = 0x7f010017;
        public static final int ptrOverScroll = 0x7f010018;
        public static final int ptrHeaderTextAppearance = 0x7f010019;
        public static final int ptrSubHeaderTextAppearance = 0x7f01001a;
        public static final int ptrAnimationStyle = 0x7f01001b;
        public static final int ptrScrollingWhileRefreshingEnabled = 0x7f01001c;
        public static final int ptrListViewExtrasEnabled = 0x7f01001d;
        public static final int ptrRotateDrawableWhilePulling = 0x7f01001e;
        public static final int ptrAdapterViewBackground = 0x7f01001f;
        public static final int ptrDrawableTop = 0x7f010020;
        public static final int ptrDrawableBottom = 0x7f010021;
    }

    public static final class id {

        public static final int left = 0x7f050000;
        public static final int right = 0x7f050001;
        public static final int scrollview = 0x7f05000e;
        public static final int margin = 0x7f050002;
        public static final int fullscreen = 0x7f050003;
        public static final int disabled = 0x7f050004;
        public static final int pullFromStart = 0x7f050005;
        public static final int pullFromEnd = 0x7f050006;
        public static final int both = 0x7f050007;
        public static final int manualOnly = 0x7f050008;
        public static final int pullDownFromTop = 0x7f050009;
        public static final int pullUpFromBottom = 0x7f05000a;
        public static final int rotate = 0x7f05000b;
        public static final int flip = 0x7f05000c;
        public static final int selected_view = 0x7f05000d;

        public static final int pull_to_refresh_progress = 0x7f0500f4;
        public static final int pull_to_refresh_image = 0x7f0500f5;
        public static final int pull_to_refresh_text = 0x7f0500f6;
        public static final int fl_inner = 0x7f0500f8;
        public static final int pull_to_refresh_sub_text = 0x7f0500f9;

    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f020060;
        public static final int indicator_arrow = 0x7f020066;
        public static final int indicator_release = 0x7f020069;
        public static final int loading_01 = 0x7f02007a;
        public static final int progress_loading = 0x7f0200a6;
        public static final int default_ptr_flip = 0x7f02003f;
        public static final int default_ptr_rotate = 0x7f020040;

    }

    public static final class string {
        public static final int pull_to_refresh_from_bottom_pull_label = 0x7f070003;
        public static final int pull_to_refresh_from_bottom_refreshing_label = 0x7f070005;
        public static final int pull_to_refresh_from_bottom_release_label = 0x7f070004;
        public static final int pull_to_refresh_pull_label = 0x7f070000;
        public static final int pull_to_refresh_refreshing_label = 0x7f070002;
        public static final int pull_to_refresh_release_label = 0x7f070001;

    }

    public static final class layout {
        public static final int pull_to_refresh_header_horizontal = 0x7f030042;
        public static final int pull_to_refresh_header_vertical = 0x7f030043;

    }

    public static final class dimen {
        public static final int indicator_right_padding = 0x7f060000;
        public static final int indicator_internal_padding = 0x7f060002;
        public static final int indicator_corner_radius = 0x7f060001;
        public static final int header_footer_left_right_padding = 0x7f060003;
        public static final int header_footer_top_bottom_padding = 0x7f060004;
    }

    public static final class styleable {
        public static final int[] SlidingMenu = {0x7f010000, 0x7f010001, 0x7f010002,
                0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007,
                0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c,
                0x7f01000d};
        public static final int SlidingMenu_mode = 0;
        public static final int SlidingMenu_viewAbove = 1;
        public static final int SlidingMenu_viewBehind = 2;
        public static final int SlidingMenu_behindOffset = 3;
        public static final int SlidingMenu_behindWidth = 4;
        public static final int SlidingMenu_behindScrollScale = 5;
        public static final int SlidingMenu_touchModeAbove = 6;
        public static final int SlidingMenu_touchModeBehind = 7;
        public static final int SlidingMenu_shadowDrawable = 8;
        public static final int SlidingMenu_shadowWidth = 9;
        public static final int SlidingMenu_fadeEnabled = 10;
        public static final int SlidingMenu_fadeDegree = 11;
        public static final int SlidingMenu_selectorEnabled = 12;
        public static final int SlidingMenu_selectorDrawable = 13;

        public static final int[] PullToRefresh = {0x7f01000e, 0x7f01000f,
                0x7f010010, 0x7f010011, 0x7f010012, 0x7f010013, 0x7f010014,
                0x7f010015, 0x7f010016, 0x7f010017, 0x7f010018, 0x7f010019,
                0x7f01001a, 0x7f01001b, 0x7f01001c, 0x7f01001d, 0x7f01001e,
                0x7f01001f, 0x7f010020, 0x7f010021};
        public static final int PullToRefresh_ptrRefreshableViewBackground = 0;
        public static final int PullToRefresh_ptrHeaderBackground = 1;
        public static final int PullToRefresh_ptrHeaderTextColor = 2;
        public static final int PullToRefresh_ptrHeaderSubTextColor = 3;
        public static final int PullToRefresh_ptrMode = 4;
        public static final int PullToRefresh_ptrShowIndicator = 5;
        public static final int PullToRefresh_ptrDrawable = 6;
        public static final int PullToRefresh_ptrRelDrawable = 7;
        public static final int PullToRefresh_ptrDrawableStart = 8;
        public static final int PullToRefresh_ptrDrawableEnd = 9;
        public static final int PullToRefresh_ptrOverScroll = 10;
        public static final int PullToRefresh_ptrHeaderTextAppearance = 11;
        public static final int PullToRefresh_ptrSubHeaderTextAppearance = 12;
        public static final int PullToRefresh_ptrAnimationStyle = 13;
        public static final int PullToRefresh_ptrScrollingWhileRefreshingEnabled = 14;
        public static final int PullToRefresh_ptrListViewExtrasEnabled = 15;
        public static final int PullToRefresh_ptrRotateDrawableWhilePulling = 16;
        public static final int PullToRefresh_ptrAdapterViewBackground = 17;
        public static final int PullToRefresh_ptrDrawableTop = 18;
        public static final int PullToRefresh_ptrDrawableBottom = 19;
    }
}
