/*
 * Turns one JSON string into three UI sections, kept in final fields: a user info form, a no-offer
 * section and a web loading screen. fromJson parses the outer object and passes the text of each
 * sub-object to that section's own fromJson. The nested WebLoadingScreen reads its background
 * color and image list in the same way. A null input string gives a null result rather than an
 * exception.
 */
package com.draratix.android.sdk.api.data;

import com.draratix.android.sdk.utility.Utils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class UiComponents {

    private static final String FIELD_USER_INFO_FORM = "user_info_form";
    private static final String FIELD_NO_OFFER = "no_offer";
    private static final String FIELD_WEB_LOADING_SCREEN = "web_loading_screen";

    /**
     * Each section object is turned back into text with toString and parsed again by its own
     * parser, so a malformed section shows up as the JSONException declared here.
     */
    public static UiComponents fromJson(String json) throws JSONException {
        UiComponents uiComponents = null;
        if (json != null) {
            JSONObject jsonObject = new JSONObject(json);
            UserInfoForm user_info_form = UserInfoForm.fromJson(jsonObject.getJSONObject(FIELD_USER_INFO_FORM).toString());
            NoOffer no_offer = NoOffer.fromJson(jsonObject.getJSONObject(FIELD_NO_OFFER).toString());
            WebLoadingScreen web_loading_screen = WebLoadingScreen.fromJson(jsonObject.getJSONObject(FIELD_WEB_LOADING_SCREEN).toString());
            uiComponents = new UiComponents(no_offer, user_info_form, web_loading_screen);
        }
        return uiComponents;
    }

    public final UserInfoForm userInfoForm;
    public final NoOffer noOffer;
    public final WebLoadingScreen webLoadingScreen;

    /**
     * Package-private, so outside the package instances come only from fromJson. The argument
     * order (no_offer first) differs from the field order, so callers must pass the sections in
     * this order.
     */
    UiComponents(NoOffer no_offer, UserInfoForm user_info_form, WebLoadingScreen web_loading_screen) {
        this.userInfoForm = user_info_form;
        this.noOffer = no_offer;
        this.webLoadingScreen = web_loading_screen;
    }

    public final static class WebLoadingScreen {

        private final static String FIELD_BACKGROUND_COLOR = "background_color";
        private final static String FIELD_IMAGE = "image";

        /**
         * Unlike the outer fromJson there is no null check here; the string goes straight to the
         * JSONObject constructor.
         */
        public static WebLoadingScreen fromJson(String json) throws JSONException {
            JSONObject jsonObject = new JSONObject(json);
            List<ImageWrapper> web_loading_screen_image = ImageWrapper.fromJsonArray(jsonObject.optJSONArray(FIELD_IMAGE));
            String webLoadingBackgroundColorString = Utils.optString(jsonObject, FIELD_BACKGROUND_COLOR);
            return new WebLoadingScreen(webLoadingBackgroundColorString, web_loading_screen_image);
        }

        public final String webLoadingBackgroundColorString;
        public final List<ImageWrapper> webLoadingScreenImage;

        WebLoadingScreen(String webLoadingBackgroundColorString, List<ImageWrapper> webLoadingScreenImage) {
            this.webLoadingBackgroundColorString = webLoadingBackgroundColorString;
            this.webLoadingScreenImage = webLoadingScreenImage;
        }
    }
}
