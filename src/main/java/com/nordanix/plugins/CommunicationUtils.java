/*
 * Hands a message from the game to the device's SMS or email apps through Android intents started
 * on the Cocos2d-x context. Both methods first rewrite the first matching share link in the text,
 * and a missing handler activity is only logged, so callers get no failure signal.
 */
package com.nordanix.plugins;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxHelper;

public class CommunicationUtils
{
    public static void sendSMS(String message)
    {
    	Log.d("CommunicationUtils", "sendSMS");
    	// replaceFirst treats its pattern as a regex, so each dot matches any character, and only
    	// the first match is rewritten.
    	String updatedMessage = message.replaceFirst("short1.example/sharex", "short2.example/share");
    	try
    	{
        	Context context = Cocos2dxHelper.getContext();
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
            // An "smsto:" URI with no number leaves the recipient for the user to pick, while
            // "sms_body" prefills the text.
            sendIntent.setData(Uri.parse("smsto:")); 
            sendIntent.putExtra("sms_body", updatedMessage);
            context.startActivity(sendIntent);
            Log.d("CommunicationUtils", "sendSMS Complete");
    	}
    	catch (ActivityNotFoundException anfe)
    	{
    		Log.e("CommunicationUtils", "sendSMS Failed to send");
    	}
    }

    public static void sendEmail(String subject, String message)
    {
    	Log.d("CommunicationUtils", "sendEmail");
    	
    	String modifiedMessage = message.replaceFirst("short1.example/sharex", "short2.example/share");
    	
    	// A second pass rewrites the other link variant; each pass changes at most one occurrence.
    	modifiedMessage = modifiedMessage.replaceFirst("short1.example/sharee", "short2.example/share");
    	
        try
        {
        	Context context = Cocos2dxHelper.getContext();
        	Intent sendIntent = new Intent(Intent.ACTION_SEND);
	        // The "message/rfc822" type limits the chooser to apps that handle email.
	        sendIntent.setType("message/rfc822");
	        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
	        sendIntent.putExtra(Intent.EXTRA_TEXT, modifiedMessage);
			context.startActivity(Intent.createChooser(sendIntent, "Send Email"));
	        Log.d("CommunicationUtils", "sendEmail Complete");
	    }
    	catch (ActivityNotFoundException anfe)
    	{
    		Log.e("CommunicationUtils", "sendEmail Failed to send");
    	}
    }
}
