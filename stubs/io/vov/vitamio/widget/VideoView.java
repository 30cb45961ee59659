// Stand-in for the Vitamio media engine: a video view that decodes and draws no picture. It reads
// the source's MP4 header for the duration and the video size, reads the source through for the
// buffering events, and plays on a clock.
package io.vov.vitamio.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

import io.vov.vitamio.MediaPlayer;

import org.mp4parser.Box;
import org.mp4parser.PropertyBoxParserImpl;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.iso14496.part12.TrackHeaderBox;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

public class VideoView extends SurfaceView {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MediaController mController;
    private MediaPlayer.OnPreparedListener mOnPrepared;
    private MediaPlayer.OnCompletionListener mOnCompletion;
    private MediaPlayer.OnInfoListener mOnInfo;
    private MediaPlayer.OnErrorListener mOnError;
    private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdate;
    private int mQuality, mLayout, mWidth, mHeight;
    private float mAspectRatio, mLeftVolume = 1, mRightVolume = 1, mSpeed = 1;
    /** Counts the sources set; the events of an earlier one are dropped. */
    private int mLoads;
    private long mDuration, mPosition, mStartedAt = -1;

    private final MediaPlayer mPlayer = new MediaPlayer() {
        public void start() {
            VideoView.this.start();
        }

        public void pause() {
            VideoView.this.pause();
        }

        public boolean isPlaying() {
            return VideoView.this.isPlaying();
        }

        public long getDuration() {
            return VideoView.this.getDuration();
        }

        public int getVideoWidth() {
            return mWidth;
        }

        public int getVideoHeight() {
            return mHeight;
        }
    };

    private final Runnable mEnd = () -> {
        if (isPlaying() && getCurrentPosition() >= mDuration) {
            pause();
            if (mOnCompletion != null) {
                mOnCompletion.onCompletion(mPlayer);
            }
        } else {
            schedule();
        }
    };

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Here only the MP4 header supplies the duration and video size, and the rest of the source is
     * only counted for buffering percentages. Vitamio's VideoView instead hands the path to its
     * native decoder.
     */
    public void setVideoPath(String path) {
        stopPlayback();
        int load = mLoads;
        new Thread(() -> {
            try {
                InputStream in;
                long size;
                if (path.startsWith("http")) {
                    URLConnection source = new URL(path).openConnection();
                    size = source.getContentLengthLong();
                    in = source.getInputStream();
                } else {
                    File file = new File(path.replace("file://", ""));
                    size = file.length();
                    in = new FileInputStream(file);
                }
                PropertyBoxParserImpl parser = new PropertyBoxParserImpl();
                ReadableByteChannel channel = Channels.newChannel(in);
                long read = 0;
                Box box;
                do {
                    box = parser.parseBox(channel, null);
                    read += box.getSize();
                } while (!(box instanceof MovieBox));
                MovieBox moov = (MovieBox) box;
                long duration = moov.getMovieHeaderBox().getDuration() * 1000 / moov.getMovieHeaderBox().getTimescale();
                int[] videoSize = new int[2];
                for (TrackBox track : moov.getBoxes(TrackBox.class)) {
                    TrackHeaderBox tkhd = track.getTrackHeaderBox();
                    if (tkhd.getWidth() > 0) {
                        videoSize[0] = (int) tkhd.getWidth();
                        videoSize[1] = (int) tkhd.getHeight();
                    }
                }
                post(load, () -> {
                    mDuration = duration;
                    mWidth = videoSize[0];
                    mHeight = videoSize[1];
                    if (mOnPrepared != null) {
                        mOnPrepared.onPrepared(mPlayer);
                    }
                });
                info(load, MediaPlayer.MEDIA_INFO_BUFFERING_START);
                byte[] buffer = new byte[8192];
                int n, percent = -1;
                do {
                    int now = (int) (read * 100 / Math.max(size, read));
                    if (now != percent) {
                        percent = now;
                        post(load, () -> {
                            if (mOnBufferingUpdate != null) {
                                mOnBufferingUpdate.onBufferingUpdate(mPlayer, now);
                            }
                        });
                    }
                    n = in.read(buffer);
                    read += Math.max(n, 0);
                } while (n >= 0);
                in.close();
                info(load, MediaPlayer.MEDIA_INFO_BUFFERING_END);
            } catch (Exception e) {
                post(load, () -> {
                    if (mOnError != null) {
                        mOnError.onError(mPlayer, e instanceof IOException ? 1 : -1007, 0);
                    }
                });
            }
        }, "VideoView load").start();
    }

    private void info(int load, int what) {
        post(load, () -> {
            if (mOnInfo != null) {
                mOnInfo.onInfo(mPlayer, what, 0);
            }
        });
    }

    private void post(int load, Runnable event) {
        mHandler.post(() -> {
            if (load == mLoads) {
                event.run();
            }
        });
    }

    /** Calls mEnd when the clock should reach the end. */
    private synchronized void schedule() {
        mHandler.removeCallbacks(mEnd);
        if (isPlaying()) {
            mHandler.postDelayed(mEnd, (long) Math.ceil((mDuration - getCurrentPosition()) / mSpeed));
        }
    }

    /** Plays once the source is prepared. */
    public synchronized void start() {
        if (mStartedAt < 0 && mDuration > 0) {
            mStartedAt = SystemClock.uptimeMillis();
            schedule();
        }
    }

    public synchronized void pause() {
        mPosition = getCurrentPosition();
        mStartedAt = -1;
        mHandler.removeCallbacks(mEnd);
    }

    public void suspend() {
        pause();
    }

    public synchronized void stopPlayback() {
        pause();
        mPosition = 0;
        mDuration = 0;
        mLoads++;
    }

    public synchronized boolean isPlaying() {
        return mStartedAt >= 0;
    }

    public synchronized void seekTo(long ms) {
        mPosition = Math.max(0, Math.min(ms, mDuration));
        if (isPlaying()) {
            mStartedAt = SystemClock.uptimeMillis();
        }
        schedule();
    }

    public synchronized long getCurrentPosition() {
        if (mStartedAt < 0) {
            return mPosition;
        }
        return Math.min(mDuration, mPosition + (long) ((SystemClock.uptimeMillis() - mStartedAt) * mSpeed));
    }

    public synchronized long getDuration() {
        return mDuration;
    }

    public synchronized void setPlaybackSpeed(float speed) {
        seekTo(getCurrentPosition());
        mSpeed = speed;
        schedule();
    }

    public synchronized float getSpeed() {
        return mSpeed;
    }

    /**
     * This stub only stores the quality. Vitamio passes it on to its media player.
     */
    public void setVideoQuality(int quality) {
        mQuality = quality;
    }

    /**
     * This stub only stores the layout and aspect ratio. Vitamio resizes the surface to fit them.
     */
    public void setVideoLayout(int layout, float aspectRatio) {
        mLayout = layout;
        mAspectRatio = aspectRatio;
    }

    /**
     * This stub only stores the volumes and plays no sound, unlike Vitamio, which sets them on its
     * media player.
     */
    public void setVolume(float leftVolume, float rightVolume) {
        mLeftVolume = leftVolume;
        mRightVolume = rightVolume;
    }

    public void setMediaController(MediaController controller) {
        mController = controller;
    }

    /** A touch shows or hides the media controller. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mController != null && event.getAction() == MotionEvent.ACTION_DOWN) {
            if (mController.isShowing()) {
                mController.hide();
            } else {
                mController.show();
            }
        }
        return true;
    }

    /** It takes focus, so that keys reach its key listener. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        requestFocus();
    }

    /** Leaving the window halts the player, drops its source's coming events and takes its controller away. */
    @Override
    protected void onDetachedFromWindow() {
        suspend();
        mLoads++;
        if (mController != null) {
            mHandler.post(mController::hide);
        }
        super.onDetachedFromWindow();
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPrepared = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletion = listener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        mOnInfo = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mOnError = listener;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        mOnBufferingUpdate = listener;
    }
}
