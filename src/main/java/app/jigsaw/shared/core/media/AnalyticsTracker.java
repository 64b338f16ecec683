/*
 * Plays short cues and music from raw resources that are looked up by name at run time, through
 * one process-wide instance. playSound schedules each cue on the main thread's handler, builds a
 * fresh MediaPlayer for it and releases that player once it finishes, so cues can overlap.
 * playMusic starts a track at once and hands its player back, leaving stopping and release to the
 * caller. A missing clip or a failed lookup ends in silence rather than an error.
 */
package app.jigsaw.shared.core.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import app.util.Utility;

/**
 * Plays the game's sound cues and background music, found by name among the raw resources.
 */
public class AnalyticsTracker {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AnalyticsTracker instance;
    private final Context context;
    /**
     * Bound to the main looper, so delayed cues are created and started on the main thread
     * whatever thread calls playSound.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private AnalyticsTracker(Context context) {
        // The application context is kept so the shared instance never holds on to the activity
        // that first asked for it.
        this.context = context.getApplicationContext();
    }

    public static synchronized AnalyticsTracker getInstance(Context context) {
        if (instance == null)
            instance = new AnalyticsTracker(context);
        return instance;
    }

    private MediaPlayer create(String name) {
        // getIdentifier returns 0 when no raw resource has this name, for example "no_sound",
        // which is how a silent cue is expressed.
        int resId = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        // MediaPlayer.create can itself return null when the clip can't be prepared, so callers
        // must check for null either way.
        return resId == 0 ? null : MediaPlayer.create(context, resId);
    }

    /** Plays the cue after delayMs; a name with no clip (such as "no_sound") plays nothing. */
    public void playSound(final String cue, long delayMs) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // A new player is built for each cue; no player is reused between calls.
                    MediaPlayer player = create(cue);
                    if (player != null) {
                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer finished) {
                                // Frees the native player once the clip ends; nothing else holds a
                                // reference to it.
                                finished.release();
                            }
                        });
                        player.start();
                    }
                } catch (Exception e) {
                    // Any failure to build or start the player is only logged, so a bad clip never
                    // reaches the caller.
                    Utility.getExceptionMessage(e);
                }
            }
        }, delayMs);
    }

    /** Starts the track and returns its player, or null when it can't be played. */
    public MediaPlayer playMusic(String name, boolean loop) {
        MediaPlayer player = create(name);
        if (player != null) {
            player.setLooping(loop);
            player.start();
        }
        // The caller owns the returned player; nothing in this class stops or releases it.
        return player;
    }
}
