/*
 * Checks the app's saving rules with Robolectric and the AppTest helpers. It covers which links
 * the Service turns into stored posts, whether stored paths survive a relaunch, and how video
 * downloads are named, listed in the album and deleted. It also covers the failed and cancelled
 * downloads, and sharing through a cached copy. Most assertions read ItemSave objects back through
 * RController, so they check the store and not the screen.
 */
package com.norvirix.free;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.norvirix.free.model.ItemSave;
import com.norvirix.free.realm.RController;
import com.norvirix.free.service.Service;
import com.norvirix.free.tinydb.TinyDB;
import com.norvirix.free.ui.DownloadedActivity;
import com.norvirix.free.ui.MainActivity;
import com.norvirix.free.ui.MoVideoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import io.realm.Realm;
import io.realm.RealmResults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules that the jobs rest on. */
public class RulesTest extends AppTest {

    @Test
    public void serviceIgnoresOtherTextAndLoginPagesAndReplacesAPostKeepingItsPath() throws Exception {
        ItemSave old = store("P5", "", "/saved/P5.jpg");
        Robolectric.buildService(Service.class).create().startCommand(0, 1);
        // One live result serves the whole test, because each size or get call rescans the store
        // and so sees posts the service added or replaced later.
        RealmResults<ItemSave> posts = RController.getInstance().getAllItemSave();
        copy(url("/p/P6/"));
        settle();
        // Still one post, so the P6 link copied above left the store alone.
        assertEquals(1, posts.size());
        copy(url("/share?u=https://www.instagram.com/p/P5/"));
        // This waits on identity and not on content, because the service swaps in a new ItemSave
        // for P5; the next lines check that the swap kept the saved image path and set no video
        // link.
        waitFor(() -> posts.get(0) != old);
        assertEquals(1, posts.size());
        assertEquals("/saved/P5.jpg", posts.get(0).getPathImage());
        assertEquals("", posts.get(0).getLinkVideo());

        // A login page whose next parameter names a post must not be saved.
        copy(url("/accounts/login/?next=https://www.instagram.com/p/P7/"));
        settle();
        assertEquals(1, posts.size());
        copy(url("/share?u=https://www.instagram.com/p/E1/"));
        waitFor(() -> posts.size() == 2);
        assertEquals("", posts.get(1).getUserName());
    }

    @Test
    public void storeKeepsPathsAcrossLaunches() {
        ItemSave post = store("P1", "", "");
        // The path is set inside a transaction so that the commit writes it out; the assertion
        // then reads it through a fresh RController.with(app) after app.onCreate.
        Realm realm = RController.with(app).getRealm();
        realm.beginTransaction();
        post.setPathImage("/saved/P1.jpg");
        realm.commitTransaction();
        app.onCreate();
        assertEquals("/saved/P1.jpg", RController.with(app).getAllItemSave().get(0).getPathImage());
    }

    @Test
    public void downloadedVideoIsStoredListedInTheAlbumAndDeleted() throws Exception {
        sdcard();
        ItemSave post = store("V1", url("/video.mp4"), "");
        ItemSave next = store("V2", url("/video.mp4"), "");
        MainActivity main = main();
        RecyclerView list = main.findViewById(R.id.rcvImageSave);
        View first = row(list, 0), second = row(list, 1);
        first.findViewById(R.id.imgSave).performClick();
        second.findViewById(R.id.imgSave).performClick();
        // The wait ends only when both downloads have set a path, each named after its post id, so
        // V1 gives /sdcard/NorviRix/V1.mp4.
        waitFor(() -> !post.getPathImage().isEmpty() && !next.getPathImage().isEmpty());
        assertEquals("/sdcard/NorviRix/V1.mp4", post.getPathImage());
        assertEquals("/sdcard/NorviRix/V2.mp4", next.getPathImage());
        assertEquals(app.getString(R.string.download_successfully), ShadowToast.getTextOfLatestToast());

        DownloadedActivity album = Robolectric.buildActivity(DownloadedActivity.class).setup().get();
        ViewPager pager = album.findViewById(R.id.viewPager);
        RecyclerView videos = pager.getChildAt(1).findViewById(R.id.rcvItemSave);
        assertEquals(2, videos.getAdapter().getItemCount());
        row(videos, 0).performClick();
        // The row click starts an activity whose intent carries the file under path_image; that
        // intent is replayed into MoVideoActivity, whose delete button must remove the file.
        Intent play = shadowOf(album).getNextStartedActivity();
        Robolectric.buildActivity(MoVideoActivity.class, play).setup().get().findViewById(R.id.imgDelete).performClick();
        idle();
        assertEquals(false, new File(play.getStringExtra("path_image")).exists());
        // The list is looked up again after the delete, so the count comes from what the page
        // holds now.
        videos = pager.getChildAt(1).findViewById(R.id.rcvItemSave);
        assertEquals(1, videos.getAdapter().getItemCount());
    }

    @Test
    public void failedDownloadSaysSoAndACancelledOneIsLeft() throws Exception {
        ItemSave post = store("V2", url("/missing.mp4"), "");
        MainActivity main = main();
        View save = row(main.findViewById(R.id.rcvImageSave), 0).findViewById(R.id.imgSave);
        save.performClick();
        waitFor(() -> app.getString(R.string.download_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", post.getPathImage());

        save.performClick();
        // Clearing Downloads.rows just after the second click is what the test name calls a
        // cancel; the path must stay empty.
        Downloads.rows.clear();
        settle();
        assertEquals("", post.getPathImage());
    }

    @Test
    public void sharingASavedPictureSendsTheFile() throws Exception {
        File saved = File.createTempFile("picture", ".jpg");
        Files.write(saved.toPath(), jpeg());
        store("P1", "", saved.getPath());
        MainActivity main = main();
        row(main.findViewById(R.id.rcvImageSave), 0).findViewById(R.id.imgShare).performClick();
        // The started activity wraps the share intent in EXTRA_INTENT, as Intent.createChooser
        // does.
        Intent shared = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream names share.jpg under the app's provider and not the temp file, and the next
        // line needs a non-empty share.jpg copy in the cache dir.
        assertEquals("content://com.norvirix.free.provider/shared/share.jpg", uri.toString());
        assertTrue(Files.readAllBytes(new File(app.getCacheDir(), "share.jpg").toPath()).length > 0);
    }
}
