/*
 * Implemented by what GluFactory.createCustomerSupport returns: a GluDummyImpl when
 * "csdk.disabled.gluCustomerSupport" is true, otherwise a GluImplWrapper that later gets a
 * GluHelpshift.
 */
package csdk.glucustomersupport;

import csdk.glucustomersupport.eventbus.GluEventHandler;

import java.util.List;
import java.util.Map;

/**
 * Customer support as the host sees it; created by {@link GluFactory}.
 */
public interface IGluCustomerSupport {
    void init(GluEventHandler eventHandler);

    void login(Map<String, Object> data);

    void logout();

    void destroy();

    void queryNotificationCount();

    void show(String showType, Map<String, Object> options);

    void close();

    void setMetadata(Map<String, Object> metadata, List<Object> tags, Map<String, Object> customIssueFields);

    void setLanguageCode(String code);

    /**
     * GluFactory already calls this on the wrapper when it is given a non-null token, before any
     * config arrives.
     */
    void setPushToken(String token);

    void setConsentFlags(Map<String, ?> data);

    void setListener(IGluCustomerSupportListener listener);
}
