// Stand-in for Google's AppInviteInvitation: the invite screen is started with the intent built
// here, and answers RESULT_OK with the sent invitations' ids in the string-array extra
// "invitation_ids".
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;

public final class AppInviteInvitation {
    public static final String ACTION = "com.google.android.gms.appinvite.ACTION_APP_INVITE";

    public static String[] getInvitationIds(int resultCode, Intent result) {
        String[] ids = resultCode == Activity.RESULT_OK && result != null ? result.getStringArrayExtra("invitation_ids") : null;
        return ids != null ? ids : new String[0];
    }

    public static class IntentBuilder {
        private final String mTitle;
        private String mMessage;

        public IntentBuilder(String title) {
            mTitle = title;
        }

        public IntentBuilder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Intent build() {
            return new Intent(ACTION).putExtra("title", mTitle).putExtra("message", mMessage);
        }
    }
}
