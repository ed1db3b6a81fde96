// Stand-in for it.sephiroth.android.library.floatingmenu.FloatingActionItem: one round button of the menu.
package it.sephiroth.android.library.floatingmenu;

public class FloatingActionItem {
    int id, resId, delay, colorNormal, colorPressed, paddingRes;

    public static class Builder {
        private final FloatingActionItem mItem = new FloatingActionItem();

        public Builder(int id) {
            mItem.id = id;
        }

        public Builder withResId(int resId) {
            mItem.resId = resId;
            return this;
        }

        public Builder withDelay(int delay) {
            mItem.delay = delay;
            return this;
        }

        public Builder withColorNormal(int color) {
            mItem.colorNormal = color;
            return this;
        }

        public Builder withColorPressed(int color) {
            mItem.colorPressed = color;
            return this;
        }

        public Builder withPadding(int dimenRes) {
            mItem.paddingRes = dimenRes;
            return this;
        }

        public FloatingActionItem build() {
            return mItem;
        }
    }
}
