/*
 * Holds the Fail/Success codes put in each purchase result's JSON and the Unity method that
 * receives those messages.
 */
package com.renlalia.iap;

public class InAppDefine {
    static public final int Fail = 0;
    static public final int Success = 1;
    
    static public String CALL_FUNCTION_NAME = "OnResult";
}
