/*
 * Singleton that records the most recent device volume and sends each change to the state
 * publisher of every session the registry yields. It also starts and stops a volume observer
 * together with calls on TreeWalker and b. c() builds the instance on first use. a(Context) has to
 * run before d() or e(), since both call the observer it creates. a(boolean) calls TreeWalker.h
 * for true and TreeWalker.g for false.
 */
package com.iab.omid.library.ironsrc.internal;

import android.content.Context;
import android.os.Handler;

import com.iab.omid.library.ironsrc.walking.TreeWalker;

public class i implements d.a_2, com.iab.omid.library.ironsrc.devicevolume.c {
    private static i f;
    private com.iab.omid.library.ironsrc.devicevolume.d d;
    private c e;
    private float a = 0.0F;
    private final com.iab.omid.library.ironsrc.devicevolume.e b_3;
    private final com.iab.omid.library.ironsrc.devicevolume.b c_3;

    public i(com.iab.omid.library.ironsrc.devicevolume.e observerFactory, com.iab.omid.library.ironsrc.devicevolume.b volumeSource) {
        this.b_3 = observerFactory;
        this.c_3 = volumeSource;
    }

    /**
     * Fetches c.c() once and caches it in e, so later volume updates reuse that object.
     */
    private c a() {
        c sessionRegistry = e;
        if (sessionRegistry == null) {
            sessionRegistry = c.c();
            e = sessionRegistry;
        }
        return sessionRegistry;
    }

    public static i c() {
        i instance = i.f;
        if (instance == null) {
            com.iab.omid.library.ironsrc.devicevolume.b volumeSource = new com.iab.omid.library.ironsrc.devicevolume.b();
            com.iab.omid.library.ironsrc.devicevolume.e observerFactory = new com.iab.omid.library.ironsrc.devicevolume.e();
            // Stores and returns in one expression, so later calls get the same instance.
            return i.f = new i(observerFactory, volumeSource);
        }
        return instance;
    }

    @Override
    public void a(float volume) {
        // Set before the loop, so b() reports the new volume while sessions are being updated.
        this.a = volume;
        for (com.iab.omid.library.ironsrc.adsession.a_2 session : a().a()) {
            session.getAdSessionStatePublisher().a(volume);
        }
    }

    public void a(Context context) {
        com.iab.omid.library.ironsrc.devicevolume.a_2 source = c_3.a();
        // new Handler() binds to the calling thread's Looper and throws if that thread has none.
        d = b_3.a(new Handler(), context, source, this);
    }

    @Override
    public void a(boolean z) {
        TreeWalker instance = TreeWalker.getInstance();
        if (z) {
            instance.h();
            return;
        }
        instance.g();
    }

    public float b() {
        return a;
    }

    /**
     * Registers with b.g() before calling its e(). The observer d must exist from a(Context), or
     * d.c() throws NullPointerException.
     */
    public void d() {
        b.g().a(this);
        b.g().e();
        TreeWalker.getInstance().h();
        d.c();
    }

    /**
     * Undoes d() in reverse order and has the same requirement that d is set.
     */
    public void e() {
        TreeWalker.getInstance().j();
        b.g().f();
        d.d();
    }
}
