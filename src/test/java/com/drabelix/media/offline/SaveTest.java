package com.drabelix.media.offline;

import static org.junit.Assert.assertEquals;

import com.google.android.exoplayer2.offline.Download;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
  private final Host host = new Host();

  public SaveTest() throws Exception {}

  @After
  public void close() throws Exception {
    host.close();
  }

  @Test
  public void progressiveFileDownloadsWhole() throws Exception {
    host.files.put("/video.mp4", new byte[3000]);
    ExoplayerDownloader downloader = host.downloader();
    HashMap<String, Object> options = new HashMap<>();
    options.put("name", "Clip");
    downloader.save("clip", host.url("/video.mp4"), options);
    host.runUntil(() -> host.hasState("clip", Download.STATE_COMPLETED));
    assertEquals(3000, host.download("clip").getBytesDownloaded());
  }
}
