package com.welletro.pocketcloudfree;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.welletro.pocketcloudfree.utils.DeviceUtils;

public class SoundManager {
    
    private SoundPool soundPool;
    
    private SparseIntArray soundPoolMap;
    
    private AudioManager audioManager;
    
    private Context context;

    /**
     * Must be called before addSound or playSound; until then all fields are null. The pool plays
     * at most 2 streams at once on the music stream.
     */
    public void initSounds(Context theContext) {
        context = theContext;
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        soundPoolMap = new SparseIntArray();
        audioManager = (AudioManager) context.getSystemService(
                Context.AUDIO_SERVICE);
    }

    /**
     * Adds a sound to the soundpool
     * 
     * @param index
     *            - register sound with this index.
     * @param SoundID
     *            - resource id for sound
     */
    public void addSound(int index, int SoundID) {
        // Stores the loaded sample id under index. Adding the same index again replaces the
        // earlier mapping.
        soundPoolMap.put(index, soundPool.load(context, SoundID, 1));
    }

    /**
     * Plays a sound
     * 
     * @param index
     *            - index of sound to be played
     */
    public void playSound(int index) {

        // Scales the volume by the current music volume as a fraction of its maximum, e.g. 6 of 15
        // gives 0.4, then by the device attenuation. The sound plays once at normal rate.
        float streamVolume = audioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        float temp = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        streamVolume /= temp;
        float attenuation = DeviceUtils.getAudioAttenuation();
        soundPool.play(soundPoolMap.get(index), attenuation * streamVolume,
                attenuation * streamVolume, 1, 0, 1f);

    }
}
