/*
 * Immutable profile of a social network user: its id, display name and photo URL, exactly as given
 * to the constructor.
 */
package com.nordanix.plugins.asocial;

public class SocialUser {
	public final String profileId;
	public final String displayName;
	public final String profilePhotoUrl;

	public SocialUser(String profileId, String displayName, String profilePhotoUrl) {
		this.profileId = profileId;
		this.displayName = displayName;
		this.profilePhotoUrl = profilePhotoUrl;
	}
}
