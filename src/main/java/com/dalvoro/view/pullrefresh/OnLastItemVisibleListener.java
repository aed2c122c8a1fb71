package com.dalvoro.view.pullrefresh;

/**
 * Called when a pull view has scrolled to its last item.
 */
public interface OnLastItemVisibleListener {
    void onLastItemVisible();
}
