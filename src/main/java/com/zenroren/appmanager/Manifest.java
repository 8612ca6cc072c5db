/*
 * Declares the name of the app's custom permission for dynamically registered receivers.
 */
package com.zenroren.appmanager;

public final class Manifest
{
    public static final class permission
    {
        public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION = "com.zenroren.appmanager.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
