// Stand-in for com.etiennelawlor.quickreturn.library.listeners.QuickReturnListViewOnScrollListener: slides a footer out and back with the scroll.
package com.etiennelawlor.quickreturn.library.listeners;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.AbsListView;

import com.etiennelawlor.quickreturn.library.enums.QuickReturnViewType;

public class QuickReturnListViewOnScrollListener implements AbsListView.OnScrollListener {
    private View mFooter;
    private int mMinFooterTranslation;
    private boolean mSnappable;
    private final SparseIntArray mTops = new SparseIntArray();

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mSnappable && scrollState == SCROLL_STATE_IDLE) {
            float y = mFooter.getTranslationY() > mMinFooterTranslation / 2f ? mMinFooterTranslation : 0;
            mFooter.animate().translationY(y);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // dy > 0: the content moved down (scrolling up), taken from a child seen at the last call.
        int dy = 0;
        for (int i = 0; i < view.getChildCount(); i++) {
            int old = mTops.get(firstVisibleItem + i, Integer.MIN_VALUE);
            if (old != Integer.MIN_VALUE) {
                dy = view.getChildAt(i).getTop() - old;
                break;
            }
        }
        mTops.clear();
        for (int i = 0; i < view.getChildCount(); i++) mTops.put(firstVisibleItem + i, view.getChildAt(i).getTop());
        float y = Math.max(0, Math.min(mMinFooterTranslation, mFooter.getTranslationY() - dy));
        mFooter.setTranslationY(y);
    }

    public static class Builder {
        private final QuickReturnListViewOnScrollListener mListener = new QuickReturnListViewOnScrollListener();

        /**
         * The view type is ignored here and only the footer is moved, whereas the real builder
         * keeps the type and also handles headers.
         */
        public Builder(QuickReturnViewType type) {
        }

        public Builder footer(View footer) {
            mListener.mFooter = footer;
            return this;
        }

        public Builder minFooterTranslation(int translation) {
            mListener.mMinFooterTranslation = translation;
            return this;
        }

        public Builder isSnappable(boolean snappable) {
            mListener.mSnappable = snappable;
            return this;
        }

        public QuickReturnListViewOnScrollListener build() {
            return mListener;
        }
    }
}
