// Stand-in for Google's App Invite API: the invitation service keeps the invitations it is told
// were installed and converted (calls need a connected client).
package com.google.android.gms.appinvite;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppInviteApi {
    public final List<String> installed = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> converted = Collections.synchronizedList(new ArrayList<String>());

    AppInviteApi() {
    }

    public void updateInvitationOnInstall(GoogleApiClient client, String invitationId) {
        requireConnected(client);
        installed.add(invitationId);
    }

    public void convertInvitation(GoogleApiClient client, String invitationId) {
        requireConnected(client);
        converted.add(invitationId);
    }

    private static void requireConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }
}
