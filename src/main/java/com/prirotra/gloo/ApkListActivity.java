/*
 * Shows the user-installed applications in a list and returns the one tapped. onCreate reads all
 * installed packages, sorts them by label ignoring case, drops those flagged as system apps and
 * hands the rest to ApkAdapter. A tap stores the chosen PackageInfo in the AppData singleton and
 * closes the screen, so whoever reads AppData afterwards gets the selection.
 */
package com.prirotra.gloo;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ApkListActivity extends Activity implements AdapterView.OnItemClickListener {

   ListView apkList;
   PackageManager packageManager;

   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.apk_list_main);

      packageManager = getPackageManager();

      List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
      // Sorting comes before filtering, and the loop below keeps that order, so the shown list
      // stays alphabetical by label: "alpha" comes before "Beta" because case is ignored.
      Collections.sort(packages, new Comparator<PackageInfo>() {
         @Override
         public int compare(PackageInfo p1, PackageInfo p2) {
            return packageManager.getApplicationLabel(p1.applicationInfo).toString().compareToIgnoreCase(packageManager.getApplicationLabel(p2.applicationInfo).toString());
         }
      });

      ArrayList<PackageInfo> filteredPackages = new ArrayList<PackageInfo>();
      for (PackageInfo p:packages)
         if (!isSystemPackage(p))
            filteredPackages.add(p);

      apkList = (ListView) findViewById(R.id.applist);
      apkList.setAdapter(new ApkAdapter(this, filteredPackages, packageManager));
      apkList.setOnItemClickListener(this);
   }

   /**
    * Only the FLAG_SYSTEM bit decides, and any other application flags are ignored.
    */
   private boolean isSystemPackage(PackageInfo pkgInfo) {
      return ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
   }

   // implement setOnItemClickListener event on ListView
   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // The item comes from the adapter by position, so it is the PackageInfo shown in the tapped
      // row.
      PackageInfo selectedApp = (PackageInfo) parent.getItemAtPosition(position);
      AppData.getInstance().setPackageInfo(selectedApp);
      finish();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      return true;
   }

}
