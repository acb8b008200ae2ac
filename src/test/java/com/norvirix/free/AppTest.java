/*
 * Base class for the Robolectric tests. Before each test it starts a local HTTP server that serves
 * a JPEG, a small video body and generated post pages. After each test it stops the server, clears
 * Service.service and removes the fake external storage if a test created it. Helpers set up state
 * (store, main, copy, offline, sdcard), run the main looper (idle, waitFor, settle) and search
 * views (row, find). Two shadows stand in for DownloadManager and its Request: enqueue copies the
 * file straight away, then completions are broadcast on the main looper, one per turn.
 */
package com.norvirix.free;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.norvirix.free.model.ItemSave;
import com.norvirix.free.realm.RController;
import com.norvirix.free.service.Service;
import com.norvirix.free.tinydb.TinyDB;
import com.norvirix.free.ui.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import io.realm.Realm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests: post pages, a picture and a video served on 127.0.0.1, and
 * Android's download service, which Robolectric lacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.Downloads.class, AppTest.DownloadRequest.class})
public abstract class AppTest {
    protected Application app;
    protected HttpServer server;
    // sdcard sets this, so stopHost deletes the /sdcard tree only in tests that created it.
    private boolean usesSdcard;

    @Before
    public void host() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // A new process: FileProvider's roots are read again for this test's folders.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        byte[] jpeg = jpeg();
        // Port 0 lets the system choose a free port. url reads the port back, so tests must build
        // every link through url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            // Checks run in this order: paths starting with /img get the JPEG, those starting with
            // /video get the bytes of "video", and any other path containing /p/ gets a generated
            // page. That includes a /share link whose query holds a post URL. All other paths get
            // a 404.
            byte[] body = path.startsWith("/img") ? jpeg
                    : path.startsWith("/video") ? "video".getBytes(StandardCharsets.UTF_8)
                    : path.contains("/p/") ? page(path).getBytes(StandardCharsets.UTF_8) : null;
            // A length of -1 tells HttpServer that no body follows; otherwise the exact byte count
            // is declared.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body == null ? new byte[0] : body);
            }
        });
        server.start();
    }

    @After
    public void stopHost() throws IOException {
        server.stop(0);
        // Resets the static Service.service field so the next test starts with it null.
        Service.service = null;
        if (usesSdcard) {
            try (Stream<Path> files = Files.walk(Paths.get("/sdcard/NorviRix"))) {
                // Reverse order visits children before their folder, so each folder is already
                // empty when its turn comes.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
            // File.delete succeeds only on an empty folder, so /sdcard itself goes only once
            // nothing else is left in it.
            new File("/sdcard").delete();
        }
    }

    /** Android's external storage, /sdcard, which holds the app's folder. */
    protected void sdcard() {
        usesSdcard = true;
        // Mounting the storage and pointing it at /sdcard makes
        // Environment.getExternalStorageDirectory return that path for UtilsMethod.saveImage and
        // the DownloadRequest shadow.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
        // The app's folder exists before the screen under test lists it.
        new File("/sdcard/NorviRix").mkdirs();
    }

    protected static byte[] jpeg() throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 8×8 RGB image is enough to give bytes that decode as a JPEG.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        return jpeg.toByteArray();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list's row at position, bound and laid out. */
    protected static View row(RecyclerView list, int position) {
        // RecyclerView binds only rows it has laid out. Scrolling and then running the looper
        // makes sure the holder exists, since otherwise findViewHolderForAdapterPosition returns
        // null.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    // Depth-first search: the view itself if it matches, otherwise the first match among its
    // descendants in child order, or null.
    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * A post page as Instagram serves it: a video post when the link's id starts with V, one whose
     * data holds no post when it starts with E. The login page holds no data.
     */
    private String page(String path) {
        if (path.startsWith("/accounts/login")) {
            return "<html><body>Log in</body></html>";
        }
        // The checks look for /p/V and /p/E. For example, /p/V9 gives a video page with owner ana,
        // while an id starting with E gives data holding only config, from which no post can be
        // read.
        boolean video = path.contains("/p/V");
        String data = path.contains("/p/E") ? "{\"config\":{}}" : "{\"entry_data\":"
                + "{\"PostPage\":[{\"graphql\":{\"shortcode_media\":{\"owner\":{\"username\":\"ana\","
                + "\"profile_pic_url\":\"" + url("/img-ana.jpg") + "\"}}}}]}}";
        // The page carries og:image, an og:video meta for video ids, and the _sharedData script.
        // Every URL in it points back at this server.
        return "<html><head><meta property=\"og:image\" content=\"" + url("/img.jpg") + "\">"
                + (video ? "<meta property=\"og:video\" content=\"" + url("/video.mp4") + "\">" : "")
                + "</head><body><script type=\"text/javascript\">window._sharedData = " + data + ";</script></body></html>";
    }

    protected ItemSave store(String id, String linkVideo, String path) {
        Realm realm = RController.with(app).getRealm();
        // copyToRealm needs an open transaction. The managed object it returns stays live, so
        // tests can watch fields such as pathImage change.
        realm.beginTransaction();
        // Every stored post has owner ana, the local picture and a fixed time. An empty linkVideo
        // marks a picture post, and path holds the saved file, empty if nothing has been saved
        // yet.
        ItemSave itemSave = realm.copyToRealm(new ItemSave(id, url("/img-ana.jpg"), "ana",
                "https://www.instagram.com/p/" + id + "/", url("/img.jpg"), linkVideo, path, "2026/12/17 10:00:00"));
        realm.commitTransaction();
        return itemSave;
    }

    /** The main screen after its first launch, so the guide does not open on top. */
    protected MainActivity main() {
        // Without this flag, the first launch starts HuongDanActivity, as
        // guideOpensOnTheFirstLaunchOnly shows.
        new TinyDB(app).putBoolean("is_first_use", true);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected void copy(String text) {
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("link", text));
    }

    protected void offline() {
        // With no active network, ConnectivityReceiver.isConnected returns false.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /** Runs the main looper, where Volley, Glide and broadcasts deliver, until done holds. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Ten-second limit; if done still does not hold, the final assert fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Fetches finish on other threads and post their results, so the loop sleeps between
            // looper runs to give them time to arrive.
            idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Runs the main looper for half a second, time enough for a local fetch that should not come. */
    protected static void settle() throws InterruptedException {
        // 25 rounds of 20 ms make about half a second.
        for (int i = 0; i < 25; i++) {
            idle();
            Thread.sleep(20);
        }
    }

    /** Android's download service: fetches the URI into the destination and says it is done. */
    @Implements(DownloadManager.class)
    public static class Downloads {
        /** The downloads that Android still holds; one that the user cancels is gone. */
        static final Map<Long, Object[]> rows = new HashMap<>();
        private static final List<Intent> done = new ArrayList<>();

        @Implementation
        protected long enqueue(DownloadManager.Request request) {
            // Ids count up from 1 as rows grows, so each enqueue gets a new key.
            long id = rows.size() + 1;
            // Reads the Request's hidden fields by reflection: the destination URI set through
            // setDestinationInExternalPublicDir, and the source URI.
            File file = new File(ReflectionHelpers.<Uri>getField(request, "mDestinationUri").getPath());
            int status = DownloadManager.STATUS_SUCCESSFUL;
            // The copy runs on the calling thread, so the file is complete before enqueue returns.
            // A failed fetch, such as a 404 from the server, is recorded as STATUS_FAILED.
            try (InputStream in = new URL(ReflectionHelpers.getField(request, "mUri").toString()).openStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                status = DownloadManager.STATUS_FAILED;
            }
            rows.put(id, new Object[]{status, file.getPath()});
            done.add(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            // Only the first pending completion posts tell. While more remain, tell posts itself
            // again, so broadcasts go out in enqueue order, one per looper turn.
            if (done.size() == 1) {
                new Handler(Looper.getMainLooper()).post(Downloads::tell);
            }
            return id;
        }

        /** Says that a download is done; the next one is told after the app has heard of this one. */
        private static void tell() {
            RuntimeEnvironment.getApplication().sendBroadcast(done.remove(0));
            if (!done.isEmpty()) {
                new Handler(Looper.getMainLooper()).post(Downloads::tell);
            }
        }

        @Resetter
        public static void reset() {
            // Robolectric calls this between tests to drop completions that were never delivered.
            done.clear();
        }

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_LOCAL_FILENAME});
            // Only the first id in the query is looked up. An id that is not in rows gives an
            // empty cursor, with no row.
            Object[] row = rows.get(ReflectionHelpers.<long[]>getField(query, "mIds")[0]);
            if (row != null) {
                cursor.addRow(row);
            }
            return cursor;
        }
    }

    /** Android's Request for an app with legacy storage: any folder under external storage. */
    @Implements(DownloadManager.Request.class)
    public static class DownloadRequest {
        @RealObject
        private DownloadManager.Request request;

        @Implementation
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            // Joins external storage, dirType and subPath, creates the folders, and stores the
            // result as a file URI that enqueue later reads back.
            File folder = new File(Environment.getExternalStorageDirectory(), dirType);
            folder.mkdirs();
            return request.setDestinationUri(Uri.fromFile(new File(folder, subPath)));
        }
    }
}
