// Stand-in for the KMedia player library (com.jcodeing.kmedia, not served by any registry): plays a Uri at once through its AndroidMediaPlayer.
package com.jcodeing.kmedia;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;

public class Player {
    private final Context context;
    private AndroidMediaPlayer mediaPlayer;

    public Player(Context context) {
        this.context = context.getApplicationContext();
    }

    public Player init(AndroidMediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
        return this;
    }

    public void play(Uri uri) {
        try {
            mediaPlayer.setDataSource(context, uri);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            Log.w("Player", "cannot play " + uri, e);
        }
    }

    public void setDisplay(SurfaceHolder holder) {
        mediaPlayer.setDisplay(holder);
    }

    public void shutdown() {
        mediaPlayer.release();
    }
}
