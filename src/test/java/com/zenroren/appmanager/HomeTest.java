/*
 * Checks Home's app grid against the policy read through the agent's content provider. It covers
 * which launcher apps are shown, their order and column count, and what a tap starts. It also
 * covers how the grid reloads on policy, package and admin-unlock changes, and the warning shown
 * when the agent package is absent. Each test starts from setUp's four apps and an allow list
 * naming three of them, adds the policy rows it needs, then starts Home through TestSupport.
 */
package com.zenroren.appmanager;

import static com.zenroren.appmanager.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenroren.stubs.PolicyProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() {
        installMdm();
        installApp("com.example.zeta", "Zeta");
        installApp("com.example.alpha", "Alpha");
        installApp("com.example.mike", "Mike");
        installApp("com.example.hidden", "Hidden");
        setPolicy("allowAllApps", "false");
        // ALPHA is upper case here, yet Alpha is shown in the grid tests, so the match ignores
        // case; Hidden is installed but never listed.
        setPolicy("allowedApps", "com.example.zeta|COM.EXAMPLE.ALPHA|com.example.mike");
    }

    @Test
    public void gridListsAllowedAppsInPolicyOrderWithItsColumns() throws Exception {
        setPolicy("iconLayoutColumn", "3");
        // com.example.none is not installed, so it is skipped without leaving a gap.
        setPolicy("iconLayoutOrder", "com.example.mike;com.example.none");
        Home home = startHome();
        // Listed packages come first in the given order (Mike). The remaining allowed apps follow
        // by label, Alpha before Zeta, even though the allow list names zeta first.
        assertEquals(List.of("Mike", "Alpha", "Zeta"), labels(home));
        assertEquals(3, grid(home).getNumColumns());

        // A failed load delivers no list; the grid empties and a resume still works.
        AppsGridFragment fragment = (AppsGridFragment) home.getSupportFragmentManager().findFragmentById(R.id.apps_grid);
        // A null list stands for a failed load; onResume afterwards must not throw, and the
        // adapter stays at zero items.
        fragment.onLoadFinished(null, null);
        fragment.onResume();
        assertEquals(0, grid(home).getAdapter().getCount());
    }

    @Test
    public void cellsUseThePolicyColumnLayout() throws Exception {
        setPolicy("iconLayoutColumn", "3");
        Home home = startHome();
        View cell = grid(home).getAdapter().getView(0, null, grid(home));
        // With three columns the test expects an icon width of 64 in the layout params of the
        // first cell the adapter builds.
        assertEquals(64, cell.findViewById(R.id.icon).getLayoutParams().width);
    }

    @Test
    public void tapOnCellStartsThatApp() throws Exception {
        Home home = startHome();
        // The click position is taken from the label list, so the test does not depend on where
        // Mike sorts.
        shadowOf(grid(home)).performItemClick(labels(home).indexOf("Mike"));
        assertEquals("com.example.mike", shadowOf(home).getNextStartedActivity().getComponent().getPackageName());
    }

    /**
     * The agent's provider answers from another process, so each read takes a while.
     */
    public static class RemotePolicyProvider extends PolicyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            try {
                // Sleeping in query makes each policy read slow, so loads finish after Home is set
                // up and the test must poll with waitFor rather than expect results at once.
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    @Test
    public void policyPackageAndUnlockChangesReloadTheGrid() throws Exception {
        // Registered under the authority installMdm uses, so Home's policy reads in this test go
        // through the slowed query.
        Robolectric.setupContentProvider(RemotePolicyProvider.class, "com.zenroren.device.security.policy");
        // Listing the app's own package is what lets a Web Shortcuts cell appear once a shortcut
        // exists.
        setPolicy("allowedApps", "com.example.zeta|com.zenroren.appmanager");
        final Home home = startHome();
        setPolicy("Webshortcuts", "[{\"name\":\"News\",\"url\":\"https://news.example.org\"}]");
        // A policy change alone, with no broadcast, is enough for the grid to add the shortcut
        // cell, which sorts before Zeta.
        waitFor(() -> labels(home).equals(List.of("Web Shortcuts", "Zeta")));
        setPolicy("Webshortcuts", "[]");
        // An empty JSON array removes the cell again.
        waitFor(() -> labels(home).equals(List.of("Zeta")));
        // Allowing a package that is not yet installed changes nothing visible until it is
        // installed and the package-added broadcast is sent.
        setPolicy("allowedApps", "com.example.zeta|com.example.new");

        installApp("com.example.new", "New");
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.new"));
        context().sendBroadcast(added);
        waitFor(() -> labels(home).equals(List.of("New", "Zeta")));

        // After unlock every launcher app is shown whatever the allow list says, Hidden included.
        // The agent package still does not appear, because installMdm gave it no launcher
        // activity.
        AppInit.getPolicyManager().setAdminUnlocked(true);
        context().sendBroadcast(new Intent(Globals.AdminUnlockBroadcast));
        waitFor(() -> labels(home).equals(List.of("Alpha", "Hidden", "Mike", "New", "Zeta")));
    }

    @Test
    public void withoutMdmPackageWarns() {
        // With the agent package removed, Home's setup ends with an alert whose message the test
        // checks by prefix.
        shadowOf(context().getPackageManager()).deletePackage("com.zenroren.device.security");
        Robolectric.buildActivity(Home.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Examplesoft MDM is not setup"));
    }

    @Test
    public void webShortcutsCellOpensTheListAndATapOpensTheUrl() throws Exception {
        // Only the app's own package is allowed, so the shortcut cell is the sole item, at
        // position 0.
        setPolicy("allowedApps", "com.zenroren.appmanager");
        setPolicy("Webshortcuts", "[{\"name\":\"News\",\"url\":\"https://news.example.org/today\"}]");
        Home home = startHome();
        assertEquals(List.of("Web Shortcuts"), labels(home));
        shadowOf(grid(home)).performItemClick(0);
        Intent opened = shadowOf(home).getNextStartedActivity();
        // The intent Home started is fed to a new WebShortcuts activity, whose list is the first
        // child of the content view.
        WebShortcuts screen = Robolectric.buildActivity(WebShortcuts.class, opened).setup().get();
        ViewGroup content = screen.findViewById(android.R.id.content);
        ListView shortcuts = (ListView) content.getChildAt(0);
        View row = shortcuts.getAdapter().getView(0, null, shortcuts);
        assertEquals("News", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
        shadowOf(shortcuts).performItemClick(0);
        // Tapping a row starts ACTION_VIEW with that shortcut's url as its data.
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://news.example.org/today", view.getDataString());
    }
}
