// Stand-in for the Vitamio media engine: the player that VideoView hands to its listeners.
package io.vov.vitamio;

public abstract class MediaPlayer {
    public static final int VIDEOQUALITY_HIGH = 16;
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;
    public static final int MEDIA_INFO_DOWNLOAD_RATE_CHANGED = 901;

    /** Plays from where it stood. */
    public abstract void start();

    /** Halts playback; the next start() goes on from there. */
    public abstract void pause();

    public abstract boolean isPlaying();

    /** In ms. */
    public abstract long getDuration();

    public abstract int getVideoWidth();

    public abstract int getVideoHeight();

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }
}
