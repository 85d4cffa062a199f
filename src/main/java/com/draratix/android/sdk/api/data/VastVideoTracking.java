/*
 * Collects the tracking URLs of a video ad by event: impression, start, quartiles, complete,
 * click, creative view, close, skip, and progress entries that pair an offset with a URL. The
 * lists can be filled from a JSON string with fromJson or from a list of TrackingPixel objects
 * with getVastVideoTracking. toJson writes them back out in the shape fromJson reads, so the two
 * round-trip. Every list is created once and never replaced; filling only appends, so entry order
 * follows input order and duplicates are kept.
 */
package com.draratix.android.sdk.api.data;

import com.draratix.android.sdk.utility.DraraTixLog;
import com.draratix.android.sdk.utility.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VastVideoTracking {
    /**
     * These keys name the JSON arrays and also the TrackingPixel names. FIELD_CLOSE_LINEAR is used
     * only when matching pixels; fromJson and toJson never read or write it.
     */
    public static final String FIELD_IMPRESSION_TRACKER = "impression";
    public static final String FIELD_START = "start";
    public static final String FIELD_FIRST_QUARTILE = "firstQuartile";
    public static final String FIELD_MIDPOINT = "midpoint";
    public static final String FIELD_THIRD_QUARTILE = "thirdQuartile";
    public static final String FIELD_COMPLETE = "complete";
    public static final String FIELD_CLICK = "click";
    public static final String FIELD_CREATIVE_VIEW = "creativeView";
    public static final String FIELD_CLOSE = "close";
    public static final String FIELD_CLOSE_LINEAR = "closeLinear";
    public static final String FIELD_PROGRESS = "progress";
    public static final String FIELD_SKIP = "skip";

    /**
     * A null string gives null. Otherwise each event key is read as an array of strings through
     * toList, so an absent key just leaves that list empty. The result is always a new object and
     * is never merged into an existing one.
     */
    public static VastVideoTracking fromJson(String jsonString) throws JSONException {
        VastVideoTracking vastVideoTracking = null;
        if (jsonString != null) {
            JSONObject jsonObject = new JSONObject(jsonString);
            vastVideoTracking = new VastVideoTracking();
            for (String impRaw : toList(jsonObject.optJSONArray(FIELD_IMPRESSION_TRACKER))) {
                vastVideoTracking.impressionTracker.add(impRaw);
            }
            for (String impRaw : toList(jsonObject.optJSONArray(FIELD_START))) {
                vastVideoTracking.starts.add(impRaw);
            }
            for (String impRaw : toList(jsonObject.optJSONArray(FIELD_FIRST_QUARTILE))) {
                vastVideoTracking.firstQuartiles.add(impRaw);
            }
            for (String impRaw : toList(jsonObject.optJSONArray(FIELD_MIDPOINT))) {
                vastVideoTracking.midPoints.add(impRaw);
            }
            for (String impRaw : toList(jsonObject.optJSONArray(FIELD_THIRD_QUARTILE))) {
                vastVideoTracking.thirdQuartiles.add(impRaw);
            }
            for (String impRaw : toList(jsonObject.optJSONArray(FIELD_COMPLETE))) {
                vastVideoTracking.completes.add(impRaw);
            }
            for (String impRaw : toList(jsonObject.optJSONArray(FIELD_CLICK))) {
                vastVideoTracking.clicks.add(impRaw);
            }
            for (String impRaw : toList(jsonObject.optJSONArray(FIELD_CREATIVE_VIEW))) {
                vastVideoTracking.creativeViews.add(impRaw);
            }
            for (String impRaw : toList(jsonObject.optJSONArray(FIELD_CLOSE))) {
                vastVideoTracking.closes.add(impRaw);
            }
            for (String impRaw : toList(jsonObject.optJSONArray(FIELD_PROGRESS))) {
                // Each progress element is itself JSON text holding offset and URL, which is
                // exactly what toJson writes for it.
                VastVideoTracking.Progress progress = Progress.fromJson(impRaw);
                vastVideoTracking.progresses.add(progress);
            }
            for (String impRaw : toList(jsonObject.optJSONArray(FIELD_SKIP))) {
                vastVideoTracking.skips.add(impRaw);
            }
        }
        return vastVideoTracking;
    }

    /**
     * A null argument gives null. JSONObject.wrap turns each string list into a JSON array.
     * Progress entries are written as an array of strings, each the text of a Progress object, not
     * as nested objects. For example, Progress(5, "u") becomes the string {"offset":5,"URL":"u"}
     * inside the array, which fromJson turns back into a Progress with toList and
     * Progress.fromJson.
     */
    public static String toJson(VastVideoTracking vast) throws JSONException {
        String vastJson = null;
        if (vast != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(FIELD_IMPRESSION_TRACKER, JSONObject.wrap(vast.impressionTracker));
            jsonObject.put(FIELD_START, JSONObject.wrap(vast.starts));
            jsonObject.put(FIELD_FIRST_QUARTILE, JSONObject.wrap(vast.firstQuartiles));
            jsonObject.put(FIELD_MIDPOINT, JSONObject.wrap(vast.midPoints));
            jsonObject.put(FIELD_THIRD_QUARTILE, JSONObject.wrap(vast.thirdQuartiles));
            jsonObject.put(FIELD_COMPLETE, JSONObject.wrap(vast.completes));
            jsonObject.put(FIELD_CLICK, JSONObject.wrap(vast.clicks));
            jsonObject.put(FIELD_CREATIVE_VIEW, JSONObject.wrap(vast.creativeViews));
            jsonObject.put(FIELD_CLOSE, JSONObject.wrap(vast.closes));
            jsonObject.put(FIELD_SKIP, JSONObject.wrap(vast.skips));
            JSONArray progressArray = new JSONArray();
            for (Progress progress : vast.progresses) {
                progressArray.put(Progress.toJson(progress));

            }
            jsonObject.put(FIELD_PROGRESS, progressArray);
            vastJson = jsonObject.toString();
        }
        return vastJson;
    }

    /**
     * Always returns a list, never null: a null array gives an empty list, so callers can loop
     * over it without checking.
     */
    private static List<String> toList(JSONArray jsonArray) throws JSONException {
        List<String> list = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(jsonArray.getString(i));
            }
        }
        return list;
    }

    public static class Progress {
        /**
         * A null string gives null. A missing offset becomes 0 through optInt.
         */
        public static Progress fromJson(String json) throws JSONException {
            Progress progress = null;
            if (json != null) {
                JSONObject jsonObject = new JSONObject(json);
                int offset = jsonObject.optInt("offset");
                String URL = Utils.optString(jsonObject, "URL");
                progress = new Progress(offset, URL);
            }
            return progress;
        }

        /**
         * A null progress gives null, and toJson of the outer class would then put that null into
         * its array.
         */
        public static String toJson(Progress progress) throws JSONException {
            String progressJson = null;
            if (progress != null) {
                JSONObject jsonProgress = new JSONObject();
                jsonProgress.put("offset", progress.offset);
                jsonProgress.put("URL", progress.URL);
                progressJson = jsonProgress.toString();
            }
            return progressJson;
        }

        public final int offset;
        public final String URL;

        public Progress(int offset, String URL) {
            this.offset = offset;
            this.URL = URL;
        }

        @Override
        public String toString() {
            return "Progress{" +
                    "offset=" + offset +
                    ", URL='" + URL + '\'' +
                    '}';
        }

        /**
         * Two Progress values are equal when their offsets match and their URLs are both null or
         * equal strings.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Progress progress = (Progress) o;

            if (offset != progress.offset) return false;
            return URL != null ? URL.equals(progress.URL) : progress.URL == null;

        }

        @Override
        public int hashCode() {
            // Matches equals by mixing offset and URL; for example, offset 2 with a null URL
            // hashes to 31 * 2 + 0 = 62.
            int result = offset;
            result = 31 * result + (URL != null ? URL.hashCode() : 0);
            return result;
        }
    }

    /**
     * Final and created at construction, so both fill paths add to these same lists and no path
     * can swap them out.
     */
    public final List<String> impressionTracker = new ArrayList<>();
    public final List<String> starts = new ArrayList<>();
    public final List<String> firstQuartiles = new ArrayList<>();
    public final List<String> midPoints = new ArrayList<>();
    public final List<String> thirdQuartiles = new ArrayList<>();
    public final List<String> completes = new ArrayList<>();
    public final List<String> clicks = new ArrayList<>();
    public final List<String> creativeViews = new ArrayList<>();
    public final List<String> closes = new ArrayList<>();
    public final List<VastVideoTracking.Progress> progresses = new ArrayList<>();
    public final List<String> skips = new ArrayList<>();

    /**
     * Starts from a new empty tracking object by delegating with a null base.
     */
    public static VastVideoTracking getVastVideoTracking(List<TrackingPixel> trackingPixels)  {
        return getVastVideoTracking(null, trackingPixels);
    }

    /**
     * When baseTracking is given, it is changed in place and returned as the same object, so the
     * caller's instance gains the new URLs. Each pixel goes to the first branch whose name
     * matches, and both "close" and "closeLinear" go into closes. For example, one pixel of each
     * name gives closes two entries. Names that match nothing are only logged and dropped.
     */
    public static VastVideoTracking getVastVideoTracking(VastVideoTracking baseTracking, List<TrackingPixel> trackingPixels)  {
        VastVideoTracking newTracking = baseTracking == null ? new VastVideoTracking() : baseTracking;

        for (TrackingPixel pixel : trackingPixels) {
            DraraTixLog.d("trackingPixel - " + pixel.url);
            if (FIELD_IMPRESSION_TRACKER.equals(pixel.name)) {
                newTracking.impressionTracker.add(pixel.url);
            } else if (FIELD_CLICK.equals(pixel.name)) {
                newTracking.clicks.add(pixel.url);
            } else if (FIELD_START.equals(pixel.name)) {
                newTracking.starts.add(pixel.url);
            } else if (FIELD_FIRST_QUARTILE.equals(pixel.name)) {
                newTracking.firstQuartiles.add(pixel.url);
            } else if (FIELD_MIDPOINT.equals(pixel.name)) {
                newTracking.midPoints.add(pixel.url);
            } else if (FIELD_THIRD_QUARTILE.equals(pixel.name)) {
                newTracking.thirdQuartiles.add(pixel.url);
            } else if (FIELD_COMPLETE.equals(pixel.name)) {
                newTracking.completes.add(pixel.url);
            } else if (FIELD_CREATIVE_VIEW.equals(pixel.name)) {
                newTracking.creativeViews.add(pixel.url);
            } else if (FIELD_CLOSE.equals(pixel.name) || FIELD_CLOSE_LINEAR.equals(pixel.name)) {
                newTracking.closes.add(pixel.url);
            } else if (FIELD_PROGRESS.equals(pixel.name)) {
                // Progress pixels take their offset from the pixel's boxed offset through
                // intValue, so this branch needs that value to be set.
                newTracking.progresses.add(new Progress(pixel.offset.intValue(), pixel.url));
            } else if (FIELD_SKIP.equals(pixel.name)) {
                newTracking.skips.add(pixel.url);
            } else {
                DraraTixLog.d("not adding this to vastVideoTracking - " + pixel.url);
            }
        }
        return newTracking;
    }

    /**
     * Compares every event list in turn. List equality goes element by element and depends on
     * order, so the same URLs in a different order count as unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VastVideoTracking that = (VastVideoTracking) o;

        if (impressionTracker != null ? !impressionTracker.equals(that.impressionTracker) : that.impressionTracker != null)
            return false;
        if (starts != null ? !starts.equals(that.starts) : that.starts != null) return false;
        if (firstQuartiles != null ? !firstQuartiles.equals(that.firstQuartiles) : that.firstQuartiles != null)
            return false;
        if (midPoints != null ? !midPoints.equals(that.midPoints) : that.midPoints != null)
            return false;
        if (thirdQuartiles != null ? !thirdQuartiles.equals(that.thirdQuartiles) : that.thirdQuartiles != null)
            return false;
        if (completes != null ? !completes.equals(that.completes) : that.completes != null)
            return false;
        if (clicks != null ? !clicks.equals(that.clicks) : that.clicks != null) return false;
        if (creativeViews != null ? !creativeViews.equals(that.creativeViews) : that.creativeViews != null)
            return false;
        if (closes != null ? !closes.equals(that.closes) : that.closes != null) return false;
        if (progresses != null ? !progresses.equals(that.progresses) : that.progresses != null)
            return false;
        return skips != null ? skips.equals(that.skips) : that.skips == null;

    }

    @Override
    public int hashCode() {
        int result = impressionTracker != null ? impressionTracker.hashCode() : 0;
        result = 31 * result + (starts != null ? starts.hashCode() : 0);
        result = 31 * result + (firstQuartiles != null ? firstQuartiles.hashCode() : 0);
        result = 31 * result + (midPoints != null ? midPoints.hashCode() : 0);
        result = 31 * result + (thirdQuartiles != null ? thirdQuartiles.hashCode() : 0);
        result = 31 * result + (completes != null ? completes.hashCode() : 0);
        result = 31 * result + (clicks != null ? clicks.hashCode() : 0);
        result = 31 * result + (creativeViews != null ? creativeViews.hashCode() : 0);
        result = 31 * result + (closes != null ? closes.hashCode() : 0);
        result = 31 * result + (progresses != null ? progresses.hashCode() : 0);
        result = 31 * result + (skips != null ? skips.hashCode() : 0);
        return result;
    }
}
