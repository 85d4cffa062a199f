/*
 * Holds a connecting flag and reports each change to one optional listener; setting a listener
 * immediately reports the current flag, so a late listener still learns it.
 */
package csdk.gluads.tapjoy;

public class TapjoyConnectState {
	private boolean mIsConnecting;
	private Listener mListener;

	public interface Listener {
		void onConnectStateChange(boolean isConnecting);
	}
	
	public TapjoyConnectState() {
		mIsConnecting = false;
		mListener = null;
	}
	
	public void set(boolean isConnecting) {
		mIsConnecting = isConnecting;
		if (mListener != null) {
			mListener.onConnectStateChange(isConnecting);
		}
	}
	
	public void setListener(Listener listener) {
		mListener = listener;
		if (mListener != null) {
			mListener.onConnectStateChange(mIsConnecting);
		}
	}
}
