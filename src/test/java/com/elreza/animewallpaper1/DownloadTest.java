/*
 * Exercises downloading audio into the cache, end to end, against a local HTTP server run by the
 * host. Each test serves bodies, queues URLs on the service, calls settle, and then checks several
 * things: the files on disk, item statuses, the broadcasts the host recorded, the Accept headers
 * the server received, and the shadow notification manager. A new host is built before every test
 * and closed after it, so servers, broadcasts and caches are never shared. The cancel test also
 * starts the FileDownloader service by hand, because it has to destroy it while a transfer is
 * partway through.
 */
package com.elreza.animewallpaper1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * These autoplay extra keys are written as literals. The service must read these exact strings
     * for the play activity to start once the download completes.
     */
    private static final String EXTRA_AUTOPLAY = "com.elreza.animewallpaper1.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.elreza.animewallpaper1.extra.AUTOPLAY_INTENT";
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * The size is used as the seed, so the content is repeatable: bodies of different sizes
     * differ, and bodies of equal size match.
     */
    private static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    private boolean notificationShown() {
        NotificationManager manager =
                (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Any notification at all counts as shown, so this only tells whether the download
        // notification is still present.
        return !shadowOf(manager).getAllNotifications().isEmpty();
    }

    /**
     * Returns the source URLs of the broadcasts with this action, in the order they were sent,
     * keeping duplicates.
     */
    private List<String> urlsOf(String action) {
        List<String> urls = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            if (intent.getAction().equals(action))
                urls.add(intent.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        }
        return urls;
    }

    @Test
    public void downloadsIntoTheCacheAndSavesIt() throws Exception {
        byte[] one = bytes(200_000);
        byte[] two = bytes(3_000);
        String first = host.serve("/one.mp3", AndroidHost.body("audio/mpeg", one));
        String second = host.serve("/two.ogg", AndroidHost.body("audio/ogg", two));
        PendingIntent play = PendingIntent.getActivity(host.app, 0, new Intent("play"),
                PendingIntent.FLAG_IMMUTABLE);
        // Switches to the cache named downloads. The list of cached URLs is later read back from
        // the app file with that name.
        host.service.switchCache("downloads", false);
        host.settle();

        // The first URL goes in as a raw start command carrying the autoplay extras, and the
        // second through queueDownload. The notification must be shown while either one is
        // pending.
        host.service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(FileDownloader.EXTRA_FROM_URI, first)
                .putExtra(EXTRA_AUTOPLAY, true)
                .putExtra(EXTRA_AUTOPLAY_INTENT, play), 0, 1);
        assertTrue(host.service.queueDownload(second));
        assertTrue(notificationShown());
        host.settle();

        assertArrayEquals(one, Files.readAllBytes(new File(host.service.getItemPath(first)).toPath()));
        assertArrayEquals(two, Files.readAllBytes(new File(host.service.getItemPath(second)).toPath()));
        assertEquals("two.ogg", host.service.getItemFileName(second));
        for (String url : Arrays.asList(first, second)) {
            assertTrue(host.service.isCached(url));
            assertEquals(CacheItem.CacheStatus.DOWNLOADED, host.service.getItem(url).status);
        }
        assertEquals(Arrays.asList("audio/*", "audio/*"), host.acceptHeaders);
        assertEquals(2, urlsOf(AudioCacheService.BROADCAST_DOWNLOADING).size());
        assertTrue(urlsOf(AudioCacheService.BROADCAST_DOWNLOADED).containsAll(Arrays.asList(first, second)));
        // The autoplay PendingIntent fired once the first download completed, starting the
        // activity with action play.
        assertEquals("play", shadowOf(host.app).getNextStartedActivity().getAction());
        assertFalse(notificationShown());
        String saved = new String(Files.readAllBytes(host.app.getFileStreamPath("downloads").toPath()));
        assertTrue(saved.contains(first) && saved.contains(second));
    }

    @Test
    public void refusedAnswersAreErrors() throws Exception {
        // The path ends in .mp3, but the content type is HTML. The expected message shows the type
        // without its charset parameter.
        String html = host.serve("/page.mp3", AndroidHost.body("text/html; charset=utf-8", bytes(10)));
        // This path is never served, so the server answers 404.
        String missing = html.replace("page.mp3", "missing.mp3");
        host.service.queueDownload(html);
        host.service.queueDownload(missing);
        host.settle();

        List<String> messages = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            if (intent.getAction().equals(AudioCacheService.BROADCAST_ERROR))
                messages.add(intent.getStringExtra(AudioCacheService.EXTRA_FILE) + " "
                        + intent.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        }
        assertEquals(2, messages.size());
        assertTrue(messages.contains(html + " Unacceptable MIME type text/html"));
        assertTrue(messages.contains(missing + " HTTP 404 Not Found"));
        for (String url : Arrays.asList(html, missing)) {
            assertEquals(CacheItem.CacheStatus.ERROR, host.service.getItem(url).status);
            // A rejected answer must leave no partial file behind.
            assertFalse(new File(host.service.getItemPath(url)).exists());
        }
        assertFalse(notificationShown());
    }

    @Test
    public void cachedUrlIsNotDownloadedAgain() throws Exception {
        String url = host.serve("/one.mp3", AndroidHost.body("audio/mpeg", bytes(100)));
        host.service.queueDownload(url);
        host.settle();
        // Clears the first run's broadcasts so that only the second request's broadcasts are
        // checked.
        host.broadcasts.clear();

        // Queueing a URL that is already cached still counts as accepted.
        assertTrue(host.service.queueDownload(url));
        host.settle();

        assertEquals(Arrays.asList(url), urlsOf(AudioCacheService.BROADCAST_ALREADY_IN_CACHE));
        // A cache hit marks the item READY, not DOWNLOADED.
        assertEquals(CacheItem.CacheStatus.READY, host.service.getItem(url).status);
        // A single recorded Accept header means the server was contacted only once.
        assertEquals(1, host.acceptHeaders.size());
        assertFalse(notificationShown());
    }

    @Test
    public void offlineDownloadIsRefused() throws Exception {
        ConnectivityManager connectivity =
                (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // When offline, queueDownload refuses, starts no downloader service and posts no
        // notification.
        assertFalse(host.service.queueDownload("http://127.0.0.1/one.mp3"));
        assertFalse(notificationShown());
        assertTrue(shadowOf(host.app).getNextStartedService() == null);
    }

    @Test
    public void downloadStoppedMidwayIsCancelled() throws Exception {
        CountDownLatch stopped = new CountDownLatch(1);
        // Announces 20,000 bytes but sends only half, then blocks until the latch opens, which
        // leaves the download hanging partway through.
        String url = host.serve("/long.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 20_000);
            exchange.getResponseBody().write(bytes(10_000));
            exchange.getResponseBody().flush();
            try {
                stopped.await();
                exchange.getResponseBody().write(bytes(10_000));
            } catch (InterruptedException | java.io.IOException ignore) {
            }
            exchange.close();
        });
        host.service.queueDownload(url);
        File file = new File(host.service.getItemPath(url));
        // Robolectric only records the start, so the test builds and starts the downloader from
        // the intent that queueDownload issued.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(host.app).getNextStartedService()).create().startCommand(0, 1);
        // Polls for up to about five seconds, 1,000 times 5 ms, until the first half of the body
        // has reached the file.
        for (int i = 0; i < 1000 && file.length() < 10_000; i++) Thread.sleep(5);
        // Destroys the downloader mid-transfer and then opens the latch. The server can then
        // finish writing, and the blocked read returns.
        downloader.destroy();
        stopped.countDown();
        // Waits until the downloader has stopped itself, so the cancellation is complete before
        // the item is checked.
        for (int i = 0; i < 1000 && !shadowOf(downloader.get()).isStoppedBySelf(); i++) Thread.sleep(5);
        host.settle();

        // The interrupted item must end CANCELLED, with its partial file deleted and its
        // notification removed.
        assertEquals(CacheItem.CacheStatus.CANCELLED, host.service.getItem(url).status);
        assertFalse(file.exists());
        assertFalse(notificationShown());
    }
}
