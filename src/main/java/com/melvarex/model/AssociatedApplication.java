/*
 * Plain public-field holder for one linked application's display and launch data.
 */
package com.melvarex.model;

public class AssociatedApplication {

    public String label;
    public String iconURL;
    public String packageName;
    public String urlScheme;
    public String linkInStore;
}
