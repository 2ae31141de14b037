package androidx.coordinatorlayout;

public final class R {
    private R() {}

    public static final class attr {
        public static int coordinatorLayoutStyle = 0x7f04014d;

        public static int keylines = 0x7f04026c;

        public static int layout_anchor = 0x7f040278;

        public static int layout_anchorGravity = 0x7f040279;

        public static int layout_behavior = 0x7f04027a;

        public static int layout_dodgeInsetEdges = 0x7f0402ab;

        public static int layout_insetEdge = 0x7f0402b5;

        public static int layout_keyline = 0x7f0402b6;

        public static int statusBarBackground = 0x7f04040e;

        private attr() {}
    }

    public static final class id {
        public static int bottom = 0x7f0a0060;

        public static int end = 0x7f0a00b3;

        public static int left = 0x7f0a00f1;

        public static int none = 0x7f0a0146;

        public static int right = 0x7f0a0168;

        public static int start = 0x7f0a01b2;

        public static int top = 0x7f0a01e1;

        private id() {}
    }

    public static final class style {
        public static int Widget_Support_CoordinatorLayout = 0x7f13045d;

        private style() {}
    }

    public static final class styleable {
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;

        public static int CoordinatorLayout_Layout_layout_anchor = 1;

        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;

        public static int CoordinatorLayout_Layout_layout_behavior = 3;

        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;

        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;

        public static int CoordinatorLayout_Layout_layout_keyline = 6;

        public static int CoordinatorLayout_keylines = 0;

        public static int CoordinatorLayout_statusBarBackground = 1;

        /** Attributes that can be used with a CoordinatorLayout.
           @see #CoordinatorLayout_keylines
           @see #CoordinatorLayout_statusBarBackground
         */
        public static int[] CoordinatorLayout = {
            0x7f04026c, 0x7f04040e
        };

        /** Attributes that can be used with a CoordinatorLayout_Layout.
           @see #CoordinatorLayout_Layout_android_layout_gravity
           @see #CoordinatorLayout_Layout_layout_anchor
           @see #CoordinatorLayout_Layout_layout_anchorGravity
           @see #CoordinatorLayout_Layout_layout_behavior
           @see #CoordinatorLayout_Layout_layout_dodgeInsetEdges
           @see #CoordinatorLayout_Layout_layout_insetEdge
           @see #CoordinatorLayout_Layout_layout_keyline
         */
        public static int[] CoordinatorLayout_Layout = {
            0x010100b3, 0x7f040278, 0x7f040279, 0x7f04027a, 0x7f0402ab, 0x7f0402b5, 0x7f0402b6
        };

        private styleable() {}
    }
}
