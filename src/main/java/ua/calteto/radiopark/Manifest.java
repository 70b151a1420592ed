/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package ua.calteto.radiopark;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "ua.calteto.radiopark.permission.C2D_MESSAGE";
    }
}
