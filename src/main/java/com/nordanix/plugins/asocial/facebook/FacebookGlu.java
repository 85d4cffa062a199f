/*
 * init must run first. It stores the environment and callbacks in static fields and creates the
 * single CallbackManager that the login callback and every dialog register with. The game must
 * then forward its activity results to onActivityResult, which hands them to that manager; that is
 * the only way login, share, request and invite outcomes reach the FacebookCallbacks. Before init,
 * any dialog or permission request throws NullPointerException on the null environment.
 */
package com.nordanix.plugins.asocial.facebook;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static bridge to the Facebook SDK: the post, request and invite dialogs, the permissions of the
 * current access token, and the activity results that the dialogs answer through. Results go to the
 * callbacks handed to init.
 */
public class FacebookGlu {
	private static final Logger sLog = LoggerFactory.getLogger(FacebookGlu.class.getName());

	private static ASocialPlatformEnvironment sPlatformEnvironment;
	private static FacebookCallbacks sCallbacks;
	/**
	 * Shared by the login callback and every dialog, and replaced by each call to init.
	 */
	private static CallbackManager sCallbackManager;

	public static void init(ASocialPlatformEnvironment platformEnvironment, FacebookCallbacks callbacks)
	{
		sLog.trace("init({}, {})", platformEnvironment, callbacks);
		sPlatformEnvironment = platformEnvironment;
		sCallbacks = callbacks;
		sCallbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(sCallbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult result) {
				// Success passes the token string, while cancel and error both pass an empty
				// string, so the game can tell failure from success only by the string being
				// empty.
				sCallbacks.onFacebookLoginComplete(result.getAccessToken().getToken());
			}

			@Override
			public void onCancel() {
				sCallbacks.onFacebookLoginComplete("");
			}

			@Override
			public void onError(FacebookException error) {
				sLog.error("Facebook login failed", error);
				sCallbacks.onFacebookLoginComplete("");
			}
		});
	}

	/**
	 * Only "id" is known without a Graph API request (this bridge sends none); other keys give "".
	 */
	public static String getUserInfo(String key)
	{
		AccessToken token = AccessToken.getCurrentAccessToken();
		// Without a current access token, even "id" gives an empty string.
		if (token != null && "id".equals(key))
		{
			return token.getUserId();
		}
		return "";
	}

	/**
	 * Opens the share dialog for the link named in params (keys link, name, caption, description,
	 * picture).
	 */
	public static void post(Map<String, String> params, boolean useDialog)
	{
		sLog.trace("post({}, {})", params, useDialog);
		// Missing keys give null values, and toUri keeps a null link or picture as null instead of
		// parsing it. A null params map throws NullPointerException here.
		ShareLinkContent content = new ShareLinkContent.Builder()
				.setContentUrl(toUri(params.get("link")))
				.setContentTitle(params.get("name"))
				.setContentDescription(params.get("description"))
				.setQuote(params.get("caption"))
				.setImageUrl(toUri(params.get("picture")))
				.build();
		// A new dialog each call. Its callback is registered with the shared manager, so the
		// outcome arrives only through onActivityResult.
		ShareDialog dialog = new ShareDialog(sPlatformEnvironment.getCurrentActivity());
		dialog.registerCallback(sCallbackManager, new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result) {
				sCallbacks.onFacebookPostFeedComplete(result.getPostId());
			}

			@Override
			public void onCancel() {
				sCallbacks.onFacebookPostFeedCancelled();
			}

			@Override
			public void onError(FacebookException error) {
				sCallbacks.onFacebookPostFeedFailed(error);
			}
		});
		dialog.show(content);
	}

	/**
	 * Opens the game request dialog; params holds to, message and title, and every other key goes
	 * into the request's data as JSON.
	 */
	public static void request(boolean toAppUsers, Map<String, String> params)
	{
		sLog.trace("request({}, {})", toAppUsers, params);
		JSONObject data = new JSONObject();
		try {
			for (Map.Entry<String, String> entry : params.entrySet())
			{
				// For example, {to: "1", message: "hi", gift: "coin"} gives the data
				// {"gift":"coin"}, while the three reserved keys go to their own builder fields.
				if (!entry.getKey().equals("to") && !entry.getKey().equals("message") && !entry.getKey().equals("title"))
				{
					data.put(entry.getKey(), entry.getValue());
				}
			}
		} catch (Exception e) {
			// A JSON error is only logged, and the request still goes out with whatever data was
			// added before it.
			sLog.error("request() data", e);
		}
		// The data stays null when no extra keys remain, instead of being sent as "{}". toAppUsers
		// chooses between friends who use the app and friends who do not.
		GameRequestContent content = new GameRequestContent.Builder()
				.setTo(params.get("to"))
				.setMessage(params.get("message"))
				.setTitle(params.get("title"))
				.setData(data.length() > 0 ? data.toString() : null)
				.setFilters(toAppUsers ? GameRequestContent.Filters.APP_USERS : GameRequestContent.Filters.APP_NON_USERS)
				.build();
		GameRequestDialog dialog = new GameRequestDialog(sPlatformEnvironment.getCurrentActivity());
		dialog.registerCallback(sCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
			@Override
			public void onSuccess(GameRequestDialog.Result result) {
				// Recipients are reported before completion, so the game already holds the list
				// when onFacebookRequestComplete arrives.
				List<String> recipients = result.getRequestRecipients();
				sCallbacks.onInvitedFriendList(recipients.toArray(new String[recipients.size()]));
				sCallbacks.onFacebookRequestComplete();
			}

			@Override
			public void onCancel() {
				sCallbacks.onFacebookRequestCancelled();
			}

			@Override
			public void onError(FacebookException error) {
				sCallbacks.onFacebookRequestFailed(error);
			}
		});
		dialog.show(content);
	}

	public static void sendInvite(String appLinkUrl, String previewImageUrl)
	{
		sLog.trace("sendInvite({}, {})", appLinkUrl, previewImageUrl);
		AppInviteContent content = new AppInviteContent.Builder()
				.setApplinkUrl(appLinkUrl)
				.setPreviewImageUrl(previewImageUrl)
				.build();
		AppInviteDialog dialog = new AppInviteDialog(sPlatformEnvironment.getCurrentActivity());
		dialog.registerCallback(sCallbackManager, new FacebookCallback<AppInviteDialog.Result>() {
			@Override
			public void onSuccess(AppInviteDialog.Result result) {
				// Invite outcomes reuse the request callbacks. A success carries no recipient list
				// and calls no onInvitedFriendList.
				sCallbacks.onFacebookRequestComplete();
			}

			@Override
			public void onCancel() {
				sCallbacks.onFacebookRequestCancelled();
			}

			@Override
			public void onError(FacebookException error) {
				sCallbacks.onFacebookRequestFailed(error);
			}
		});
		dialog.show(content);
	}

	public static boolean hasPermission(String permission)
	{
		AccessToken token = AccessToken.getCurrentAccessToken();
		// False when no user is logged in; otherwise it looks the name up among the permissions
		// granted to the current token.
		return token != null && token.getPermissions().contains(permission);
	}

	/**
	 * Asks for the permission through a Facebook login; the result arrives as
	 * onFacebookLoginComplete.
	 */
	public static void requestPermission(String permission)
	{
		sLog.trace("requestPermission({})", permission);
		LoginManager.getInstance().logInWithReadPermissions(sPlatformEnvironment.getCurrentActivity(), Collections.singletonList(permission));
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		sLog.trace("onActivityResult({}, {})", requestCode, resultCode);
		// Results that arrive before init are dropped.
		if (sCallbackManager != null)
		{
			sCallbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The dialogs keep no state of their own to save.
	 */
	public static void onSaveInstanceState(Bundle outState)
	{
		sLog.trace("onSaveInstanceState({})", outState);
	}

	private static Uri toUri(String url)
	{
		// Null stays null, so optional URLs can be left out of the share content.
		return url != null ? Uri.parse(url) : null;
	}
}
