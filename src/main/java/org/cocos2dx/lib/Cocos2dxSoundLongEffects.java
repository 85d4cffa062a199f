/*
 * Plays sound effects through one Android MediaPlayer per loaded path, each reached by an integer
 * id taken from an increasing counter. preloadEffect creates the player via createSoundIDFromAsset
 * and caches the path-to-id mapping; playEffect loads on demand, and doPlayEffect then sets
 * looping and a panned volume before starting. The pause, resume, volume and stop methods all act
 * on the same id-to-player map. stopEffect and stopAllEffects release players and drop their path
 * entries, so a later play of that path creates a new player.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Cocos2dxSoundLongEffects{

    private static final int INVALID_STREAM_ID = -1;
    private static final int INVALID_SOUND_ID = -1;
    private static final String TAG = "Cocos2dxSoundLongEffects";

    private HashMap<Integer, MediaPlayer> mPlayers = new HashMap();
    /**
     * Last id handed out; starting at -1 makes the first player id 0, and ids are not reused until
     * stopAllEffects or end resets it.
     */
    private Integer mHighestIndex = -1;

    /**
     * Filled only when a player is created, so a path that failed to load is retried on every
     * play.
     */
    private final HashMap<String, Integer> mPathSoundIDMap = new HashMap<String, Integer>();
    private final Context mContext;

    /**
     * Base channel volumes that doPlayEffect scales by gain and pan; setEffectsVolume keeps the
     * two equal.
     */
    private float mLeftVolume;
    private float mRightVolume;

    public Cocos2dxSoundLongEffects(Context context){
        mContext = context;
        initData();
    }

    private float clamp(float vol, float min, float max){
        return Math.max(min, Math.min(vol, max));
    }

    // pitch is ignored; MediaPlayer playback stays at its base rate.
    private int doPlayEffect(final String path, final int soundId, boolean loop, float pitch, float pan, float gain) {
        // realGain carries the sound id and is returned as the stream id; an id with no player
        // yields -1.
        int realGain = soundId;
        if ( !mPlayers.containsKey(realGain) ){
            realGain = INVALID_SOUND_ID;
        } else {

            // Positive pan lowers the left channel and negative pan the right, each clamped to
            // 0..1; base 0.5, gain 1, pan 0.5 gives left 0.5*1*(1-0.5) = 0.25 and right
            // 0.5*1*(1-0) = 0.5.
            float vol = gain;

            /* Panning using the left/right coordinates.
            Left is negative, Right is positive.     */

            float leftVol = mLeftVolume * vol * (1 - clamp(pan, 0.0f, 1.0f));
            float rightVol = mRightVolume * vol * (1 - clamp(-pan, 0.0f, 1.0f));

            MediaPlayer player = mPlayers.get(realGain);
            if (player != null){
                player.setLooping(loop);
                player.setVolume(leftVol, rightVol);
                player.start();
            }
        }
        return realGain;
    }

    private void initData(){
        mLeftVolume = 0.5f;
        mRightVolume = 0.5f;
        mHighestIndex = -1;
    }

    public int createSoundIDFromAsset(String path){
        int id = INVALID_SOUND_ID;
        try {
            // A null player or any thrown exception leaves the id at -1 and uses up no index.
            MediaPlayer player = MediaPlayer.create(mContext, Uri.parse(path));
            if (player != null){
                ++mHighestIndex;
                mPlayers.put(mHighestIndex, player );
                id = mHighestIndex;
            }
        } catch ( Exception e) {
            // on failure the invalid id is returned
        }
        return id;
    }

    public void end(){
        Iterator<Integer> it = mPlayers.keySet().iterator();
        while (it.hasNext()){
            int id = it.next();
            // Each player is stopped and released before the map is cleared, so no player is left
            // holding resources.
            mPlayers.get(id).stop();
            mPlayers.get(id).release();
        }
        mPlayers.clear();
        mPathSoundIDMap.clear();
        mLeftVolume = 0.5f;
        mRightVolume = 0.5f;
        // Resets the counter as well, so the next loaded sound gets id 0 again.
        initData();
    }

    public float getEffectsVolume(){
        // This reports the base volumes used by doPlayEffect. setEffectsVolume changes them; they
        // read 0.5 until then.
        return (mLeftVolume + mRightVolume)/2.0f;
    }

    public boolean isEffectPlaying(int soundId){
        // An invalid or unknown id reports false instead of failing.
        if (soundId == INVALID_SOUND_ID || mPlayers.get(soundId) == null){
            return false;
        } else {
            return mPlayers.get(soundId).isPlaying();
        }
    }

    public void pauseAllEffects(){
        Iterator<Integer> it = mPlayers.keySet().iterator();
        while (it.hasNext()){
            int id = it.next();
            mPlayers.get(id).pause();
        }
    }

    public void pauseEffect(int soundId){
        if (mPlayers.get(soundId) != null) {
            mPlayers.get(soundId).pause();
        }
    }

    public int playEffect(final String path, boolean loop, float pitch, float pan, float gain){
        int ret = INVALID_STREAM_ID;
        Integer soundID = mPathSoundIDMap.get(path);
        // A path with no cached id is loaded first; if that fails, -1 is returned without playing.
        if (soundID == null) {
            soundID = preloadEffect(path);
            if (soundID == INVALID_SOUND_ID) {
                return ret;
            }
        }
        ret = doPlayEffect(path, soundID, loop, pitch, pan, gain);
        return ret;
    }

    public int preloadEffect(final String path){
        Integer soundID = mPathSoundIDMap.get(path);
        if (soundID == null) {

            soundID = createSoundIDFromAsset(path);
            // Only a successful id is cached, keeping -1 out of the path map.
            if (soundID != -1) {
                mPathSoundIDMap.put(path, soundID);
            }
        }
        return soundID;
    }

    public synchronized void resumeAllEffects(){
        try {
            Iterator<Integer> it = mPlayers.keySet().iterator();
            while (it.hasNext()) {
                int id = it.next();
                mPlayers.get(id).start();
            }
        } catch(ConcurrentModificationException e) {
            Log.e(TAG, "JCZ --> error: " + e);
        }
    }

    public void resumeEffect(int soundId){
        if (mPlayers.get(soundId) != null) {
            mPlayers.get(soundId).start();
        }
    }

    public synchronized void setEffectsVolume(float volume) {
        float FinalVolume = volume;
        // Out-of-range input is clamped, e.g. 1.4 becomes 1.0 and -0.2 becomes 0.
        if (volume < 0.0f) {
            FinalVolume = 0.0f;
        }

        if (volume > 1.0f) {
            FinalVolume = 1.0f;
        }
        mLeftVolume = FinalVolume;
        mRightVolume = FinalVolume;
        Iterator<Integer> it = mPlayers.keySet().iterator();
        while (it.hasNext()) {
            int id = it.next();
            // Every player gets the same volume on both channels, replacing any pan applied
            // earlier; later plays use the new base.
            mPlayers.get(id).setVolume(FinalVolume, FinalVolume);
        }
    }

    public void setLoop(int soundId, int looping){
        if (mPlayers.get(soundId) != null) {
            // Only 1 turns looping on; any other value turns it off.
            mPlayers.get(soundId).setLooping( (looping == 1) ? true : false );
        }
    }

    public void setSingleEffectVolume(int soundId,float volume){
        float FinalVolume = volume;
        if (volume < 0.0f) {
            FinalVolume = 0.0f;
        }

        if (volume > 1.0f) {
            FinalVolume = 1.0f;
        }
        if (mPlayers.get(soundId) != null) {
            mPlayers.get(soundId).setVolume(FinalVolume, FinalVolume);
        }
    }

    /**
     * Unlike the single-value overload, left and right go to the player unclamped.
     */
    public void setSingleEffectVolume(int soundId, float left, float right){
        if (mPlayers.get(soundId) != null) {
            mPlayers.get(soundId).setVolume(left, right);
        }
    }

    public synchronized void stopAllEffects(){
        try {
            Iterator<Integer> it = mPlayers.keySet().iterator();
            while (it.hasNext()) {
                int id = it.next();
                mPlayers.get(id).stop();
                mPlayers.get(id).release();
            }
            mPlayers.clear();
            // Ids restart at 0 after all players are gone.
            mHighestIndex = -1;
        } catch(ConcurrentModificationException e) {
            Log.e(TAG, "JCZ --> error: " + e);
        }
        // The path map is cleared even when the loop above was interrupted.
        mPathSoundIDMap.clear();
    }

    public void stopEffect(int soundId){
        MediaPlayer player = mPlayers.get(soundId);
        if ( player != null ) {
            player.stop();
            player.release();
            mPlayers.remove( soundId );
            // The first path mapped to this id is found and removed, so playing that path again
            // creates a new player with a new id.
            String key = "";
            Set<Map.Entry<String, Integer>> myset = mPathSoundIDMap.entrySet();
            for( Map.Entry<String, Integer> entry : myset ) {
                if (entry.getValue() == soundId) {
                    key = entry.getKey();
                    break;
                }
            }
            if (!key.equals("")){
                mPathSoundIDMap.remove(key);
            }
        }
    }
}
