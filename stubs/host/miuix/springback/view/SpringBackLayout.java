// Stand-in for miuix's SpringBackLayout as the flip launcher bundles it: the layout that springs its
// one scrolling child (mTarget) back when pulled past its ends, with only the members the module
// reflects on.
package miuix.springback.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class SpringBackLayout extends ViewGroup {
    public static final int VERTICAL = 2;
    private View mTarget;

    public SpringBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTarget = getChildAt(0);
    }

    /** Whether the target cannot scroll further towards its start along the orientation. */
    protected boolean isTargetScrollToTop(int orientation) {
        if (orientation == VERTICAL) return !mTarget.canScrollVertically(-1);
        return !mTarget.canScrollHorizontally(-1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        if (mTarget != null) {
            mTarget.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (mTarget != null) mTarget.layout(0, 0, right - left, bottom - top);
    }
}
