/*
 * Builds one page activity holding a UZWebView in a RelativeLayout under Robolectric, then runs
 * script lines that call module methods, advance the clock, press keys, click views or load
 * microphone audio. Module calls go by reflection to the jsmethod_ method named after the dot,
 * with one module instance per prefix reused across lines, and every callback is printed and kept
 * in out. After each line the main looper is drained, started activities of this package are built
 * and pushed, and finished ones above the page are torn down. An exception on a line becomes a
 * "!!" line instead of ending the run.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import cn.elvovik.app.apicloud.decibel.DecibelModule;
import com.dorrobex.moduleDemo.KXModule;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The start: an example host that does the APICloud engine's and the device's part. It runs the
 * calls file named by -Dcalls, one a line: "KXModule.open {json args}", or "wait ms", "key code",
 * "click id-name|class-name [row]", "mic file.wav"; each callback prints as "KXModule.open -> {json}".
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleHost {
    /**
     * An unknown prefix makes get return null, so apply throws and the call ends as a "!!" line.
     */
    static final Map<String, Function<UZWebView, UZModule>> MODULES = Map.of("KXModule", KXModule::new, "DecibelModule", DecibelModule::new);
    /** What the run printed, a line each. */
    final List<String> out = new CopyOnWriteArrayList<>();
    /**
     * The head is the newest activity; the page built first stays at the tail.
     */
    final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private final Map<String, UZModule> modules = new HashMap<>();
    private UZWebView webView;

    @Test
    public void run() throws Exception {
        // Runs the whole script as one exec, so a failing line does not stop the lines after it.
        exec(Files.readAllLines(Paths.get(System.getProperty("calls"))).toArray(new String[0]));
    }

    boolean said(String text) {
        // A substring match over every printed line, in any order.
        return out.stream().anyMatch(line -> line.contains(text));
    }

    void say(String line) {
        out.add(line);
        System.out.println(line);
    }

    void exec(String... lines) {
        for (String line : lines) {
            line(line);
        }
    }

    private void line(String line) {
        // The page is built lazily on the first line executed.
        if (webView == null) {
            ActivityController<Activity> page = Robolectric.buildActivity(Activity.class).setup();
            activities.push(page);
            webView = new UZWebView(page.get());
            RelativeLayout window = new RelativeLayout(page.get());
            window.addView(webView);
            page.get().setContentView(window);
            // The engine's page stands upright, as APICloud apps do.
            page.get().setRequestedOrientation(1);
            // Makes Robolectric check that started activities resolve, so an unknown target throws
            // instead of being recorded.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        }
        // Splits off only the first word, so the JSON argument keeps its spaces.
        String[] words = line.trim().split("\\s+", 2);
        Activity top = activities.peek().get();
        try {
            switch (words[0]) {
                case "":
                case "#":
                    break;
                case "wait":
                    // Steps in 10 ms slices, sleeping in real time and advancing the looper's
                    // clock by the same amount, so both background threads and posted tasks see
                    // time pass; "wait 25" runs three slices, 30 ms.
                    for (long t = 0; t < Long.parseLong(words[1]); t += 10) {
                        loaded();
                        Thread.sleep(10);
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                    }
                    break;
                case "key":
                    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, Integer.parseInt(words[1])));
                    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, Integer.parseInt(words[1])));
                    break;
                case "click":
                    String[] args = words[1].split(" ");
                    // getIdentifier returns 0 for an unknown id name, and the predicate then
                    // matches the class's simple name instead.
                    int id = top.getResources().getIdentifier(args[0], "id", top.getPackageName());
                    // A view without an id, such as the embedded player's, is named by its class.
                    View view = top.getWindow().getDecorView().findViewByPredicate(v -> id != 0 ? v.getId() == id : v.getClass().getSimpleName().equals(args[0]));
                    // A row number turns the click into an item click on that row of a list, with
                    // the row as both position and id.
                    if (args.length > 1) {
                        AdapterView<?> list = (AdapterView<?>) view;
                        int row = Integer.parseInt(args[1]);
                        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
                    } else {
                        long now = SystemClock.uptimeMillis();
                        // A down then an up at (1, 1) form one tap on the view.
                        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
                        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
                    }
                    break;
                case "mic":
                    mic(Files.readAllBytes(Paths.get(words[1])));
                    break;
                default:
                    call(words[0], words.length > 1 ? words[1] : "{}");
            }
        } catch (Exception e) {
            // The reflective wrapper is unwrapped so the module method's own exception is printed.
            say(words[0] + " !! " + (e instanceof InvocationTargetException ? e.getCause() : e));
        }
        // Runs what the line posted to the main thread before looking for started activities.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Activities in this app's package are built and pushed; any other intent is only
            // printed as its URI.
            if (started.getComponent() != null && started.getComponent().getPackageName().equals(top.getPackageName())) {
                try {
                    activities.push(Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup());
                } catch (ClassNotFoundException e) {
                    say("startActivity !! " + e);
                }
            } else {
                say("startActivity: " + started.toUri(0));
            }
        }
        // Pops finished activities down to the page, which is never popped.
        while (activities.size() > 1 && activities.peek().get().isFinishing()) {
            activities.pop().pause().stop().destroy();
        }
    }

    private void call(String name, String args) throws Exception {
        // The module key is the text before the first dot; its instance is created on first use
        // and reused afterwards.
        UZModule module = modules.computeIfAbsent(name.substring(0, name.indexOf('.')), cls -> MODULES.get(cls).apply(webView));
        // Every callback, whatever its done flag, prints as "name -> json".
        UZModuleContext context = new UZModuleContext(args, (ret, done) -> say(name + " -> " + ret));
        // Needs a public jsmethod_ method taking one UZModuleContext; a missing one throws
        // NoSuchMethodException into a "!!" line.
        module.getClass().getMethod("jsmethod_" + name.substring(name.indexOf('.') + 1), UZModuleContext.class).invoke(module, context);
    }

    /** Lets the players' sources be read before the clock moves on, however slow the machine. */
    private static void loaded() throws InterruptedException {
        // Spare slots allow for threads started between counting and enumerating.
        Thread[] threads = new Thread[Thread.activeCount() + 8];
        for (int i = Thread.enumerate(threads) - 1; i >= 0; i--) {
            if ("VideoView load".equals(threads[i].getName())) {
                // Waits up to 10 s for each loading thread to end.
                threads[i].join(10000);
            }
        }
    }

    /** The microphone hears the 16-bit PCM samples of a WAV file's data chunk, looped. */
    private static void mic(byte[] wav) {
        ByteBuffer bytes = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // Skips the 12-byte RIFF header to the first chunk.
        int at = 12;
        // Each chunk has a 4-byte id and a 4-byte size, so the next chunk starts 8 + size bytes
        // on.
        while (bytes.getInt(at) != 0x61746164) {
            at += 8 + bytes.getInt(at + 4);
        }
        // The data size in bytes halved gives the count of 16-bit samples.
        short[] samples = new short[bytes.getInt(at + 4) / 2];
        bytes.position(at + 8);
        bytes.asShortBuffer().get(samples);
        // A one-slot array so the anonymous reader can advance its shared read position.
        int[] next = {0};
        // The source is set statically, so it serves any recorder that reads afterwards.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // Wraps with modulo so the file loops for as long as the recorder reads.
                    audioData[offset + i] = samples[next[0]++ % samples.length];
                }
                // Always reports the full request as read.
                return size;
            }
        });
    }
}
