// Stand-in for it.sephiroth.android.library.floatingmenu.FloatingActionMenu: round buttons over the activity's content.
package it.sephiroth.android.library.floatingmenu;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class FloatingActionMenu {
    public enum Direction { Horizontal, Vertical }

    public interface OnItemClickListener {
        void onItemClick(FloatingActionMenu menu, int id);
    }

    private final Builder mBuilder;
    private final LinearLayout mContainer;
    private OnItemClickListener mClickListener;
    private AbsListView.OnScrollListener mScrollListener;
    private boolean mHidden;

    private FloatingActionMenu(Builder b) {
        mBuilder = b;
        mContainer = new LinearLayout(b.activity);
        mContainer.setOrientation(b.direction == Direction.Vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        mContainer.setPadding(b.hPadding, b.vPadding, b.hPadding, b.vPadding);
        for (final FloatingActionItem item : b.items) {
            ImageButton button = new ImageButton(b.activity);
            StateListDrawable bg = new StateListDrawable();
            bg.addState(new int[]{android.R.attr.state_pressed}, oval(item.colorPressed));
            bg.addState(new int[0], oval(item.colorNormal));
            button.setBackgroundDrawable(bg);
            button.setImageResource(item.resId);
            int p = b.activity.getResources().getDimensionPixelSize(item.paddingRes);
            button.setPadding(p, p, p, p);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mClickListener != null) mClickListener.onItemClick(FloatingActionMenu.this, item.id);
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (mContainer.getChildCount() > 0) {
                if (b.direction == Direction.Vertical) lp.topMargin = b.gap; else lp.leftMargin = b.gap;
            }
            mContainer.addView(button, lp);
        }
        // gravity bits: 1 left, 2 right, 4 top, 8 bottom
        int gravity = ((b.gravity & 1) != 0 ? Gravity.LEFT : Gravity.RIGHT) | ((b.gravity & 4) != 0 ? Gravity.TOP : Gravity.BOTTOM);
        ViewGroup content = (ViewGroup) b.activity.findViewById(android.R.id.content);
        content.addView(mContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
        setVisible(b.visible);
        b.delegate.mMenu = this;
        b.delegate.mListView.setOnScrollListener(b.delegate);
    }

    private static GradientDrawable oval(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        return d;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mClickListener = listener;
    }

    public void setOnScrollistener(AbsListView.OnScrollListener listener) {
        mScrollListener = listener;
    }

    public void removeOnScrollListener() {
        mScrollListener = null;
    }

    public void hide(boolean animate) {
        if (!mHidden) move(true, animate);
    }

    public void show(boolean animate) {
        if (mHidden) move(false, animate);
    }

    private void move(boolean hide, boolean animate) {
        mHidden = hide;
        boolean top = (mBuilder.gravity & 4) != 0;
        float y = hide ? (top ? -mContainer.getHeight() : mContainer.getHeight()) : 0;
        for (int i = 0; i < mContainer.getChildCount(); i++) {
            View button = mContainer.getChildAt(i);
            if (animate) {
                button.animate().translationY(y).setDuration(mBuilder.duration).setInterpolator(mBuilder.interpolator)
                        .setStartDelay(mBuilder.items.get(i).delay);
            } else {
                button.setTranslationY(y);
            }
        }
    }

    public void setVisible(boolean visible) {
        mContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static class AbsListViewScrollDelegate implements AbsListView.OnScrollListener {
        final AbsListView mListView;
        FloatingActionMenu mMenu;
        private int mFirst, mTop, mDown;

        public AbsListViewScrollDelegate(AbsListView listView) {
            mListView = listView;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (mMenu.mScrollListener != null) mMenu.mScrollListener.onScrollStateChanged(view, scrollState);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (view.getChildCount() > 0) {
                int i = mFirst - firstVisibleItem;
                // dy < 0 going down; a first row scrolled off counts as a step down
                int dy = i >= 0 && i < view.getChildCount() ? view.getChildAt(i).getTop() - mTop : -1;
                if (dy > 0) {
                    mDown = 0;
                    mMenu.show(true);
                } else if (dy < 0) {
                    mDown -= dy;
                    if (mDown > mMenu.mBuilder.threshold) mMenu.hide(true);
                }
                mFirst = firstVisibleItem;
                mTop = view.getChildAt(0).getTop();
            }
            if (mMenu.mScrollListener != null) mMenu.mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    public static class Builder {
        final Activity activity;
        final List<FloatingActionItem> items = new ArrayList<FloatingActionItem>();
        AbsListViewScrollDelegate delegate;
        int threshold, gap, hPadding, vPadding, gravity, duration;
        Direction direction = Direction.Horizontal;
        boolean visible;
        Interpolator interpolator;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        private int px(int dimenRes) {
            return activity.getResources().getDimensionPixelSize(dimenRes);
        }

        public Builder withScrollDelegate(AbsListViewScrollDelegate delegate) {
            this.delegate = delegate;
            return this;
        }

        public Builder withThreshold(int dimenRes) {
            threshold = px(dimenRes);
            return this;
        }

        public Builder withGap(int dimenRes) {
            gap = px(dimenRes);
            return this;
        }

        public Builder withHorizontalPadding(int dimenRes) {
            hPadding = px(dimenRes);
            return this;
        }

        public Builder withVerticalPadding(int dimenRes) {
            vPadding = px(dimenRes);
            return this;
        }

        public Builder withGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder withDirection(Direction direction) {
            this.direction = direction;
            return this;
        }

        public Builder animationDuration(int duration) {
            this.duration = duration;
            return this;
        }

        public Builder visible(boolean visible) {
            this.visible = visible;
            return this;
        }

        public Builder animationInterpolator(Interpolator interpolator) {
            this.interpolator = interpolator;
            return this;
        }

        public Builder addItem(FloatingActionItem item) {
            items.add(item);
            return this;
        }

        public FloatingActionMenu build() {
            return new FloatingActionMenu(this);
        }
    }
}
