/*
 * Reports sent invitations by their ids, and one received invitation id.
 */
package com.nordanix.plugins.asocial;

public interface AppInvitesCallbacks {
	void onInviteSuccess(String[] invitationIds);
	void onInviteReceived(String invitationId);
}
