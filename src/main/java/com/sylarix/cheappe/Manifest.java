package com.sylarix.cheappe;

/**
 * Classe para importar o gcm
 */
public final class Manifest {
    /**
     * Constant follows the GCM convention of the package name plus .permission.C2D_MESSAGE.
     */
    public static final class permission {
        //Don't change (append other permission)
        public static final String C2D_MESSAGE = "com.sylarix.cheappe.permission.C2D_MESSAGE";
    }
}
