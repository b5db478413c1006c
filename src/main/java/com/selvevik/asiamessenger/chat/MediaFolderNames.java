/*
 * Holds folder names for stored media, each built from the localized app_name string plus a
 * suffix; an app name X gives X_Images. Values are computed at class load, which needs
 * ApplicationContext.getContext() ready.
 */
package com.selvevik.asiamessenger.chat;

import com.selvevik.asiamessenger.ApplicationContext;
import com.selvevik.asiamessenger.R;

public class MediaFolderNames
{
  public static String appName = ApplicationContext.getContext().getString(R.string.app_name);
  
  public static String imagesFolder = appName + "_Images";
  public static String videoFolder = appName + "_Video";
  public static String audioFolder = appName + "_Audio";
  public static String recorderFolder = appName + "_Recorder";
  public static String profileFolder = appName + "_Profile";
  public static String cacheFolder = appName + "_Cache";
  public static String winksFolder = appName + "_Winks";
}
