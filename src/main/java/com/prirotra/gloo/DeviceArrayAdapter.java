/*
 * Adapter that shows a list of Option items in rows of the given layout, reusing a recycled row
 * when one is supplied and setting each option's name and data into two text views found by id.
 */
package com.prirotra.gloo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class DeviceArrayAdapter extends ArrayAdapter<Option> {
     private Context context;
     private int layoutResourceId;    
     private List<Option> items;
     
     public DeviceArrayAdapter(Context context,
             int layoutResourceId, List<Option> items) {
         super(context, layoutResourceId, items);
         this.context = context;
         this.layoutResourceId = layoutResourceId;
         this.items = items;
     }

     /**
      * Reads from the list held here, the same list given to the superclass.
      */
     @Override
     public Option getItem(int i)
     {
        return items.get(i);
     }

     @Override
     public View getView(int position, View convertView, ViewGroup parent) {

         // A recycled row is reused as is; a new one is inflated only when none is supplied.
         View row = convertView;

         if(row == null) {
             LayoutInflater inflater =
                 (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
             row = inflater.inflate(layoutResourceId, null);
         }

         Option item = items.get(position);

         // Each view is looked up by id, and the name and data are set only when the view exists
         // in the layout.
         if (item!= null) {
             TextView title = (TextView)row.findViewById(R.id.TextView01);
             TextView subTitle = (TextView)row.findViewById(R.id.textIPAddress);
             ImageView icon = (ImageView)row.findViewById(R.id.mycon);
             if (title != null) {
                  title.setText(item.getName());
             }
             if (subTitle != null) {
            	  subTitle.setText(item.getData());
             }

         }
         return row;
     }
}
