package androidx.recyclerview;

public final class R {

    private R() {
    }

    public static final class attr {
        public static final int fastScrollEnabled = 2130903513;
        public static final int fastScrollHorizontalThumbDrawable = 2130903514;
        public static final int fastScrollHorizontalTrackDrawable = 2130903515;
        public static final int fastScrollVerticalThumbDrawable = 2130903516;
        public static final int fastScrollVerticalTrackDrawable = 2130903517;
        public static final int layoutManager = 2130903670;
        public static final int recyclerViewStyle = 2130903967;
        public static final int reverseLayout = 2130903973;
        public static final int spanCount = 2130904030;
        public static final int stackFromEnd = 2130904041;

        private attr() {
        }
    }

    public static final class dimen {
        public static final int fastscroll_default_thickness = 2131099794;
        public static final int fastscroll_margin = 2131099795;
        public static final int fastscroll_minimum_range = 2131099796;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131099804;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131099805;
        public static final int item_touch_helper_swipe_escape_velocity = 2131099806;

        private dimen() {
        }
    }

    public static final class id {
        public static final int item_touch_helper_previous_elevation = 2131230974;

        private id() {
        }
    }

    public static final class styleable {
        /**
         * <p>
         * Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #RecyclerView_android_orientation androidx.recyclerview:android_orientation}</code></td><td></td></tr>
         * <tr><td><code>{@link #RecyclerView_android_clipToPadding androidx.recyclerview:android_clipToPadding}</code></td><td></td></tr>
         * <tr><td><code>{@link #RecyclerView_android_descendantFocusability androidx.recyclerview:android_descendantFocusability}</code></td><td></td></tr>
         * <tr><td><code>{@link #RecyclerView_fastScrollEnabled androidx.recyclerview:fastScrollEnabled}</code></td><td></td></tr>
         * <tr><td><code>{@link #RecyclerView_fastScrollHorizontalThumbDrawable androidx.recyclerview:fastScrollHorizontalThumbDrawable}</code></td><td></td></tr>
         * <tr><td><code>{@link #RecyclerView_fastScrollHorizontalTrackDrawable androidx.recyclerview:fastScrollHorizontalTrackDrawable}</code></td><td></td></tr>
         * <tr><td><code>{@link #RecyclerView_fastScrollVerticalThumbDrawable androidx.recyclerview:fastScrollVerticalThumbDrawable}</code></td><td></td></tr>
         * <tr><td><code>{@link #RecyclerView_fastScrollVerticalTrackDrawable androidx.recyclerview:fastScrollVerticalTrackDrawable}</code></td><td></td></tr>
         * <tr><td><code>{@link #RecyclerView_layoutManager androidx.recyclerview:layoutManager}</code></td><td></td></tr>
         * <tr><td><code>{@link #RecyclerView_reverseLayout androidx.recyclerview:reverseLayout}</code></td><td></td></tr>
         * <tr><td><code>{@link #RecyclerView_spanCount androidx.recyclerview:spanCount}</code></td><td></td></tr>
         * <tr><td><code>{@link #RecyclerView_stackFromEnd androidx.recyclerview:stackFromEnd}</code></td><td></td></tr>
         * </table>
         * @see #RecyclerView_android_orientation
         * @see #RecyclerView_android_clipToPadding
         * @see #RecyclerView_android_descendantFocusability
         * @see #RecyclerView_fastScrollEnabled
         * @see #RecyclerView_fastScrollHorizontalThumbDrawable
         * @see #RecyclerView_fastScrollHorizontalTrackDrawable
         * @see #RecyclerView_fastScrollVerticalThumbDrawable
         * @see #RecyclerView_fastScrollVerticalTrackDrawable
         * @see #RecyclerView_layoutManager
         * @see #RecyclerView_reverseLayout
         * @see #RecyclerView_spanCount
         * @see #RecyclerView_stackFromEnd
         */
        public static final int[] RecyclerView = {
            16842948, 16842987, 16842993, 2130903513, 2130903514,
            2130903515, 2130903516, 2130903517, 2130903670, 2130903973,
            2130904030, 2130904041
        };
        /**
         * <p>This symbol is the offset where the android:orientation
         * attribute's value can be found in the {@link #RecyclerView} array.
         * @attr name android:orientation
         */
        public static final int RecyclerView_android_orientation = 0;
        /**
         * <p>This symbol is the offset where the android:clipToPadding
         * attribute's value can be found in the {@link #RecyclerView} array.
         * @attr name android:clipToPadding
         */
        public static final int RecyclerView_android_clipToPadding = 1;
        /**
         * <p>This symbol is the offset where the android:descendantFocusability
         * attribute's value can be found in the {@link #RecyclerView} array.
         * @attr name android:descendantFocusability
         */
        public static final int RecyclerView_android_descendantFocusability = 2;
        /**
         * <p>This symbol is the offset where the fastScrollEnabled
         * attribute's value can be found in the {@link #RecyclerView} array.
         * @attr name androidx.recyclerview:fastScrollEnabled
         */
        public static final int RecyclerView_fastScrollEnabled = 3;
        /**
         * <p>This symbol is the offset where the fastScrollHorizontalThumbDrawable
         * attribute's value can be found in the {@link #RecyclerView} array.
         * @attr name androidx.recyclerview:fastScrollHorizontalThumbDrawable
         */
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        /**
         * <p>This symbol is the offset where the fastScrollHorizontalTrackDrawable
         * attribute's value can be found in the {@link #RecyclerView} array.
         * @attr name androidx.recyclerview:fastScrollHorizontalTrackDrawable
         */
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        /**
         * <p>This symbol is the offset where the fastScrollVerticalThumbDrawable
         * attribute's value can be found in the {@link #RecyclerView} array.
         * @attr name androidx.recyclerview:fastScrollVerticalThumbDrawable
         */
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        /**
         * <p>This symbol is the offset where the fastScrollVerticalTrackDrawable
         * attribute's value can be found in the {@link #RecyclerView} array.
         * @attr name androidx.recyclerview:fastScrollVerticalTrackDrawable
         */
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        /**
         * <p>This symbol is the offset where the layoutManager
         * attribute's value can be found in the {@link #RecyclerView} array.
         * @attr name androidx.recyclerview:layoutManager
         */
        public static final int RecyclerView_layoutManager = 8;
        /**
         * <p>This symbol is the offset where the reverseLayout
         * attribute's value can be found in the {@link #RecyclerView} array.
         * @attr name androidx.recyclerview:reverseLayout
         */
        public static final int RecyclerView_reverseLayout = 9;
        /**
         * <p>This symbol is the offset where the spanCount
         * attribute's value can be found in the {@link #RecyclerView} array.
         * @attr name androidx.recyclerview:spanCount
         */
        public static final int RecyclerView_spanCount = 10;
        /**
         * <p>This symbol is the offset where the stackFromEnd
         * attribute's value can be found in the {@link #RecyclerView} array.
         * @attr name androidx.recyclerview:stackFromEnd
         */
        public static final int RecyclerView_stackFromEnd = 11;

        private styleable() {
        }
    }
}
