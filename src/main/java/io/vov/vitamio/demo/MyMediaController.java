/*
 * Builds a playback controller from an inflated layout whose views are looked up by resource name,
 * and wires its buttons and seek bar to the VideoView and an optional callback. Being shown simply
 * means having a parent: show adds the view to the Activity's content view with the params last
 * given to setLP, and hide removes it. Attaching to the window starts a refresh chain that updates
 * the times, seek bar and play/pause icon, and detaching stops it. When the position reaches the
 * duration inside VideoViewDemo, the next video is requested once for each arrival at the end.
 */
package io.vov.vitamio.demo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caldarex.impl.MyCallback;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;

import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import java.util.List;

/**
 * 播放控制条：底部条（播放/暂停、进度、全屏）和顶部条（返回、标题、时间、电量、下载、选集）。
 * 显示时加入 Activity 的窗口，位置和大小由 setLP 给出；隐藏时移出窗口。
 */
public class MyMediaController extends MediaController {
    /**
     * 自动播放下一集，1 为开。
     */
    public static int autoPlay = 0;
    /**
     * Optional; when non-null it receives the messages "playPause" and "seek", otherwise those
     * events go unreported.
     */
    public MyCallback callback;
    private VideoView mVideoView;
    private Activity mActivity;
    /**
     * Starts as MATCH_PARENT (-1) in both directions until setLP replaces it.
     */
    private RelativeLayout.LayoutParams mLP = new RelativeLayout.LayoutParams(-1, -1);
    private View mTopBar;
    private View mBottomBar;
    private View mFullscreen;
    private View mDownload;
    private ImageButton mBack;
    private ImageButton mPlayPause;
    private TextView mTitle;
    private TextView mClock;
    private TextView mBattery;
    private TextView mCurrent;
    private TextView mTotal;
    private SeekBar mSeekBar;
    private ListView mList;
    private Drawable mPlayImg;
    private Drawable mPauseImg;
    private View.OnClickListener mBackListener;
    /**
     * Whether the previous refresh saw the end, so nextVideo fires on the step into the end rather
     * than on every tick that stays there.
     */
    private boolean mEnded = false;

    // 显示时每 500 毫秒刷新一次进度。
    private Runnable mProgress = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // Re-posts itself; the chain only stops when onDetachedFromWindow removes it.
            postDelayed(this, 500);
        }
    };

    public MyMediaController(Context context, VideoView videoView, Activity activity) {
        super(context);
        mVideoView = videoView;
        mActivity = activity;
        // Inflates into this view itself, so every find below searches the inflated layout.
        LayoutInflater.from(context).inflate(UZResourcesIDFinder.getResLayoutID("mediacontroller"), this);
        mTopBar = find("top_bar");
        mBottomBar = find("bottom_bar");
        mFullscreen = find("fullscreen");
        mDownload = find("download");
        mBack = (ImageButton) find("back");
        mPlayPause = (ImageButton) find("play_pause");
        mTitle = (TextView) find("title");
        mClock = (TextView) find("clock");
        mBattery = (TextView) find("battery");
        mCurrent = (TextView) find("time_current");
        mTotal = (TextView) find("time_total");
        mSeekBar = (SeekBar) find("seekbar");
        mList = (ListView) find("episode_list");
        // Default icons; setPlayPauseBmp may replace either one.
        mPlayImg = getResources().getDrawable(UZResourcesIDFinder.getResDrawableID("play"), null);
        mPauseImg = getResources().getDrawable(UZResourcesIDFinder.getResDrawableID("pause"), null);

        mPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                } else {
                    mVideoView.start();
                }
                // Reads isPlaying after the toggle so the icon matches the new state.
                updatePausePlay();
                if (callback != null) {
                    callback.sendMsg("playPause");
                }
            }
        });
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBackListener != null) {
                    mBackListener.onClick(v);
                }
                // The custom listener runs first, and the Activity's back handling follows in
                // every case.
                mActivity.onBackPressed();
            }
        });
        find("episodes").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mList.setVisibility(mList.getVisibility() == VISIBLE ? GONE : VISIBLE);
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; the setProgress calls in updateProgress also reach this
                // listener and must not loop back into seekTo.
                if (fromUser) {
                    // Maps the bar position to a time in proportion, multiplying in long before
                    // dividing: with a max of 1000, progress 250 on a 120000 ms video seeks to
                    // 30000 ms.
                    seekToTime(getDuration() * progress / seekBar.getMax());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Reported once per drag, when the finger lifts, not for each progress step.
                if (callback != null) {
                    callback.sendMsg("seek");
                }
            }
        });
    }

    private View find(String name) {
        return findViewById(UZResourcesIDFinder.getResIdID(name));
    }

    @Override
    public void show() {
        // Guarded so a second show does not add the view again, which addView would reject because
        // it already has a parent.
        if (!isShowing()) {
            ((ViewGroup) mActivity.findViewById(android.R.id.content)).addView(this, mLP);
        }
    }

    @Override
    public void hide() {
        if (isShowing()) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    public boolean isShowing() {
        // The state follows add and remove instead of a separate flag, so it cannot drift from the
        // view tree.
        return getParent() != null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The refresh chain starts on every attach, which each show causes.
        post(mProgress);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removed before super so no queued refresh runs after the view has left the window.
        removeCallbacks(mProgress);
        super.onDetachedFromWindow();
    }

    public void setLP(RelativeLayout.LayoutParams lp) {
        mLP = lp;
        // The params are only applied in show's addView, so a showing controller is re-added; a
        // hidden one picks them up on its next show.
        if (isShowing()) {
            hide();
            show();
        }
    }

    /**
     * true：嵌入的小窗，只有底部条和全屏按钮；false：全屏播放页，加上顶部条，不要全屏按钮。
     */
    public void hide4Frame(boolean frame) {
        mTopBar.setVisibility(frame ? GONE : VISIBLE);
        mFullscreen.setVisibility(frame ? VISIBLE : GONE);
    }

    public void setFileName(String name) {
        mTitle.setText(name);
    }

    public long getCurTime() {
        return mVideoView.getCurrentPosition();
    }

    public long getDuration() {
        return mVideoView.getDuration();
    }

    public void seekToTime(long time) {
        mVideoView.seekTo(time);
    }

    public void setPlayPauseBmp(Bitmap play, Bitmap pause) {
        // A null bitmap keeps the current icon for that state.
        if (play != null) {
            mPlayImg = new BitmapDrawable(getResources(), play);
        }
        if (pause != null) {
            mPauseImg = new BitmapDrawable(getResources(), pause);
        }
        updatePausePlay();
    }

    public void setBackPng(Bitmap bmp) {
        mBack.setImageBitmap(bmp);
    }

    public void setFullscreenListener(View.OnClickListener listener) {
        mFullscreen.setOnClickListener(listener);
    }

    public void setBackListener(View.OnClickListener listener) {
        mBackListener = listener;
    }

    public void setDownloadListener(View.OnClickListener listener) {
        mDownload.setOnClickListener(listener);
    }

    public void setCanDownload(int can) {
        // Only the value 1 shows the button; any other value hides it.
        mDownload.setVisibility(can == 1 ? VISIBLE : GONE);
    }

    public void setTime(String time) {
        mClock.setText(time);
    }

    public void setBattery(String battery) {
        mBattery.setText(battery);
    }

    public void setBGColor(int color) {
        mTopBar.setBackgroundColor(color);
        mBottomBar.setBackgroundColor(color);
    }

    public void setTextColor(int color) {
        mTitle.setTextColor(color);
        mClock.setTextColor(color);
        mBattery.setTextColor(color);
        mCurrent.setTextColor(color);
        mTotal.setTextColor(color);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener, List<String> names) {
        // Each call replaces the adapter; names appear in order, and the listener receives the
        // clicked row's position.
        mList.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, names));
        mList.setOnItemClickListener(listener);
    }

    public void hideListView() {
        mList.setVisibility(GONE);
    }

    public boolean autoNextFunc() {
        // Reads the static flag, so the setting is shared by every controller instance.
        return autoPlay == 1;
    }

    private void updatePausePlay() {
        // The icon shows the action a tap would take: pause while playing, play otherwise.
        mPlayPause.setImageDrawable(mVideoView.isPlaying() ? mPauseImg : mPlayImg);
    }

    /**
     * 刷新进度和时间；在播放页里播放到结尾时调用一次 VideoViewDemo.nextVideo()。
     */
    private void updateProgress() {
        long position = getCurTime();
        long duration = getDuration();
        mCurrent.setText(format(position));
        mTotal.setText(format(duration));
        // Scales the position to the bar's range: 30000 of 120000 ms with a max of 1000 gives 250;
        // a non-positive duration pins the bar at 0 instead of dividing by zero.
        mSeekBar.setProgress(duration > 0 ? (int) (position * mSeekBar.getMax() / duration) : 0);
        updatePausePlay();
        boolean ended = duration > 0 && position >= duration;
        // Fires only on the transition into the ended state, and only when the host Activity is a
        // VideoViewDemo.
        if (ended && !mEnded && mActivity instanceof VideoViewDemo) {
            ((VideoViewDemo) mActivity).nextVideo();
        }
        // Stored on every tick, so leaving the end, for instance by seeking back, re-arms the
        // trigger.
        mEnded = ended;
    }

    private static String format(long ms) {
        // Minutes are not wrapped into hours: 3725000 ms prints as 62:05.
        return String.format("%02d:%02d", ms / 60000, ms / 1000 % 60);
    }
}
