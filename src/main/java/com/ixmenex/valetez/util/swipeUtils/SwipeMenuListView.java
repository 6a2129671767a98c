/*
 * Adds per-row swipe menus to a ListView by wrapping the given adapter so every row is a MenuRow:
 * the content view, plus a menu strip laid out just past one edge. Touches are handled in two
 * stages. onInterceptTouchEvent records the down point and takes the gesture once it becomes a
 * sideways swipe. onTouchEvent then drags the touched row and, on release, opens it or slides it
 * back. mOpenPosition is the shared record of the open row; smoothOpenMenu, smoothCloseMenu and
 * MenuRow.bind all use it, so recycled rows come back in the right state.
 */
package com.ixmenex.valetez.util.swipeUtils;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * ListView whose rows each carry a menu built by a SwipeMenuCreator. The adapter's row view sits
 * in a container with the menu beside it; a sideways swipe in the set direction, or
 * smoothOpenMenu, slides the row aside by the menu's width. smoothCloseMenu, a tap on another
 * row, or a menu item whose listener returns false slides it back. One menu is open at a time.
 */
public class SwipeMenuListView extends ListView {

    /** Swipe to the left; the menu sits at the row's right edge. */
    public static final int DIRECTION_LEFT = 1;
    /** Swipe to the right; the menu sits at the row's left edge. */
    public static final int DIRECTION_RIGHT = -1;

    private static final int SLIDE_DURATION = 300;

    /**
     * Sideways movement, in pixels, that a finger must exceed before a gesture counts as a swipe.
     */
    private final int mTouchSlop;
    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private Interpolator mOpenInterpolator;
    private Interpolator mCloseInterpolator;
    private int mDirection = DIRECTION_LEFT;
    /**
     * The caller's own adapter, kept unwrapped so isSwipeEnabled can query it by position.
     */
    private ListAdapter mAdapter;

    /** Position of the row whose menu is open, or -1. */
    private int mOpenPosition = -1;

    /**
     * State for one gesture, reset on each ACTION_DOWN: the down point, the touched row and its
     * offset at that moment, whether a swipe has begun, and whether the rest of the gesture is
     * being swallowed after a close.
     */
    private float mDownX;
    private float mDownY;
    private int mDownOffset;
    private MenuRow mTouchRow;
    private boolean mSwiping;
    private boolean mSwallowGesture;

    public interface OnMenuItemClickListener {
        /**
         * @return false closes the menu, true keeps it open
         */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Keeps the caller's adapter and gives ListView a MenuAdapter around it, so getAdapter on this
     * list returns the wrapper.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        super.setAdapter(new MenuAdapter(adapter));
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        mOnMenuItemClickListener = onMenuItemClickListener;
    }

    /**
     * Takes DIRECTION_LEFT or DIRECTION_RIGHT. The value serves as a sign in the drag offset and
     * the row translation, and it picks the edge where the menu is laid out.
     */
    public void setSwipeDirection(int direction) {
        mDirection = direction;
    }

    public void setOpenInterpolator(Interpolator interpolator) {
        mOpenInterpolator = interpolator;
    }

    public void setCloseInterpolator(Interpolator interpolator) {
        mCloseInterpolator = interpolator;
    }

    /**
     * Slides the row at this position open, closing any other open row. A row not laid out yet
     * is shown open when the list builds it.
     */
    public void smoothOpenMenu(int position) {
        // Rows the adapter disables are never opened, neither here nor by a drag release, which
        // also goes through this method.
        if (!isSwipeEnabled(position)) {
            return;
        }
        if (mOpenPosition != position) {
            smoothCloseMenu();
        }
        mOpenPosition = position;
        // Null when the row is off screen; bind later shows it open because mOpenPosition is
        // already set.
        MenuRow row = rowAt(position);
        if (row != null) {
            row.slideTo(row.menuWidth, mOpenInterpolator);
        }
    }

    public void smoothCloseMenu() {
        // The row is fetched before the reset because rowAt needs the old position. When nothing
        // is open, the child index is negative and getChildAt returns null, so only the state
        // changes.
        MenuRow row = rowAt(mOpenPosition);
        mOpenPosition = -1;
        if (row != null) {
            row.slideTo(0, mCloseInterpolator);
        }
    }

    private boolean isSwipeEnabled(int position) {
        return !(mAdapter instanceof BaseSwipListAdapter)
                || ((BaseSwipListAdapter) mAdapter).getSwipEnableByPosition(position);
    }

    private MenuRow rowAt(int position) {
        // The child index is the position minus the first visible position: position 7 with row 5
        // at the top is child 2. Positions off screen give null.
        View child = getChildAt(position - getFirstVisiblePosition());
        return child instanceof MenuRow ? (MenuRow) child : null;
    }

    /**
     * True once the finger has moved sideways past the touch slop on a row that may swipe.
     */
    private boolean startsSwipe(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        // Needs more sideways than vertical travel. With a slop of 16, dx 20 and dy 5 starts a
        // swipe, but dx 20 and dy 25 does not. Once set, mSwiping stays true until the next down,
        // whichever way the finger moves.
        if (!mSwiping && mTouchRow != null && isSwipeEnabled(mTouchRow.position)
                && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
            mSwiping = true;
        }
        return mSwiping;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mSwiping = false;
            mSwallowGesture = false;
            mTouchRow = rowAt(pointToPosition((int) mDownX, (int) mDownY));
            if (mOpenPosition != -1 && (mTouchRow == null || mTouchRow.position != mOpenPosition)) {
                // A touch outside the open row only closes its menu.
                smoothCloseMenu();
                // Returning true on the down sends it and the rest of the gesture to onTouchEvent,
                // which swallows them through this flag. The tap therefore neither reaches a row
                // nor opens another menu.
                mSwallowGesture = true;
                return true;
            }
            // A drag starts from the row's current offset, so grabbing an open row begins at
            // menuWidth and can push it shut.
            mDownOffset = mTouchRow == null ? 0 : mTouchRow.offset;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startsSwipe(ev)) {
            // Taking the move hands the gesture to onTouchEvent, and the row's child view receives
            // a cancel.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (mSwallowGesture) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mSwallowGesture = false;
            }
            return true;
        }
        // Also checked here because, when no child took the down, moves come straight to
        // onTouchEvent without passing through the intercept.
        if (!mSwiping && action == MotionEvent.ACTION_MOVE && startsSwipe(ev)) {
            // The list stops treating this gesture as a tap or a scroll.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        if (!mSwiping) {
            return super.onTouchEvent(ev);
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // The drag distance times mDirection is added to the down offset. With DIRECTION_LEFT,
            // moving from x 300 to 220 gives 0 + 80 = 80, and the result is clamped to
            // 0..menuWidth.
            int offset = mDownOffset + (int) ((mDownX - ev.getX()) * mDirection);
            mTouchRow.setOffset(Math.max(0, Math.min(offset, mTouchRow.menuWidth)));
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mSwiping = false;
            // Released past half the menu width it opens, otherwise it slides back.
            if (mTouchRow.offset > mTouchRow.menuWidth / 2) {
                smoothOpenMenu(mTouchRow.position);
            } else if (mTouchRow.position == mOpenPosition) {
                smoothCloseMenu();
            } else {
                mTouchRow.slideTo(0, mCloseInterpolator);
            }
        }
        return true;
    }

    /**
     * Wraps the user's adapter so each row view comes inside a MenuRow.
     */
    private class MenuAdapter implements WrapperListAdapter {

        private final ListAdapter mWrapped;

        MenuAdapter(ListAdapter wrapped) {
            mWrapped = wrapped;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled MenuRow keeps the menu built for it, so the creator runs once per new row
            // view, not once per position. Its old content view is offered back to the wrapped
            // adapter as convertView.
            MenuRow row;
            if (convertView instanceof MenuRow) {
                row = (MenuRow) convertView;
                row.setContentView(mWrapped.getView(position, row.contentView, parent));
            } else {
                SwipeMenu menu = new SwipeMenu(getContext());
                if (mMenuCreator != null) {
                    mMenuCreator.create(menu);
                }
                row = new MenuRow(getContext(), mWrapped.getView(position, null, parent), menu);
            }
            row.bind(position);
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mWrapped;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mWrapped.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mWrapped.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mWrapped.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mWrapped.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mWrapped.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mWrapped.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mWrapped.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mWrapped.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mWrapped.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mWrapped.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mWrapped.isEmpty();
        }
    }

    /**
     * One list row: the adapter's view at full width (child 0) and the menu's item views in a
     * horizontal LinearLayout just outside it (child 1). Opening moves both sideways by up to the
     * menu width.
     */
    private class MenuRow extends ViewGroup {

        private final SwipeMenu menu;
        private final LinearLayout menuView;
        private final int menuWidth;
        private View contentView;
        private int position;
        private int offset;
        private ValueAnimator animator;

        MenuRow(Context context, View contentView, SwipeMenu swipeMenu) {
            super(context);
            menu = swipeMenu;
            menuView = new LinearLayout(context);
            int width = 0;
            // Each item becomes an ImageView with its own width and the full row height. The
            // widths add up to menuWidth: two items of 180 px give 360.
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                SwipeMenuItem item = menu.getMenuItem(i);
                ImageView itemView = new ImageView(context);
                ViewCompat.setBackground(itemView, item.getBackground());
                itemView.setImageResource(item.getIcon());
                itemView.setScaleType(ImageView.ScaleType.CENTER);
                final int index = i;
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is read at click time, so after recycling it reports the row's
                        // current position. With no listener, every click closes the menu.
                        if (mOnMenuItemClickListener == null
                                || !mOnMenuItemClickListener.onMenuItemClick(position, menu, index)) {
                            smoothCloseMenu();
                        }
                    }
                });
                menuView.addView(itemView, new LinearLayout.LayoutParams(item.getWidth(),
                        LinearLayout.LayoutParams.MATCH_PARENT));
                width += item.getWidth();
            }
            menuWidth = width;
            this.contentView = contentView;
            addView(contentView);
            addView(menuView);
        }

        void setContentView(View view) {
            // Swaps only when the adapter returned a different view from the one it was given, and
            // inserts at index 0 so the menu stays child 1.
            if (view != contentView) {
                removeView(contentView);
                contentView = view;
                addView(view, 0);
            }
        }

        /** Shows the row for this position, open only if it is the open position. */
        void bind(int position) {
            this.position = position;
            if (animator != null) {
                animator.cancel();
            }
            setOffset(position == mOpenPosition ? menuWidth : 0);
        }

        void setOffset(int offset) {
            this.offset = offset;
            // Both children move together by -offset times direction: DIRECTION_LEFT with offset
            // 80 shifts them 80 px left, which pulls the right-side menu into view.
            contentView.setTranslationX(-offset * mDirection);
            menuView.setTranslationX(-offset * mDirection);
        }

        void slideTo(int target, Interpolator interpolator) {
            // Cancelling first keeps two animators from writing the offset at once; each slide
            // starts from wherever the row is now.
            if (animator != null) {
                animator.cancel();
            }
            animator = ValueAnimator.ofInt(offset, target);
            animator.setDuration(SLIDE_DURATION);
            animator.setInterpolator(interpolator);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setOffset((Integer) animation.getAnimatedValue());
                }
            });
            animator.start();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The content gets the list's width spec and its own height. The menu is then measured
            // at exactly menuWidth by that height, and the row takes the content's size.
            contentView.measure(widthMeasureSpec,
                    getChildMeasureSpec(heightMeasureSpec, 0, contentView.getLayoutParams().height));
            int height = contentView.getMeasuredHeight();
            menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(contentView.getMeasuredWidth(), height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            int height = b - t;
            contentView.layout(0, 0, width, height);
            // The menu lies outside the row's bounds until translated. A width of 1080 and
            // menuWidth of 360 put a DIRECTION_LEFT menu at 1080 to 1440, and an offset of 360
            // shifts it to 720 to 1080.
            int menuLeft = mDirection == DIRECTION_LEFT ? width : -menuWidth;
            menuView.layout(menuLeft, 0, menuLeft + menuWidth, height);
        }
    }
}
