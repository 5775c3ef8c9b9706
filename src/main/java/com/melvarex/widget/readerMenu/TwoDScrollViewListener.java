/*
 * Connects a TwoDScrollView to whatever listens to it. Position changes are reported out to the
 * listener, and the listener gives a yes-or-no answer on each axis before the view moves.
 */
package com.melvarex.widget.readerMenu;

/**
 * Told of the scroll changes of a TwoDScrollView, and asked before it moves along an axis.
 * A negative dir means toward the left (or top), a positive one toward the right (or bottom).
 */
public interface TwoDScrollViewListener {

    void onScrollChanged(int x, int y);

    boolean canScrollHorizontal(TwoDScrollView v, int dir);

    boolean canScrollVertical(TwoDScrollView v, int dir);
}
