/*
 * Backs a ListView of web shortcuts, where each row shows the shortcut's name and a favicon loaded
 * through Universal Image Loader. getView reuses row views through a tagged holder, takes the host
 * from the stored URL and builds a favicon request for that host on Google's favicon service. The
 * shared display options show a placeholder drawable while loading, on failure and for an empty
 * URL, and cache results in memory and on disk. A static listener fades in each image only the
 * first time its URL finishes loading in this process.
 */
package com.zenroren.appmanager.adpter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenroren.appmanager.R;
import com.zenroren.appmanager.WebShortcutBean;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class WebShortcutListAdpter extends BaseAdapter {

    Context context;
    /**
     * The caller's list, read by position in getView. getItem and getItemId do not expose it.
     */
    ArrayList<WebShortcutBean> rowItems;
    DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener;
    public WebShortcutListAdpter(Context context, ArrayList<WebShortcutBean> rowItems) {

        this.context = context;
        this.rowItems = rowItems;
        // One options object shared by all rows. The web_shortcut drawable stands in while
        // loading, when the URL is empty and when loading fails. Caching avoids fetching the same
        // favicon again while scrolling.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.web_shortcut)
                .showImageForEmptyUri(R.drawable.web_shortcut).showImageOnFail(R.drawable.web_shortcut).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).build();
        this.animateFirstListener = new AnimateFirstDisplayListener();
    }

    /* private view holder class */
    private class ViewHolder {
        ImageView imgView;
        TextView txtTitle;
    }

    @Override
    public int getCount() {
        return rowItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Always null here, and getItemId always 0. Rows are looked up only by position in
        // rowItems.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null convertView means there is no recycled row to reuse. Otherwise the holder stored
        // in the view's tag avoids repeating the findViewById calls.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.web_list_item, null);
            holder = new ViewHolder();

            holder.txtTitle = convertView.findViewById(R.id.textView1);
            holder.imgView = convertView.findViewById(R.id.imageView1);
            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        holder.txtTitle.setText(rowItems.get(position).webName);
        try {
            new URL(rowItems.get(position).webURL);
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }
        String str_URL="";
        try {
            URI uri = new URI(rowItems.get(position).webURL);
            String domain = uri.getHost();
            // Without a host str_URL stays empty, so the loader shows the empty-URI placeholder.
            if (domain != null) {
                str_URL = "https://www.google.com/s2/favicons?domain=" + domain;
            }
        } catch (Exception ex) {
        }

        try {
            // Runs on every bind, including for recycled rows, so the image view gets the current
            // row's favicon or placeholder. Any exception from the loader, such as one thrown when
            // it was never initialised, is swallowed and the row keeps its text.
            ImageLoader.getInstance().displayImage(str_URL, holder.imgView, options, animateFirstListener);
        } catch (Exception e) {
        }
        return convertView;
    }

    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static and synchronized, so it is shared by every adapter instance and loader callback.
         * It grows by one entry for each distinct URL that finishes loading, and nothing here
         * clears it.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    // A 500 ms fade runs only for a URL's first completed load. Later displays,
                    // such as from the memory cache while scrolling, appear without animation.
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
