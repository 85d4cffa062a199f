/*
 * Connects FacebookGlu to native game code: it receives Facebook outcomes as callbacks, packs any
 * data into JSON strings or status words, and posts the matching native method onto the Cocos2d GL
 * thread through runOnGLThread. The constructor registers this object with FacebookGlu, so
 * callbacks can arrive only after construction. Because EnableFacebook is the constant false, the
 * lifecycle, login and logout methods return at once and isLoggedIn reports false. Story posting,
 * invites, permission calls and the business-token map stored in the "Facebook_Storage"
 * preferences still run.
 */
package com.nordanix.plugins.asocial;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.nordanix.plugins.Cocos2dPlatformEnvironment;
import com.nordanix.plugins.Plugin;
import com.nordanix.plugins.asocial.facebook.FacebookCallbacks;
import com.nordanix.plugins.asocial.facebook.FacebookGlu;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONObject;

public class Cocos2dAFacebook implements ASocialPlatformEnvironment, FacebookCallbacks, Plugin {
	/**
	 * Compile-time false, so every method guarded by it exits on its first line.
	 */
	private static final boolean EnableFacebook = false;
	
    private Cocos2dPlatformEnvironment mPlatformenvironment;


    /**
     * Its value, false unless changed, is passed as the auto-login flag to each native completion
     * below.
     */
    private boolean sAutoLoginState = false;
    
    public Cocos2dAFacebook( Cocos2dPlatformEnvironment environment)
    {
    	this.mPlatformenvironment = environment;
    	// Passes this object as both arguments, registering it as the helper's platform
    	// environment and as its callback receiver.
    	FacebookGlu.init(this, this);
    }
    
	public void javaInit()
	{
		if(!EnableFacebook) return;
	}
	
	@Override
	public void onResume() {
		if(!EnableFacebook) return;
	}
	
	@Override
	public void onPause() {
		if(!EnableFacebook) return;
	}
	
	@Override
	public void onStop() {
		if(!EnableFacebook) return;
    }
	
	@Override
    public void destroy() {
		if(!EnableFacebook) return;
    }
    
	public boolean isLoggedIn()
	{
		if(!EnableFacebook) return false;
		return false;
	}
	
	public void login(boolean autoLogin)
	{
		if(!EnableFacebook) return;
	}
	
	public void logout()
	{
		if(!EnableFacebook) return;
	}
	
	@Override
	public Activity getCurrentActivity()
	{
		return mPlatformenvironment.getCurrentActivity();
	}
	
	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data){
		
	}
	
	@Override
	public void onFacebookLoginComplete(final String token) {
		// Native callbacks are queued on the GL thread instead of being run on the thread that
		// delivered the Facebook callback; every handler below follows the same pattern.
		Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                loginCompleted(token, sAutoLoginState);
                return;
            }
        });
	}
	
	@Override
	public void onUserInfoRetrievalSuccess() {
   	 	// Only id, name and token_for_business come from FacebookGlu; the other keys are always
   	 	// sent as empty strings, so native code always sees the same set of keys.
   	 	String user_name = "";
   	 	String first_name = "";
   	 	String last_name = "";
   	 	String link = "";
   	 	String age_range= "";
   	 	String gender = "";
   	 	String email = "";
   	 	String locale = "";
   	 	String id = FacebookGlu.getUserInfo("id");
   	 	String name = FacebookGlu.getUserInfo("name");
   	 	String token = FacebookGlu.getUserInfo("token_for_business");
   	 	JSONObject userData = new JSONObject();
   	 	try {
   	 		userData.put("id", id);
   	 		userData.put("name", name);
   	 		userData.put("token_for_business", token);
   	 		userData.put("username", user_name);
   	 		userData.put("first_name", first_name);
   	 		userData.put("last_name", last_name);
   	 		userData.put("link", link);
   	 		userData.put("gender", gender);
   	 		userData.put("locale", locale);
   	 		userData.put("age_range", age_range);
   	 		userData.put("email", email);				
   	 	} catch (Exception e) {
            // On a JSON error it only logs, and whatever keys were already added are still sent
            // on.
            Log.e("cocos", "Facebook onUserInfoRetrieval Exception");
   	 	}
   	 	// Serialized here so the queued runnable captures a finished string rather than the
   	 	// mutable JSONObject.
   	 	final String md = userData.toString();
		Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                userDataOk(md, sAutoLoginState);
                return;
            }
        });
	}
	
	@Override
	public void onUserInfoRetrievalFailed(String error) {
		Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                userDataFail();
                return;
            }
        });
	}

	@Override
	public void onFriendsListRetrieved(JSONArray data, String name) {
		// Only a list named "friends" reaches native code; any other name is dropped silently.
		if(name.equals("friends"))
		{
			JSONObject userData = new JSONObject();
			try {
				// Wraps the array as {"data": [...]}.
				userData.put("data", data);
			} catch (Exception e) {
				Log.e("cocos", "Facebook onFriendsListRetrieved Exception");
			}
			final String md = userData.toString();
			Cocos2dxHelper.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					friendsDataOk(md, sAutoLoginState);
					return;
				}
			});
		}
	}
	
	public void postStory(String link, String picture, String name, String caption, String description)
	{

		Map<String, String> params= new HashMap<String, String>();
		params.put("name", name);
		params.put("description", description);
		params.put("link", link);
		params.put("caption", caption);
		params.put("picture", picture);
		FacebookGlu.post(params, true);		
	}

	@Override
	public void onFacebookPostFeedComplete(String postId) {
		Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // Each post outcome maps to one status string; the post id and the failure
                // exception are not passed to native code.
                postStoryCompleted("POST_STORY_OK");
                return;
            }
        });
	}
	
	@Override
	public void onFacebookPostFeedCancelled() {
		Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                postStoryCompleted("POST_STORY_CANCELLED");
                return;
            }
        });
	}
	
	@Override
	public void onFacebookPostFeedFailed(final Exception e) {
		Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                postStoryCompleted("POST_STORY_FAIL");
                return;
            }
        });
	}
	
	public void sendInvite(String to, String message, String title, String[] device_ids)
	{
		Map<String, String> params= new HashMap<String, String>();
		// "to" is left out when null or empty, rather than sent as an empty value.
		if( to != null && to.length()>0)
		{
			params.put("to", to);
		}
		params.put("message", message);
		params.put("title", title);
		// device_ids holds key/value pairs
	    if(device_ids!=null &&device_ids.length%2 == 0){
			for(int i=0;i<device_ids.length;){
				params.put(device_ids[i], device_ids[i+1]);
				i+=2;
			}
	    }
		FacebookGlu.request(false,params);
	}
	
	public void sendInvite(String appLinkUrl, String previewImageUrl)
	{
		FacebookGlu.sendInvite(appLinkUrl, previewImageUrl);
	}
	
	/**
	 * Does nothing; a successful invite reaches native code through onInvitedFriendList.
	 */
	@Override
	public void onFacebookRequestComplete() {
	}
	
	@Override
	public void onInvitedFriendList(final String[]InvitedFriendList) {
		Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                sendInviteCompleted("SEND_INVITE_OK", InvitedFriendList);
                return;
            }
        });
	}
	
	@Override
	public void onFacebookRequestCancelled() {
		Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // Cancel and failure both pass a null friend list along with their status.
                sendInviteCompleted("SEND_INVITE_CANCELLED", null);
                return;
            }
        });
	}
	
	@Override
	public void onFacebookRequestFailed(Exception e) {
		Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                sendInviteCompleted("SEND_INVITE_FAIL", null);
                return;
            }
        });
	}
	
	public void setBusinessToken(String oldToken, String newToken)
	{
		final String inoldToken = oldToken;
		final String innewToken = newToken;
		// Mode 0 is Context.MODE_PRIVATE. The new token is stored under the old token as its key,
		// and apply writes to disk in the background.
		SharedPreferences.Editor editor= Cocos2dxHelper.getContext().getSharedPreferences("Facebook_Storage", 0).edit();
		editor.putString(inoldToken, innewToken);
		editor.apply();
	}
	
	public String getBusinessToken(String token)
	{
		SharedPreferences prefs= Cocos2dxHelper.getContext().getSharedPreferences("Facebook_Storage", 0);
		// Looks up the value stored under the given key by setBusinessToken, returning an empty
		// string when no mapping exists.
		return prefs.getString(token, "");
	}
	
	public boolean hasPermission(String permissionStr){
		return FacebookGlu.hasPermission(permissionStr);
	}
	public void requestPermission(String permissionStr){
		FacebookGlu.requestPermission(permissionStr);
	}

	/**
	 * These are implemented in native code; the callbacks in this class invoke them only from
	 * runnables posted to the GL thread.
	 */
	private native void loginCompleted(String data, boolean isAutoLogin);
	private native void userDataOk(String data, boolean isAutoLogin);
	private native void userDataFail();
	private native void friendsDataOk(String data, boolean isAutoLogin);
	private native void friendsDataFail();
	/**
	 * Left package-private so LogoutCompletion can call it.
	 */
	final native void logoutCompleted();
	private native void postStoryCompleted(String data);
	private native void sendInviteCompleted(String data, String[] InvitedFriendList);
}
