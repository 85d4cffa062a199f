// Stand-in for the game engine's native activity: loads the game library and hands itself to Cocos2dxHelper.
package com.playfirst.pfgamelibsx;

import android.app.Activity;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxHelper;

public class PFNativeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // As the engine's activity does: load the game library, then set up the engine helper.
        System.loadLibrary("game");
        Cocos2dxHelper.init(this);
    }
}
