/*
 * Holds the full name of the app's C2D_MESSAGE permission as a string constant.
 */
package com.renlalia.hon_un;

public final class Manifest {
    public  static final class permission {	    	        
        public static final String C2D_MESSAGE = "com.renlalia.hon_un.permission.C2D_MESSAGE";
    }
}
