/*
 * Holds a single permission name as a string constant, nested under permission.
 */
package com.millennialmedia;

public final class Manifest
{
    public static final class permission
    {
        public static final String RECEIVE_ADM_MESSAGE = "com.playfirst.cookingdashx.permission.RECEIVE_ADM_MESSAGE";
    }
}
