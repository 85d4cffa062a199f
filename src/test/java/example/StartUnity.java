package example;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Unity engine's part of the start (mvn -q -Pstart test): the plug-ins' unity factories are
 * created as the game's C# side would, with a game object that receives their messages through
 * UnityPlayer.UnitySendMessage (printed by the stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class StartUnity {
    @Test
    public void start() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
    }
}
