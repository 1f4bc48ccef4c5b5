/*
 * A single-line TextView with marquee ellipsizing and endless repeats that always reports itself
 * focused, because TextView runs the marquee only for a focused or selected view. Focus-loss
 * callbacks are not passed to super, so losing focus never stops scrolling. Size changes pin the
 * layout params to the measured size.
 */
package com.obrafen.philips.speakerset;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Marquee TextView
 * Keeps the Android marquee running endlessly by always reporting focus
 */
public class AirMarqueeTextView extends TextView {

    public AirMarqueeTextView(Context ctx) {
        super(ctx);
        initProperties();
    }

    public AirMarqueeTextView(Context ctx, AttributeSet attr) {
        super(ctx, attr);
        initProperties();
    }

    public AirMarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initProperties();
    }

    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        setHorizontallyScrolling(true);
        // Only focus gains reach super; losses are dropped so the marquee is not stopped.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        setHorizontallyScrolling(true); // Force Horizontal
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }

    private void initProperties() {
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setSingleLine(true);
        // A repeat limit of -1 means the marquee repeats forever.
        setMarqueeRepeatLimit(-1);
    }
    
    // add this code to avoid MARQUEE to resize the text with different size
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
            // The cast requires a LinearLayout parent; any other LayoutParams type throws
            // ClassCastException.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
        params.width = w;
            params.height = h;
            // Weight 0 stops the parent from handing extra space to this view again.
            params.weight = 0;
            setLayoutParams(params);
    }
    
    @Override
    public boolean isFocused() {
        return true;  
    }

}
