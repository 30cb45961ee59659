/*
 * Checks that KXModule.play opens the VideoViewDemo player and that the player behaves as
 * expected: its title, clock and battery bar, episode list, autoplay, download button, buffering
 * display, screen lock, back button and the intent it is started with. Each test drives its host
 * through host.exec with script lines such as "KXModule.play {json}", "wait ms", "click id",
 * "click list row" and "key code". It then checks the lines the host reports, through host.out and
 * host.said, and the views of the activity on top. close runs KXModule.close after every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import io.vov.vitamio.demo.VideoViewDemo;
import io.vov.vitamio.widget.VideoView;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** KXModule.play and the full-screen player VideoViewDemo. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * JUnit makes a new instance for each test method, so each test starts with its own host.
     */
    private final ModuleHost host = new ModuleHost();

    /**
     * The activity at the head of host.activities, which is not always the player: after back it
     * is whatever is left on top, as backReportsAndReopensTheFrameAtThePlayersItemAndTime checks.
     */
    private Activity player() {
        return host.activities.peek().get();
    }

    /**
     * Resolves an id by its resource name in the activity's own package, so no generated R class
     * is needed. The cast to T is unchecked, so a wrong type fails where the result is used. An
     * unknown name gives id 0, and findViewById then returns null.
     */
    private <T extends View> T view(String name) {
        return player().findViewById(player().getResources().getIdentifier(name, "id", player().getPackageName()));
    }

    private String title() {
        return ((TextView) view("title")).getText().toString();
    }

    private VideoView video() {
        return view("surface_view");
    }

    /**
     * Closes the module after every test so that a player or frame opened by one test is gone
     * before the next one starts.
     */
    @After
    public void close() {
        host.exec("KXModule.close {}");
    }

    @Test
    public void playShowsTitleClockBatteryAndTheEpisodeList() {
        // vindex 1 selects the second entry of FrameTest.VIDEOS, titled "Two". The first click
        // shows the controls and the second opens the episode list.
        host.exec("KXModule.play {" + FrameTest.VIDEOS + ",\"vindex\":1}", "wait 1200", "click surface_view", "click episodes");
        assertTrue(player() instanceof VideoViewDemo);
        assertEquals("Two", title());
        assertTrue(((TextView) view("clock")).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        // level 45 of scale 50 is 45 * 100 / 50 = 90 percent. The broadcast is sticky, so it also
        // reaches a receiver that registers after it was sent.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
        host.exec("wait 10");
        assertEquals("90", ((TextView) view("battery")).getText().toString());
        assertEquals(View.VISIBLE, view("top_bar").getVisibility());
        assertEquals(View.GONE, view("fullscreen").getVisibility());
        assertEquals(View.VISIBLE, view("episode_list").getVisibility());
        host.exec("click episode_list 0", "wait 300");
        // Tapping another row first reports the item that was playing and its time in whole
        // seconds. It then reports the newly chosen item, which starts at time 0.
        assertTrue(host.said("KXModule.play -> {\"next\":true,\"vindex\":1,\"time\":7}"));
        assertTrue(host.said("KXModule.play -> {\"next\":true,\"vindex\":0,\"time\":0}"));
        assertEquals("One", title());
    }

    @Test
    public void tapOnThePlayingRowOnlyReports() {
        host.exec("KXModule.play {" + FrameTest.VIDEOS + ",\"vindex\":1}", "wait 1200", "click surface_view", "click episodes",
                "click episode_list 1");
        // Tapping the row that is already playing sends only the report for the current item. The
        // title stays the same and the position stays at 7 s.
        assertEquals("KXModule.play -> {\"next\":true,\"vindex\":1,\"time\":7}", host.out.get(host.out.size() - 1));
        assertEquals("Two", title());
        assertEquals(7, video().getCurrentPosition() / 1000);
    }

    @Test
    public void endOfAnItemPlaysTheNextOnlyWhenAutoPlayIsOne() {
        host.exec("KXModule.play {" + FrameTest.VIDEOS + ",\"autoPlay\":1}", "wait 300");
        // VideoView.seekTo clamps the value to the duration. Moving this close to the end lets the
        // stub's clock run out during the next wait, which fires completion.
        video().seekTo(11500);
        host.exec("wait 1000");
        assertTrue(host.said("KXModule.play -> {\"next\":true,\"vindex\":1,\"time\":0}"));
        assertEquals("Two", title());
        // Key 4 is KeyEvent.KEYCODE_BACK; it closes the player before the next play call.
        host.exec("key 4", "KXModule.play {" + FrameTest.VIDEOS + ",\"autoPlay\":0}", "wait 300");
        video().seekTo(11500);
        host.exec("wait 1000");
        assertEquals("One", title());
        // autoPlay given as a JSON boolean rather than 1 or 0 must still open the player.
        host.exec("key 4", "KXModule.play {" + FrameTest.VIDEOS + ",\"autoPlay\":true}");
        assertTrue(player() instanceof VideoViewDemo);
    }

    @Test
    public void downloadIsOfferedOnlyWhenOneAndOnlyForHttp() {
        host.exec("KXModule.play {\"path\":\"http://localhost:9/a.mp4\",\"title\":\"A\",\"download\":1}", "click surface_view", "click download");
        // The path's slashes appear as \/ because org.json escapes '/' when it writes a string.
        assertTrue(host.said("KXModule.play -> {\"download\":\"http:\\/\\/localhost:9\\/a.mp4\",\"title\":\"A\"}"));
        host.exec("key 4", "KXModule.play {\"path\":\"widget://examples/sample.mp4\",\"title\":\"B\",\"download\":1}", "click surface_view", "click download");
        assertEquals("已缓存    B", ShadowToast.getTextOfLatestToast());
        host.exec("key 4", "KXModule.play {\"path\":\"widget://examples/sample.mp4\",\"title\":\"B\"}", "click surface_view");
        assertEquals(View.GONE, view("download").getVisibility());
    }

    @Test
    public void bufferingEndsWithTheSpinnerHiddenAtHundredPercent() {
        // The 300 ms wait lets the stub VideoView read the whole local file. Buffering therefore
        // ends at 100%, which hides the percentage text and the spinner and fades progressbg to
        // alpha 0.
        host.exec("KXModule.play {\"path\":\"widget://examples/sample.mp4\",\"title\":\"B\"}", "wait 300");
        assertEquals("100%", ((TextView) view("tvpercent")).getText().toString());
        assertEquals(View.INVISIBLE, view("tvpercent").getVisibility());
        assertEquals(View.INVISIBLE, view("gif1").getVisibility());
        assertEquals(0, view("progressbg").getAlpha(), 0);
        assertTrue(video().isPlaying());
    }

    @Test
    public void screenOffPausesAndUnlockResumes() {
        host.exec("KXModule.play {\"path\":\"widget://examples/sample.mp4\",\"title\":\"B\"}", "wait 300");
        // SCREEN_OFF should pause playback and USER_PRESENT, sent when the device is unlocked,
        // should resume it. The 10 ms waits let the main looper deliver each broadcast.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.exec("wait 10");
        assertFalse(video().isPlaying());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        host.exec("wait 10");
        assertTrue(video().isPlaying());
    }

    @Test
    public void backReportsAndReopensTheFrameAtThePlayersItemAndTime() throws Exception {
        // The second item starts at 1 s and plays through the wait, so back reports time 2 in
        // whole seconds with vindex 1. Because a frame is given, back also reopens the frame, and
        // getCurrent returns the same 2.
        host.exec("KXModule.play {\"videos\":[{\"video\":\"widget://examples/sample.mp4\",\"title\":\"One\"},"
                + "{\"video\":\"widget://examples/sample.mp4\",\"title\":\"Two\",\"time\":1}],\"vindex\":1,"
                + "\"frame\":{\"x\":0,\"y\":0,\"w\":320,\"h\":180}}", "wait 1300", "key 4", "wait 300", "KXModule.getCurrent {}");
        assertTrue(host.said("KXModule.play -> {\"time\":2,\"vindex\":1,\"back\":\"true\"}"));
        assertTrue(host.said("KXModule.play -> {\"back2frame\":\"true\"}"));
        assertFalse(player() instanceof VideoViewDemo);
        assertEquals(2, FrameTest.last(host, "KXModule.getCurrent").getInt("data"));
        host.exec("KXModule.close {}");
        assertTrue(host.out.get(host.out.size() - 1).contains("\"vindex\":1"));
    }

    @Test
    public void backWithoutAFrameReopensNothing() throws Exception {
        // Takes a snapshot of the running threads so that only threads started by this play call
        // are counted below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // A frame with height 0 counts as no frame, so back must not report back2frame.
        host.exec("KXModule.play {\"path\":\"widget://examples/sample.mp4\",\"title\":\"B\",\"frame\":{\"x\":0,\"y\":0,\"w\":320,\"h\":0}}",
                "wait 300");
        // Picks the new threads whose stack contains VideoViewDemo.run, which is the player's
        // clock thread.
        List<Thread> clocks = Thread.getAllStackTraces().entrySet().stream().filter(thread -> !before.contains(thread.getKey())
                && Arrays.toString(thread.getValue()).contains("VideoViewDemo.run")).map(Map.Entry::getKey).collect(Collectors.toList());
        host.exec("key 4", "wait 300");
        assertTrue(host.said("KXModule.play -> {\"time\":0,\"vindex\":0,\"back\":\"true\"}"));
        assertFalse(host.said("back2frame"));
        // Exactly one clock thread was started, and after back it must end within the 5 s join.
        assertEquals(1, clocks.size());
        clocks.get(0).join(5000);
        assertFalse(clocks.get(0).isAlive());
    }

    @Test
    public void textColorAndTimeReachThePlayer() {
        // "#ff0000" is Color.RED. time 3 starts playback at 3 s, and the 300 ms wait keeps the
        // whole second at 3.
        host.exec("KXModule.play {\"path\":\"widget://examples/sample.mp4\",\"title\":\"B\",\"textColor\":\"#ff0000\",\"time\":3}", "wait 300", "click surface_view");
        assertEquals(Color.RED, ((TextView) view("title")).getCurrentTextColor());
        assertEquals(3, video().getCurrentPosition() / 1000);
    }

    @Test
    public void relativePathsAreResolvedAndHttpKept() {
        host.exec("KXModule.play {\"path\":\"widget://examples/sample.mp4\",\"title\":\"B\","
                + "\"videos\":[{\"video\":\"http://localhost:9/a.mp4\",\"title\":\"A\"}]}");
        Intent intent = player().getIntent();
        assertEquals(new File("examples/sample.mp4").getAbsolutePath(), intent.getStringExtra("path"));
        assertEquals("http://localhost:9/a.mp4", intent.getStringArrayListExtra("list_url").get(0));
        assertEquals("0", intent.getStringArrayListExtra("list_time").get(0));
    }

    @Test
    public void outOfRangeVindexPlaysTheFirstItemAtItsTime() {
        // vindex 5 is past the end of a list with one item, so the first item plays, starting from
        // its own time of 2 s.
        host.exec("KXModule.play {\"videos\":[{\"video\":\"widget://examples/sample.mp4\",\"title\":\"One\",\"time\":2}],\"vindex\":5}", "wait 300", "click surface_view");
        assertEquals("One", title());
        assertEquals(2, video().getCurrentPosition() / 1000);
    }
}
