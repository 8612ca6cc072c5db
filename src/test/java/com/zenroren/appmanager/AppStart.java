/*
 * Prints the home screen that a sample kiosk setup produces, as a runnable JUnit entry rather than
 * a check. It installs the agent package and five launcher apps, writes a sample policy, and
 * starts the agent web service. It then starts Home and prints the grid labels, the column count,
 * the options menu titles and the service address. Nothing is asserted, so the output only shows
 * what the current code does.
 */
package com.zenroren.appmanager;

import static com.zenroren.appmanager.TestSupport.*;
import android.view.Menu;

import com.zenroren.stubs.AgentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenu;

/**
 * The README's start command (not one of the tests): installs sample apps, fills the policy
 * stand-in with a sample policy, starts the agent service stand-in, starts Home and prints what
 * the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppStart {

    @Test
    public void start() throws Exception {
        installMdm();
        installApp("com.example.calculator", "Calculator");
        installApp("com.example.camera", "Camera");
        installApp("com.example.browser", "Browser");
        installApp("com.example.notes", "Notes");
        installApp("com.example.games", "Games");
        setPolicy("CustId", "C1001");
        setPolicy("AgentId", "A2002");
        setPolicy("DeviceInfo", "Kiosk tablet, front desk");
        setPolicy("allowAllApps", "false");
        // Browser and Games are installed but not in this list, so with allowAllApps false they
        // should be left out of the printed apps.
        setPolicy("allowedApps", "com.example.calculator|com.example.camera|com.example.notes|com.zenroren.appmanager");
        setPolicy("iconLayoutColumn", "3");
        setPolicy("iconLayoutOrder", "com.example.notes;com.example.camera");
        setPolicy("Webshortcuts", "[{\"name\":\"Company news\",\"url\":\"https://news.example.org/\"}]");
        setPolicy("enableDistractedDriving", "false");
        AgentService service = startAgentService("admin@example.org", "kiosk-admin");

        Home home = startHome();
        System.out.println("Home screen of App Manager");
        System.out.println("Apps: " + String.join(", ", labels(home)));
        System.out.println("Columns: " + grid(home).getNumColumns());
        // The menu is built by calling onCreateOptionsMenu on a fresh RoboMenu and then read back
        // item by item.
        Menu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            items.append(i == 0 ? "" : ", ").append(menu.getItem(i).getTitle());
        }
        System.out.println("Menu: " + items);
        // The address comes from Globals, which startAgentService pointed at the local host and
        // the port the service bound.
        System.out.println("Agent web service stand-in: https://" + Globals.WebServiceServer + ":" + Globals.WebServicePort
                + Globals.WebServiceRelativeUrl);
        // The service is stopped so the run ends without a live server behind it.
        service.stop();
    }
}
