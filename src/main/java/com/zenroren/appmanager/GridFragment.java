/*
 * Hosts a grid inside a container that swaps with a progress view, plus a text view that the grid
 * shows by itself when its adapter is empty. onCreateView looks up all four views, so every setter
 * below needs it to have run first. Taps are routed to onGridItemClick, which does nothing here
 * and which subclasses can override. setGridShown crossfades between the progress view and the
 * grid container, and setGridShownNoAnimation flips them at once.
 */
package com.zenroren.appmanager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * A fragment that shows a grid of items, an empty text when there are none, and a progress
 * indicator until the grid is shown.
 */
public class GridFragment extends Fragment {
    /**
     * Set in onCreateView and null before it, so the setters below can't run earlier.
     */
    private GridView mGrid;
    private TextView mEmpty;
    private View mProgress;
    private View mGridContainer;
    /**
     * Kept so getGridAdapter returns exactly what was set, without asking the grid.
     */
    private ListAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.grid_fragment, container, false);
        mGrid = root.findViewById(R.id.grid);
        mEmpty = root.findViewById(R.id.empty);
        mProgress = root.findViewById(R.id.progress);
        mGridContainer = root.findViewById(R.id.grid_container);
        // From here on the GridView hides itself and shows mEmpty whenever its adapter reports no
        // items.
        mGrid.setEmptyView(mEmpty);
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast holds because this listener is only set on mGrid.
                onGridItemClick((GridView) parent, view, position, id);
            }
        });
        return root;
    }

    public void onGridItemClick(GridView g, View v, int position, long id) {
    }

    public void setGridAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        mGrid.setAdapter(adapter);
    }

    public ListAdapter getGridAdapter() {
        return mAdapter;
    }

    public void setEmptyText(CharSequence text) {
        mEmpty.setText(text);
    }

    public void setGridColumn(int columns) {
        mGrid.setNumColumns(columns);
    }

    public void setGridShown(boolean shown) {
        setGridShown(shown, true);
    }

    public void setGridShownNoAnimation(boolean shown) {
        setGridShown(shown, false);
    }

    private void setGridShown(boolean shown, boolean animate) {
        // With shown true the container comes in and the progress view goes out; false swaps the
        // two.
        View in = shown ? mGridContainer : mProgress;
        View out = shown ? mProgress : mGridContainer;
        // getActivity supplies the context for the platform fade animations, so animating needs
        // the fragment to be attached.
        if (animate) {
            in.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            out.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
        }
        in.setVisibility(View.VISIBLE);
        // GONE rather than INVISIBLE, so the hidden view takes no layout space.
        out.setVisibility(View.GONE);
    }
}
