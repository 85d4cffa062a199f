/*
 * Holds the placement now being shown in an atomic reference, starting as "", so callbacks on any
 * thread can read it.
 */
package csdk.gluads.max;

import java.util.concurrent.atomic.AtomicReference;

public class EAPlacementListener {

    private final AtomicReference<String> mShowingPlacement = new AtomicReference<>("");

    protected EAPlacementListener() {
    }

    public void setShowingPlacement(String newValue) {
        mShowingPlacement.set(newValue);
    }

    protected String showingPlacement() {
        return mShowingPlacement.get();
    }
}
