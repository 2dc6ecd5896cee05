/*
 * Supplies ListView rows for a list of installed packages, one TextView per package showing the
 * application label with its icon drawn to the left. The list and PackageManager come in through
 * the constructor and are kept as given. getView looks up the icon and label from the
 * PackageManager each time a row is bound, so nothing beyond the recycled row views is cached.
 */
package com.prirotra.gloo;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

// Our Customized Adapter for APK List, extends BaseAdapter 
public class ApkAdapter extends BaseAdapter {

   Activity context;
   List<PackageInfo> packageList;
   PackageManager packageManager;

// Our Customized Constructor
   public ApkAdapter(Activity context, List<PackageInfo> packageList,
           PackageManager packageManager) {
      super();
      this.context = context;
      this.packageList = packageList;
      this.packageManager = packageManager;
   }

   @Override
   public int getCount() {
      return packageList.size();
   }

   @Override
   public Object getItem(int position) {
      return packageList.get(position);
   }

   @Override
   public long getItemId(int position) {
      // Every row reports id 0, and ApkListActivity picks its item by position instead.
      return 0;
   }

// Our ViewHolder class
   private class ViewHolder {
      TextView apkName;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      LayoutInflater inflater = context.getLayoutInflater();
      // A null convertView means no recycled row is available, so the layout is inflated and its
      // TextView is stored as the view's tag; recycled rows reuse that tag and skip findViewById.
      if (convertView == null) {
         convertView = inflater.inflate(R.layout.apk_list_item, null);
         holder = new ViewHolder();
         holder.apkName = (TextView) convertView.findViewById(R.id.appname);
         convertView.setTag(holder);
      } else {
         holder = (ViewHolder) convertView.getTag();
      }

      PackageInfo packageInfo = (PackageInfo) getItem(position);
      Drawable appIcon = packageManager
           .getApplicationIcon(packageInfo.applicationInfo);
      String appName = packageManager
           .getApplicationLabel(packageInfo.applicationInfo).toString();

      // setCompoundDrawables draws the drawable at its current bounds, so without this 40 by 40
      // pixel box the icon would not appear.
      appIcon.setBounds(0, 0, 40, 40);
      holder.apkName.setCompoundDrawables(appIcon, null, null, null);
      holder.apkName.setCompoundDrawablePadding(15);
      holder.apkName.setText(appName);

      return convertView;
   }

}
