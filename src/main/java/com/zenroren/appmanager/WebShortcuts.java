/*
 * Builds a plain ListView over the policy's shortcut list and opens a tapped shortcut's URL with
 * whatever app handles ACTION_VIEW.
 */
package com.zenroren.appmanager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenroren.appmanager.adpter.WebShortcutListAdpter;

import java.util.ArrayList;

/**
 * Lists the policy's web shortcuts; a tap opens the shortcut's page.
 */
public class WebShortcuts extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken once at creation; a policy refresh assigns a new list, so this screen keeps the
        // one it got.
        final ArrayList<WebShortcutBean> shortcuts = AppInit.getPolicyManager().Webshortcuts;
        ListView list = new ListView(this);
        list.setAdapter(new WebShortcutListAdpter(this, shortcuts));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same list the adapter shows; a URL no app can handle
                // makes startActivity throw ActivityNotFoundException.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(shortcuts.get(position).webURL)));
            }
        });
        setContentView(list);
    }
}
