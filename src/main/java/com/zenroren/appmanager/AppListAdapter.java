/*
 * List adapter that shows each AppModel as one cell with an icon and a label. It picks the cell
 * layout from the policy's column count and the screen orientation. setData replaces the whole
 * contents, and getView reuses a recycled view when one is given but rebinds the icon and text
 * every time.
 */
package com.zenroren.appmanager;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;

public class AppListAdapter extends ArrayAdapter<AppModel> {
    private final LayoutInflater mInflater;
    public AppListAdapter(Context context) {
        // The simple_list_item_2 layout handed to the superclass is never inflated, because
        // getView inflates its own layout through mInflater.
        super(context, android.R.layout.simple_list_item_2);

        mInflater = LayoutInflater.from(context);
    }

    /**
     * Clearing comes first, so a null argument leaves the adapter empty instead of keeping the old
     * items.
     */
    public void setData(ArrayList<AppModel> data) {
        clear();
        if (data != null) {
            addAll(data);
        }
    }

    @Override
    public void addAll(Collection<? extends AppModel> items) {
        // ArrayAdapter.addAll exists only from API 11, so older platforms add the items one at a
        // time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.addAll(items);
        } else {
            for (AppModel item : items) {
                super.add(item);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;

        if (convertView == null) {
            view = mInflater.inflate(getGridItem(), parent, false);
        } else {
            view = convertView;
        }

        AppModel item = getItem(position);
        // This label is given only to the app's own entry, renamed by AppsLoader, and it selects a
        // bundled icon. Because equals is called on getLabel(), a null label throws here.
        if (item.getLabel().equals("Web Shortcuts")) {
            ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.web_shortcut);
        } else {
            Drawable icon = item.getIcon();
            if (icon != null) {
                ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(icon);
            } else {
                ((ImageView) view.findViewById(R.id.icon))
                        .setImageResource(R.drawable.default_app_icon);
            }
        }
        ((TextView) view.findViewById(R.id.text)).setText(item.getLabel());

        return view;
    }

    /**
     * Counts the entries in the pipe-separated allowed list, so "a|b|c" gives 3. It returns 0 when
     * all apps are allowed, and also when anything throws, such as a null policy or list.
     */
    private int getAppsCount() {
        int appcount = 0;
        try {
            PolicyManager pmgr= AppInit.getPolicyManager();
            if (!pmgr.allowAllApps) {
                final String[] packageNames = pmgr.allowedApps.split("\\|");
                appcount = packageNames.length;
            }
        } catch (Throwable e) {
        }

        return appcount;
    }

    /**
     * A column setting of -1 keeps the standard layout. For example, 2 columns gives xxlarge in
     * landscape and xlarge in portrait.
     */
    private int getGridItem() {
        int res = R.layout.list_item_icon_standard;

        PolicyManager pmgr = AppInit.getPolicyManager();
        if (pmgr.iconLayoutColumn != -1) {
            if (getContext() != null
                    && getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                // In landscape, 1 or 2 columns use xxlarge, 3 or 4 use xlarge, and any other value
                // uses standard.
                if (pmgr.iconLayoutColumn == 1 || pmgr.iconLayoutColumn == 2) {
                    res = R.layout.list_item_icon_xxlarge;
                } else if (pmgr.iconLayoutColumn == 3 || pmgr.iconLayoutColumn == 4) {
                    res = R.layout.list_item_icon_xlarge;
                } else {
                    res = R.layout.list_item_icon_standard;
                }
            } else {
                // In portrait, 1, 2 and 3 columns use xxlarge, xlarge and large, and any other
                // value uses standard.
                if (pmgr.iconLayoutColumn == 1) {
                    res = R.layout.list_item_icon_xxlarge;
                } else if (pmgr.iconLayoutColumn == 2) {
                    res = R.layout.list_item_icon_xlarge;
                } else if (pmgr.iconLayoutColumn == 3) {
                    res = R.layout.list_item_icon_large;
                } else {
                    res = R.layout.list_item_icon_standard;
                }

            }
        }

        return res;
    }

}
