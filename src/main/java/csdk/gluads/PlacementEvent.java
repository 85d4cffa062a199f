/*
 * Holds one placement event as fixed fields and writes them as JSON key-value pairs. The
 * five-argument constructor delegates to the full one with textureInfo set to 0.
 */
package csdk.gluads;

import csdk.gluads.util.ISerializableJsonObject;
import csdk.gluads.util.JsonUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Placement event.
 */
public class PlacementEvent implements ISerializableJsonObject {
    public final String advertisementType;
    public final String placement;
    public final String status;
    public final Throwable error;
    public final Map<String, Object> extra;
    public final long textureInfo;

    public PlacementEvent(String advertisementType, String placement, String status,
                          Throwable error, Map<String, Object> extra, long textureInfo) {
        this.advertisementType = advertisementType;
        this.placement = placement;
        this.status = status;
        this.error = error;
        this.extra = extra;
        this.textureInfo = textureInfo;
    }

    public PlacementEvent(String type, String placement, String status, Throwable error, Map<String, Object> extra)
    {
        this(type, placement, status, error, extra, 0L);
    }

    /**
     * Only key-value pairs are emitted here, with no object() or endObject() call, so the stringer
     * must already be inside an object. Keys follow the field names. For example, an event built
     * with the short constructor writes textureInfo as 0.
     */
    @Override
    public void write(JSONStringer stringer) throws JSONException {
        JsonUtil.optKeyValue(stringer, "advertisementType", this.advertisementType);
        JsonUtil.optKeyValue(stringer, "placement", this.placement);
        JsonUtil.optKeyValue(stringer, "status", this.status);
        JsonUtil.optKeyValue(stringer, "error", this.error);
        JsonUtil.optKeyValue(stringer, "extra", this.extra);
        JsonUtil.optKeyValue(stringer, "textureInfo", this.textureInfo);
    }
}
