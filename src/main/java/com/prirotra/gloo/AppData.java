/*
 * Keeps one process-wide AppData, created lazily by getInstance, that carries the PackageInfo
 * picked in ApkListActivity; destroyInstance drops it, so the next getInstance starts empty.
 */
package com.prirotra.gloo;

import android.content.pm.PackageInfo;

public class AppData {
   PackageInfo packageInfo;
   static AppData instance = null;

   static AppData getInstance() {
      if (instance == null) {
         instance = new AppData();
      }
      return instance;
   }

   public PackageInfo getPackageInfo() {
      return packageInfo;
   }

   public void setPackageInfo(PackageInfo packageInfo) {
      this.packageInfo = packageInfo;
   }

   public void destroyInstance() {
      instance = null;
   }

}
