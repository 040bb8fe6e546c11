/*
 * Tests MediaDownloader with files already on disk and with real downloads. A local HttpServer
 * serves a fixed 20000-byte body, and NativeHttpClient.download is called directly with a
 * DownloadTask while the downloaders wait in DownloadRegistry. Every completion lands in results,
 * so each test compares that list in arrival order.
 */
package cn.zensaro.biz.download;

import com.qiniu.util.Crc32;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.callback.ProgressUpdateCallback;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.zensaro.Host;
import cn.zensaro.biz.JMessageGlobals;
import cn.zensaro.biz.model.InternalMessage;
import cn.zensaro.biz.util.CallbackRegistry;
import cn.zensaro.common.utils.PathBuilder;
import cn.zensaro.network.nativehttp.request.NativeHttpClient;
import cn.zensaro.stubs.MessagingServiceStub;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MediaDownloaderTest {

    /**
     * All zero bytes; only the body's length and checksum matter.
     */
    private static final byte[] media = new byte[20000];
    private MessagingServiceStub stub;
    private HttpServer mediaServer;
    private final AtomicInteger mediaRequests = new AtomicInteger();
    /**
     * A single-chat message with user2 in app; its target fields match the folders the tests
     * build.
     */
    private final InternalMessage message = new InternalMessage(ConversationType.single, "user2", "app", null, "user2", "app",
            "", 1, 0);
    /**
     * Synchronized so the callback may add to it from any thread.
     */
    private final List<Object> results = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        // Logs in user 1 and clears Host's event list before each test.
        stub = Host.start();
        // Port 0 picks a free loopback port; mediaUrl reads it back.
        mediaServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mediaServer.createContext("/", exchange -> {
            mediaRequests.incrementAndGet();
            // Declares the exact length, so the client sees a content length of 20000 rather than
            // -1.
            exchange.sendResponseHeaders(200, media.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(media);
            }
        });
        mediaServer.start();
    }

    @After
    public void tearDown() {
        // A stop delay of 0 closes the server at once.
        mediaServer.stop(0);
        stub.stop();
    }

    private String mediaUrl() {
        // Any path is served, since the handler sits on the root context.
        return "http://" + mediaServer.getAddress().getHostString() + ":" + mediaServer.getAddress().getPort() + "/media";
    }

    /** Adds the response code, and the file when there is one, to results. */
    private DownloadCompletionCallback callback() {
        return new DownloadCompletionCallback(false) {
            @Override
            public void onComplete(int responseCode, String responseMessage, File file) {
                // A bare code when there is no file, else a two-element list of code and file.
                results.add(file == null ? responseCode : Arrays.asList(responseCode, file));
            }
        };
    }

    /**
     * Writes the media into the given folder, creating the folder first.
     */
    private File onDisk(String dir, String name) throws Exception {
        File file = PathBuilder.buildFile(dir, name);
        Files.write(file.toPath(), media);
        return file;
    }

    @Test
    public void mediaOnDiskComesBackAtOnce() throws Exception {
        // User "1" is the user Host.start logs in; the other parts match message's fields.
        String[] dir = {"1", "single", "user2", "app"};
        File thumbnail = onDisk(PathBuilder.getThumbnailDir(JMessageGlobals.appContext, dir[0], dir[1], dir[2], dir[3]), "t1");
        File image = onDisk(PathBuilder.getImageDir(JMessageGlobals.appContext, dir[0], dir[1], dir[2], dir[3]), "i1");
        File voice = onDisk(PathBuilder.getVoiceDir(JMessageGlobals.appContext, dir[0], dir[1], dir[2], dir[3]), "v1");
        File file = onDisk(PathBuilder.getFileDir(JMessageGlobals.appContext, dir[0], dir[1], dir[2], dir[3]), "f1");

        // Each key's last segment names a file written above, so all four calls complete
        // synchronously, with 0 and that file, in call order.
        new MediaDownloader().downloadThumbnail(message, 400, 300, "qiniu://media/t1", callback(), false);
        new MediaDownloader().downloadImage(message, "qiniu://media/i1", null, callback());
        new MediaDownloader().downloadVoice(message, "qiniu://media/v1", callback(), false);
        new MediaDownloader().downloadFile(message, "qiniu://media/f1", null, callback());

        assertEquals(Arrays.asList(Arrays.asList(0, thumbnail), Arrays.asList(0, image), Arrays.asList(0, voice),
                Arrays.asList(0, file)), results);
    }

    @Test
    public void noMessageOrNoSchemeMatchIsAnError() {
        // First a null message, then a real message whose media is not on disk.
        new MediaDownloader().downloadImage(null, "qiniu://media/i2", null, callback());
        // A media not on disk: its key's scheme is matched against hidden strings, so none matches.
        new MediaDownloader().downloadImage(message, "qiniu://media/i2", null, callback());

        assertEquals(Arrays.asList(871101, 871101), results);
    }

    @Test
    public void checkedDownloadTellsEveryWaitingDownloaderAndTheProgress() throws Exception {
        MediaDownloader.FileChecksum checksum = new MediaDownloader.FileChecksum();
        // The CRC32 of the served body, so the downloaded file passes the check.
        checksum.crc32 = Crc32.bytes(media);
        MediaDownloader first = new MediaDownloader();
        MediaDownloader second = new MediaDownloader();
        first.downloadFile(message, "qiniu://media/f3", checksum, callback());
        second.downloadFile(message, "qiniu://media/f3", checksum, callback());
        // Neither call finds f3 on disk, and each returns 871101 at once.
        assertEquals(Arrays.asList(871101, 871101), results);
        // As while a download runs: both wait for it.
        DownloadRegistry.getInstance().addDownloader(message, "qiniu://media/f3", false, first);
        DownloadRegistry.getInstance().addDownloader(message, "qiniu://media/f3", false, second);
        final CountDownLatch done = new CountDownLatch(1);
        // Keyed by user2, app and 0; the latch opens once a progress of exactly 1.0 arrives.
        CallbackRegistry.addProgressCallback("user2", "app", 0, new ProgressUpdateCallback(false) {
            @Override
            public void onProgressUpdate(double percent) {
                if (percent == 1.0) {
                    done.countDown();
                }
            }
        });

        File target = new File(JMessageGlobals.appContext.getCacheDir(), "f3");
        // A DownloadTask bound to first, with a canceller that never cancels; download blocks
        // until the whole body is read.
        NativeHttpClient.download(mediaUrl(), first.new DownloadTask(target, () -> false, message, checksum,
                "qiniu://media/f3"));

        assertTrue(done.await(5, TimeUnit.SECONDS));
        // One request served both waiting downloaders.
        assertEquals(1, mediaRequests.get());
        // The checksum matched; the temporary file's suffix is a hidden string, so it is the target itself
        // and the move into place fails.
        assertEquals(Arrays.asList(871101, 871101, 871404, 871404), results);
    }

    @Test
    public void checksumMismatchIsRetriedThreeTimes() throws Exception {
        MediaDownloader.FileChecksum checksum = new MediaDownloader.FileChecksum();
        // An etag that does not match the served file forces a mismatch.
        checksum.etag = "other";
        MediaDownloader downloader = new MediaDownloader();
        downloader.downloadImage(message, "qiniu://media/i4", checksum, callback());
        DownloadRegistry.getInstance().addDownloader(message, "qiniu://media/i4", false, downloader);
        long start = System.currentTimeMillis();

        // Blocks the test thread through every retry; the elapsed time is measured around the
        // whole call.
        NativeHttpClient.download(mediaUrl(), downloader.new DownloadTask(
                new File(JMessageGlobals.appContext.getCacheDir(), "i4"), () -> false, message, checksum,
                "qiniu://media/i4"));

        assertTrue(System.currentTimeMillis() - start >= 14000);
        // Only one downloader waits, so a single completion follows the first 871101.
        assertEquals(Arrays.asList(871101, 871404), results);
    }

    @Test
    public void cancelledDownloadEndsCancelled() {
        MediaDownloader downloader = new MediaDownloader();
        downloader.downloadVoice(message, "qiniu://media/v5", callback(), false);
        DownloadRegistry.getInstance().addDownloader(message, "qiniu://media/v5", false, downloader);

        // The canceller answers true from the start, so download stops before connecting and the
        // server gets no request.
        NativeHttpClient.download(mediaUrl(), downloader.new DownloadTask(
                new File(JMessageGlobals.appContext.getCacheDir(), "v5"), () -> true, message, null,
                "qiniu://media/v5"));

        // The one waiting downloader is told 871327 after its earlier 871101.
        assertEquals(Arrays.asList(871101, 871327), results);
    }
}
