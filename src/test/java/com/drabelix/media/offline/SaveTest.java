/*
 * Checks that save fetches each supported kind of media in full from the local server: a
 * progressive file, DASH, HLS and SmoothStreaming. Each case waits for the completed state, then
 * checks the recorded request paths for every segment. It also covers refused arguments and the
 * toast shown when a manifest is missing.
 */
package com.drabelix.media.offline;

import static com.drabelix.media.offline.Host.options;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.util.Util;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
  private final Host host = new Host();
  /**
   * Initialized after host, so the server is running before the downloader is made; each test gets
   * a fresh pair.
   */
  private final ExoplayerDownloader downloader = host.downloader();

  public SaveTest() throws Exception {}

  @After
  public void close() throws Exception {
    host.close();
  }

  private void saveAndComplete(String id, String path, String type, String... segments)
      throws Exception {
    // Without a type the options carry name=id; with one they carry only the type, which the
    // SmoothStreaming case passes for its extensionless path.
    downloader.save(id, host.url(path), type == null ? options("name", id) : options("type", type));
    host.runUntil(() -> host.hasState(id, Download.STATE_COMPLETED));
    for (String segment : segments) {
      // The segment is the assertion message, so a failure names the path that was never
      // requested.
      assertTrue(segment, host.paths.contains(segment));
    }
  }

  @Test
  public void progressiveFileDownloadsWholeWithItsOptions() throws Exception {
    host.files.put("/video.mp4", new byte[3000]);
    saveAndComplete("clip", "/video.mp4", null);
    Download download = host.download("clip");
    assertEquals(3000, download.getBytesDownloaded());
    // request.data holds the options as JSON, where name is the id "clip" that saveAndComplete
    // passed.
    assertEquals("clip", new JSONObject(Util.fromUtf8Bytes(download.request.data)).get("name"));
  }

  @Test
  public void dashDownloadsItsSegments() throws Exception {
    host.serveDash();
    saveAndComplete("dash", "/dash/a.mpd", null, "/dash/s1.m4s", "/dash/s2.m4s");
  }

  @Test
  public void hlsDownloadsItsSegments() throws Exception {
    // One audio variant whose playlist URI, audio.m3u8, resolves against /hls/ to /hls/audio.m3u8.
    host.files.put("/hls/master.m3u8", ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=64000,"
        + "CODECS=\"mp4a.40.2\"\naudio.m3u8\n").getBytes(UTF_8));
    host.files.put("/hls/audio.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-VERSION:3\n"
        + "#EXTINF:1.0,\na1.aac\n#EXTINF:1.0,\na2.aac\n#EXT-X-ENDLIST\n").getBytes(UTF_8));
    // Ten ADTS frames of AAC LC, 44.1 kHz stereo, each a 7-byte header and 10 empty bytes.
    ByteArrayOutputStream adts = new ByteArrayOutputStream();
    for (int i = 0; i < 10; i++) {
      adts.write(new byte[] {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x80, 0x02, 0x3F, (byte) 0xFC});
      adts.write(new byte[10]);
    }
    // Both segments get identical bytes.
    host.files.put("/hls/a1.aac", adts.toByteArray());
    host.files.put("/hls/a2.aac", adts.toByteArray());
    saveAndComplete("hls", "/hls/master.m3u8", null, "/hls/a1.aac", "/hls/a2.aac");
  }

  @Test
  public void smoothStreamingDownloadsItsChunks() throws Exception {
    // The Url template fills {bitrate} with 100000 and {start time} with each chunk's start: 0,
    // then 0 + 20000000. Against /ss/ these give the two paths below.
    host.files.put("/ss/Manifest", ("<SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\""
        + " Duration=\"40000000\"><StreamIndex Type=\"video\" Chunks=\"2\" QualityLevels=\"1\""
        + " Url=\"q/{bitrate}/{start time}\"><QualityLevel Index=\"0\" Bitrate=\"100000\""
        + " FourCC=\"H264\" MaxWidth=\"320\" MaxHeight=\"240\" CodecPrivateData=\"\"/>"
        + "<c d=\"20000000\"/><c d=\"20000000\"/></StreamIndex></SmoothStreamingMedia>")
        .getBytes(UTF_8));
    host.files.put("/ss/q/100000/0", new byte[100]);
    host.files.put("/ss/q/100000/20000000", new byte[100]);
    saveAndComplete("ss", "/ss/Manifest", "ism", "/ss/q/100000/0", "/ss/q/100000/20000000");
  }

  @Test
  public void badRequestsAreRefused() throws Exception {
    // A null id or a null URI is refused with IllegalArgumentException before any request.
    assertThrows(IllegalArgumentException.class, () -> downloader.save(null, "x.mp4", options()));
    assertThrows(IllegalArgumentException.class, () -> downloader.save("id", null, options()));
    // An rtsp URI fails as an unsupported type instead of an argument error.
    IllegalStateException unsupported = assertThrows(IllegalStateException.class,
        () -> downloader.save("id", "rtsp://127.0.0.1/live", options()));
    assertTrue(unsupported.getMessage().startsWith("Unsupported type"));
  }

  @Test
  public void missingManifestShowsStartError() throws Exception {
    // /gone.mpd is not in files, so the server answers 404.
    downloader.save("gone", host.url("/gone.mpd"), options());
    // Waits for the latest toast to read downloadStartError; runUntil fails the test if it never
    // does.
    host.runUntil(() -> "downloadStartError".equals(ShadowToast.getTextOfLatestToast()));
  }
}
