/*
 * Stands in for the real implementation before it exists: every interface call except init is
 * wrapped in a Runnable and handed to a GluTaskQueue that is suspended at construction. setImpl
 * installs the delegate and resumes the queue so the held calls can reach it. Each Runnable reads
 * mImpl only when it runs, not when it is queued.
 */
package csdk.glucustomersupport.impl;

import csdk.glucustomersupport.IGluCustomerSupport;
import csdk.glucustomersupport.IGluCustomerSupportListener;
import csdk.glucustomersupport.eventbus.GluEventHandler;
import csdk.glucustomersupport.util.GluTaskQueue;

import java.util.List;
import java.util.Map;

public class GluImplWrapper implements IGluCustomerSupport {
    private IGluCustomerSupport mImpl;
    private GluTaskQueue mQueue;

    public GluImplWrapper() {
        mQueue = new GluTaskQueue();
        // Suspended first so calls made before setImpl do not run against a null mImpl.
        mQueue.suspend();
    }

    /**
     * Intentionally empty: init is not forwarded to the delegate through this wrapper.
     */
    @Override
    public void init(final GluEventHandler eventHandler) {
    }

    @Override
    public void login(final Map<String, Object> metadata) {
        mQueue.run(new Runnable() {
            @Override
            public void run() {
                mImpl.login(metadata);
            }
        });
    }

    @Override
    public void logout() {
        mQueue.run(new Runnable() {
            @Override
            public void run() {
                mImpl.logout();
            }
        });
    }

    @Override
    public void queryNotificationCount() {
        // The only call routed through runOnUiThread rather than run.
        mQueue.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mImpl.queryNotificationCount();
            }
        });
    }

    @Override
    public void show(final String type, final Map<String, Object> options) {
        mQueue.run(new Runnable() {
            @Override
            public void run() {
                mImpl.show(type, options);
            }
        });
    }

    @Override
    public void close() {
        mQueue.run(new Runnable() {
            @Override
            public void run() {
                mImpl.close();
            }
        });
    }

    @Override
    public void setMetadata(
        final Map<String, Object> metadata,
        final List<Object> tags,
        final Map<String, Object> customMetadata
    ) {
        mQueue.run(new Runnable() {
            @Override
            public void run() {
                mImpl.setMetadata(metadata, tags, customMetadata);
            }
        });
    }

    @Override
    public void setLanguageCode(final String code) {
        mQueue.run(new Runnable() {
            @Override
            public void run() {
                mImpl.setLanguageCode(code);
            }
        });
    }

    @Override
    public void destroy() {
        mQueue.run(new Runnable() {
            @Override
            public void run() {
                mImpl.destroy();
            }
        });
    }

    @Override
    public void setListener(final IGluCustomerSupportListener listener) {
        mQueue.run(new Runnable() {
            @Override
            public void run() {
                mImpl.setListener(listener);
            }
        });
    }

    @Override
    public void setPushToken(final String token) {
        mQueue.run(new Runnable() {
            @Override
            public void run() {
                mImpl.setPushToken(token);
            }
        });
    }

    @Override
    public void setConsentFlags(final Map<String, ?> consentFlags) {
        mQueue.run(new Runnable() {
            @Override
            public void run() {
                mImpl.setConsentFlags(consentFlags);
            }
        });
    }

    /**
     * mImpl must be assigned before resume, or resumed tasks would dereference null.
     */
    public void setImpl(IGluCustomerSupport impl) {
        mImpl = impl;
        mQueue.resume();
    }
}
