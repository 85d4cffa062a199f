/*
 * Parses the JSON for a user info form into final fields: title text and styling, background color
 * and alpha, five image lists and a footer. fromJson reads every key on its own with the opt-style
 * accessors and then passes all eleven values to the public constructor in one call. The image
 * lists come from ImageWrapper.fromJsonArray, and the footer comes from Footer.fromJson, which is
 * given the nested object rather than its text. Nothing is checked or defaulted beyond what those
 * accessors do, so the object holds whatever the JSON supplied.
 */
package com.draratix.android.sdk.api.data;

import com.draratix.android.sdk.api.data.prequal.Footer;
import com.draratix.android.sdk.utility.Utils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserInfoForm {
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_TITLE_COLOR = "title_color";
    private static final String FIELD_TITLE_SIZE = "title_size";
    private static final String FIELD_BACKGROUND_ALPHA = "background_alpha";
    private static final String FIELD_BACKGROUND_COLOR = "background_color";
    private static final String FIELD_BACKGROUND_IMAGE = "background_image";
    private static final String FIELD_SUBMIT_BUTTON_IMAGE = "submit_button_image";
    private static final String FIELD_FOOTER_IMAGE = "footer_image";
    private static final String FIELD_TITLE_BACKGROUND_IMAGE = "title_background_image";
    private static final String FIELD_TITLE_TRANSITION_IMAGE = "title_transition_image";

    /**
     * A missing or non-numeric title_size comes back as 0 from optInt. A missing background_alpha
     * comes back as NaN from optDouble and stays NaN after the float cast, so readers of
     * background_alpha can see NaN. The five image arrays are passed to fromJsonArray even when
     * the key is absent, because optJSONArray then returns null.
     */
    public static UserInfoForm fromJson(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);

        String title = Utils.optString(jsonObject, FIELD_TITLE);
        String title_color = Utils.optString(jsonObject, FIELD_TITLE_COLOR);
        int title_size = jsonObject.optInt(FIELD_TITLE_SIZE);
        String background_color = Utils.optString(jsonObject, FIELD_BACKGROUND_COLOR);
        float background_alpha = (float) jsonObject.optDouble(FIELD_BACKGROUND_ALPHA);
        List<ImageWrapper> background_image = ImageWrapper.fromJsonArray(jsonObject.optJSONArray(FIELD_BACKGROUND_IMAGE));
        List<ImageWrapper> footer_image = ImageWrapper.fromJsonArray(jsonObject.optJSONArray(FIELD_FOOTER_IMAGE));
        List<ImageWrapper> submit_button_image = ImageWrapper.fromJsonArray(jsonObject.optJSONArray(FIELD_SUBMIT_BUTTON_IMAGE));
        List<ImageWrapper> title_background_image = ImageWrapper.fromJsonArray(jsonObject.optJSONArray(FIELD_TITLE_BACKGROUND_IMAGE));
        List<ImageWrapper> title_transition_image = ImageWrapper.fromJsonArray(jsonObject.optJSONArray(FIELD_TITLE_TRANSITION_IMAGE));
        // The footer key is written as a literal here, not as one of the FIELD constants. The
        // JSONObject itself is passed, not its string form, which is how the other sub-parsers are
        // called.
        Footer footer = Footer.fromJson(jsonObject.optJSONObject("footer"));
        // The argument order must match the constructor: title_color comes before
        // background_color, then title_size, then alpha. The lists follow in the order background,
        // submit button, footer, title background, title transition.
        return new UserInfoForm(title, title_color, background_color, title_size, background_alpha, background_image, submit_button_image, footer_image, title_background_image, title_transition_image, footer);
    }

    public final String title;
    public final String title_color;
    public final String background_color;
    public final int title_size;
    public final float background_alpha;
    public final List<ImageWrapper> background_image;
    public final List<ImageWrapper> submit_button_image;
    public final List<ImageWrapper> footer_image;
    public final List<ImageWrapper> title_background_image;
    public final List<ImageWrapper> title_transition_image;
    public final Footer footer;

    /**
     * Public, so a form can also be built without JSON; every value is stored as given.
     */
    public UserInfoForm(final String title, final String title_color, final String background_color, final int title_size, final float background_alpha, List<ImageWrapper> background_image, List<ImageWrapper> submit_button_image, List<ImageWrapper> footer_image, List<ImageWrapper> title_background_image, List<ImageWrapper> title_transition_image, Footer footer) {
        this.title = title;
        this.title_color = title_color;
        this.background_color = background_color;
        this.title_size = title_size;
        this.background_alpha = background_alpha;
        this.background_image = background_image;
        this.submit_button_image = submit_button_image;
        this.footer_image = footer_image;
        this.title_background_image = title_background_image;
        this.title_transition_image = title_transition_image;
        this.footer = footer;
    }
}
