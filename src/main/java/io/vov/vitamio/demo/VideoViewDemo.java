/*
 * Plays a video, or one entry of a video playlist, full screen with a Vitamio VideoView and a
 * custom controller, configured from the launching intent's extras. Playback position, playlist
 * index and back or download events are reported as JSON through the static module context, and
 * position and index are also stored in KXModule's static fields so the calling module can resume
 * from them. A worker thread posts the clock text each second and a battery receiver posts the
 * charge percent, both to a main-thread handler that updates the controller. Turning the screen
 * off pauses playback and unlocking resumes it.
 */
package io.vov.vitamio.demo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrobex.moduleDemo.KXModule;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.utils.Log;
import io.vov.vitamio.widget.VideoView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable for the clock thread started at the end of onCreate, and OnKeyListener so
 * the VideoView's back key goes through backFunction.
 */
public class VideoViewDemo extends Activity implements Runnable, View.OnKeyListener {
    public static final String TAG = "PlayActivity";
    /**
     * Static, so backFunction can reopen the module's view after this activity finishes; both
     * statics are cleared there.
     */
    public static KXModule kxModule;
    public static UZModuleContext moduleContext;
    private VideoView mVideoView;
    /**
     * Built alongside names in onCreate, one entry per list_url item, so a list position indexes
     * both.
     */
    private List<VideoInfo> data = new ArrayList<VideoInfo>();
    /**
     * Index of the playing playlist entry; static and also copied to KXModule.vindex when the
     * video changes or the user leaves.
     */
    public static int vindex = 0;
    private MyMediaController myMediaController;
    private List<String> names = new ArrayList<String>();
    private ProgressBar gif1;
    private LinearLayout progressbg;
    private TextView tvpercent;
    private String currentURL = "";
    private String currentName = "";
    /**
     * Last battery percent, kept so playVideo can restore the controller's battery label after
     * switching videos.
     */
    private String currentBattery = "";
    private static final int TIME = 0;
    private static final int BATTERY = 1;
    /**
     * Row highlighted by the last playlist click, so its background can be cleared when another
     * row is chosen.
     */
    private View preView = null;
    /**
     * Start position in milliseconds used by onPrepared when KXModule.isOpen is false.
     */
    private long time = 0;

    /**
     * Receives messages from the clock thread and the battery receiver and applies them on the
     * main thread; msg.obj is always a String, the clock text for TIME or the percent for BATTERY.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case TIME:
                    myMediaController.setTime(msg.obj.toString());
                    break;
                case BATTERY:
                    currentBattery = msg.obj.toString();
                    myMediaController.setBattery(msg.obj.toString());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Buffering percent updates only change the percent label.
     */
    MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {

        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            updateSecondaryProgress(percent);
        }
    };

    /**
     * Reads the string extra stored under the given key, opens it through
     * UZUtility.guessInputStream and decodes it; returns null when the extra is absent, the stream
     * fails with IOException, or the data cannot be decoded.
     */
    private Bitmap getBitmapFromJS(String pngname, Bundle bb) {
        Bitmap bmp = null;
        if (bb.getString(pngname) != null) {
            try {
                bmp = BitmapFactory.decodeStream(UZUtility.guessInputStream(bb.getString(pngname)));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bmp;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked before any VideoView is created from the layout below.
        Vitamio.isInitialized(getApplicationContext());
        // 全屏显示
        int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        Window window = getWindow();
        window.setFlags(flag, flag);

        // Runs before setContentView; on a first launch no system UI flags are set yet, so the
        // toggle turns hide-navigation, fullscreen and immersive-sticky on.
        toggleHideyBar();

        setContentView(UZResourcesIDFinder.getResLayoutID("activity_play"));

        gif1 = (ProgressBar) findViewById(UZResourcesIDFinder.getResIdID("gif1"));
        progressbg = (LinearLayout) findViewById(UZResourcesIDFinder.getResIdID("progressbg"));
        tvpercent = (TextView) findViewById(UZResourcesIDFinder.getResIdID("tvpercent"));

        // 预加载图
        progressbg.setBackgroundResource(UZResourcesIDFinder.getResDrawableID("poster"));

        // The intent must carry an extras bundle; every setting below is read from it without a
        // null check.
        Bundle bb = this.getIntent().getExtras();
        String path = "";
        String title = "";

        // path and title are taken only as a pair; if either is missing both stay empty so the
        // playlist code below may pick an entry.
        if (bb.getString("path") != null && bb.getString("title") != null) {
            path = bb.getString("path");
            title = bb.getString("title");
        }

        // 初始时间
        if (bb.getLong("time") > -1) {
            // Bundle.getLong returns 0 for a missing key, which passes the check; the extra is in
            // seconds, so 90 becomes 90000 ms.
            time = bb.getLong("time") * 1000;
        }

        Bitmap backpng = getBitmapFromJS("backpng", bb);
        Bitmap playpng = getBitmapFromJS("playpng", bb);
        Bitmap pausepng = getBitmapFromJS("pausepng", bb);
        // Both colours default to opaque white; a non-empty extra must be a string
        // Color.parseColor accepts, such as "#RRGGBB".
        int bgColor = 0xffffffff;
        if (bb.getString("bgColor") != null && !bb.getString("bgColor").equals("")) {
            bgColor = Color.parseColor(bb.getString("bgColor"));
        }
        int textColor = 0xffffffff;
        if (bb.getString("textColor") != null && !bb.getString("textColor").equals("")) {
            textColor = Color.parseColor(bb.getString("textColor"));
        }

        if (bb.getStringArrayList("list_url") != null) {
            ArrayList<String> list_url = bb.getStringArrayList("list_url");
            ArrayList<String> list_name = bb.getStringArrayList("list_name");
            ArrayList<String> list_time = bb.getStringArrayList("list_time");

            // 获取vindex
            if ("".equals(path) && bb.getInt("vindex") > -1 && bb.getInt("vindex") < list_url.size()) {
                path = list_url.get(bb.getInt("vindex"));
                title = list_name.get(bb.getInt("vindex"));
                vindex = bb.getInt("vindex");
                time = Integer.parseInt(list_time.get(bb.getInt("vindex"))) * 1000;
            }

            // 构建视频列表
            for (int i = 0; i < list_url.size(); i++) {
                VideoInfo info = new VideoInfo();
                info.setName(list_name.get(i));

                if (list_time.size() > i) {
                    info.setTime(list_time.get(i));
                } else {
                    info.setTime("0");
                }

                info.setUrl(list_url.get(i));
                data.add(info);
                names.add(list_name.get(i));
            }

            // Fallback when vindex was out of range: with three URLs and vindex 5, the range check
            // above fails and the first entry is chosen here.
            if ("".equals(path) && list_url.size() > 0) {
                path = list_url.get(0);
                title = list_name.get(0);
                time = Integer.parseInt(list_time.get(0)) * 1000;
                vindex = 0;
            }
        }

        // Only warns; the empty path is still passed to the VideoView.
        if ("".equals(path)) {
            Toast.makeText(getApplicationContext(), "视频地址为空", Toast.LENGTH_LONG).show();
        }

        mVideoView = (VideoView) findViewById(UZResourcesIDFinder.getResIdID("surface_view"));

        mVideoView.setVideoPath(path);
        mVideoView.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
        mVideoView.setOnKeyListener(this);
        // Kept for downloadListener, which decides from the URL scheme whether to report a
        // download.
        currentURL = path;
        currentName = title;

        myMediaController = new MyMediaController(this, mVideoView, this);
        myMediaController.setFileName(title);
        myMediaController.setBackListener(backListener);
        myMediaController.setDownloadListener(downloadListener);
        mVideoView.setMediaController(myMediaController);

        if (backpng != null) {
            myMediaController.setBackPng(backpng);
        }

        myMediaController.setBGColor(bgColor);
        myMediaController.setTextColor(textColor);
        myMediaController.setPlayPauseBmp(playpng, pausepng);

        // Bundle.getInt returns 0 for a missing key, so downloading stays disabled unless the
        // extra is exactly 1.
        if (bb.getInt("download") != 1) {
            myMediaController.setCanDownload(0);
        }

        mVideoView.setVideoQuality(MediaPlayer.VIDEOQUALITY_HIGH);
        mVideoView.requestFocus();

        myMediaController.setOnItemClickListener(itemClickListener, names);

        // Starts playback, then seeks to the saved position only if more than 5 s would remain.
        // With a 600000 ms video, 30000 seeks there, while 598000 leaves 2000 ms and playback
        // starts from zero.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                myMediaController.hide4Frame(false);
                mp.start();
                // KXModule.isOpen selects the module's shared position over the one read from this
                // activity's extras.
                long time = KXModule.isOpen ? KXModule.time : VideoViewDemo.this.time;

                if (mp.getDuration() - time > 5000) {
                    myMediaController.seekToTime(time);
                }
            }
        });

        SurfaceHolder surfaceHolder = mVideoView.getHolder();

        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.i("HHH", "销毁");
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // When the surface is recreated, for example after onPause suspended playback,
                // this seeks to the position onPause saved in KXModule.time.
                if (mVideoView != null) {
                    mVideoView.seekTo(KXModule.time);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.i("HHH", "改变");
            }
        });

        // Finishing a video only shows the controls; nextVideo is public and is not called from
        // this listener.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                myMediaController.show();
            }
        });

        mVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        // Playback is paused for the buffering period and restarted on
                        // MEDIA_INFO_BUFFERING_END; the spinner and percent label are shown in
                        // between.
                        if (mp.isPlaying()) {
                            mp.pause();
                        }
                        gif1.setVisibility(View.VISIBLE);
                        tvpercent.setVisibility(View.VISIBLE);
                        // Hides the poster background once buffering has started, so it stays
                        // hidden for the rest of the session.
                        progressbg.setAlpha(0);
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        gif1.setVisibility(View.INVISIBLE);
                        tvpercent.setVisibility(View.INVISIBLE);
                        mp.start();
                        break;
                    case MediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED:
                        Log.i("download rate:" + extra, "xuan");
                        break;
                }
                // Returning false reports the event as not handled.
                return false;
            }
        });

        // The poster layer covers the video; clicking it brings up the controls.
        progressbg.setClickable(true);
        progressbg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myMediaController.show();
            }
        });

        registerBroadcastReceiver();

        // Runs run() on a background thread, which stops once the activity is destroyed.
        new Thread(this).start();
    }

    /**
     * 使用moduleContext回调函数
     *
     * @param ret JSON数据
     */
    private void openCallBack(JSONObject ret) {
        // Events are dropped once backFunction has cleared the module context.
        if (VideoViewDemo.moduleContext != null) {
            VideoViewDemo.moduleContext.success(ret, false);
        }
    }

    /**
     * 更新预加载百分比
     */
    private void updateSecondaryProgress(int percent) {
        Log.i("buffer", percent);
        // Shows the value as whole percent, for example 42 becomes "42%".
        tvpercent.setText(String.valueOf(percent) + "%");
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Reports the position of the video that is still playing, with its index, before the
            // switch.
            sendTime2JS();

            // Clicking the row that is already playing does nothing.
            if (position != vindex) {
                if (preView != null) {
                    preView.setBackgroundColor(0x00000000);
                }

                preView = view;
                playVideo(position);

                // Translucent highlight on the chosen row; the previous clicked row was reset to
                // transparent above.
                view.setBackgroundColor(Color.parseColor("#8800ffff"));
                myMediaController.hideListView();
            }
        }
    };

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Reports the position in whole seconds (125400 ms gives 125) with the index and a back flag
     * to the module, and leaves the same state in KXModule's static fields in milliseconds.
     */
    public void backFunction() {
        Intent resultData = new Intent();
        JSONObject ret = new JSONObject();

        try {
            // The int cast binds to getCurTime() before the division, so the result is truncated
            // whole seconds.
            ret.put("time", (int) myMediaController.getCurTime() / 1000);
            ret.put("vindex", vindex);
            ret.put("back", "true");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        openCallBack(ret);

        resultData.putExtra("result", ret.toString());
        KXModule.vindex = vindex;
        KXModule.time = myMediaController.getCurTime();
        KXModule.fromvvd = true;
        // finish() only schedules the activity's end, so the lines after it still run and stop
        // playback.
        finish();

        try {
            mVideoView.setVolume(0, 0);
            mVideoView.pause();
            mVideoView.stopPlayback();

            // 打开矩形框
            if (KXModule.moduleContext.optJSONObject("frame") != null) {
                if (KXModule.moduleContext.optJSONObject("frame").getInt("h") != 0) {
                    kxModule.jsmethod_open(VideoViewDemo.moduleContext);
                }
            }

            // Cleared last so no later callback reaches the module through this activity.
            VideoViewDemo.moduleContext = null;
            kxModule = null;
        } catch (Exception e) {
        }
    }

    private View.OnClickListener downloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The prefix check also matches https; other URLs, such as local files, only get a
            // cached notice.
            if (currentURL.startsWith("http")) {
                Toast.makeText(getApplicationContext(), "正在下载   " + currentName,
                        Toast.LENGTH_LONG).show();
                JSONObject ret = new JSONObject();

                try {
                    ret.put("download", currentURL);
                    ret.put("title", currentName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                openCallBack(ret);
            } else {
                Toast.makeText(getApplicationContext(), "已缓存    " + currentName,
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Switches playback to a playlist entry, starting from its list_time in milliseconds; the
     * value also goes to KXModule.time so onPrepared and surfaceCreated seek to it.
     */
    private void playVideo(int vindex) {
        // The spinner is shown up front for network sources only; MEDIA_INFO_BUFFERING_END hides
        // it.
        if (data.get(vindex).getUrl().startsWith("http")) {
            gif1.setVisibility(View.VISIBLE);
        }

        time = Integer.parseInt(data.get(vindex).getTime()) * 1000;
        KXModule.time = time;
        mVideoView.setVideoPath(data.get(vindex).getUrl());
        myMediaController.setFileName(data.get(vindex).getName());
        KXModule.vindex = vindex;
        currentURL = data.get(vindex).getUrl();
        currentName = data.get(vindex).getName();
        // Restores the battery label from the cached value after the switch.
        myMediaController.setBattery(currentBattery);
        // The parameter shadows the static field, so the field is written through the class name.
        VideoViewDemo.vindex = vindex;

        JSONObject ret = new JSONObject();

        try {
            ret.put("next", true);
            ret.put("vindex", vindex);
            ret.put("time", (int) myMediaController.getCurTime() / 1000);
        } catch (JSONException e) {
        }

        openCallBack(ret);
    }

    /**
     * JS回调返回时间
     */
    private void sendTime2JS() {
        // Same JSON shape as playVideo's report: next flag, current index and position in whole
        // seconds.
        JSONObject ret = new JSONObject();

        try {
            ret.put("next", true);
            ret.put("vindex", vindex);
            ret.put("time", (int) myMediaController.getCurTime() / 1000);
        } catch (JSONException e) {
        }

        openCallBack(ret);
    }

    /**
     * 播放下一个视频
     */
    public void nextVideo() {
        // Reports the current position before any advance.
        sendTime2JS();

        // Advances only when the controller's auto-next check allows it and a next entry exists;
        // with 3 entries and vindex 2 nothing happens.
        if (myMediaController.autoNextFunc() && vindex + 1 < data.size()) {
            vindex++;
            Toast.makeText(getApplicationContext(), "准备播放下一集", Toast.LENGTH_SHORT).show();
            playVideo(vindex);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (mVideoView != null) {
            // Reapplies the VideoView layout after a configuration change such as rotation, before
            // the superclass handles it.
            mVideoView.setVideoLayout(1, 0);
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that exception is ignored here.
        try {
            mVideoView.stopPlayback();
            unregisterReceiver(batteryBroadcastReceiver);
            unregisterReceiver(screenChangeReceiver);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Called once from onCreate; onDestroy removes both receivers.
     */
    public void registerBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level
        // right after registering.
        registerReceiver(batteryBroadcastReceiver, intentFilter);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);

        registerReceiver(screenChangeReceiver, filter);
    }

    private BroadcastReceiver batteryBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                Message msg = new Message();
                // Integer percent, truncated: level 45 with scale 50 gives "90".
                msg.obj = String.valueOf(level * 100 / scale);
                msg.what = BATTERY;
                mHandler.sendMessage(msg);
            }
        }
    };

    private BroadcastReceiver screenChangeReceiver = new BroadcastReceiver() {
        private String action = null;

        // Screen on alone does not resume; playback restarts only on ACTION_USER_PRESENT, after
        // the device is unlocked.
        @Override public void onReceive(Context context, Intent intent) {
            action = intent.getAction();

            if (Intent.ACTION_SCREEN_ON.equals(action)) {
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                mVideoView.pause();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                mVideoView.start();
            }
        }
    };

    @Override
    public void run() {
        // This loop posts to mHandler until the activity is destroyed; the handler updates the
        // controller on the main thread.
        while (!isDestroyed()) {
            // Each pass formats the wall-clock time as hours, minutes and seconds and hands it to
            // the handler, which updates the controller.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
            String timeText = sdf.format(new Date());
            Message msg = new Message();
            msg.obj = timeText;
            msg.what = TIME;
            mHandler.sendMessage(msg);

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("NewApi")
    public void toggleHideyBar() {
        // The UI options currently enabled are represented by a bitfield.
        // getSystemUiVisibility() gives us that bitfield.
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        // Each flag is XOR-toggled, so calling this again restores the previous state.
        int newUiOptions = uiOptions;

        // True when the immersive-sticky bit is already set; the result only chooses the log
        // message.
        boolean isImmersiveModeEnabled = ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);

        if (isImmersiveModeEnabled) {
            Log.i(TAG, "Turning immersive mode mode off. ");
        } else {
            Log.i(TAG, "Turning immersive mode mode on.");
        }

        // Each flag is toggled only when the API level meets the threshold checked here.
        if (Build.VERSION.SDK_INT >= 14) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        if (Build.VERSION.SDK_INT >= 16) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        if (Build.VERSION.SDK_INT >= 18) {
            newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);

    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returning true for every key means the VideoView consumes all key events it receives.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The listener hears both the press and the release; back runs once, on release.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    backFunction();
                }
                break;
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Runs first so the result and the KXModule state are recorded before the superclass
        // finishes the activity.
        backFunction();
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        Log.e("onPause", "xuanfeng");

        // Only a playing video saves its position, in milliseconds, before being paused and
        // suspended; surfaceCreated later seeks to that value.
        if (mVideoView.isPlaying()) {
            KXModule.time = mVideoView.getCurrentPosition();
            mVideoView.pause();
            mVideoView.suspend();
        }

        super.onPause();
    }
}
