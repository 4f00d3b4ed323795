/*
 * Holds page views taken out of a pager, one SparseArray per view type keyed by the page position
 * they last showed, so an adapter can hand them back as convertViews. setViewTypeCount must run
 * first, since it creates the arrays every other method reads. A lookup prefers the view scrapped
 * at the same position and otherwise takes the one with the highest position.
 * moveActiveViewsToScrap files active views into scrap, then trims each type's array to the number
 * of active slots.
 */
package com.jallavan.cycares.viewpager;

import android.os.Build;
import android.util.SparseArray;
import android.view.View;

/**
 * Keeps scrapped pager views per view type so they can be reused.
 */
public class ViewRecycler {
    private int viewTypeCount;
    private SparseArray<View>[] viewsByType;
    /**
     * With a type count of 1 this aliases viewsByType[0], so both code paths read and write the
     * same array.
     */
    private SparseArray<View> scrapViews;

    private View[] activeViews = new View[0];
    private int[] activePositions = new int[0];

    public void setViewTypeCount(int viewTypeCount) {
        // Each valid call replaces all arrays, dropping any scrap already held.
        if (viewTypeCount < 1) {
            throw new IllegalArgumentException("Can't have a viewTypeCount < 1");
        }
        //noinspection unchecked
        SparseArray<View>[] scrapViews = new SparseArray[viewTypeCount];
        for (int i = 0; i < viewTypeCount; i++) {
            scrapViews[i] = new SparseArray<View>();
        }
        this.viewTypeCount = viewTypeCount;
        this.scrapViews = scrapViews[0];
        this.viewsByType = scrapViews;
    }

    /**
     * Only negative values, such as the adapter's -1, fail; the upper bound is not checked here.
     */
    protected boolean isValidViewType(int viewType) {
        return viewType >= 0;
    }

    View getScrapView(int position, int viewType) {
        // With one type the viewType argument is ignored; with several, an out-of-range type
        // returns null instead of throwing.
        if (viewTypeCount == 1) {
            return retrieveFromScrap(scrapViews, position);
        } else if (viewType >= 0 && viewType < viewsByType.length) {
            return retrieveFromScrap(viewsByType[viewType], position);
        }
        return null;
    }

    void addScrapView(View scrap, int position, int viewType) {
        // put replaces any view already stored at this position for the type, so a position holds
        // at most one scrap view. With several types, viewType must lie in 0..viewTypeCount-1 or
        // the array access throws.
        if (viewTypeCount == 1) {
            scrapViews.put(position, scrap);
        } else {
            viewsByType[viewType].put(position, scrap);
        }

        // setAccessibilityDelegate exists from Ice Cream Sandwich on, so the guard keeps older
        // levels from calling it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            scrap.setAccessibilityDelegate(null);
        }
    }

    void moveActiveViewsToScrap() {
        final View[] activeViews = this.activeViews;
        final int[] activePositions = this.activePositions;
        final int count = activeViews.length;

        if (viewTypeCount > 1) {
            // Clear out the views
            for (int i = count - 1; i >= 0; i--) {
                final View victim = activeViews[i];
                if (victim != null) {
                    // In this loop the value in activePositions is treated as the view type, and
                    // the slot index i becomes the scrap key.
                    int whichScrap = activePositions[i];
                    activeViews[i] = null;
                    activePositions[i] = -1;

                    if (!isValidViewType(whichScrap)) {
                        continue;
                    }

                    viewsByType[whichScrap].put(i, victim);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        // Clear any system-set accessibility delegate.
                        victim.setAccessibilityDelegate(null);
                    }
                }
            }

        } else {
            // Clear out the views
            final SparseArray<View> scrap = scrapViews;
            for (int i = count - 1; i >= 0; i--) {
                final View victim = activeViews[i];
                if (victim != null) {
                    int whichScrap = activePositions[i];
                    activeViews[i] = null;
                    activePositions[i] = -1;

                    if (!isValidViewType(whichScrap)) {
                        continue;
                    }

                    scrap.put(i, victim);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        // Clear any system-set accessibility delegate.
                        victim.setAccessibilityDelegate(null);
                    }
                }
            }
        }

        trimScrapViews();
    }

    /**
     * Makes sure that the size of scrapViews does not exceed the size of activeViews.
     */
    private void trimScrapViews() {
        final int count = activeViews.length;
        final int viewTypeCount = this.viewTypeCount;
        final SparseArray<View>[] viewsByType = this.viewsByType;

        for (int i = 0; i < viewTypeCount; i++) {
            final SparseArray<View> scrap = viewsByType[i];
            final int scrapCount = scrap.size();
            // Example: with 2 active slots and 5 scrap views in a type, extras is 3 and the loop
            // removes indexes 4, 3 and 2, the highest keys, since SparseArray keeps keys
            // ascending. Zero or negative extras removes nothing.
            final int extras = scrapCount - count;
            int last = scrapCount - 1;
            for (int j = 0; j < extras; j++) {
                scrap.remove(scrap.keyAt(last--));
            }
        }

    }

    static View retrieveFromScrap(SparseArray<View> scrapViews, int position) {
        int size = scrapViews.size();
        if (size > 0) {
            // See if we still have a view for this position.
            for (int i = 0; i < size; i++) {
                int fromPosition = scrapViews.keyAt(i);
                View view = scrapViews.get(fromPosition);
                // A matched view is removed from scrap so it is never handed out twice.
                if (fromPosition == position) {
                    scrapViews.remove(fromPosition);
                    return view;
                }
            }
            // No exact match: take the last entry, which has the highest key. Example: keys {1, 4,
            // 7} and position 3 return the view at 7.
            int index = size - 1;
            View r = scrapViews.valueAt(index);
            scrapViews.remove(scrapViews.keyAt(index));
            return r;
        } else {
            return null;
        }
    }
}
