/*
 * Manages offline media downloads for a React Native host. On construction it registers itself
 * with ExoPlayerDownloadService and starts that service, and it builds one DownloadManager on
 * first use, backed by a database index and the service's static cache. save and resume pick a
 * DownloadHelper from the content type inferred from the URI, record the id, helper and options in
 * the service's static maps, and prepare the helper asynchronously; onPrepared then looks up the
 * id and options and sends an add-download intent to the service. Pause, delete and the bulk
 * operations are also sent as service intents, and the per-id ones first reload known downloads
 * from the index to check that the id exists.
 */
package com.drabelix.media.offline;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.network.CookieJarContainer;
import com.facebook.react.modules.network.ForwardingCookieHandler;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.offline.ActionFileUpgradeUtil;
import com.google.android.exoplayer2.offline.DefaultDownloadIndex;
import com.google.android.exoplayer2.offline.DefaultDownloaderFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.DownloadIndex;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class ExoplayerDownloader implements DownloadHelper.Callback {

  private static final String TAG = "ExoplayerDownloader";

  private String downloadDir;
  private File downloadDirectory;
  private DataSource.Factory dataSourceFactory;
  private DownloadManager downloadManager;
  private DownloadIndex downloadIndex = null;
  private ExoDatabaseProvider databaseProvider;
  private String userAgent;
  /**
   * A snapshot of the download index keyed by request id. loadDownloads rebuilds it before each
   * per-id operation.
   */
  private HashMap<String, Download> downloads = new HashMap<>();
  private Context mContext = null;

  private static final String DOWNLOAD_CONTENT_DIRECTORY = "downloads";
  private static final String DOWNLOAD_ACTION_FILE = "actions";
  private static final String DOWNLOAD_TRACKER_ACTION_FILE = "tracked_actions";

  public ExoplayerDownloader(Context context) {
    mContext = context;
    // Must come before the service starts, because the service's getDownloadManager reads this
    // registration.
    ExoPlayerDownloadService.setExoplayerDownloader(this);
    startService(mContext);
  }

  public synchronized void startService(Context context) {
      try {
        // If either exception is thrown here, the start is retried as a foreground service start.
        DownloadService.start(context, ExoPlayerDownloadService.class);
      } catch (IllegalStateException | IllegalArgumentException e) {
        DownloadService.startForeground(context, ExoPlayerDownloadService.class);
      }
  }

  /**
   * Sets the directory first and the user agent second, so both are in place before this call
   * builds the manager, along with its cache and HTTP factory, if it does not exist yet.
   */
  public void configure(String userAgentId, String downloadDirectory, int maxSimultaneousDownloads) {
    getDownloadDirectory(downloadDirectory);
    userAgent = Util.getUserAgent(mContext, userAgentId);
    getDownloadManager().setMaxParallelDownloads(maxSimultaneousDownloads);
  }

  /**
   * Reads downloaded data from the cache first and falls back to DefaultDataSourceFactory. That
   * factory serves network URIs through OkHttp and also handles local URIs.
   */
  public DataSource.Factory buildDataSourceFactory() {
    DefaultDataSourceFactory upstreamFactory =
            new DefaultDataSourceFactory(mContext, buildHttpDataSourceFactory());
    return buildReadOnlyCacheDataSource(upstreamFactory, getDownloadCache());
  }

  public HttpDataSource.Factory buildHttpDataSourceFactory() {
    // Reuses React Native's shared OkHttp client and swaps its cookie jar for one that forwards to
    // React's cookie handler, so these requests share cookies with the JavaScript side. mContext
    // must be a ReactContext and the client's jar a CookieJarContainer, or a cast fails; each call
    // installs the jar again.
    OkHttpClient client = OkHttpClientProvider.getOkHttpClient();
    CookieJarContainer cookieJarContainer = ((CookieJarContainer) client.cookieJar());
    ForwardingCookieHandler cookieHandler = new ForwardingCookieHandler((ReactContext) mContext);
    JavaNetCookieJar cookieJar = new JavaNetCookieJar(cookieHandler);
    cookieJarContainer.setCookieJar(cookieJar);
    return new OkHttpDataSourceFactory(client, userAgent);
  }

  /** Returns a {@link DownloadManager}. */
  public DownloadManager getDownloadManager() {
    initDownloadManager();
    return downloadManager;
  }

  private synchronized void initDownloadManager() {
    // Synchronized with a null check, so the manager is built only once even if several threads
    // call this.
    if (downloadManager == null) {
      DefaultDownloadIndex downloadIndex = new DefaultDownloadIndex(getDatabaseProvider());
      // Moves entries from legacy action files into the new index. Entries from the tracker file
      // are added as completed, and the other file's entries as new downloads; a file that fails
      // is deleted, and an IOException is only logged.
      upgradeActionFile(
              DOWNLOAD_ACTION_FILE, downloadIndex, /* addNewDownloadsAsCompleted= */ false);
      upgradeActionFile(
              DOWNLOAD_TRACKER_ACTION_FILE, downloadIndex, /* addNewDownloadsAsCompleted= */ true);
      // Downloads write through this factory into the same cache that the playback data source
      // reads from, fetching over the OkHttp client.
      CacheDataSource.Factory cacheDataSourceFactory = new CacheDataSource.Factory().setCache(getDownloadCache()).setUpstreamDataSourceFactory(buildHttpDataSourceFactory());
      downloadManager =
              new DownloadManager(
                      mContext,
                      downloadIndex,
                      new DefaultDownloaderFactory(cacheDataSourceFactory));
      // Kept so that loadDownloads and getDownloads can query the index.
      this.downloadIndex = downloadManager.getDownloadIndex();
    }
  }

  private void upgradeActionFile(
          String fileName, DefaultDownloadIndex downloadIndex, boolean addNewDownloadsAsCompleted) {
    try {
      ActionFileUpgradeUtil.upgradeAndDelete(
              new File(getDownloadDirectory(), fileName),
              /* downloadIdProvider= */ null,
              downloadIndex,
              /* deleteOnFailure= */ true,
              addNewDownloadsAsCompleted);
    } catch (IOException e) {
      Log.e(TAG, "Failed to upgrade action file: " + fileName, e);
    }
  }

  private File getDownloadDirectory() {
    return downloadDirectory;
  }

  /**
   * Sets the directory to filesDir plus "/" plus subDirectory; for "offline" that gives the folder
   * "offline" inside the app's files directory. A null or empty argument keeps the previous value,
   * which stays null if none was ever set.
   */
  private File getDownloadDirectory(String subDirectory) {
    if (subDirectory != null && !subDirectory.isEmpty()) {
      downloadDir = subDirectory;
      downloadDirectory = mContext.getFilesDir();
      downloadDirectory = new File(downloadDirectory.getAbsolutePath() + "/" + subDirectory);
    }
    return downloadDirectory;
  }

  private DatabaseProvider getDatabaseProvider() {
    if (databaseProvider == null) {
      databaseProvider = new ExoDatabaseProvider(mContext);
    }
    return databaseProvider;
  }

  /**
   * Stores the options you want to associate with a download and prepares a DownloadHelper for it;
   * the download is started once the helper is prepared.
   * @param contentId String to identify the download.
   * @param uriString uri to download.
   * @param options HashMap of options selected by the user (name, keySetId etc.)
   * @throws IllegalStateException if the content type is not supported.
   * @throws IllegalArgumentException if contentId or uriString is null.
   */
  public void save(String contentId, String uriString, HashMap<String, Object> options) throws IllegalStateException, IllegalArgumentException {
    if (contentId == null || uriString == null) {
      throw new IllegalArgumentException("Options object (HashMap<String, Object>) needs to be provided with at least 'url' key on it.");
    }

    // The options are stored as UTF-8 JSON bytes under contentId and later become the request
    // data. onDownloadChanged reads "name" from this data, and resume reads "type".
    JSONObject optionsObject = new JSONObject(options);
    ExoPlayerDownloadService.downloadOptions.put(contentId, Util.getUtf8Bytes(optionsObject.toString()));

    // "type" is an extension that overrides content-type inference; for example "m3u8" makes the
    // URI be treated as HLS whatever its path.
    DownloadHelper helper = getDownloadHelper(contentId, uriString, options.containsKey("type") ? (String) options.get("type") : null);
    // Preparation is asynchronous, and its result arrives in onPrepared or onPrepareError.
    helper.prepare(this);
  }

  private DownloadHelper getDownloadHelper(String id, String uriString, String type) throws IllegalStateException {
    Uri uri = Uri.parse(uriString);
    // An empty type counts as no override, so the "" default in resume falls back to inferring the
    // type from the URI.
    String overrideExtension = (type == null || type.isEmpty()) ? null : type;
    @C.ContentType int contentType = Util.inferContentType(uri, overrideExtension);
    // Extension renderers are turned off, so the helper only considers the library's built-in
    // renderers when it picks tracks.
    DefaultRenderersFactory renderFactory = new DefaultRenderersFactory(mContext).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
    dataSourceFactory = buildDataSourceFactory();
    DownloadHelper helper;

    switch (contentType) {
      case C.TYPE_DASH:
        helper = DownloadHelper.forDash(mContext, uri, dataSourceFactory, renderFactory);
        break;
      case C.TYPE_HLS:
        helper = DownloadHelper.forHls(mContext, uri, dataSourceFactory, renderFactory);
        break;
      case C.TYPE_SS:
        helper = DownloadHelper.forSmoothStreaming(uri, dataSourceFactory, renderFactory);
        break;
      case C.TYPE_OTHER:
        // A progressive download has no manifest to load, so no data source factory or renderers
        // are passed.
        helper = DownloadHelper.forProgressive(mContext, uri);
        break;
      default:
        throw new IllegalStateException("Unsupported type: " + contentType);
    }

    ExoPlayerDownloadService.downloadHelpers.put(helper, id);
    ExoPlayerDownloadService.downloadHelpersbyId.put(id, helper);
    return helper;
  }

  /**
   * Returns a DownloadCursor if there is a download manager.
   */
  public DownloadCursor getDownloads() throws IOException, IllegalStateException {
    // Unlike the other operations, this does not build the manager: it throws until some earlier
    // call has created it. The caller owns the returned cursor and must close it.
    DownloadCursor downloadCursor = null;
    try {
      DownloadManager manager = downloadManager;
      if (manager == null) {
        throw new IllegalStateException("Download manager not present");
      }
      downloadIndex = manager.getDownloadIndex();
      downloadCursor = downloadIndex.getDownloads();
      if (downloadCursor == null) {
        throw new IOException("Unable to get download cursor");
      }
    } catch (IOException e) {
      if (downloadCursor != null) downloadCursor.close();
      throw e;
    }
    return downloadCursor;
  }

  public void pause(String id)
  {
    loadDownloads();
    if (
            downloads.get(id) == null
    ) {
      throw new IllegalStateException("Download not found");
    }

    // Any non-zero stop reason stops this download until the reason is cleared; the value 1 is
    // used here. No foreground start is requested.
    DownloadService.sendSetStopReason(
            mContext,
            ExoPlayerDownloadService.class,
            id,
            1,
            false
    );
  }

  public void resume(String id) {
    loadDownloads();
    Download download = downloads.get(id);
    if (download == null) {
      throw new IllegalStateException("Download not found");
    }

    // If the stored data has no "type" or is not JSON, the value stays "" and the type is inferred
    // from the URI.
    String type = "";
    try {
      JSONObject optionsObject = new JSONObject(Util.fromUtf8Bytes(download.request.data));
      type = optionsObject.getString("type");
    } catch (JSONException ex) {}

    // The stored data is put back under the id, so that startDownload finds it when the helper is
    // prepared.
    ExoPlayerDownloadService.downloadOptions.put(id, download.request.data);
    // A new request is built from the stored URI and data under the same id and sent to the
    // service as an add.
    DownloadHelper helper = getDownloadHelper(id, download.request.uri.toString(), type);
    helper.prepare(this);
  }

  public void delete(String id) {
    loadDownloads();
    Download download = downloads.get(id);
    if (download == null) {
      throw new IllegalStateException("Download not found");
    }

    DownloadService.sendRemoveDownload(
            mContext,
            ExoPlayerDownloadService.class,
            download.request.id,
            false
    );
  }

  public void pauseAll() {
    // Builds the manager, if it does not exist yet, before the intent is sent; the same applies in
    // resumeAll and removeAll.
    getDownloadManager();
    DownloadService.sendPauseDownloads(
            mContext,
            ExoPlayerDownloadService.class,
            false
    );
  }

  public void resumeAll() {
    getDownloadManager();
    DownloadService.sendResumeDownloads(
            mContext,
            ExoPlayerDownloadService.class,
            false
    );
  }

  public void removeAll() {
    getDownloadManager();
    DownloadService.sendRemoveAllDownloads(
            mContext,
            ExoPlayerDownloadService.class,
            false
    );
  }

  private void loadDownloads() {
    getDownloadManager();
    // Cleared first, so downloads that have been removed do not linger. On an IOException the
    // failure is only logged and the map may be partly filled.
    downloads.clear();
    if (downloadIndex != null) {
      try (DownloadCursor downloadCursor = downloadIndex.getDownloads()) {
        while (downloadCursor.moveToNext()) {
          Download download = downloadCursor.getDownload();
          downloads.put(download.request.id, download);
        }
      } catch (IOException e) {
        Log.w(TAG, "Failed to query downloads", e);
      }
    }
  }

  private void startDownload(DownloadHelper helper) {
    String id = (String) ExoPlayerDownloadService.downloadHelpers.get(helper);
    // The options may be null if none were stored for this id, and buildDownloadRequest then falls
    // back to a default.
    startDownload(buildDownloadRequest(id, helper, (byte[]) ExoPlayerDownloadService.downloadOptions.get(id)));
  }

  private void startDownload(DownloadRequest request) {
    DownloadService.sendAddDownload(
            mContext,
            ExoPlayerDownloadService.class,
            request,
            /* foreground= */ false);
  }

  private DownloadRequest buildDownloadRequest(String id, DownloadHelper helper, byte[] options) {
    DownloadRequest downloadRequest = helper.getDownloadRequest(
            id,
            options != null ? options : Util.getUtf8Bytes("{name: \"Video\"}")
    );
    ExoPlayerDownloadService.downloadRequests.put(downloadRequest.uri.toString(), downloadRequest);
    return downloadRequest;
  }

  protected synchronized Cache getDownloadCache() {
    // The first call with a set directory creates the cache. Later calls find its folder locked
    // and get the same instance back.
    return ExoPlayerDownloadService.getDownloadCache(getDownloadDirectory(), getDatabaseProvider());
  }

  // DownloadHelper.Callback implementation.
  @Override
  public void onPrepared(DownloadHelper helper) {
    startDownload(helper);
    // The helper is released once its request has been sent. Its entries in the static maps
    // remain.
    helper.release();
  }

  @Override
  public void onPrepareError(DownloadHelper helper, IOException e) {
    // Shows the fixed text "downloadStartError" and logs the exception.
    Toast.makeText(
            mContext.getApplicationContext(), "downloadStartError", Toast.LENGTH_LONG)
            .show();
    Log.e(TAG, "Failed to start download", e);
    helper.release();
  }

  /** Releases the helpers that may still be preparing, so that no download starts from them. */
  public void release() {
    for (Object helper : ExoPlayerDownloadService.downloadHelpers.keySet()) {
      ((DownloadHelper) helper).release();
    }
    // Only the two helper maps are cleared; the stored options and requests are kept.
    ExoPlayerDownloadService.downloadHelpers.clear();
    ExoPlayerDownloadService.downloadHelpersbyId.clear();
  }

  /**
   * Creates a CacheDataSourceFactory for downloaded data.
   *
   * <p>Cached data is read through a {@link FileDataSourceFactory} and nothing is written back to
   * the cache; data that is not in the cache is read through {@code upstreamFactory}.
   *
   * @param upstreamFactory A {@link DataSource.Factory} that creates {@link DataSource}s to read data
   *     if the data is not in the cache.
   * @param downloadCache The {@link Cache} holding the downloaded content.
   * @return A {@link CacheDataSourceFactory} that reads from {@code downloadCache}.
   */
  protected static CacheDataSourceFactory buildReadOnlyCacheDataSource(final DataSource.Factory upstreamFactory, Cache downloadCache) {
      // FLAG_IGNORE_CACHE_ON_ERROR makes a read that hits a cache error continue from
      // upstreamFactory instead of failing.
      return new CacheDataSourceFactory(
              downloadCache,
              upstreamFactory,
              new FileDataSourceFactory(),
              /* cacheWriteDataSinkFactory= */ null,
              CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR,
              /* eventListener= */ null
      );
  }
}
