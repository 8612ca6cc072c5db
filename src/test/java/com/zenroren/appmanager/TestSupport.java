/*
 * Shared setup for the Robolectric tests. It registers the agent's policy provider, installs
 * packages with launcher activities, writes policy rows, starts the local agent web service, and
 * polls the main looper until background work shows an effect. installMdm comes first in a test,
 * since setPolicy writes through the provider it registers. startHome then waits for a non-empty
 * grid, and grid, labels and openFromHomeMenu read or drive the started Home.
 */
package com.zenroren.appmanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.GridView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenroren.stubs.AgentService;
import com.zenroren.stubs.PolicyProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What a run does before the app's own code: the agent's policy provider, installed packages and
 * the agent web service, all on this machine.
 */
public class TestSupport {

    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Registers the policy stand-in and installs the MDM agent's package.
     */
    public static void installMdm() {
        Robolectric.setupContentProvider(PolicyProvider.class, "com.zenroren.device.security.policy");
        // With a null label the agent package gets no launcher activity and never shows in the
        // grid; it only has to be present, as HomeTest's warning test shows.
        installApp("com.zenroren.device.security", null);
        // App icons are therefore never fetched over the network during tests.
        ImageLoader.getInstance().denyNetworkDownloads(true);
    }

    public static void setPolicy(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        // Each call inserts a name and value row; tests call it again for a name already set and
        // expect the newest value to hold.
        context().getContentResolver().insert(PolicyManager.POLICY_URI, values);
    }

    /**
     * Installs a package; with a label it also has a launcher activity of that label.
     */
    public static void installApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // sourceDir only gives the package a path; nothing here creates a file there.
        info.applicationInfo.sourceDir = "/data/app/" + packageName + "/base.apk";
        shadowOf(context().getPackageManager()).installPackage(info);
        // A null label installs only the package, with no MAIN/LAUNCHER activity, so it cannot
        // appear among launcher apps.
        if (label != null) {
            // The activity is named packageName + ".Main", so starting an app from the grid yields
            // a component in that package.
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            shadowOf(context().getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            try {
                // Failures are rethrown unchecked so that callers need no throws clause.
                shadowOf(context().getPackageManager()).addIntentFilterForActivity(main, filter);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Starts the agent service stand-in with one account and points the app at it.
     */
    public static AgentService startAgentService(String userId, String password) throws Exception {
        AgentService service = new AgentService(userId, password);
        Globals.WebServiceServer = "localhost";
        // start returns the port it bound, which the app then reads from Globals. The key store
        // path is relative, so the test must run where that file exists.
        Globals.WebServicePort = service.start("target/localhost.p12", "changeit");
        return service;
    }

    /**
     * Runs the main looper until the condition holds, while background work goes on.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds with a 10 ms sleep, about five seconds plus looper work, before the
        // AssertionError. Idling before each check lets posted results land first.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting");
    }

    public static GridView grid(Home home) {
        return home.findViewById(R.id.grid);
    }

    public static List<String> labels(Home home) {
        List<String> labels = new ArrayList<String>();
        // The adapter is read again on each pass, and every item is cast to AppModel; an item of
        // another type would throw ClassCastException.
        for (int i = 0; i < grid(home).getAdapter().getCount(); i++) {
            labels.add(((AppModel) grid(home).getAdapter().getItem(i)).getLabel());
        }
        return labels;
    }

    /**
     * Starts Home as the launcher does and waits for its grid.
     */
    public static Home startHome() throws Exception {
        final Home home = Robolectric.buildActivity(Home.class).setup().get();
        // A policy that yields an empty grid makes this time out, so callers must allow at least
        // one installed app.
        waitFor(() -> grid(home).getAdapter().getCount() > 0);
        return home;
    }

    /**
     * The intent that Home's menu item starts.
     */
    public static Intent openFromHomeMenu(int item) throws Exception {
        // Each call starts a new Home, so the caller's policy must already give a non-empty grid.
        Home home = startHome();
        shadowOf(home).clickMenuItem(item);
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * Opens the screen from Home's menu, with at least one app in the grid.
     */
    public static <T extends Activity> T open(Class<T> screen, int item) throws Exception {
        installMdm();
        installApp("com.example.alpha", "Alpha");
        // allowAllApps true with Alpha installed is enough for startHome's wait to succeed.
        setPolicy("allowAllApps", "true");
        return Robolectric.buildActivity(screen, openFromHomeMenu(item)).setup().get();
    }
}
