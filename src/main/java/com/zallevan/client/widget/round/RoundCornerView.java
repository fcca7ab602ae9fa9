package com.zallevan.client.widget.round;

/**
 * A view drawn through RoundCornerHelper; its stroke follows the view's state.
 */
public interface RoundCornerView {
    void setStrokeColor(int color);
}
