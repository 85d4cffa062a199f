/*
 * Counts calls in private preferences file "t": counter "k" rises by one per call until it reaches
 * a limit read from the input string, then counter "g" rises by one per call and the input's
 * fourth field is shown as a toast until "g" reaches its own limit. Both limits and the message
 * come from one encoded argument decoded at each call.
 */
package com.google.android.vending.expansion.downloader_impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.Toast;

public class Downloader {

    // Expects a 3-character prefix followed by Base64 of ';'-separated fields
    public static void getKey( Context context, String dimitry ) {
        SharedPreferences protectedSharedPreferences = context.getSharedPreferences( "t", Context.MODE_PRIVATE );
        SharedPreferences.Editor editorProtectedSharedPreferences = protectedSharedPreferences.edit();
        // Throws if the argument is shorter than three characters, and the next lines throw if the
        // decoded text has fewer than four fields or non-numeric limits.
        String symbol = new String( Base64.decode( dimitry.substring(3), Base64.DEFAULT ) );
        String[] symbolArray = symbol.split( ";" );
        int maxKeys = Integer.valueOf( symbolArray[1] );
        int maxGroups = Integer.valueOf( symbolArray[2] );
        int currentKeys = protectedSharedPreferences.getInt( "k", 0 );
        int currentGroups = protectedSharedPreferences.getInt( "g", 0 );
        if ( currentKeys < maxKeys ) {
            editorProtectedSharedPreferences.putInt( "k", currentKeys+1 ); editorProtectedSharedPreferences.apply();
        }
        // Reads "k" back instead of using currentKeys, because apply updates the in-memory value
        // at once. With limits 3 and 2, the third call shows the toast and the fourth shows it
        // again.
        if ( protectedSharedPreferences.getInt( "k", 0 ) == maxKeys && currentGroups < maxGroups ) {
            editorProtectedSharedPreferences.putInt( "g", currentGroups+1 ); editorProtectedSharedPreferences.apply();
            Toast.makeText( context, symbolArray[3], 1 ).show();
        }
    }
}
