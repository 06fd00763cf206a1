/*
 * Runs as the ExoPlayer download service on Android. The service never builds its own
 * DownloadManager: it takes it from the ExoplayerDownloader registered through
 * setExoplayerDownloader, so that registration must come before the framework asks for the
 * manager. Static maps hold the options bytes, the helpers and the built requests for each
 * download; ExoplayerDownloader fills and reads them. The class keeps one static download cache
 * and builds the progress notification for the foreground state. For each download that completes
 * or fails it posts a separate notice, titled from the "name" field of the request's JSON data.
 */
package com.drabelix.media.offline;

import android.app.Notification;
import android.os.Build;

import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.PlatformScheduler;
import com.google.android.exoplayer2.ui.DownloadNotificationHelper;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.NotificationUtil;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExoPlayerDownloadService extends DownloadService {

  /**
   * Volatile, so the reference set in the constructor is seen by threads that call getInstance.
   */
  private static volatile ExoPlayerDownloadService instance;

  private static final int JOB_ID = 1;
  private static final int FOREGROUND_NOTIFICATION_ID = 1;

  /** HashMap for our DownloadOptions. */
  public static HashMap downloadOptions = new HashMap();

  /**
   * Maps each DownloadHelper to its content id, so the asynchronous prepare callback can find
   * which download it belongs to.
   */
  public static HashMap downloadHelpers = new HashMap();
  /**
   * The reverse map, from content id to DownloadHelper.
   */
  public static HashMap downloadHelpersbyId = new HashMap();
  /**
   * Keyed by the request URI string, so a later request for the same URI replaces the earlier
   * entry.
   */
  public static HashMap downloadRequests = new HashMap();

  /**
   * Stays null until getDownloadCache is first called with a non-null directory whose folder is
   * not locked.
   */
  private static Cache downloadCache = null;
  private static DownloadManager downloadManager = null;
  private static ExoplayerDownloader exoplayerDownloader = null;
  /**
   * Zero means no icon was set, and the library's default small icon is used instead.
   */
  private static int iconId = 0;

  private static final String CHANNEL_ID = "download_channel";
  /**
   * Starts one above the foreground id, so per-download notices never replace the progress
   * notification; each completed or failed download takes the next number, giving 2, 3, 4 and so
   * on.
   */
  private static int nextNotificationId = FOREGROUND_NOTIFICATION_ID + 1;

  private DownloadNotificationHelper notificationHelper;

  public ExoPlayerDownloadService() {
    super(
        FOREGROUND_NOTIFICATION_ID,
        DownloadService.DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
        CHANNEL_ID,
        com.google.android.exoplayer2.R.string.exo_download_notification_channel_name);
    // Each new service instance installs the shared cookie manager as the process-wide default. The
    // notice numbering goes on across instances.
    instance = this;
    CookieHandler currentHandler = CookieHandler.getDefault();
    if (currentHandler != DEFAULT_COOKIE_MANAGER) {
      CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
    }
  }

  /** Get the most recently created instance of this service. */
  public static ExoPlayerDownloadService getInstance() {
    return instance;
  }

  public static void setExoplayerDownloader(ExoplayerDownloader downloader) {
    exoplayerDownloader = downloader;
  }

  /**
   * Creates a new DownloadCache in the given directory unless that folder is already locked by a
   * cache, and returns the current DownloadCache.
   */
  public static Cache getDownloadCache(File directory, DatabaseProvider databaseProvider) {
    // SimpleCache locks its folder for as long as it is open. A second call for the same folder
    // finds it locked and returns the cache already built. A null directory also returns the
    // stored value, which may still be null.
    if (directory != null && !SimpleCache.isCacheFolderLocked(directory)) {
      downloadCache = new SimpleCache(directory, new NoOpCacheEvictor(), databaseProvider);
    }
    return downloadCache;
  }

  public static Cache getDownloadCache() {
    return downloadCache;
  }

  public static void setIcon(int newIcon) {
    iconId = newIcon;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Both notification builders below depend on this helper, so it has to exist before the
    // service posts any notification.
    notificationHelper = new DownloadNotificationHelper(this, CHANNEL_ID);
    CookieHandler currentHandler = CookieHandler.getDefault();
    if (currentHandler != DEFAULT_COOKIE_MANAGER) {
      CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
    }
  }

  @Override
  protected PlatformScheduler getScheduler() {
    PlatformScheduler scheduler = null;
    try {
      // PlatformScheduler relies on JobScheduler, which needs API 21 (Lollipop). On older devices
      // the method returns null, meaning no scheduler, and a RuntimeException from the constructor
      // is printed and also yields null.
      scheduler =
          Util.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new PlatformScheduler(this, JOB_ID) : null;
    } catch (RuntimeException e) {
      e.printStackTrace();
    }
    return scheduler;
  }

  @Override
  protected Notification getForegroundNotification(List<Download> downloads) {
    int iconIdToUse;
    if (iconId == 0) {
      iconIdToUse = com.google.android.exoplayer2.R.drawable.exo_notification_small_icon;
    } else {
      iconIdToUse = iconId;
    }
    return notificationHelper.buildProgressNotification(
        this, iconIdToUse, null, null, downloads);
  }

  @Override
  protected void onDownloadChanged(Download download) {
    Notification notification;
    String name = "Video";
    // The request data is the options JSON stored by ExoplayerDownloader. For example,
    // {"name":"Clip"} gives the title "Clip"; data that does not parse leaves the title "Video".
    String optionsJson = Util.fromUtf8Bytes(download.request.data);

    int iconIdToUse;
    if (iconId == 0) {
      iconIdToUse = com.google.android.exoplayer2.R.drawable.exo_notification_small_icon;
    } else {
      iconIdToUse = iconId;
    }

    try {
      JSONObject options = new JSONObject(optionsJson);
      if (options.has("name")) {
        name = options.getString("name");
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    if (download.state == Download.STATE_COMPLETED) {
      notification =
              notificationHelper.buildDownloadCompletedNotification(
                      this,
                      iconIdToUse,
                      null,
                      name);
    } else if (download.state == Download.STATE_FAILED) {
      notification =
              notificationHelper.buildDownloadFailedNotification(
                      this,
                      iconIdToUse,
                      null,
                      name);
    } else {
      // Any other state, such as queued, downloading or stopped, posts no separate notice.
      return;
    }
    NotificationUtil.setNotification(this, nextNotificationId++, notification);
  }

  @Override
  protected DownloadManager getDownloadManager() {
    // Depends on setExoplayerDownloader having been called; ExoplayerDownloader's constructor does
    // this before it starts the service.
    return exoplayerDownloader.getDownloadManager();
  }

  @Override
  public void onDestroy() {
    // The cache stays open: the DownloadManager that outlives this instance keeps writing to it.
    super.onDestroy();
  }

  /**
   * With ACCEPT_ORIGINAL_SERVER, a cookie is accepted only when its domain matches the server that
   * sent it.
   */
  private static final CookieManager DEFAULT_COOKIE_MANAGER;

  static {
    DEFAULT_COOKIE_MANAGER = new CookieManager();
    DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
  }
}
