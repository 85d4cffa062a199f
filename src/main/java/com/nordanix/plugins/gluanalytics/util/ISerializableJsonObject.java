package com.nordanix.plugins.gluanalytics.util;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Denotes object as defining it's own serialization.
 * <p>
 * Defining it's own serialization means that {@code JsonUtil.value()} won't try
 * to apply defaults
 */
public interface ISerializableJsonObject {
    /**
     * Appends JSON representation of this object to {@code json} string builder.
     *
     * @param json
     *            A non-null string builder to append to
     */
    void write(JSONStringer json) throws JSONException;
}
