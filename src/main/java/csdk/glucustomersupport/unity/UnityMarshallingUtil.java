/*
 * Static entry points called from Unity: each one decodes its JSON string arguments through
 * JsonUtil and calls the matching interface method. The show variants pick a show-type constant
 * and, for a single FAQ or section, add the id to the options. clearUserActions and logUserAction
 * do nothing.
 */
package csdk.glucustomersupport.unity;

import csdk.glucustomersupport.IGluCustomerSupport;
import csdk.glucustomersupport.util.GluUtil;
import csdk.glucustomersupport.util.JsonUtil;

import java.util.Map;

public class UnityMarshallingUtil {
    public static void login(IGluCustomerSupport customerSupport, String json) {
        customerSupport.login(JsonUtil.toMap(json));
    }

    public static void logout(IGluCustomerSupport customerSupport) {
        customerSupport.logout();
    }

    public static void queryNotificationCount(IGluCustomerSupport customerSupport) {
        customerSupport.queryNotificationCount();
    }

    public static void showDefault(IGluCustomerSupport customerSupport, String json) {
        customerSupport.show("GCC_SHOW_TYPE_DEFAULT", JsonUtil.toMap(json));
    }

    public static void showFAQs(IGluCustomerSupport customerSupport, String json) {
        customerSupport.show("GCC_SHOW_TYPE_FAQ", JsonUtil.toMap(json));
    }

    public static void showSingleFAQ(IGluCustomerSupport customerSupport, String faqId, String json) {
        Map<String, Object> options = JsonUtil.toMap(json);
        // The id overrides any same-named key already present in the decoded options.
        options.put("GCC_SHOW_OPTION_FAQ_ID", faqId);

        customerSupport.show("GCC_SHOW_TYPE_FAQ", options);
    }

    public static void showFAQSection(IGluCustomerSupport customerSupport, String sectionId, String json) {
        Map<String, Object> options = JsonUtil.toMap(json);
        options.put("GCC_SHOW_OPTION_FAQ_SECTION", sectionId);

        customerSupport.show("GCC_SHOW_TYPE_FAQ", options);
    }

    public static void showConversation(IGluCustomerSupport customerSupport, String json) {
        customerSupport.show("GCC_SHOW_TYPE_CHAT", JsonUtil.toMap(json));
    }

    public static void close(IGluCustomerSupport customerSupport) {
        customerSupport.close();
    }

    /**
     * Each custom value must be a String of the form "type:value" and becomes a nested map with
     * "type" and "value" entries under the same key.
     */
    public static void setMetadata(IGluCustomerSupport customerSupport, String metadataJson, String tagsJson, String customMetadataJson) {
        Map<String, Object> customMetadata = JsonUtil.toMap(customMetadataJson);

        Map<String, Object> fields = GluUtil.createMap();
        for (Map.Entry<String, Object> customField : customMetadata.entrySet()) {
            Map<String, Object> field = GluUtil.createMap();

            // values are encoded as "type:value"
            String[] parts = ((String)customField.getValue()).split(":", 2);
            // Split uses limit 2, so "n:12:30" gives type "n" and value "12:30"; a value with no
            // colon yields one part and is skipped.
            if (2 != parts.length)
                continue;

            String type = parts[0];
            String value = parts[1];

            field.put("type", type);
            field.put("value", value);

            fields.put(customField.getKey(), field);
        }

        // Only the rebuilt custom fields are passed on; the metadata and tags JSON are decoded
        // unchanged.
        customerSupport.setMetadata(JsonUtil.toMap(metadataJson), JsonUtil.toList(tagsJson), fields);
    }

    public static void setLanguageCode(IGluCustomerSupport customerSupport, String code) {
        customerSupport.setLanguageCode(code);
    }

    public static void clearUserActions(IGluCustomerSupport customerSupport) {
    }

    public static void logUserAction(IGluCustomerSupport customerSupport, String action) {
    }
}
