/*
 * Bridges JavaScript calls from a hybrid web view to native video playback, using Vitamio's
 * VideoView and a custom media controller. There are two paths. play hands the arguments to a
 * separate activity player through intent extras. open builds an embedded player inside a
 * RelativeLayout and inserts it over the current window. open and close own mVideoView,
 * myMediaController and mLayout. Most other jsmethod_ calls act on those fields, so they expect
 * open to have run first. Events go back to JavaScript through the static moduleContext, and a
 * background loop started by open reports the playback position every second through backFunction.
 * The static time, vindex and fromvvd fields carry the playback position across openings and to
 * the activity player.
 */
package com.dorrobex.moduleDemo;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldarex.impl.MyCallback;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.demo.MyMediaController;
import io.vov.vitamio.demo.VideoViewDemo;
import io.vov.vitamio.utils.Log;
import io.vov.vitamio.widget.VideoView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One module instance serves one web view. It is a Runnable for the one-second position loop and a
 * key listener for keys delivered to the embedded video view.
 */
public class KXModule extends UZModule implements Runnable, View.OnKeyListener {
    static final int ACTIVITY_REQUEST_CODE_A = 100;
    /**
     * Carries every status and event callback to JavaScript. open and play overwrite it, so events
     * go to whichever of those ran last. calljsStatus dereferences it, so one of them must have
     * run before any status-reporting method.
     */
    public static UZModuleContext moduleContext;
    public static VideoViewDemo vvDemo;
    /**
     * Index into the "videos" array. open reads it from the arguments unless fromvvd is set, and
     * backFunction reports it back.
     */
    public static int vindex = 0;
    /**
     * Playback position in milliseconds. Surface creation and onPrepared seek to it, and
     * backFunction overwrites it with the view's current position.
     */
    public static long time = 0;
    /**
     * When true, open keeps the static vindex and time instead of reading them from the arguments,
     * and onPrepared sends "back2frame" instead of arming isReady. pause and close clear it.
     */
    public static boolean fromvvd = false;
    public static boolean isOpen = false;
    private MCallback callback;
    private String fixedOn;
    private ProgressBar gif1;
    private KXModule kxModule;
    private RelativeLayout loading;
    private AlertDialog.Builder mAlert;
    private RelativeLayout mLayout;
    private VideoView mVideoView;
    private MyMediaController myMediaController;
    private ImageButton playBtn;
    private TextView tvpercent;
    /**
     * Set only by open's "hideController" option, and nothing in this class sets it back to false.
     * While it is true, fullscreen, cancelFullscreen and setRect give the controller zero-size
     * params.
     */
    private boolean hideController = false;
    /**
     * The embedded frame's layout, saved so that leaving fullscreen can restore it. It stays 0x0
     * until open or setRect sets it.
     */
    private RelativeLayout.LayoutParams rlp_org = new RelativeLayout.LayoutParams(0, 0);
    /**
     * The controller strip's layout that open computes. setRect does not recompute it, so the
     * strip keeps open's position after a resize.
     */
    private RelativeLayout.LayoutParams crlp_org = new RelativeLayout.LayoutParams(0, 0);
    /**
     * Guards the start of the reporting thread in open. run clears it on every pass, so a true
     * value set by openTb, myScore or play only takes effect if open runs before the next pass.
     */
    private boolean first = true;
    /**
     * Armed by onPrepared when not returning from the activity player. The next buffering-end
     * event consumes it to send a single "ready" event.
     */
    private boolean isReady = false;
    boolean fixed = true;
    /**
     * Set by open and setPath so that the next onPrepared sends "statusReady" with the duration
     * once per load.
     */
    boolean isFirst = false;
    /**
     * Two fixed decimals, for example 0.5 becomes "0.50" and 1.0 becomes "1.00".
     */
    private DecimalFormat df = new DecimalFormat("0.00");
    private View.OnClickListener fullscreenListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            KXModule.this.changeOrientation();
        }
    };
    /**
     * Shows the buffer level as text, for example 42 becomes "42%". It relies on tvpercent having
     * been inflated in open.
     */
    MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            KXModule.this.tvpercent.setText(String.valueOf(percent) + "%");
        }
    };

    public KXModule(UZWebView webView) {
        super(webView);
    }

    /**
     * Only URLs that contain one of the two shop domains below, after index 0, are rewritten to an
     * app scheme and launched. Any other URL starts nothing. Only a missing target activity is
     * caught.
     */
    public void jsmethod_openTb(UZModuleContext moduleContext) {
        first = true;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        String url = moduleContext.optString("url");
        Uri uri = null;
        if (url != null) {
            try {
                if (url.indexOf("taobao.com") > 0) {
                    uri = Uri.parse("taobao://" + url.replace("https://", "").replace("http://", ""));
                    intent.setData(uri);
                    startActivity(intent);
                } else if (url.indexOf("tmall.com") > 0) {
                    // Here the full URL, scheme included, goes after the fixed client prefix as
                    // its query string.
                    uri = Uri.parse("tmall://tmallclient/?" + url);
                    intent.setData(uri);
                    startActivity(intent);
                }
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens a store listing for a package through a fallback chain. First the generic market
     * scheme is tried, then one vendor store, then another. Each step runs only if the previous
     * one throws ActivityNotFoundException, and a failure of the last step is only printed.
     */
    public void jsmethod_myScore(UZModuleContext moduleContext) {
        first = true;
        String packageName;
        // A missing or empty "package" argument falls back to the built-in package name.
        if (moduleContext.optString("package") != null && !moduleContext.optString("package").equals("")) {
            packageName = moduleContext.optString("package");
        } else {
            packageName = "com.caldarex.congyevip";
        }
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            goToSamsungappsMarket(packageName);
        }
    }

    /**
     * Targets a vendor store by explicit component, with the package in the detail URL. If it is
     * absent, the chain falls through to the next store.
     */
    private void goToSamsungappsMarket(String packageName) {
        Uri uri = Uri.parse("http://www.samsungapps.com/appquery/appDetail.as?appId=" + packageName);
        Intent goToMarket = new Intent();
        goToMarket.setClassName("com.sec.android.app.samsungapps", "com.sec.android.app.samsungapps.Main");
        goToMarket.setData(uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            goToLeTVStoreDetail(packageName);
        }
    }

    /**
     * Passes the package as an extra to another vendor's detail activity by explicit component.
     * This is the last fallback.
     */
    private void goToLeTVStoreDetail(String packageName) {
        Intent intent = new Intent();
        intent.setClassName("com.letv.app.appstore", "com.letv.app.appstore.appmodule.details.DetailsActivity");
        intent.setAction("com.letv.app.appstore.appdetailactivity");
        intent.putExtra("packageName", packageName);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing before open or after close, when the controller is null.
     */
    public void jsmethod_hideController(UZModuleContext moduleContext) {
        if (myMediaController != null) {
            myMediaController.hide();
        }
    }

    public void jsmethod_sendDanmu(UZModuleContext moduleContext) {
        String uid = moduleContext.optString("uid");
        String content = moduleContext.optString("content");
        boolean with_border = moduleContext.optBoolean("withBorder");
        int text_size = 0;
        if (moduleContext.optInt("textSize") > 0) {
            text_size = moduleContext.optInt("textSize");
        }
    }

    /**
     * Launches the activity player. The static fields are linked first so that the activity can
     * reach this module and report through the same moduleContext. Most extras are added only when
     * their argument is present and non-empty.
     */
    @UzJavascriptMethod
    public void jsmethod_play(UZModuleContext moduleContext) {
        first = true;
        VideoViewDemo.moduleContext = moduleContext;
        VideoViewDemo.kxModule = this;
        KXModule.moduleContext = moduleContext;
        Intent intent = new Intent(getContext(), VideoViewDemo.class);
        // Path and title travel together, and only when the path is non-empty. Paths not starting
        // with "http" go through makeRealPath.
        if (moduleContext.optString("path") != null && moduleContext.optString("path").length() > 0 && moduleContext.optString("title") != null) {
            String videoPath = moduleContext.optString("path");
            if (!videoPath.startsWith("http")) {
                videoPath = makeRealPath(moduleContext.optString("path"));
            }
            intent.putExtra("path", videoPath);
            intent.putExtra("title", moduleContext.optString("title"));
        }
        // The three image arguments are checked only for null, so an empty string still goes
        // through makeRealPath.
        if (moduleContext.optString("backpng") != null) {
            intent.putExtra("backpng", makeRealPath(moduleContext.optString("backpng")));
        }
        if (moduleContext.optString("playpng") != null) {
            intent.putExtra("playpng", makeRealPath(moduleContext.optString("playpng")));
        }
        if (moduleContext.optString("pausepng") != null) {
            intent.putExtra("pausepng", makeRealPath(moduleContext.optString("pausepng")));
        }
        if (moduleContext.optString("bgColor") != null && moduleContext.optString("bgColor").length() > 0) {
            intent.putExtra("bgColor", moduleContext.optString("bgColor"));
        }
        if (moduleContext.optString("textColor") != null && moduleContext.optString("textColor").length() > 0) {
            intent.putExtra("textColor", moduleContext.optString("textColor"));
        }
        if (moduleContext.optString("time") != null && moduleContext.optString("time").length() > 0) {
            intent.putExtra("time", moduleContext.optLong("time"));
        }
        if (moduleContext.optString("vindex") != null && moduleContext.optString("vindex").length() > 0) {
            intent.putExtra("vindex", moduleContext.optInt("vindex"));
        }
        // autoPlay is set as a static on the controller class instead of being put in the intent,
        // so it also applies to controllers created later.
        if (moduleContext.optString("autoPlay") != null && moduleContext.optString("autoPlay").length() > 0) {
            MyMediaController.autoPlay = moduleContext.optInt("autoPlay");
        }
        if (moduleContext.optString("download") != null && moduleContext.optString("download").length() > 0) {
            intent.putExtra("download", moduleContext.optInt("download"));
        }
        // Each "videos" entry feeds three parallel lists. list_time gets an entry for every
        // object, with "0" when there is no "time". URL and title are added only when present, so
        // an entry missing either leaves the lists misaligned by index.
        if (moduleContext.optJSONArray("videos") != null) {
            JSONArray array = moduleContext.optJSONArray("videos");
            ArrayList<String> list_url = new ArrayList<>();
            ArrayList<String> list_name = new ArrayList<>();
            ArrayList<String> list_time = new ArrayList<>();
            try {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    if (obj.has("video")) {
                        String url = obj.getString("video");
                        if (!url.startsWith("http")) {
                            url = makeRealPath(url);
                        }
                        list_url.add(url);
                    }
                    if (obj.has("title")) {
                        list_name.add(obj.getString("title"));
                    }
                    if (obj.has("time")) {
                        list_time.add(obj.getString("time"));
                    } else {
                        list_time.add("0");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            intent.putStringArrayListExtra("list_url", list_url);
            intent.putStringArrayListExtra("list_name", list_name);
            intent.putStringArrayListExtra("list_time", list_time);
        }
        startActivity(intent);
    }

    /**
     * Shows at most one dialog at a time. The button clears mAlert so the next call can build a
     * new one, and calls made while a dialog is up are dropped with their message.
     */
    public void myAlert(String msg) {
        if (mAlert == null) {
            mAlert = new AlertDialog.Builder(mContext);
            mAlert.setTitle("这是标题");
            mAlert.setMessage(msg);
            mAlert.setCancelable(false);
            mAlert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    KXModule.this.mAlert = null;
                }
            });
            mAlert.show();
        }
    }

    /**
     * Builds the embedded player. It reads the frame, creates the video view and controller, wires
     * the listeners, inflates the loading overlay and inserts the whole layout with the frame's
     * params. A non-empty "url" argument takes priority over the videos[vindex] entry.
     */
    @UzJavascriptMethod
    public void jsmethod_open(UZModuleContext moduleContext) {
        // Open always tears down any previous player first, so every call rebuilds the view, the
        // controller and the listeners from scratch. fromvvd, which close clears, is kept for the
        // reopen from the activity player.
        boolean back = fromvvd;
        jsmethod_close(moduleContext);
        fromvvd = back;
        isFirst = true;
        isOpen = true;
        vvDemo = null;
        // The reporting thread starts only when first is still true, see the first field.
        if (first) {
            new Thread(this).start();
        }
        // close has just set mLayout to null, so this block runs on every call.
        if (mLayout == null) {
            KXModule.moduleContext = moduleContext;
            int x = 0;
            int y = 0;
            int w = 0;
            int h = 0;
            // No frame, or a frame without x, y, w or h, throws here and skips the remaining keys.
            // Values already read are kept and the rest stay 0, and fixedOn and fixed keep their
            // previous values.
            try {
                // Frame values are used directly as pixels, unlike setRect, which converts dp.
                x = moduleContext.optJSONObject("frame").getInt("x");
                y = moduleContext.optJSONObject("frame").getInt("y");
                w = moduleContext.optJSONObject("frame").getInt("w");
                h = moduleContext.optJSONObject("frame").getInt("h");
                this.fixedOn = moduleContext.optString("fixedOn");
                this.fixed = moduleContext.optBoolean("fixed");
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
                myAlert("err");
            }
            // A zero or missing width or height becomes MATCH_PARENT, so the view
            // fills its parent on that axis.
            if (w == 0) {
                w = RelativeLayout.LayoutParams.MATCH_PARENT;
            }
            if (h == 0) {
                h = RelativeLayout.LayoutParams.MATCH_PARENT;
            }
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(w, h);
            rlp.leftMargin = x;
            rlp.topMargin = y;
            // Saved so that cancelFullscreen and changeOrientation can return to this frame.
            this.rlp_org = rlp;
            Log.i("vtag", "vmark");
            this.mLayout = new RelativeLayout(mContext);
            RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            // If Vitamio is not initialized, only the status event is sent. Nothing is inserted
            // into the window and no video view or controller is created.
            if (!Vitamio.isInitialized(mContext)) {
                calljsStatus("vitamioInitFailed");
            } else {
                this.mVideoView = new VideoView(mContext);
                String path = "";
                String title = "";
                if (!fromvvd) {
                    vindex = moduleContext.optInt("vindex");
                }
                if (moduleContext.optJSONArray("videos") != null) {
                    JSONArray array = moduleContext.optJSONArray("videos");
                    try {
                        // An out-of-range vindex or a missing key throws and stops this block. The
                        // path stays "" unless "url" is given, and time stays 0 if "time" is
                        // missing. For example, "time": 12 gives 12000 ms.
                        path = array.getJSONObject(vindex).getString("video");
                        if (!path.startsWith("http")) {
                            path = makeRealPath(path);
                        }
                        title = array.getJSONObject(vindex).getString("title");
                        if (!fromvvd) {
                            time = 0L;
                            time = array.getJSONObject(vindex).getLong("time") * 1000;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                this.myMediaController = new MyMediaController(mContext, this.mVideoView, mContext);
                RelativeLayout.LayoutParams crlp = new RelativeLayout.LayoutParams(w, h);
                crlp.leftMargin = x;
                // The controller strip is placed 50 dp above the bottom of the frame, whose pixels
                // are taken as given. For example, with y=100 and h=300, the top margin is
                // 400 - dipToPix(50). A MATCH_PARENT height reaches the content's bottom.
                crlp.topMargin = (h == RelativeLayout.LayoutParams.MATCH_PARENT ? mContext.findViewById(android.R.id.content).getHeight() : y + h) - UZUtility.dipToPix(50);
                // With the frame height fixed at 50 dp, this strip and the top margin above place
                // the controller along the frame's bottom edge.
                crlp.height = UZUtility.dipToPix(50);
                this.crlp_org = crlp;
                this.myMediaController.setLP(crlp);
                // Zero-size params keep the controller attached to the view but take up no space.
                if (moduleContext.optBoolean("hideController")) {
                    this.myMediaController.setLP(new RelativeLayout.LayoutParams(0, 0));
                    this.hideController = true;
                }
                // pos is in seconds, for example 90 gives 90000 ms, and surface creation and
                // onPrepared seek to it.
                if (moduleContext.optString("url") != null && !moduleContext.optString("url").equals("")) {
                    path = moduleContext.optString("url");
                    title = moduleContext.optString("title");
                    time = moduleContext.optLong("pos") * 1000;
                    if (!path.startsWith("http")) {
                        path = makeRealPath(path);
                    }
                }
                this.mVideoView.setMediaController(this.myMediaController);
                this.mVideoView.setVideoPath(path);
                this.myMediaController.setFileName(title);
                this.mVideoView.setOnBufferingUpdateListener(this.mOnBufferingUpdateListener);
                this.mVideoView.setOnKeyListener(this);
                // Reports controllerStatus 0 if the controller is showing at the touch, else 1.
                // Returning false lets the view handle the touch as well.
                this.mVideoView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("controllerStatus", KXModule.this.myMediaController.isShowing() ? 0 : 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        KXModule.this.openCallBack(ret);
                        return false;
                    }
                });
                SurfaceHolder surfaceHolder = this.mVideoView.getHolder();
                // Seeking on surface creation resumes at the last saved time whenever the surface
                // is rebuilt, for example after the window returns to the foreground.
                surfaceHolder.addCallback(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {
                        Log.i("HHH", "销毁");
                    }

                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {
                        if (KXModule.this.mVideoView != null) {
                            KXModule.this.mVideoView.seekTo(KXModule.time);
                        }
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                        Log.i("HHH", "改变");
                    }
                });
                this.mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // The seek runs only if more than 5 s remain. For example, with a duration
                        // of 60000 and a time of 58000 only 2000 ms remain, so no seek happens
                        // here.
                        mp.start();
                        KXModule.this.myMediaController.hide4Frame(true);
                        if (mp.getDuration() - KXModule.time > 5000) {
                            KXModule.this.myMediaController.seekToTime(KXModule.time);
                        }
                        if (!KXModule.fromvvd) {
                            KXModule.this.isReady = true;
                        } else {
                            JSONObject ret = new JSONObject();
                            try {
                                ret.put("back2frame", "true");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            KXModule.this.openCallBack(ret);
                        }
                        KXModule.this.mVideoView.setVideoLayout(0, 1.0f);
                        // The duration is sent in whole seconds, for example 125400 ms gives 125.
                        if (KXModule.this.isFirst) {
                            JSONObject ret2 = new JSONObject();
                            try {
                                ret2.put("cmd", "playerStatus");
                                ret2.put("status", "statusReady");
                                ret2.put("duration", mp.getDuration() / 1000);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            KXModule.moduleContext.success(ret2, false);
                            KXModule.this.isFirst = false;
                        }
                    }
                });
                this.mVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        JSONObject ret = new JSONObject();
                        switch (what) {
                            // Buffering start and end: the spinner and percentage are
                            // shown, then hidden and playback resumed. gif1, tvpercent and loading
                            // are assigned further down in open, before any media event can
                            // arrive.
                            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                                if (mp.isPlaying()) {
                                    mp.pause();
                                }
                                KXModule.this.gif1.setVisibility(View.VISIBLE);
                                KXModule.this.tvpercent.setVisibility(View.VISIBLE);
                                break;
                            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                                KXModule.this.gif1.setVisibility(View.INVISIBLE);
                                KXModule.this.tvpercent.setVisibility(View.INVISIBLE);
                                // Alpha 0 hides the poster background of the overlay after
                                // buffering first ends, while the overlay stays in the layout
                                // above the video.
                                KXModule.this.loading.setAlpha(0.0f);
                                mp.start();
                                // Sent once per isReady arming. ratio is width_height, for example
                                // "1280_720".
                                if (KXModule.this.isReady) {
                                    KXModule.this.isReady = false;
                                    try {
                                        ret.put("ready", "true");
                                        ret.put("ratio", mp.getVideoWidth() + "_" + mp.getVideoHeight());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    KXModule.this.openCallBack(ret);
                                    break;
                                }
                                break;
                            case MediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED:
                                Log.i("download rate:" + extra, "vtag");
                                break;
                            // This info code is reported to JavaScript as "statusFailed".
                            case 1002:
                                try {
                                    ret.put("cmd", "playerStatus");
                                    ret.put("status", "statusFailed");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                KXModule.moduleContext.success(ret, false);
                                break;
                        }
                        return false;
                    }
                });
                this.mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
                        String status = "";
                        // Each listed framework code maps to the same status string. Any other
                        // code sends an empty status.
                        switch (framework_err) {
                            case -1010:
                                status = "MEDIA_ERROR_MALFORMED";
                                break;
                            case -1007:
                                status = "MEDIA_ERROR_MALFORMED";
                                break;
                            case 1:
                                status = "MEDIA_ERROR_MALFORMED";
                                break;
                            case 200:
                                status = "MEDIA_ERROR_MALFORMED";
                                break;
                            case -110:
                                status = "MEDIA_ERROR_MALFORMED";
                                break;
                        }
                        JSONObject ret = new JSONObject();
                        try {
                            ret.put("cmd", "playerStatus");
                            ret.put("status", status);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        KXModule.moduleContext.success(ret, false);
                        return true;
                    }
                });
                this.mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // On completion the final position is reported as a regular "playing"
                        // event.
                        KXModule.this.backFunction();
                    }
                });
                // The controller calls sendMsg on this callback, which reports the position
                // through backFunction.
                this.callback = new MCallback();
                this.myMediaController.callback = this.callback;
                this.myMediaController.setFullscreenListener(this.fullscreenListener);
                // The overlay layout and its gif1, playBtn and tvpercent ids are looked up by
                // name, so the app's resources must define them.
                this.loading = (RelativeLayout) LayoutInflater.from(mContext).inflate(UZResourcesIDFinder.getResLayoutID("openplayer"), null, false);
                this.gif1 = (ProgressBar) this.loading.findViewById(UZResourcesIDFinder.getResIdID("gif1"));
                this.playBtn = (ImageButton) this.loading.findViewById(UZResourcesIDFinder.getResIdID("playBtn"));
                // Hidden until pause shows it. A tap restarts playback and hides it again.
                this.playBtn.setVisibility(View.GONE);
                this.playBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        KXModule.this.mVideoView.start();
                        KXModule.this.playBtn.setVisibility(View.GONE);
                    }
                });
                this.tvpercent = (TextView) this.loading.findViewById(UZResourcesIDFinder.getResIdID("tvpercent"));
                // The video is added first and the overlay second, so the overlay draws on top.
                this.mLayout.addView(this.mVideoView, videoParams);
                this.mLayout.addView(this.loading);
                this.loading.setBackgroundResource(UZResourcesIDFinder.getResDrawableID("poster"));
                this.mLayout.setBackgroundColor(Color.GRAY);
                // The outer layout gets the frame params, while the video inside it fills the
                // layout and is centred.
                insertViewToCurWindow(this.mLayout, rlp);
                this.kxModule = this;
            }
        }
    }

    /**
     * Called by both fullscreen paths. Neither cancel path resets the system UI flags set here.
     */
    protected void hideBottomUIMenu() {
        // View.GONE is passed as the flags on API 12–18. On 19 and up, the navigation and status
        // bars are hidden, immersive-sticky.
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) {
            mContext.getWindow().getDecorView().setSystemUiVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT >= 19) {
            View decorView = mContext.getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    private void changeOrientation() {
        WindowManager.LayoutParams attrs = mContext.getWindow().getAttributes();
        // This method toggles between the frame stored in rlp_org and crlp_org and a full-window layout.
        if (mContext.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            mContext.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            mContext.getWindow().setAttributes(attrs);
            hideBottomUIMenu();
            this.myMediaController.hide();
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            rlp.leftMargin = 0;
            rlp.topMargin = 0;
            // Unlike jsmethod_fullscreen, this branch gives the controller the full-window params
            // even when hideController is set.
            this.mVideoView.setLayoutParams(rlp);
            this.mLayout.setLayoutParams(rlp);
            this.myMediaController.setLP(rlp);
            calljsStatus("fullscreen");
            return;
        }
        mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        mContext.getWindow().setAttributes(attrs);
        this.myMediaController.hide();
        this.myMediaController.hide4Frame(true);
        // The video view keeps the MATCH_PARENT params set above, which fill the restored frame.
        this.mLayout.setLayoutParams(this.rlp_org);
        this.myMediaController.setLP(this.crlp_org);
        calljsStatus("cancelFullscreen");
    }

    /**
     * Only detaches the layout. The view and controller references stay, so a later close still
     * sends a final position through backFunction.
     */
    @UzJavascriptMethod
    public void jsmethod_removeView(UZModuleContext moduleContext) {
        if (this.mLayout != null) {
            removeViewFromCurWindow(this.mLayout);
            this.mLayout = null;
        }
    }

    /**
     * Needs a completed open, because it dereferences the controller, the video view and the
     * layout without null checks.
     */
    public void jsmethod_fullscreen(UZModuleContext mc) {
        WindowManager.LayoutParams attrs = mContext.getWindow().getAttributes();
        mContext.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        mContext.getWindow().setAttributes(attrs);
        hideBottomUIMenu();
        this.myMediaController.hide();
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rlp.leftMargin = 0;
        rlp.topMargin = 0;
        this.mVideoView.setLayoutParams(rlp);
        this.mLayout.setLayoutParams(rlp);
        if (this.hideController) {
            this.myMediaController.setLP(new RelativeLayout.LayoutParams(0, 0));
        } else {
            this.myMediaController.setLP(rlp);
        }
        calljsStatus("fullscreen");
    }

    /**
     * Like fullscreen, this requires open to have built the player. It restores rlp_org and
     * crlp_org, as saved by open or setRect.
     */
    public void jsmethod_cancelFullscreen(UZModuleContext mc) {
        WindowManager.LayoutParams attrs = mContext.getWindow().getAttributes();
        mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        mContext.getWindow().setAttributes(attrs);
        this.myMediaController.hide();
        this.myMediaController.hide4Frame(true);
        this.mLayout.setLayoutParams(this.rlp_org);
        if (this.hideController) {
            this.myMediaController.setLP(new RelativeLayout.LayoutParams(0, 0));
        } else {
            this.myMediaController.setLP(this.crlp_org);
        }
        calljsStatus("cancelFullscreen");
    }

    /**
     * The "pause" status is sent even when there is no video view.
     */
    public void jsmethod_pause(UZModuleContext mc) {
        if (this.mVideoView != null) {
            this.mVideoView.pause();
            this.playBtn.setVisibility(View.VISIBLE);
            isOpen = false;
            fromvvd = false;
            this.isReady = false;
        }
        calljsStatus("pause");
    }

    /**
     * isFirst is re-armed so that the next onPrepared reports "statusReady" for the new source.
     * pos is in seconds, and surface creation and onPrepared seek to it.
     */
    public void jsmethod_setPath(UZModuleContext mc) {
        this.isFirst = true;
        if (this.mVideoView != null && this.myMediaController != null) {
            String path = mc.optString("url");
            if (!path.startsWith("http")) {
                path = makeRealPath(path);
            }
            time = mc.optLong("pos") * 1000;
            this.mVideoView.setVideoPath(path);
            this.myMediaController.setFileName(mc.optString("title"));
        }
        calljsStatus("setPath");
    }

    /**
     * The "setRect" status is sent before any change is made. Rect values are in dp, unlike open's
     * pixel frame.
     */
    public void jsmethod_setRect(UZModuleContext mc) {
        calljsStatus("setRect");
        int x = 0;
        int y = 0;
        int w = 0;
        int h = 0;
        // A missing rect or key leaves that value at 0. Unlike open, there is no MATCH_PARENT
        // substitution, so a missing "w" gives a zero-width layout.
        try {
            x = UZUtility.dipToPix(mc.optJSONObject("rect").getInt("x"));
            y = UZUtility.dipToPix(mc.optJSONObject("rect").getInt("y"));
            w = UZUtility.dipToPix(mc.optJSONObject("rect").getInt("w"));
            h = UZUtility.dipToPix(mc.optJSONObject("rect").getInt("h"));
        } catch (JSONException | NullPointerException e) {
        }
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(w, h);
        rlp.leftMargin = x;
        rlp.topMargin = y;
        this.rlp_org = rlp;
        // rlp_org is saved first, so a later cancelFullscreen returns to this new rect.
        if (mc.optBoolean("fullscreen")) {
            jsmethod_fullscreen(mc);
            return;
        }
        this.mLayout.setLayoutParams(this.rlp_org);
        if (this.hideController) {
            this.myMediaController.setLP(new RelativeLayout.LayoutParams(0, 0));
        } else {
            this.myMediaController.setLP(this.crlp_org);
        }
    }

    public void jsmethod_resume(UZModuleContext mc) {
        calljsStatus("resume");
        if (this.mVideoView != null) {
            this.mVideoView.start();
        }
        if (this.playBtn != null) {
            // INVISIBLE keeps the button's space in the overlay, while its own click handler uses
            // GONE.
            this.playBtn.setVisibility(View.INVISIBLE);
        }
    }

    public void jsmethod_replay(UZModuleContext mc) {
        calljsStatus("replay");
        if (this.mVideoView != null) {
            // Resetting time also makes a later surface recreation seek to 0 instead of the old
            // position.
            time = 0L;
            this.mVideoView.seekTo(0L);
            this.mVideoView.start();
        }
    }

    public void jsmethod_start(UZModuleContext mc) {
        calljsStatus("start");
        if (this.mVideoView != null) {
            this.mVideoView.start();
        }
        if (this.playBtn != null) {
            this.playBtn.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The order matters. The layout is removed first, then backFunction runs while the controller
     * is still non-null to report the final position, and only then are the references cleared.
     */
    public void jsmethod_close(UZModuleContext moduleContext) {
        if (this.mLayout != null) {
            removeViewFromCurWindow(this.mLayout);
        }
        if (this.myMediaController != null) {
            backFunction();
        }
        this.myMediaController = null;
        this.mVideoView = null;
        this.kxModule = null;
        this.mLayout = null;
        isOpen = false;
        fromvvd = false;
        this.isReady = false;
    }

    public void jsmethod_setRate(UZModuleContext mc) {
        double speed = mc.optDouble("speed");
        // The speed is clamped to 0.5–2.0, for example 3 becomes 2.0 and 0.1 becomes 0.5.
        if (speed < 0.5d) {
            speed = 0.5d;
        }
        if (speed > 2.0d) {
            speed = 2.0d;
        }
        this.mVideoView.setPlaybackSpeed((float) speed);
        calljsStatus("setRate");
    }

    public void jsmethod_getRate(UZModuleContext mc) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("cmd", "getRate");
            // For example, a speed of 1.5 is sent as "1.50".
            ret.put("data", this.df.format(this.mVideoView.getSpeed()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mc.success(ret, true);
    }

    public void jsmethod_seek(UZModuleContext mc) {
        // pos is in seconds, for example 30 seeks to 30000 ms.
        this.mVideoView.seekTo(mc.optLong("pos") * 1000);
        calljsStatus("seek");
    }

    public void jsmethod_getCurrent(UZModuleContext mc) {
        JSONObject ret = new JSONObject();
        try {
            // The position is given in whole seconds.
            ret.put("cmd", "getCurrent");
            ret.put("data", this.mVideoView.getCurrentPosition() / 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mc.success(ret, true);
    }

    public void jsmethod_getDuration(UZModuleContext mc) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("cmd", "getDuration");
            // The duration is sent in whole seconds.
            ret.put("data", this.mVideoView.getDuration() / 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mc.success(ret, true);
    }

    public void jsmethod_setVol(UZModuleContext mc) {
        calljsStatus("setVol");
        double value = mc.optDouble("value");
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // value is a fraction of the maximum. For example, 0.5 with a maximum of 15 gives 7.
        int current = (int) (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * value);
        // FLAG_PLAY_SOUND plays the system volume feedback tone on the change.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, current, AudioManager.FLAG_PLAY_SOUND);
    }

    public void jsmethod_getVol(UZModuleContext mc) {
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        JSONObject ret = new JSONObject();
        try {
            ret.put("cmd", "getvol");
            // Both keys carry the same ratio, for example 7 of 15 gives "0.47".
            ret.put("data", this.df.format((double) am.getStreamVolume(AudioManager.STREAM_MUSIC) / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
            ret.put("music", this.df.format((double) am.getStreamVolume(AudioManager.STREAM_MUSIC) / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mc.success(ret, true);
    }

    public void jsmethod_getBrightness(UZModuleContext mc) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("cmd", "getBrightness");
            // A window that follows the system brightness setting has -1, which is sent as
            // "-1.00".
            ret.put("data", this.df.format(mContext.getWindow().getAttributes().screenBrightness));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mc.success(ret, true);
    }

    public void jsmethod_setBrightness(UZModuleContext mc) {
        WindowManager.LayoutParams lpa = mContext.getWindow().getAttributes();
        float val = (float) mc.optDouble("value");
        // Only the upper bound is clamped. A negative value hands brightness back to the system
        // setting.
        if (val > 1.0f) {
            val = 1.0f;
        }
        lpa.screenBrightness = val;
        mContext.getWindow().setAttributes(lpa);
        calljsStatus("setBrightness");
    }

    /**
     * Adds end detection to every event. If playback is within one second of the duration, it
     * pauses and tags the event "complete". For example, with a duration of 60000 and a current
     * time of 59200, 60200 exceeds 60000. It dereferences the view and controller, so it expects
     * both to exist whenever moduleContext is set.
     */
    private void openCallBack(JSONObject ret) {
        if (moduleContext != null) {
            if (this.mVideoView.isPlaying() && this.myMediaController.getDuration() < this.myMediaController.getCurTime() + 1000) {
                try {
                    this.mVideoView.pause();
                    ret.put("eventType", "complete");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            moduleContext.success(ret, false);
        }
    }

    public void calljsStatus(String cmd) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("cmd", cmd);
            // status is always 1 here, including for "vitamioInitFailed".
            ret.put("status", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret, false);
    }

    public void backFunction() {
        Intent resultData = new Intent();
        JSONObject ret = new JSONObject();
        try {
            if (this.mVideoView != null) {
                // The saved time comes from the view in milliseconds, while the reported time
                // comes from the controller in whole seconds, for example 83500 gives 83.
                time = this.mVideoView.getCurrentPosition();
            }
            ret.put("time", ((int) this.myMediaController.getCurTime()) / 1000);
            ret.put("vindex", vindex);
            ret.put("timeupdate", "true");
            ret.put("cmd", "playing");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Passing through openCallBack means a periodic report near the end also pauses playback
        // and is tagged "complete".
        openCallBack(ret);
        resultData.putExtra("result", ret.toString());
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Back reports the position. Home pauses and suspends only while playing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backFunction();
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            Log.e("KEYCODE_HOME", "vmark");
            if (this.mVideoView.isPlaying()) {
                this.mVideoView.pause();
                this.mVideoView.suspend();
            }
        }
        // Returning true for every key means the video view consumes all keys it receives, back
        // included.
        return true;
    }

    // Reports the playback position to JS once per second while playing.
    @Override
    public void run() {
        // The loop has no exit, so each open that finds first true adds another reporting thread.
        while (true) {
            // Cleared on every pass, see the first field.
            this.first = false;
            // The checks and the report run on the UI thread, where close nulls the controller and
            // view, so that neither goes between them.
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (KXModule.this.myMediaController != null && KXModule.this.mVideoView != null && KXModule.this.mVideoView.isPlaying()) {
                        backFunction();
                    }
                }
            });
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Bridges the controller's callback interface to backFunction. The message text is ignored.
     */
    private class MCallback implements MyCallback {
        private MCallback() {
        }

        @Override
        public void sendMsg(String msg) {
            KXModule.this.backFunction();
        }
    }
}
