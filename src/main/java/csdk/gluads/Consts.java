/*
 * Gathers shared constants for the ad layer: size limits with their error messages, payload and
 * config key names, ad type and placement status names, ad network identifiers, privacy stage
 * names and a few numeric bounds.
 */
package csdk.gluads;

public class Consts {

    /**
     * Limit for app custom data: 5 * 1024 = 5120.
     */
    public static final int APP_CUSTOM_DATA_LIMIT = 5*1024;
    public static final String LOGGING_EXCEPTION_APP_CUSTOM_DATA_FORMAT = "Custom data is not a valid json";
    
    /**
     * 1 * 1024 = 1024, the limit that the 1K message below names.
     */
    public static final int SDK_CUSTOM_DATA_LIMIT = 1*1024;
    /**
     * 6 * 1024 = 6144, which equals the app and SDK limits added together (5120 + 1024) and
     * matches the 6K message below.
     */
    public static final int GEMS_CUSTOM_DATA_LIMIT = 6*1024;
    public static final String LOGGING_EXCEPTION_SDK_CUSTOM_DATA_LIMIT = "SDK custom data exceeds 1K size limit";
    public static final String LOGGING_EXCEPTION_GEMS_CUSTOM_DATA_LIMIT = "Overall custom data exceeds 6K size limit";

    /**
     * Each constant's value is the literal key string, so changing a value changes the key itself,
     * while renaming a constant does not.
     */
    public static final String KEY_NAME_GEMSDATA = "gemsData";
    public static final String KEY_NAME_SESSION_ID = "sessionId";
    public static final String KEY_NAME_IMPRESSION_DATA = "impressionData";
    public static final String KEY_NAME_FREQUENCY_REFRESH = "frequencyRefreshRequired";
    public static final String KEY_NAME_PUB_REVENUE = "publisher_revenue";
    public static final String KEY_NAME_PUB_REVEUNE_PRECISION = "precision";
    /**
     * Holds the same string, revId, as KEY_TAPJOY_REV_ID below.
     */
    public static final String KEY_NAME_REV_ID = "revId";
    public static final String KEY_NAME_ERROR_CODE = "errorCode";
    public static final String KEY_NAME_ADTYPE = "adType";
    public static final String KEY_NAME_ANALYTICS_DEVICE_ID = "analyticDeviceId";
    public static final String KEY_NAME_ANALYTICS_GAME_NAME = "analyticGameName";
    public static final String KEY_NAME_GAMEDATA = "gameData";
    public static final String KEY_NAME_AD_UNIT_ID = "adUnit";
    public static final String KEY_NAME_PLAYERID = "playerId";

    /**
     * Tapjoy keys are short forms such as sId and aId, except KEY_TAPJOY_REV_ID, which keeps the
     * full revId.
     */
    public static final String KEY_TAPJOY_SESSION_ID = "sId";
    public static final String KEY_TAPJOY_REV_ID = "revId";
    public static final String KEY_TAPJOY_ANALYTICS_DEVICE_ID = "aId";
    public static final String KEY_TAPJOY_ANALYTICS_GAME_NAME = "name";
    public static final String KEY_TAPJOY_USER_ID = "pId";
    public static final String KEY_TAPJOY_USER_ID_VERSION = "v";
    public static final String VAL_TAPJOY_USER_ID_VERSION = "2";   // Current Tapjoy API Version for User Id is 2

    public static final String STRING_PERIOD = ".";

    public static final String ADVERTISEMENT_TYPE_BANNER = "banner";
    public static final String ADVERTISEMENT_TYPE_INTERSTITIAL = "interstitial";
    public static final String ADVERTISEMENT_TYPE_REWARDED_INTERSTITIAL = "rewardedInterstitial";
    public static final String ADVERTISEMENT_TYPE_OFFER_WALL = "offerWall";
    public static final String ADVERTISEMENT_TYPE_NATIVE_AD = "nativeAd";

    /**
     * Extra keys for keyword age, keywords, creative id, the Singular ad revenue report and an
     * is-loaded check that ignores frequency capping.
     */
    public static final String EXTRA_KEYWORDS_AGE = "keyword_age";
    public static final String EXTRA_KEYWORDS = "keywords";
    public static final String CREATIVE_ID = "creativeId";
    public static final String SINGULAR_AD_REVENUE_REPORT = "singularAdRevenueReport";
    public static final String IS_LOADED_IGNORE_FREQUENCYCAPPING = "isLoadedIgnoreFrequencyCapping";

    public static final String PLACEMENT_STATUS_CONTENT_UPDATED = "contentUpdated";

    /**
     * Placement status names; contentUpdated above stands apart from the load, show, click and
     * close names in this group.
     */
    public static final String PLACEMENT_STATUS_LOAD_STARTED = "loadStarted";
    public static final String PLACEMENT_STATUS_LOAD_FINISHED = "loadFinished";
    public static final String PLACEMENT_STATUS_SHOW_ATTEMPT = "showAttempt";
    public static final String PLACEMENT_STATUS_SHOW_BLOCKED = "showBlocked";
    public static final String PLACEMENT_STATUS_SHOW_STARTED = "showStarted";
    public static final String PLACEMENT_STATUS_SHOW_FINISHED = "showFinished";
    public static final String PLACEMENT_STATUS_CLICKED = "clicked";
    public static final String PLACEMENT_STATUS_CLOSED = "closed";

    /**
     * Debug-related names: the debugger placement and the test ads switch.
     */
    public static final String DEBUG_PLACEMENT = "max_debugger";
    public static final String ENABLE_GOOGLE_TEST_ADS = "enableGoogleTestAds";

    /**
     * Names for network fields: mediating network, network, serving network and ad network.
     */
    public static final String MEDIATION_NETWORK = "mediationNetwork";
    public static final String NETWORK = "network";
    public static final String SERVED_BY_NETWORK = "servedByAdNetwork";
    public static final String AD_NETWORK = "adNetwork";

    /**
     * Config key names for global frequency capping and suppression rules.
     */
    public static final String GLOBAL_FREQUENCY_CAPPING = "globalFrequencyCapping";
    public static final String SUPPRESSION_RULES = "suppressionRules";

    /**
     * Names of the three mediation data sections: sdkData, customData and gemsEnv.
     */
    public static final String MEDIATION_SDK_DATA = "sdkData";
    public static final String MEDIATION_CUSTOM_DATA = "customData";
    public static final String MEDIATION_ENV_DATA = "gemsEnv";

    /**
     * Network and SDK identifiers. SDK_DISABLED has the same value, disabled, as
     * SDK_PRIVACY_STAGE_DISABLED, so a plain string compare can't tell the two apart.
     */
    public static final String SDK_FACEBOOK_AUDIENCE_NETWORK = "facebookAudienceNetwork";
    public static final String SDK_ADMOB = "adMob";
    public static final String SDK_UNITY_ADS = "unityAds";
    public static final String SDK_IRONSOURCE = "ironSource";
    public static final String SDK_IRONSOURCE_ADQUALITY = "ironSourceAdQuality";
    public static final String SDK_IRONSOURCE_MEDIATOR = "ironSourceAsMediator";
    public static final String SDK_MINTEGRAL = "mintegral";
    public static final String SDK_VUNGLE = "vungle";
    public static final String SDK_ANZU = "anzu";
    public static final String SDK_GLU_ADS = "gluAds";
    public static final String SDK_TAPJOY = "tapjoy";
    public static final String SDK_MAX = "max";
    public static final String SDK_APPLOVIN = "appLovin";
    public static final String SDK_BIDMACHINE = "bidMachine";
    public static final String SDK_FYBER = "fyber";
    public static final String SDK_DISABLED = "disabled";
    public static final String SDK_MOPUB = "moPub";
    public static final String MAX_TEST_MODE_NETWORK = "test_mode_network";
    /**
     * Banner slot key and its three position values: top, bottom and center.
     */
    public static final String SDK_BANNER_SLOT = "bannerSlot";
    public static final String SDK_BANNER_POSITION_TOP = "top";
    public static final String SDK_BANNER_POSITION_BOTTOM = "bottom";
    public static final String SDK_BANNER_POSITION_CENTER = "center";
    /**
     * Joining this prefix to a stage name gives a dotted key; for example, "privacy.stage." +
     * "added" gives "privacy.stage.added".
     */
    public static final String SDK_PRIVACY_STAGE_PREFIX = "privacy.stage.";
    public static final String SDK_PRIVACY_STAGE_UNINITIALIZED = "uninitialzed";
    public static final String SDK_PRIVACY_STAGE_STARTED = "started";
    public static final String SDK_PRIVACY_STAGE_ADDED = "added";
    public static final String SDK_PRIVACY_STAGE_UNSUPPORTED = "unsupported";
    public static final String SDK_PRIVACY_STAGE_DISABLED = "disabled";

    /**
     * Lists 11 network identifiers. SDK_MAX, SDK_GLU_ADS, SDK_MOPUB, SDK_DISABLED and the two
     * extra ironSource entries are not in it.
     */
    public static final String[] SDK_ARRAY_AD_NETWORKS = { SDK_ADMOB, SDK_APPLOVIN, SDK_BIDMACHINE, SDK_FYBER,
            SDK_FACEBOOK_AUDIENCE_NETWORK, SDK_IRONSOURCE, SDK_MINTEGRAL, SDK_TAPJOY,
            SDK_UNITY_ADS, SDK_VUNGLE, SDK_ANZU };

    public static final String CROSSPROMO_CUSTOMDATAP_KEY_NAME = "customDataCrossPromo";
    public static final String IS_CROSS_PROMO = "isCrossPromo";

    /**
     * Lowest Android API level, 21.
     */
    public static final int SDK_MIN_API = 21;

    /**
     * Upper bound of 128 on the length of the ironSource dynamic user id.
     */
    public static final int IRONSOURCE_DYNAMIC_USER_ID_MAX_LENGTH = 128;
}
