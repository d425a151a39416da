// Stand-in for the sliding-up panel library, whose served 3.x has another PanelSlideListener. The
// first child is the main content; the second, the panel, sits collapsed at the bottom with only its
// first child (its header) in view. A tap on the panel expands it whole, another collapses it.
package com.sothree.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

public class SlidingUpPanelLayout extends ViewGroup {

    public enum PanelState {
        EXPANDED, COLLAPSED, ANCHORED, HIDDEN, DRAGGING
    }

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelExpanded(View panel);

        void onPanelCollapsed(View panel);

        void onPanelAnchored(View panel);

        void onPanelShownExecuted(View panel, Interpolator from, int count);

        void onPanelHiddenExecuted(View panel, Interpolator from, int count);

        void onPanelExpandedStateY(View panel, boolean reached);

        void onPanelCollapsedStateY(View panel, boolean reached);

        void onPanelHidden(View panel);

        void onPanelLayout(View panel, PanelState state);
    }

    private PanelState state = PanelState.COLLAPSED;
    private PanelSlideListener listener;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        getChildAt(1).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View panel) {
                // The state jumps at once and onPanelSlide gets only 0 or 1, whereas the library
                // slides the panel over time and reports the offsets in between.
                state = state == PanelState.EXPANDED ? PanelState.COLLAPSED : PanelState.EXPANDED;
                requestLayout();
                if (listener != null) {
                    if (state == PanelState.EXPANDED) {
                        listener.onPanelSlide(panel, 1);
                        listener.onPanelExpanded(panel);
                    } else {
                        listener.onPanelSlide(panel, 0);
                        listener.onPanelCollapsed(panel);
                    }
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        getChildAt(0).layout(0, 0, width, height);
        View panel = getChildAt(1);
        View header = panel instanceof ViewGroup ? ((ViewGroup) panel).getChildAt(0) : panel;
        // The collapsed height is the header's measured height here, whereas the library takes it
        // from its panel height attribute.
        int shown = state == PanelState.EXPANDED ? panel.getMeasuredHeight() : header.getMeasuredHeight();
        panel.layout(0, height - shown, width, height - shown + panel.getMeasuredHeight());
        if (listener != null) {
            listener.onPanelLayout(panel, state);
        }
    }
}
