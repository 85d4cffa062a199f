/*
 * Static entry point that sets debug mode and forwards host-activity events to the Play Games and
 * Facebook helpers. Lifecycle calls (start, stop, resume) go only to PlayGameServicesGluV2, saved
 * state goes only to FacebookGlu, and activity results are routed by request code. Shared state
 * lives in the static DEBUG flag and mSavedInstanceState, which SetBundleInstance fills and
 * nothing in this class reads.
 */
package com.nordanix.plugins.asocial;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.nordanix.plugins.asocial.facebook.FacebookGlu;
import com.nordanix.plugins.asocial.playgameservices.PlayGameServicesGluV2;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASocial {
	public final static String SHAREDPREF_NAME = "asocial";
	public final static int RC_RESOLVE = 9001;
	public final static int RC_UNUSED = 9002;
	public final static int RC_SELECT_PLAYERS = 10000;
	public final static int RC_CHOOSE_MATCH = 10001;
	public final static int RC_SHOW_INBOX = 10002;
	public final static int RC_SEND_GIFT_CODE= 10003;
	public final static int RC_SEND_REQUEST_CODE= 10004;
	public final static int FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE = 32665;
	public final static int FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE_1 = 64206;
	private static final  Logger sLog = LoggerFactory.getLogger(ASocial.class.getName());
	public static Bundle mSavedInstanceState;

	public static boolean DEBUG = false;
	
	/**
	 * Call this before relying on DEBUG; the marker file is checked only when debug is false, so
	 * passing true always wins.
	 */
	public static void Init( boolean debug)
	{
        DEBUG = debug;
        // a ".gludebug" marker file on external storage also enables debug mode
        if(!DEBUG)
        {
        	File dummyfile = new File(Environment.getExternalStorageDirectory().toString()+"/.gludebug");
        	// Only the file's existence counts; its contents are never read.
        	if(dummyfile.exists())
        	{
        		DEBUG= true;
        	}
        }
        
        sLog.info("ASocial Version: 6.4.2-SNAPSHOT");
	}
	
	
	public static void SetBundleInstance( Bundle instance)
	{
		ASocial.mSavedInstanceState= instance;
	}
	
	
	public static void onStart() {
		PlayGameServicesGluV2.onStart();
		
	}
	
	public static void onStop() {
		PlayGameServicesGluV2.onStop();
	}
	

	public static void onResume() {
		PlayGameServicesGluV2.onResume();
	}

	
	public static void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		// Codes 9001, 9002 and 10000 to 10004 go to Play Games, and the two Facebook codes go to
		// FacebookGlu. For example, 10003 (RC_SEND_GIFT_CODE) reaches PlayGameServicesGluV2. Any
		// other code is ignored.
		switch(requestCode) {
		case RC_RESOLVE:
		case RC_UNUSED:
		case RC_SELECT_PLAYERS:
		case RC_CHOOSE_MATCH:
		case RC_SHOW_INBOX:
		case RC_SEND_GIFT_CODE:
		case RC_SEND_REQUEST_CODE:
			PlayGameServicesGluV2.onActivityResult(requestCode, resultCode, data);
			break;
		case FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE:
		case FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE_1:		
			FacebookGlu.onActivityResult(requestCode, resultCode, data);
			break;
		default:
			break;
		}
	}
	
	public static void onSaveInstanceState(Bundle outState) {
		FacebookGlu.onSaveInstanceState(outState);
	}
}
