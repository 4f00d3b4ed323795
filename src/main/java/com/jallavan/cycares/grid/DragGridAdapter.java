/*
 * Keeps a channel list for a grid and draws each cell as the channel name. It hides at most two
 * cells: the one marked by removeItem and, while lastShown is false, the last one. Moves within
 * the grid go through exchange. A move out takes two steps, removeItem to hide and clearMoving to
 * delete, so the grid keeps its layout while the channel is in flight.
 */
package com.jallavan.cycares.grid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jallavan.cycares.R;
import com.jallavan.cycares.model.Channel;

import java.util.List;

/**
 * Channel cells over the caller's list. While a channel flies from one grid to the other, its
 * new cell (the last one) stays hidden until setLastVisible(true), and its old cell stays hidden
 * until clearMoving() takes it out.
 */
public class DragGridAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<Channel> items;
    private boolean lastShown = true;
    /**
     * -1 means no channel is leaving; only one can be, as a second removeItem replaces the first.
     */
    private int movingPosition = -1;

    public DragGridAdapter(Context context, List<Channel> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public List<Channel> getItems() {
        return items;
    }

    public Channel getChannel(int position) {
        return items.get(position);
    }

    /**
     * False hides the last cell, the one a moving channel lands in; true shows it again.
     */
    public void setLastVisible(boolean shown) {
        lastShown = shown;
    }

    public void addItem(Channel channel) {
        items.add(channel);
        notifyDataSetChanged();
    }

    /**
     * Hides the cell of a channel that is moving away.
     */
    public void removeItem(int position) {
        movingPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Takes out the channel that moved away.
     */
    public void clearMoving() {
        // With items A to E, removeItem(2) hides C while the count stays 5; clearMoving then
        // deletes C, leaving 4. A call with nothing moving only redraws.
        if (movingPosition >= 0) {
            items.remove(movingPosition);
            movingPosition = -1;
        }
        notifyDataSetChanged();
    }

    /**
     * Moves a channel to another place, the ones between shifting by one.
     */
    public void exchange(int from, int to) {
        // [A, B, C, D] with exchange(0, 2): removing A gives [B, C, D], and inserting it at 2
        // gives [B, C, A, D].
        items.add(to, items.remove(from));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_channel_grid, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.text_item)).setText(items.get(position).getName());
        boolean hidden = position == movingPosition || (!lastShown && position == items.size() - 1);
        // Set both ways because cells are reused; INVISIBLE rather than GONE keeps the cell's slot
        // in the grid.
        convertView.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        return convertView;
    }
}
