/*
 * Holds the app's cloud-to-device messaging permission name as a constant.
 */
package fr.alnelin;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="fr.alnelin.permission.C2D_MESSAGE";
    }
}
