/*
 * Horizontal scroll view that can hold back a fullScroll until its next layout pass, when child
 * sizes are known.
 */
package com.melrofen.fmount.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class CustomHorizontalScrollView extends HorizontalScrollView {

    private interface PendingScroll
    {
        void execute();
    }

    private PendingScroll pendingScroll;


    public CustomHorizontalScrollView(Context context)
    {
        super(context);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attrs,
                                      int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only one pending scroll is kept, so scheduling again before layout replaces the earlier
     * direction. The scroll runs on the next onLayout and then clears itself, so it fires once.
     */
    public void scheduleFullScroll(final int direction)
    {
        pendingScroll = new PendingScroll()
        {
            @Override
            public void execute()
            {
                fullScroll(direction);
                pendingScroll = null;
            }
        };
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // The parent layout runs first so that fullScroll sees the final child width.
        super.onLayout(changed, l, t, r, b);
        if (pendingScroll != null)
        {
            pendingScroll.execute();
        }
    }


}
