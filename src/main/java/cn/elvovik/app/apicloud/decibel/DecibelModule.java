/*
 * Samples the microphone as 16-bit PCM at 8000 Hz on a background thread and reports a decibel
 * figure to a JS callback, either once or repeatedly. jsmethod_getDecibel stores the options and
 * callback context, makes a recorder if no loop is running, and start() runs the read loop.
 * jsmethod_stop clears the run flag so the loop ends, then stops and releases its recorder. The
 * recorder, flags, callback and lock are static.
 */
package cn.elvovik.app.apicloud.decibel;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;

public class DecibelModule extends UZModule {

    private static volatile AudioRecord mAudioRecord;
    /**
     * Monitor for the timed pause between readings; the loop waits on it for interval
     * milliseconds.
     */
    private static Object mLock;
    private static volatile boolean repeat = false;
    private static volatile boolean isGetVoiceRun = false;

    private static UZModuleContext moduleContext;

    private static final int SAMPLE_RATE_IN_HZ = 8000;
    /**
     * The same value sets the recorder's buffer size in bytes and the number of shorts asked for
     * in each read.
     */
    private static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ,
            AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
    private int interval;
    /**
     * Set by stop so a repeating loop sends no further callbacks while it winds down.
     */
    private boolean lastFlag = false;


    public DecibelModule(UZWebView webView) {
        super(webView);
        if (mLock == null) {
            mLock = new Object();
        }
    }

    /**
     * 获取分贝值
     * @param moduleContext
     *   JS API
     *   {
     *      repeat:true,//是否重复执行,默认false
     *      interval:100,//时间间隔,默认100毫秒
     *   }
     * callback
     *  repeat=true的时候,返回多个call_back因此要注意callback必须是repeat
     *  参数
     *      {code:0,dB:分贝值} //code 0为正常, -1异常(附带msg)
     */
    public void jsmethod_getDecibel(UZModuleContext moduleContext) {
        // Cleared so a new repeating request after a stop reports again.
        lastFlag = false;
        repeat = moduleContext.optBoolean("repeat", false);
        interval = moduleContext.optInt("interval", 100);
        // Zero or negative intervals fall back to the default, e.g. interval:0 becomes 100 ms.
        if (interval <= 0) {
            interval = 100;
        }
        // Replaced even while a loop runs, so later readings go to the newest caller.
        DecibelModule.moduleContext = moduleContext;
        // With a loop already running, no recorder is made; only the options and callback change.
        if (!isGetVoiceRun) {
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);
            if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                mAudioRecord.release();
                JSONObject jsonObject = new JSONObject();
                JSONUtil.put(jsonObject, "code", -1);
                JSONUtil.put(jsonObject, "msg", "AudioRecord初始化失败");
                moduleContext.success(jsonObject, true);
            } else {
                isGetVoiceRun = true;
                start();
            }
        }
    }

    public void jsmethod_stop(UZModuleContext moduleContext) {
        isGetVoiceRun = false;
        lastFlag = true;
    }

    private void start() {
        // Each thread records with its own recorder, and ends once a later call has made another.
        final AudioRecord record = mAudioRecord;
        new Thread(new Runnable() {
            @Override
            public void run() {
                record.startRecording();
                short[] buffer = new short[BUFFER_SIZE];
                // Ends when stopped, or when a later call has put a different recorder in
                // mAudioRecord.
                while (isGetVoiceRun && record == mAudioRecord) {
                    //r是实际读取的数据长度
                    int r = record.read(buffer, 0, BUFFER_SIZE);
                    // v sums the squares over the whole buffer. dB is 10·log10(v/r), e.g.
                    // v=1,000,000 with r=100 gives 10·log10(10000)=40.
                    long v = 0;
                    // 将 buffer 内容取出，进行平方和运算
                    for (int i = 0; i < buffer.length; i++) {
                        v += buffer[i] * buffer[i];
                    }
                    // 平方和除以数据总长度，得到音量大小。
                    final double dB = 10 * Math.log10(v / (double) r);
                    JSONObject jsonObject = new JSONObject();
                    JSONUtil.put(jsonObject, "code", 0);
                    // A NaN reading, such as 0/0 when nothing was read, is dropped with no
                    // callback and no pause.
                    if (!Double.isNaN(dB)) {
                        JSONUtil.put(jsonObject, "dB", dB);
                        if (repeat) {
                            //只有repeat才要多次返回
                            if (!lastFlag) {
                                moduleContext.success(jsonObject, false);
                            }
                        } else {
                            //否则只返回一次
                            moduleContext.success(jsonObject, true);
                            // Ends the loop after one report and lets the next call create a
                            // recorder.
                            isGetVoiceRun = false;
                        }
                        synchronized (mLock) {
                            try {
                                mLock.wait(interval);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // 录制结束。
                try {
                    // Stops and releases only this thread's own recorder; any exception is printed
                    // and ignored.
                    record.stop();
                    record.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
