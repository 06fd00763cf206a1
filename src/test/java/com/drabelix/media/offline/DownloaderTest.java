/*
 * Tests ExoplayerDownloader against Host's local server and service loop: configuration, listing,
 * pausing, resuming and deleting one download or all, offline playback from the cache, forwarding
 * of cookies and user agent, and release while a download is still preparing. Most tests begin
 * with saved, which saves /video.mp4 and drives the host until the index marks it completed. close
 * runs after each test and clears the server and the static manager state.
 */
package com.drabelix.media.offline;

import static com.drabelix.media.offline.Host.options;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.facebook.react.bridge.ReactApplicationContext;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
  private final Host host = new Host();
  /**
   * Filled with sevens in the constructor, so a cache read that returned zeros would fail the
   * comparison.
   */
  private final byte[] video = new byte[2000];

  public DownloaderTest() throws Exception {
    Arrays.fill(video, (byte) 7);
    host.files.put("/video.mp4", video);
  }

  @After
  public void close() throws Exception {
    host.close();
  }

  /**
   * Returns only once the index holds id as completed; runUntil fails the test if that takes too
   * long.
   */
  private ExoplayerDownloader saved(String id) throws Exception {
    ExoplayerDownloader downloader = host.downloader();
    downloader.save(id, host.url("/video.mp4"), options("name", "Clip"));
    host.runUntil(() -> host.hasState(id, Download.STATE_COMPLETED));
    return downloader;
  }

  @Test
  public void createAndConfigure() throws Exception {
    ExoplayerDownloader downloader = host.downloader();
    // Peeks rather than takes, so the init intent stays queued for a later runUntil to deliver.
    assertEquals(DownloadService.ACTION_INIT, shadowOf(host.app).peekNextStartedService().getAction());
    assertTrue(new File(host.app.getFilesDir(), "videos").isDirectory());
    // The 3 is the last argument Host.downloader passes to configure.
    assertEquals(3, downloader.getDownloadManager().getMaxParallelDownloads());
  }

  @Test
  public void listsSavedDownloads() throws Exception {
    // Built without configure, so it has no manager and getDownloads must refuse.
    ExoplayerDownloader unconfigured = new ExoplayerDownloader(new ReactApplicationContext(host.app));
    IllegalStateException e = assertThrows(IllegalStateException.class, unconfigured::getDownloads);
    assertEquals("Download manager not present", e.getMessage());
    // try-with-resources closes the cursor, even when an assertion fails.
    try (DownloadCursor cursor = saved("clip").getDownloads()) {
      assertTrue(cursor.moveToNext());
      assertEquals("clip", cursor.getDownload().request.id);
    }
  }

  @Test
  public void pauseResumeAndDeleteOne() throws Exception {
    ExoplayerDownloader downloader = saved("clip");
    // Kept so the check after resume can show that pause and resume leave the saved options in
    // request.data unchanged.
    byte[] data = host.download("clip").request.data;
    downloader.pause("clip");
    // The test expects a paused download to carry stop reason 1.
    host.runUntil(() -> host.download("clip").stopReason == 1);
    downloader.resume("clip");
    host.runUntil(() -> host.download("clip").stopReason == Download.STOP_REASON_NONE
        && host.hasState("clip", Download.STATE_COMPLETED));
    assertArrayEquals(data, host.download("clip").request.data);
    downloader.delete("clip");
    host.runUntil(() -> host.download("clip") == null);
    // After the delete, an id that was never saved gives this message.
    IllegalStateException e = assertThrows(IllegalStateException.class, () -> downloader.pause("x"));
    assertEquals("Download not found", e.getMessage());
  }

  @Test
  public void pauseResumeAndRemoveAll() throws Exception {
    ExoplayerDownloader downloader = saved("clip");
    DownloadManager manager = downloader.getDownloadManager();
    downloader.pauseAll();
    // pauseAll is checked through the manager-wide paused flag, not through per-download stop
    // reasons.
    host.runUntil(manager::getDownloadsPaused);
    downloader.resumeAll();
    host.runUntil(() -> !manager.getDownloadsPaused());
    downloader.removeAll();
    host.runUntil(() -> host.download("clip") == null);
  }

  @Test
  public void playsOfflineFromTheCache() throws Exception {
    ExoplayerDownloader downloader = saved("clip");
    // With the server stopped, every byte read below must come from the cache.
    host.server.stop(0);
    DataSource source = downloader.buildDataSourceFactory().createDataSource();
    source.open(new DataSpec(Uri.parse(host.url("/video.mp4"))));
    assertArrayEquals(video, Util.readToEnd(source));
  }

  @Test
  public void sendsTheAppsCookiesAndUserAgent() throws Exception {
    // Set on the server's root URL in the app's WebView cookie store; the first recorded request
    // must carry it.
    android.webkit.CookieManager.getInstance().setCookie(host.url("/"), "session=abc");
    saved("clip");
    assertEquals("session=abc", host.requests.get(0).getFirst("Cookie"));
    // The "app/" prefix follows the first argument Host.downloader gives configure.
    assertTrue(host.requests.get(0).getFirst("User-Agent").startsWith("app/"));
  }

  @Test
  public void releaseStopsDownloadsStillPreparing() throws Exception {
    host.serveDash();
    ExoplayerDownloader downloader = host.downloader();
    downloader.save("dash", host.url("/dash/a.mpd"), options());
    // Released straight after save, while the DASH manifest may still be loading.
    downloader.release();
    host.runAWhile();
    // Neither an add-download intent nor an index entry may follow a release.
    assertFalse(host.actions.contains(DownloadService.ACTION_ADD_DOWNLOAD));
    assertNull(host.download("dash"));
  }
}
