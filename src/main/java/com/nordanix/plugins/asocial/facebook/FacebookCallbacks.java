/*
 * Events the game receives from Facebook work: the login token, user info and friend list results,
 * the invited friend ids, and the complete, cancelled or failed outcome of feed posts and
 * requests.
 */
package com.nordanix.plugins.asocial.facebook;

import org.json.JSONArray;

public interface FacebookCallbacks {
	void onFacebookLoginComplete(String token);
	void onUserInfoRetrievalSuccess();
	void onUserInfoRetrievalFailed(String error);
	void onFriendsListRetrieved(JSONArray friends, String name);
	void onFacebookPostFeedComplete(String postId);
	void onFacebookPostFeedCancelled();
	void onFacebookPostFeedFailed(Exception e);
	void onFacebookRequestComplete();
	void onFacebookRequestCancelled();
	void onFacebookRequestFailed(Exception e);
	void onInvitedFriendList(String[] invitedFriendIds);
}
