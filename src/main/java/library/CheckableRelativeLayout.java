/*
 * Lets a RelativeLayout act as a checkable list row: the checked state is held in mChecked and
 * shown by making the child view with id check visible or gone.
 */
package library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obbemex.photoLocker.R;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {
    public CheckableRelativeLayout(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
    }

    public CheckableRelativeLayout(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }
    private boolean mChecked;

    @Override
    public void setChecked(boolean checked) {
        mChecked = checked;
        // Requires a child with id check in this layout. GONE also removes the mark from layout
        // measurement.
        ImageView iv = (ImageView)findViewById(R.id.check);
        if(checked) {
            iv.setVisibility(CheckableRelativeLayout.VISIBLE);
        }
        else {
            iv.setVisibility(CheckableRelativeLayout.GONE);
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);

    }
}
