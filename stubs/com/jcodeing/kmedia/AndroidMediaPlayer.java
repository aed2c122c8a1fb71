// Stand-in for the KMedia player library (com.jcodeing.kmedia, not served by any registry): the engine, which is android.media.MediaPlayer itself.
package com.jcodeing.kmedia;

import android.media.MediaPlayer;

public class AndroidMediaPlayer extends MediaPlayer {
}
