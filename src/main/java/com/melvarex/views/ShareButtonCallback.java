/*
 * Lets a content view pass share presses to its host.
 */
package com.melvarex.views;

/**
 * Told when the share button of a content view is pressed.
 */
public interface ShareButtonCallback {

    void onShareButtonPressed();
}
