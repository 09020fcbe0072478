/*
 * Callback for scroll offset changes from ObservableScrollView, carrying new and previous
 * positions.
 */
package com.norranor.client.plug.StatusBar;

public interface ScrollViewListener {
    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
}
