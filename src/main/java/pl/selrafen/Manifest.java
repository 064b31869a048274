/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package pl.selrafen;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="pl.selrafen.permission.C2D_MESSAGE";
    }
}
