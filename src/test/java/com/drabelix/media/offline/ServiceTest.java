/*
 * Checks ExoPlayerDownloadService's notices and lifecycle. One completed and one failed download
 * must each post one notice with the configured icon. A download saved after the first service
 * instance stopped itself must still complete, which needs a new instance. A bare instance must
 * use a PlatformScheduler.
 */
package com.drabelix.media.offline;

import static com.drabelix.media.offline.Host.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.scheduler.PlatformScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
  private final Host host = new Host();
  private final ExoplayerDownloader downloader = host.downloader();

  public ServiceTest() throws Exception {
    host.files.put("/video.mp4", new byte[1000]);
  }

  @After
  public void close() throws Exception {
    host.close();
  }

  /** The notices with the given title, as "text icon-id". */
  private List<String> notices(String title) {
    List<String> notices = new ArrayList<>();
    NotificationManager manager = host.app.getSystemService(NotificationManager.class);
    for (Notification notice : shadowOf(manager).getAllNotifications()) {
      // String.valueOf turns a missing title into "null", which matches no title asked for,
      // instead of throwing.
      if (title.equals(String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
        // For example, a notice with big text "Clip" gives "Clip " followed by its icon's resource
        // id.
        notices.add(notice.extras.getCharSequence(Notification.EXTRA_BIG_TEXT) + " "
            + notice.getSmallIcon().getResId());
      }
    }
    return notices;
  }

  @Test
  public void noticesTellCompletedAndFailedDownloads() throws Exception {
    int icon = android.R.drawable.stat_sys_download_done;
    // The icon is static; Host.close resets it to 0 after the test.
    ExoPlayerDownloadService.setIcon(icon);
    // With no retries, the 404 for /missing.mp4 fails the download at once.
    downloader.getDownloadManager().setMinRetryCount(0);
    downloader.save("ok", host.url("/video.mp4"), options("name", "Clip"));
    downloader.save("bad", host.url("/missing.mp4"), options());
    // The index changes on the manager's thread before the service posts its notice.
    host.runUntil(
        () -> notices("Download completed").size() + notices("Download failed").size() > 1);
    assertEquals(Collections.singletonList("Clip " + icon), notices("Download completed"));
    // The bad download was saved with empty options, yet its notice reads "Video".
    assertEquals(Collections.singletonList("Video " + icon), notices("Download failed"));
  }

  @Test
  public void downloadsGoOnInALaterServiceInstance() throws Exception {
    downloader.save("first", host.url("/video.mp4"), options("name", "First"));
    // service == null means the first instance stopped itself and was destroyed, so the second
    // save must start a new one.
    host.runUntil(() -> host.hasState("first", Download.STATE_COMPLETED) && host.service == null);
    downloader.save("second", host.url("/video.mp4"), options("name", "Second"));
    host.runUntil(() -> notices("Download completed").size() > 1);
    assertEquals(2, notices("Download completed").size());
    // Built without an intent, only to inspect which scheduler it returns.
    ExoPlayerDownloadService service =
        Robolectric.buildService(ExoPlayerDownloadService.class).create().get();
    assertTrue(service.getScheduler() instanceof PlatformScheduler);
  }
}
