// Stand-in for the ad service library: the description of a received ad. There is no ad server,
// so no instance is ever made; the type exists for AdResponseHandler.adLoadingCompleted.
package com.smartadserver.android.library.model;

public class SASAdElement {
}
