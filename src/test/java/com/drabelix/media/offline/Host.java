/*
 * Supplies the Android side for the downloader tests. It marks the network validated, runs a
 * loopback HTTP server that records every request, and runs a loop that hands each started-service
 * intent to one ExoPlayerDownloadService controller while idling the main looper. download and
 * hasState read the manager of the last downloader() call, so downloader() must come first. Tests
 * drive work with runUntil or runAWhile and must call close after each test, or static
 * DownloadService state carries into the next test.
 */
package com.drabelix.media.offline;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.facebook.react.bridge.ReactApplicationContext;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadService;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Plays Android's part in the tests: a validated network, a local HTTP server, and the download
 * service, started for each intent and destroyed once it stops itself.
 */
class Host {
  final Application app = RuntimeEnvironment.getApplication();
  /** Served files by path; a path that is missing answers 404. */
  final Map<String, byte[]> files = new ConcurrentHashMap<>();
  /**
   * Written from the server's handler thread while tests read them, hence copy-on-write lists.
   */
  final List<Headers> requests = new CopyOnWriteArrayList<>();
  final List<String> paths = new CopyOnWriteArrayList<>();
  /** The actions of the intents that reached the service. */
  final List<String> actions = new ArrayList<>();
  final HttpServer server;
  /**
   * Null whenever no service instance is live; destroyIfStopped sets it back to null.
   */
  ServiceController<ExoPlayerDownloadService> service;
  /**
   * Raised before each startCommand, so every command gets a new, increasing start id.
   */
  private int startId;
  private ExoplayerDownloader downloader;

  Host() throws IOException {
    ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    // Gives the active network a validated capability, so code that checks for a usable network
    // finds one.
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    // Port 0 lets the system pick a free port; url reads it back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      requests.add(exchange.getRequestHeaders());
      paths.add(exchange.getRequestURI().getPath());
      byte[] body = files.get(exchange.getRequestURI().getPath());
      // Length -1 sends a 404 with no body; a 200 declares the exact byte count.
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) {
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    server.start();
  }

  /** Serves /dash/a.mpd, a DASH manifest of two segments, and the segments. */
  void serveDash() {
    files.put("/dash/a.mpd", ("<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\""
        + " mediaPresentationDuration=\"PT4S\" minBufferTime=\"PT1S\"><Period>"
        + "<AdaptationSet mimeType=\"audio/mp4\" codecs=\"mp4a.40.2\">"
        + "<Representation id=\"a\" bandwidth=\"64000\"><SegmentList duration=\"2\">"
        + "<SegmentURL media=\"s1.m4s\"/><SegmentURL media=\"s2.m4s\"/></SegmentList>"
        + "</Representation></AdaptationSet></Period></MPD>").getBytes(StandardCharsets.UTF_8));
    // The segments are all zeros; the tests check only that their paths were requested.
    files.put("/dash/s1.m4s", new byte[100]);
    files.put("/dash/s2.m4s", new byte[100]);
  }

  String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /** A downloader as a React Native module makes it: over the app's ReactContext, configured. */
  ExoplayerDownloader downloader() {
    downloader = new ExoplayerDownloader(new ReactApplicationContext(app));
    // User-agent prefix "app", download folder "videos" and 3 parallel downloads, each of which
    // DownloaderTest checks.
    downloader.configure("app", "videos", 3);
    return downloader;
  }

  static HashMap<String, Object> options(String... keysAndValues) {
    HashMap<String, Object> options = new HashMap<>();
    // Reads the arguments in pairs: options("name", "Clip") gives {name=Clip}, options() an empty
    // map, and an odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      options.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return options;
  }

  Download download(String id) {
    try {
      // Null when the index holds no download with that id.
      return downloader.getDownloadManager().getDownloadIndex().getDownload(id);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  boolean hasState(String id, int state) {
    Download download = download(id);
    return download != null && download.state == state;
  }

  /** Runs the service and the main looper until done holds, about 30 s at most. */
  void runUntil(BooleanSupplier done) throws InterruptedException {
    // Each pass moves the looper clock 50 ms and sleeps 20 ms of real time, so 1500 passes allow
    // about 30 s of real sleep.
    for (int i = 0; i < 1500; i++) {
      Intent intent;
      // Delivers every intent started since the last pass, including any the service started
      // itself.
      while ((intent = shadowOf(app).getNextStartedService()) != null) {
        if (service == null) {
          // Created once from the first intent and reused until it stops itself.
          service = Robolectric.buildService(ExoPlayerDownloadService.class, intent).create();
        }
        actions.add(intent.getAction());
        service.withIntent(intent).startCommand(0, ++startId);
        // Checked after each command, so an intent that follows a self-stop reaches a fresh
        // instance.
        destroyIfStopped();
      }
      shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
      destroyIfStopped();
      if (done.getAsBoolean()) {
        return;
      }
      // Real time for the HTTP server and the manager's background threads, which the looper idle
      // does not advance.
      Thread.sleep(20);
    }
    fail("timed out");
  }

  /** Runs the service and the main looper for a few seconds of its clock. */
  void runAWhile() throws InterruptedException {
    // An array because a lambda can change only effectively final captures; done holds on the 51st
    // check, after about 2.5 s of looper time.
    int[] steps = {0};
    runUntil(() -> ++steps[0] > 50);
  }

  private void destroyIfStopped() {
    if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
      service.destroy();
      service = null;
    }
  }

  /** Ends the test's manager and forgets it, since DownloadService keeps managers statically. */
  void close() throws Exception {
    // Stopped before the manager's release.
    server.stop(0);
    if (downloader != null) {
      downloader.getDownloadManager().release();
    }
    // Reflection reaches a private static map in DownloadService; left uncleared, the next test's
    // service would keep a helper bound to this test's released manager.
    Field helpers = DownloadService.class.getDeclaredField("downloadManagerHelpers");
    helpers.setAccessible(true);
    ((Map<?, ?>) helpers.get(null)).clear();
    // The icon is static; ServiceTest sets it, so it goes back to 0 here.
    ExoPlayerDownloadService.setIcon(0);
  }
}
