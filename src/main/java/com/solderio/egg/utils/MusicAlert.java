/*
 * Holds one shared MediaPlayer behind a process-wide instance. PlaySound takes the default alarm
 * tone, falling back to the ringtone and then the notification tone, and loops it on the alarm
 * stream. Both methods are synchronized on the instance, so a start and a stop never interleave.
 */
package com.solderio.egg.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

/**
 * Plays the phone's alarm sound on a loop until stopMusic. Only one sound plays at a time.
 */
public class MusicAlert {

    private static final MusicAlert INSTANCE = new MusicAlert();

    private MediaPlayer player;

    public static MusicAlert getInstance() {
        return INSTANCE;
    }

    public synchronized void PlaySound(Context context) {
        // Releases any previous player first, so a second call replaces the sound instead of
        // layering it.
        stopMusic();
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (uri == null) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }
        if (uri == null) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(context, uri);
            player.setAudioStreamType(AudioManager.STREAM_ALARM);
            player.setLooping(true);
            player.prepare();
            player.start();
        } catch (Exception e) {
            Log.e("MusicAlert", "alarm sound failed", e);
            player.release();
            player = null;
        }
    }

    public synchronized void stopMusic() {
        if (player != null) {
            player.stop();
            player.release();
            // Clearing the field lets a second stopMusic pass without touching a released player.
            player = null;
        }
    }
}
