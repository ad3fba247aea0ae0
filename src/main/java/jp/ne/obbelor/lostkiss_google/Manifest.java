/*
 * Holds the app-scoped C2D_MESSAGE permission name as a constant.
 */
package jp.ne.obbelor.lostkiss_google;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.ne.obbelor.lostkiss_google.permission.C2D_MESSAGE";
    }
}
