/*
 * Holds eight fixed int values, one per drawer menu entry, as mutable statics that any code can
 * reassign.
 */
package com.melvarex.model;

public class MenuDrawerSelectors {

    public static int EDITIONS = 2130837555;
    public static int FREE_EDITIONS = 2130837567;
    public static int HORS_SERIE = 2130837578;
    public static int LIBRARY = 2130837580;
    public static int SUBSCRIPTION = 2130837674;
    public static int APPLICATIONS = 2130837542;
    public static int SETTINGS = 2130837664;
    public static int ABOUT = 2130837504;

}
