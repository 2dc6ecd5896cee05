/*
 * Shows a list of channels in a list widget, one inflated row per channel with its id, name and
 * content URI. It keeps its own reference to the list passed in, and getItem and getView read that
 * list directly.
 */
package com.prirotra.gloo.tvchannels;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.prirotra.gloo.R;

import java.util.List;

public class ChannelArrayAdapter extends ArrayAdapter<Channel> {

    private Context  context;
    private int layoutId;
    private List<Channel> channels;

    public ChannelArrayAdapter(Context context, int layoutId, List<Channel> objects) {
        super(context, layoutId, objects);
        this.context = context;
        this.layoutId = layoutId;
        this.channels = objects;
    }

    @Override
    public Channel getItem(int position) {
        // An empty list gives null, and a position past the end returns the last channel; for a
        // list of 3, position 5 yields item 2.
        if (channels.size() <= 0) return null;
        if (position >= channels.size()) return channels.get(channels.size() - 1);
        return channels.get(position);
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {

        // A recycled row is reused as is; only a missing one is inflated, with no parent.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(layoutId, null);
        }

        Channel ch = channels.get(position);
        if(ch!=null) {

            // Each view is looked up by id and skipped if the layout lacks it, so a layout may
            // show any subset of the three fields.
            TextView tmp = (TextView) row.findViewById(R.id.cv_id);
            if(tmp!=null) tmp.setText(Integer.toString(ch.getId()));

            tmp = (TextView) row.findViewById(R.id.cv_name);
            if(tmp!=null) tmp.setText(ch.getName());

            if(ch.getContentUri()!=null) {
                tmp = (TextView) row.findViewById(R.id.cv_contenturi);
                if (tmp != null) tmp.setText(ch.getContentUri());
            }

        }

        return row;
    }

}
