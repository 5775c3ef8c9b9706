/*
 * Lets a view claim the back button before its host handles it.
 */
package com.melvarex.views;

/**
 * Asked when the back button is pressed. Returns true if the event was consumed.
 */
public interface BackButtonCallback {

    boolean onBackButtonPressedEventHandled();
}
