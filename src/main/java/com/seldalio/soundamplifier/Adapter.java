/*
 * Fills one row layout per list position with an Ivaan's title, size and duration texts and its
 * image, reading the item from the list passed to the constructor.
 */
package com.seldalio.soundamplifier;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class Adapter extends ArrayAdapter<Ivaan> {

    Context mContext;
    int resource;
    List<Ivaan> ivaanList;


    public Adapter(Context context, int resource, List<Ivaan> objects) {
        super(context, resource, objects);

        mContext=context;
        this.resource=resource;
        ivaanList=objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater layoutInflater=LayoutInflater.from(mContext);
        // A fresh row is inflated on every call without reusing convertView, and with no parent,
        // so the row root's layout params are not applied.
        View row=layoutInflater.inflate(R.layout.row,null);

        TextView track_title=row.findViewById(R.id.track_title);
        TextView track_size=row.findViewById(R.id.track_size);
        TextView track_duration=row.findViewById(R.id.track_duration);
        ImageView soundtrack_image=row.findViewById(R.id.soundtrack_image);

        Ivaan i=ivaanList.get(position);

        track_title.setText(i.getTitle());
        track_size.setText(i.getSize());
        track_duration.setText(i.getDuration());
        // getImage must return a drawable resource id.
        soundtrack_image.setImageDrawable(mContext.getDrawable(i.getImage()));


        return row;
    }
}
