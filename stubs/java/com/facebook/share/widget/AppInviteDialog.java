// Stand-in for the Facebook SDK's AppInviteDialog: the invite activity answers with its result extras.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog extends FacebookDialogBase<AppInviteContent, AppInviteDialog.Result> {
    public static class Result {
        private final Bundle mData;

        Result(Bundle data) {
            mData = data;
        }

        public Bundle getData() {
            return mData;
        }
    }

    public AppInviteDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected String dialogName() {
        return "appinvite";
    }

    @Override
    protected Bundle toExtras(AppInviteContent content) {
        Bundle extras = new Bundle();
        extras.putString("app_link_url", content.applinkUrl);
        extras.putString("preview_image_url", content.previewImageUrl);
        return extras;
    }

    @Override
    protected Result toResult(Bundle extras) {
        return new Result(extras);
    }
}
