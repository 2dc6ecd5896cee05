/*
 * Feeds a list view with AppInfo entries, one row per app showing its icon and display name. The
 * list can be swapped through updateAppList, and rows are recycled through a ViewHolder kept in
 * each view's tag.
 */
package com.prirotra.gloo.launch;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prirotra.gloo.R;

import java.util.List;

public class RemoteAppListAdapter extends BaseAdapter {

    Activity context;
    List<AppInfo> appList;

    public RemoteAppListAdapter(Activity context, List<AppInfo> appList) {
        super();
        this.context = context;
        this.appList = appList;
    }

    /**
     * Only swaps the reference; the view shows the new data after notifyDataSetChanged is called.
     */
    public void updateAppList(List<AppInfo> appList) {
        this.appList = appList;
    }

    /**
     * A null list is treated as empty.
     */
    @Override
    public int getCount() {

        if (appList == null) {
            return 0;
        }

        return appList.size();
    }


    @Override
    public Object getItem(int position) {
        if (appList == null) {
            return null;
        }

        return appList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Returns the LayoutInflater object
        LayoutInflater inflater = context.getLayoutInflater();

        ViewHolder holder;

        // Inflates a row only when none is recycled; a recycled row reuses the holder stored in
        // its tag.
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.apk_list_item, null);

            holder = new ViewHolder();
            holder.apkName =  convertView.findViewById(R.id.appname);
            convertView.setTag(holder);

        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }

        AppInfo apk = (AppInfo)getItem(position);

        //fill ui element with data
        Drawable icon = apk.getIcon();
        String dispName = apk.getDispName();
        if( icon != null) {
            // setCompoundDrawables draws with the bounds it is given, so the icon is sized to 40
            // by 40 here; a null icon clears the left drawable.
            icon.setBounds(0, 0, 40, 40);
        }
        holder.apkName.setCompoundDrawables(icon, null, null, null);
        holder.apkName.setCompoundDrawablePadding(15);
        holder.apkName.setText(dispName);

        return convertView;
    }

    //create ViewHolder class to update data easily and reuse existing view
    private class ViewHolder {
        TextView apkName;
    }
}
