/*
 * Holds one label and value pair, read from a JSON object whose keys are the capitalized "Label"
 * and "Value".
 */
package com.draratix.android.sdk.api.data;

import org.json.JSONException;
import org.json.JSONObject;

public final class Value {

    public static final String FIELD_LABEL = "Label";
    public static final String FIELD_VALUE = "Value";

    public static Value fromJson(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        // getString is used here, so a missing Label or Value key throws JSONException rather than
        // giving null.
        return new Value(jsonObject.getString(FIELD_LABEL), jsonObject.getString(FIELD_VALUE));
    }

    public final String label;
    public final String value;

    public Value(final String label, final String value) {
        this.label = label;
        this.value = value;
    }
}
