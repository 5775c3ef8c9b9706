/*
 * Looks up Android resource ids by reflection on the generated R nested classes, returning 0 when
 * the class or field cannot be found.
 */
package com.melvarex.fcad;

/**
 * Finds resource ids by name, so the ad views need no reference to the app's R class.
 */
public class ResourcesManager {

    /**
     * Reads the field name of the class packageName.R$resType, e.g. ("com.melvarex.los", "id",
     * "close_button"). Returns 0 if there is no such resource.
     */
    public static int getResourseIdByName(String packageName, String resType, String name) {
        int resourceId = 0;
        try {
            // The nested class is joined with '$', giving names such as com.melvarex.los.R$id,
            // which is the binary name Class.forName expects.
            Class<?> resTypeClass = Class.forName(packageName + ".R$" + resType);
            // Resource id fields are static, so getInt takes null as the instance.
            resourceId = resTypeClass.getField(name).getInt(null);
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return resourceId;
    }
}
