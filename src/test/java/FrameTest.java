/*
 * Opens KXModule's player in a 320×180 frame at (10, 20) over two entries of the same sample
 * video, then checks its callbacks, the frame's layout params, the page's orientation and where
 * the controller sits. Helpers read the last callback of a call as JSON, find the frame as the
 * second child of the host's window layout, and take a second child of the content view as the
 * shown controller. The assertions take the sample to be 12 seconds long, so positions are whole
 * seconds, and each test closes the player afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** KXModule's embedded player, opened in a frame of the page. */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {
    /**
     * The second entry's time of 6 is where playback starts when vindex selects it.
     */
    static final String VIDEOS = "\"videos\":[{\"video\":\"widget://examples/sample.mp4\",\"title\":\"One\",\"time\":0},"
            + "{\"video\":\"widget://examples/sample.mp4\",\"title\":\"Two\",\"time\":6}]";
    private final ModuleHost host = new ModuleHost();

    private void open(String args) {
        // args is spliced in before the closing brace, so it must be empty or start with a comma.
        host.exec("KXModule.open {\"frame\":{\"x\":10,\"y\":20,\"w\":320,\"h\":180}," + VIDEOS + args + "}", "wait 300");
    }

    /** The last callback of a call, as JSON. */
    static JSONObject last(ModuleHost host, String call) throws Exception {
        // Keeps the latest matching line; if none matched, the parse below throws and the test
        // fails.
        String line = "";
        for (String said : host.out) {
            line = said.startsWith(call + " -> ") ? said : line;
        }
        return new JSONObject(line.substring(line.indexOf('{')));
    }

    private int current() throws Exception {
        host.exec("KXModule.getCurrent {}");
        return last(host, "KXModule.getCurrent").getInt("data");
    }

    private Activity page() {
        // peekLast is the first activity the host pushed, the engine's page, even when another
        // activity sits on top.
        return host.activities.peekLast().get();
    }

    /** The page's window, which holds the UZWebView and the frame. */
    private ViewGroup window() {
        // The content view's first child is the RelativeLayout the host set as the page's content.
        return (ViewGroup) ((ViewGroup) page().findViewById(android.R.id.content)).getChildAt(0);
    }

    private ViewGroup.MarginLayoutParams frame() {
        // Child 0 is the UZWebView, child 1 the frame that open adds.
        return (ViewGroup.MarginLayoutParams) window().getChildAt(1).getLayoutParams();
    }

    private boolean controllerShowing() {
        // A second child beside the host's window means the controller has added itself to the
        // content view.
        return ((ViewGroup) page().findViewById(android.R.id.content)).getChildCount() > 1;
    }

    @After
    public void close() {
        host.exec("KXModule.close {}");
    }

    @Test
    public void openReportsReadyAndThePositionEverySecond() throws Exception {
        open("");
        host.exec("wait 2200");
        // The ready status reports the duration in whole seconds.
        assertTrue(host.said("KXModule.open -> {\"cmd\":\"playerStatus\",\"status\":\"statusReady\",\"duration\":12}"));
        assertTrue(host.said("KXModule.open -> {\"ready\":\"true\",\"ratio\":\"160_90\"}"));
        // At least two playing reports in 2.2 s, as with one report per second.
        assertTrue(host.out.stream().filter(line -> line.endsWith(",\"vindex\":0,\"timeupdate\":\"true\",\"cmd\":\"playing\"}")).count() >= 2);
        // The position is reported on the main thread, which stands still here.
        int said = host.out.size();
        Thread.sleep(2500);
        assertEquals(said, host.out.size());
    }

    @Test
    public void touchReportsTheControllerAndItsButtonTogglesFullscreen() {
        open("");
        host.exec("click VideoView");
        assertTrue(host.said("KXModule.open -> {\"controllerStatus\":1}"));
        assertTrue(controllerShowing());
        host.exec("click fullscreen");
        // 0 is landscape and -1 is MATCH_PARENT, so fullscreen turns the page sideways and
        // stretches the frame.
        assertEquals(0, page().getRequestedOrientation());
        assertEquals(-1, frame().width);
        host.exec("click VideoView", "click fullscreen");
        // Cancelling returns to portrait (1) and the frame's original 320 px width.
        assertEquals(1, page().getRequestedOrientation());
        assertEquals(320, frame().width);
        assertTrue(host.said("{\"cmd\":\"fullscreen\",\"status\":1}") && host.said("{\"cmd\":\"cancelFullscreen\",\"status\":1}"));
    }

    @Test
    public void unreadablePathReportsTheError() {
        host.exec("KXModule.open {\"frame\":{\"x\":0,\"y\":0,\"w\":320,\"h\":180},\"url\":\"widget://examples/none.mp4\"}", "wait 300");
        // A missing file is reported as a player status, not as a "!!" exception line.
        assertTrue(host.said("KXModule.open -> {\"cmd\":\"playerStatus\",\"status\":\"MEDIA_ERROR_MALFORMED\"}"));
    }

    @Test
    public void lastSecondReportsCompleteAndPauses() throws Exception {
        open("");
        // Seeks to 11 of the 12 seconds so the final second runs out within the waits.
        host.exec("KXModule.seek {\"pos\":11}", "wait 300", "click VideoView", "wait 300");
        assertTrue(host.said("\"controllerStatus\":1,\"eventType\":\"complete\""));
        // Paused at completion, the position reads 11 seconds rather than the full duration.
        assertEquals(11, current());
    }

    @Test
    public void closeReportsThePositionAndRemoveViewDoesNot() {
        open("");
        host.exec("wait 1200", "KXModule.pause {}", "KXModule.close {}");
        // close's final callback is a playing report with time 1 after 1.2 s of play.
        assertTrue(host.out.get(host.out.size() - 1).endsWith("{\"time\":1,\"vindex\":0,\"timeupdate\":\"true\",\"cmd\":\"playing\"}"));
        // Only the UZWebView remains in the window once the player is closed.
        assertEquals(1, window().getChildCount());
        open("");
        int said = host.out.size();
        // removeView takes the frame away but, unlike close, prints nothing, even over a second
        // that would otherwise bring a report.
        host.exec("KXModule.removeView {}", "wait 1200");
        assertEquals(1, window().getChildCount());
        assertEquals(said, host.out.size());
    }

    @Test
    public void controlsReportTheirStatusAndDrivePlayback() throws Exception {
        open("");
        host.exec("KXModule.pause {}", "wait 1200");
        // Paused straight after opening, the position stays at 0.
        assertEquals(0, current());
        host.exec("KXModule.resume {}", "wait 1200");
        assertEquals(1, current());
        host.exec("KXModule.seek {\"pos\":5}");
        assertEquals(5, current());
        host.exec("KXModule.replay {}");
        assertEquals(0, current());
        host.exec("KXModule.pause {}", "KXModule.start {}", "wait 1200");
        assertEquals(1, current());
        // setPath loads the new source and starts at its pos of 6.
        host.exec("KXModule.setPath {\"url\":\"widget://examples/sample.mp4\",\"title\":\"New\",\"pos\":6}", "wait 300");
        assertEquals(6, current());
        // Each control must also report status 1 in a callback naming its cmd.
        for (String cmd : new String[] {"pause", "resume", "seek", "replay", "start", "setPath"}) {
            assertTrue(cmd, host.said("{\"cmd\":\"" + cmd + "\",\"status\":1}"));
        }
    }

    @Test
    public void fullscreenFillsTheWindowAndCancelRestoresTheFrame() {
        open("");
        host.exec("KXModule.fullscreen {}");
        assertEquals(0, page().getRequestedOrientation());
        assertEquals(-1, frame().height);
        host.exec("KXModule.cancelFullscreen {}");
        assertEquals(1, page().getRequestedOrientation());
        // Cancelling restores the height and top margin given in the open frame.
        assertEquals(180, frame().height);
        assertEquals(20, frame().topMargin);
    }

    @Test
    public void setRectMovesTheFrame() {
        open("");
        host.exec("KXModule.setRect {\"rect\":{\"x\":5,\"y\":6,\"w\":100,\"h\":50}}");
        assertEquals(5, frame().leftMargin);
        assertEquals(100, frame().width);
        host.exec("KXModule.setRect {\"rect\":{\"x\":5,\"y\":6,\"w\":100,\"h\":50},\"fullscreen\":true}");
        // fullscreen true overrides the given rect with MATCH_PARENT.
        assertEquals(-1, frame().width);
    }

    @Test
    public void rateIsClampedAndDurationIsInSeconds() throws Exception {
        open("");
        host.exec("KXModule.setRate {\"speed\":3}", "KXModule.getRate {}");
        // Speeds are kept between 0.5 and 2.0 and returned as two-decimal strings.
        assertEquals("2.00", last(host, "KXModule.getRate").getString("data"));
        host.exec("KXModule.setRate {\"speed\":0.1}", "KXModule.getRate {}", "KXModule.getDuration {}");
        assertEquals("0.50", last(host, "KXModule.getRate").getString("data"));
        // The duration comes back in whole seconds, not milliseconds.
        assertEquals(12, last(host, "KXModule.getDuration").getInt("data"));
    }

    @Test
    public void volumeIsAFractionOfTheMusicMaximum() throws Exception {
        open("");
        host.exec("KXModule.setVol {\"value\":0.5}", "KXModule.getVol {}");
        // The value becomes a whole volume step: with a music maximum of 15, 0.5 × 15 = 7.5
        // truncates to 7, and 7 / 15 prints as 0.47.
        assertEquals("0.47", last(host, "KXModule.getVol").getString("data"));
        assertEquals("0.47", last(host, "KXModule.getVol").getString("music"));
    }

    @Test
    public void brightnessIsCappedAtOneAndPassesNegatives() throws Exception {
        open("");
        host.exec("KXModule.setBrightness {\"value\":2}", "KXModule.getBrightness {}");
        assertEquals("1.00", last(host, "KXModule.getBrightness").getString("data"));
        host.exec("KXModule.setBrightness {\"value\":-0.5}", "KXModule.getBrightness {}");
        // Only the upper bound is applied; a negative value comes back as given.
        assertEquals("-0.50", last(host, "KXModule.getBrightness").getString("data"));
    }

    @Test
    public void hideControllerHidesIt() {
        open("");
        host.exec("click VideoView");
        assertTrue(controllerShowing());
        host.exec("KXModule.hideController {}");
        assertFalse(controllerShowing());
    }

    @Test
    public void backKeyReportsThePositionAndHomePauses() throws Exception {
        open("");
        host.exec("wait 1200", "KXModule.pause {}", "key 4");
        // Key 4 is KEYCODE_BACK, which produces the same final position report as close.
        assertTrue(host.out.get(host.out.size() - 1).endsWith("{\"time\":1,\"vindex\":0,\"timeupdate\":\"true\",\"cmd\":\"playing\"}"));
        // Key 3 is KEYCODE_HOME; afterwards 1.2 s of waiting leaves the position at 1, so playback
        // did not run on.
        host.exec("KXModule.resume {}", "key 3", "wait 1200");
        assertEquals(1, current());
    }

    @Test
    public void frameWithoutWidthOrHeightFillsItsParent() {
        host.exec("KXModule.open {\"frame\":{\"x\":0,\"y\":0}," + VIDEOS + "}");
        // A frame missing w or h, or no frame at all, makes that size MATCH_PARENT.
        assertEquals(-1, frame().width);
        assertEquals(-1, frame().height);
        host.exec("KXModule.close {}", "KXModule.open {" + VIDEOS + "}");
        assertEquals(-1, frame().height);
        host.exec("KXModule.setRect {}");
        // setRect with no rect gives a height of 0.
        assertEquals(0, frame().height);
        // None of these calls may have thrown.
        assertFalse(host.said("!!"));
    }

    /** The controller's bottom, in the content's pixels. */
    private int controllerBottom() {
        ViewGroup.MarginLayoutParams controller = (ViewGroup.MarginLayoutParams) ((ViewGroup) page().findViewById(android.R.id.content)).getChildAt(1).getLayoutParams();
        // topMargin plus height gives the controller's bottom edge inside the content view.
        return controller.topMargin + controller.height;
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void controllerSitsOnTheFramesBottom() {
        open("");
        host.exec("click VideoView");
        // The frame's y of 20 plus its height of 180 gives 200, unscaled even at xhdpi's density
        // of 2.
        assertEquals(200, controllerBottom());
        host.exec("KXModule.close {}", "KXModule.open {\"frame\":{\"x\":0,\"y\":20,\"w\":320}," + VIDEOS + "}", "click VideoView");
        // Without h the frame fills downward, so the controller sits on the content's bottom.
        assertEquals(page().findViewById(android.R.id.content).getHeight(), controllerBottom());
    }

    @Test
    public void urlOverridesVideosAndResumeNeedsMoreThanFiveSeconds() throws Exception {
        open(",\"vindex\":1");
        // vindex 1 starts at that entry's time of 6 seconds.
        assertEquals(6, current());
        open(",\"url\":\"widget://examples/sample.mp4\",\"pos\":2");
        // url replaces the videos list, and its pos of 2 is used.
        assertEquals(2, current());
        open(",\"vindex\":1,\"url\":\"widget://examples/sample.mp4\",\"pos\":7");
        // pos 7 leaves 5 of 12 seconds, not more than five, so playback starts at 0, and vindex
        // has no effect once url is given.
        assertEquals(0, current());
    }
}
