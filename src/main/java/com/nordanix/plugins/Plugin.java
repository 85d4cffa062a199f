package com.nordanix.plugins;

import android.app.Activity;
import android.content.Intent;

/**
 * A game-side plug-in that receives the activity's lifecycle events.
 */
public interface Plugin {
	void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
	void onPause();
	void onResume();
	void onStop();
	void destroy();
}
