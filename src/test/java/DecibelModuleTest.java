/*
 * Drives DecibelModule through ModuleHost with WAV files as the microphone and checks the dB
 * values parsed from its printed callbacks. Each test feeds script lines, then reads every
 * getDecibel callback line, and an After hook sends stop so a recording loop does not carry into
 * the next test. It covers single and repeated readings, stopping and restarting, interval
 * handling, silence and a recorder that fails to set up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.os.Parcel;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class DecibelModuleTest {
    private final ModuleHost host = new ModuleHost();

    /** The dB of each getDecibel callback. */
    private List<Double> levels() throws Exception {
        List<Double> levels = new java.util.ArrayList<>();
        for (String line : host.out.stream().filter(l -> l.startsWith("DecibelModule.getDecibel -> ")).collect(Collectors.toList())) {
            // Parses the JSON after the arrow; a callback without a dB key yields NaN from
            // optDouble.
            levels.add(new JSONObject(line.substring(line.indexOf('{'))).optDouble("dB"));
        }
        return levels;
    }

    @After
    public void stopRecording() {
        // The wait gives the stop time to take effect before the next test starts.
        host.exec("DecibelModule.stop {}", "wait 300");
    }

    @Test
    public void fullScaleToneReadsSixDecibelsAboveHalfScaleOnce() throws Exception {
        host.exec("mic examples/tone.wav", "DecibelModule.getDecibel {\"repeat\":false}", "wait 300");
        host.exec("mic examples/tone-half.wav", "DecibelModule.getDecibel {}", "wait 300");
        List<Double> levels = levels();
        // Exactly two means neither call produced a second reading within its wait.
        assertEquals(2, levels.size());
        assertEquals(87.3, levels.get(0), 0.1);
        // Doubling the amplitude adds 20·log10(2), about 6.02 dB, so the first reading must exceed
        // the second by about 6.
        assertEquals(6.0, levels.get(0) - levels.get(1), 0.1);
    }

    @Test
    public void repeatCallsBackEveryIntervalUntilStop() throws Exception {
        host.exec("mic examples/tone.wav", "DecibelModule.getDecibel {\"repeat\":true,\"interval\":100}", "wait 500");
        // With a 100 ms interval, 500 ms of waiting must yield at least three readings.
        assertTrue(levels().size() >= 3);
        host.exec("DecibelModule.stop {}", "wait 200");
        // Counted after stop has had its wait; any later reading would mean the loop outlived
        // stop.
        int stopped = levels().size();
        host.exec("wait 300");
        assertEquals(stopped, levels().size());
    }

    @Test
    public void stopThenANewCallAtOnceKeepsOneRecordingLoop() throws Exception {
        host.exec("mic examples/tone.wav", "DecibelModule.getDecibel {\"repeat\":true,\"interval\":100}", "wait 250");
        long start = System.nanoTime();
        int before = levels().size();
        host.exec("DecibelModule.stop {}", "DecibelModule.getDecibel {\"repeat\":true,\"interval\":100}", "wait 1000");
        // Readings since the restart may number at most one per 100 ms elapsed plus two, so 1.2 s
        // allows 14; a second loop left running would roughly double the count.
        assertTrue(levels().size() - before <= (System.nanoTime() - start) / 100_000_000 + 2);
    }

    @Test
    public void intervalZeroIsHundredAndASecondCallOnlyUpdatesRepeat() throws Exception {
        long start = System.nanoTime();
        host.exec("mic examples/tone.wav", "DecibelModule.getDecibel {\"repeat\":true,\"interval\":0}", "wait 450");
        int repeated = levels().size();
        // Interval 0 must behave as 100: at least two readings in 450 ms, yet no more than one per
        // 100 ms elapsed plus two.
        assertTrue(repeated >= 2 && repeated <= (System.nanoTime() - start) / 100_000_000 + 2);
        host.exec("DecibelModule.getDecibel {\"repeat\":false}", "wait 300");
        int ended = levels().size();
        host.exec("wait 300");
        assertEquals(ended, levels().size());
        // Repeat false on the running loop stops it within a couple of readings instead of
        // starting another loop.
        assertTrue(ended <= repeated + 2);
    }

    @Test
    public void silentMicrophoneGivesCodeWithoutDecibels() {
        host.exec("DecibelModule.getDecibel {}", "wait 300");
        // A silent input is expected to give code 0 with no dB key at all.
        assertTrue(host.said("DecibelModule.getDecibel -> {\"code\":0}"));
    }

    /** A microphone that another app holds: the recorder can't be set up. */
    @Implements(AudioRecord.class)
    public static class BusyMicrophone {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            // A positive minimum buffer size lets construction reach native_setup, where the
            // failure is injected.
            return sampleRate / 2;
        }

        @Implementation
        protected int native_setup(Object record, Object attributes, int[] rate, int mask, int indexMask, int format, int size, int[] session,
                Parcel source, long nativeRecord, int history, int flags) {
            // A nonzero result leaves the AudioRecord uninitialised, as when the microphone is
            // held elsewhere.
            return -1;
        }
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void busyMicrophoneCallsBackTheError() {
        host.exec("DecibelModule.getDecibel {}", "wait 300");
        // The module reports code -1 with its own message when initialisation fails.
        assertTrue(host.said("DecibelModule.getDecibel -> {\"code\":-1,\"msg\":\"AudioRecord初始化失败\"}"));
    }
}
