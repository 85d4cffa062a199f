// Stand-in for the Facebook SDK's GameRequestDialog: the request activity answers with the
// "request_id" and the "to" recipients (a string array).
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.model.GameRequestContent;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Uses request code 64206, as every dialog and login here does, while the Facebook SDK gives game
 * requests, sharing and login separate codes offset from 64206.
 */
public class GameRequestDialog extends FacebookDialogBase<GameRequestContent, GameRequestDialog.Result> {
    public static class Result {
        private final String mRequestId;
        private final List<String> mRecipients;

        Result(String requestId, List<String> recipients) {
            mRequestId = requestId;
            mRecipients = recipients;
        }

        public String getRequestId() {
            return mRequestId;
        }

        public List<String> getRequestRecipients() {
            return mRecipients;
        }
    }

    public GameRequestDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected String dialogName() {
        return "apprequests";
    }

    @Override
    protected Bundle toExtras(GameRequestContent content) {
        Bundle extras = new Bundle();
        extras.putString("message", content.message);
        extras.putString("title", content.title);
        extras.putString("to", content.to);
        extras.putString("data", content.data);
        extras.putString("filters", content.filters != null ? content.filters.name() : null);
        return extras;
    }

    @Override
    protected Result toResult(Bundle extras) {
        String[] to = extras.getStringArray("to");
        return new Result(extras.getString("request_id"), to != null ? Arrays.asList(to) : Collections.<String>emptyList());
    }
}
