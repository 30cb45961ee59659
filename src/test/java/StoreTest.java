/*
 * Checks which activities KXModule.openTb and KXModule.myScore start, using the "startActivity:
 * uri" lines the host reports for each started intent. Each test installs apps in Robolectric in
 * one of two ways: everyAppInstalled lets any intent start, while install registers a single
 * activity with an intent filter in the shadow package manager. Output is compared in order, so
 * the position of each line in host.out shows which call produced it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private final ModuleHost host = new ModuleHost();

    /** Apps that take every intent. */
    private void everyAppInstalled() {
        // Runs the host once before turning activity checks off. With checkActivities(false),
        // startActivity goes through for any intent even when no activity matches it.
        host.exec("");
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
    }

    @Test
    public void openTbOpensTaobaoAndTmallAppsOnly() {
        // Before any app is installed, neither call may start anything.
        host.exec("KXModule.openTb {\"url\":\"https://item.taobao.com/item.htm?id=1\"}", "KXModule.openTb {\"url\":\"http://detail.tmall.com/item.htm?id=2\"}");
        assertTrue(host.out.isEmpty());
        everyAppInstalled();
        host.exec("KXModule.openTb {\"url\":\"https://item.taobao.com/item.htm?id=1\"}",
                "KXModule.openTb {\"url\":\"http://detail.tmall.com/item.htm?id=2\"}",
                "KXModule.openTb {\"url\":\"taobao.com/item.htm?id=3\"}",
                "KXModule.openTb {\"url\":\"https://jd.com/4\"}", "KXModule.openTb {}");
        assertEquals("startActivity: taobao://item.taobao.com/item.htm?id=1", host.out.get(0));
        assertEquals("startActivity: tmall://tmallclient/?http://detail.tmall.com/item.htm?id=2", host.out.get(1));
        assertEquals(2, host.out.size());
    }

    @Test
    public void myScoreOpensTheMarketForThePackageOrTheDefault() {
        everyAppInstalled();
        // An empty package name falls back to the default package that appears in the second
        // market link.
        host.exec("KXModule.myScore {\"package\":\"com.example.app\"}", "KXModule.myScore {\"package\":\"\"}");
        assertTrue(host.said("startActivity: market://details?id=com.example.app"));
        assertTrue(host.said("startActivity: market://details?id=com.caldarex.congyevip"));
    }

    /** An app whose activity takes the intents that the filter matches. */
    private static void install(String component, IntentFilter filter) {
        // Registers the component first and then its filter, so that package manager queries and
        // startActivity can resolve intents to it.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(ComponentName.unflattenFromString(component));
        packages.addIntentFilterForActivity(ComponentName.unflattenFromString(component), filter);
    }

    @Test
    public void myScoreFallsBackToSamsungThenLeTv() {
        // With no market or store app installed, myScore starts nothing.
        host.exec("KXModule.myScore {}");
        assertTrue(host.out.isEmpty());
        install("com.letv.app.appstore/.appmodule.details.DetailsActivity", new IntentFilter("com.letv.app.appstore.appdetailactivity"));
        host.exec("KXModule.myScore {\"package\":\"a.b\"}");
        IntentFilter web = new IntentFilter();
        web.addDataScheme("http");
        install("com.sec.android.app.samsungapps/.Main", web);
        host.exec("KXModule.myScore {\"package\":\"a.b\"}");
        // out(0) comes from the call made when only the LeTV store was installed. out(1) comes
        // from the call made after Samsung's store was added, so Samsung is preferred over LeTV
        // whenever both are present. The lines are intents written in toUri form, with packageName
        // carried as a string extra.
        assertEquals("startActivity: #Intent;action=com.letv.app.appstore.appdetailactivity;component=com.letv.app.appstore/.appmodule.details.DetailsActivity;S.packageName=a.b;end", host.out.get(0));
        assertEquals("startActivity: http://www.samsungapps.com/appquery/appDetail.as?appId=a.b#Intent;component=com.sec.android.app.samsungapps/.Main;end", host.out.get(1));
    }
}
