// Stand-in for the Facebook SDK's ShareDialog: the share activity answers with the new "post_id".
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

/**
 * show always starts one activity, where the SDK picks among native, web and feed modes.
 */
public class ShareDialog extends FacebookDialogBase<ShareLinkContent, Sharer.Result> {
    public ShareDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected String dialogName() {
        return "share";
    }

    @Override
    protected Bundle toExtras(ShareLinkContent content) {
        Bundle extras = new Bundle();
        extras.putString("link", content.contentUrl != null ? content.contentUrl.toString() : null);
        extras.putString("title", content.contentTitle);
        extras.putString("description", content.contentDescription);
        extras.putString("picture", content.imageUrl != null ? content.imageUrl.toString() : null);
        extras.putString("quote", content.quote);
        return extras;
    }

    @Override
    protected Sharer.Result toResult(Bundle extras) {
        return new Sharer.Result(extras.getString("post_id"));
    }
}
