/*
 * Holds one string constant, TAG, set to WifiShare.
 */
package com.talretra.wifishare.common;

public class DataCommon {

    public static final String TAG="WifiShare";

}
