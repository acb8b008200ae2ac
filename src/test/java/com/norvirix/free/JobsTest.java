/*
 * Runs the app's screens, its service and its stores end to end under Robolectric, with the
 * network, downloads and external storage supplied by AppTest. Each test sets up posts through
 * store or the clipboard and opens a screen with Robolectric.buildActivity. It then clicks views
 * and runs the main looper, and checks the views, started intents, broadcasts, files or Realm
 * contents. Tests that wait for background fetches poll with waitFor; the offline test uses settle
 * to show that nothing arrives.
 */
package com.norvirix.free;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import com.norvirix.free.model.ItemSave;
import com.norvirix.free.realm.RController;
import com.norvirix.free.service.Service;
import com.norvirix.free.tinydb.TinyDB;
import com.norvirix.free.ui.CaiDatActivity;
import com.norvirix.free.ui.DownloadedActivity;
import com.norvirix.free.ui.HuongDanActivity;
import com.norvirix.free.ui.MainActivity;
import com.norvirix.free.ui.MoVideoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTypeface;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import io.realm.RealmResults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One short test a job, through the app as it joins itself. */
public class JobsTest extends AppTest {

    @Test
    public void mainScreenFollowsTheStoreLive() {
        // main sets is_first_use first, so the guide does not start, and the empty store leaves
        // the first-use layout visible.
        MainActivity main = main();
        RecyclerView list = main.findViewById(R.id.rcvImageSave);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutFirstUse).getVisibility());
        // A second screen is built and destroyed at once. Below, its first-use layout stays
        // visible while the open screen reacts to new posts.
        MainActivity closed = Robolectric.buildActivity(MainActivity.class).setup().destroy().get();

        // Row 0 is V1, which has a video link, and row 1 is P1, which has none; only the video row
        // shows the play icon.
        store("V1", url("/video.mp4"), "");
        store("P1", "", "");
        View video = row(list, 0);
        // The live results update the open list without a reload, which hides the first-use
        // layout.
        assertEquals(View.GONE, main.findViewById(R.id.layoutFirstUse).getVisibility());
        assertEquals(View.VISIBLE, closed.findViewById(R.id.layoutFirstUse).getVisibility());
        assertEquals("ana", ((TextView) video.findViewById(R.id.tvUserName)).getText().toString());
        assertEquals("2026/12/17 10:00:00", ((TextView) video.findViewById(R.id.tvTime)).getText().toString());
        assertEquals(View.VISIBLE, video.findViewById(R.id.imgPlay).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.imgPlay).getVisibility());

        // Clearing the store empties the list, and after one looper turn the first-use layout is
        // back.
        RController.getInstance().clearAll();
        idle();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutFirstUse).getVisibility());
    }

    @Test
    public void guideOpensOnTheFirstLaunchOnly() {
        // No is_first_use is set here. The first launch starts the guide; a second launch in the
        // same app starts nothing, so the first launch is remembered.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(HuongDanActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void serviceSwitchesStartStopAndKeepTheChoice() {
        MainActivity main = main();
        ((Switch) main.findViewById(R.id.switchServiceFirstUse)).setChecked(true);
        // Turning on the first-use switch starts Service and stores is_service_on as true.
        assertEquals(Service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(new TinyDB(app).getBoolean("is_service_on"));

        // With is_service_on stored, a new main screen starts the service again by itself.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The service is started directly before settings opens, and the settings switch then
        // reads as checked.
        Robolectric.buildService(Service.class).create().startCommand(0, 1);
        Switch settingsSwitch = settings("").findViewById(R.id.switchService);
        assertTrue(settingsSwitch.isChecked());
        // Turning the switch off in settings stops the service and stores false.
        settingsSwitch.setChecked(false);
        assertEquals(Service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(new TinyDB(app).getBoolean("is_service_on"));
    }

    @Test
    public void copiedPostLinkIsFetchedAndStored() throws Exception {
        // The service is started and then the clipboard changes. The copied link is a /share URL
        // whose query holds a post link plus a query string of its own, and the stored id is V9,
        // the segment after /p/.
        Robolectric.buildService(Service.class).create().startCommand(0, 1);
        copy(url("/share?u=https://www.instagram.com/p/V9/?igshid=x1"));
        // posts is live, so waitFor sees the insert once the fetched page has been handled on the
        // main looper.
        RealmResults<ItemSave> posts = RController.getInstance().getAllItemSave();
        waitFor(() -> posts.size() == 1);
        ItemSave post = posts.get(0);
        assertEquals("V9", post.getId());
        assertEquals("ana", post.getUserName());
        assertEquals(url("/img-ana.jpg"), post.getProfilePicUrl());
        assertEquals(url("/img.jpg"), post.getLinkImage());
        assertEquals(url("/video.mp4"), post.getLinkVideo());
        // Only the format is checked, because this time depends on when the test runs, unlike the
        // fixed time that store writes.
        assertTrue(post.getTime().matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void savingAPictureWritesItIntoTheImageFolder() throws Exception {
        ItemSave post = store("P1", "", "");
        MainActivity main = main();
        // The save finishes in the background. waitFor watches the managed post's pathImage change
        // from empty to the saved file's path.
        row(main.findViewById(R.id.rcvImageSave), 0).findViewById(R.id.imgSave).performClick();
        waitFor(() -> !post.getPathImage().isEmpty());
        assertTrue(post.getPathImage().endsWith("/NorviRix/P1.jpg"));
        assertTrue(new File(post.getPathImage()).length() > 0);
    }

    @Test
    public void sharingAVideoSendsItsLinkAndAPictureTheImage() throws Exception {
        store("V1", url("/video.mp4"), "");
        store("P1", "", "");
        MainActivity main = main();
        RecyclerView list = main.findViewById(R.id.rcvImageSave);
        // A video post shares its link as text straight away. The chooser intent carries the real
        // intent in EXTRA_INTENT.
        row(list, 0).findViewById(R.id.imgShare).performClick();
        Intent shared = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(url("/video.mp4"), shared.getStringExtra(Intent.EXTRA_TEXT));

        // A picture post first has to load its image, so its share starts later. It sends a
        // content URI like the one UtilsMethod.shareImage builds.
        row(list, 1).findViewById(R.id.imgShare).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        shared = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", shared.getType());
        assertEquals("content", ((android.net.Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void playerPlaysSavesSharesAndDeletes() throws Exception {
        ItemSave post = store("V1", url("/video.mp4"), "");
        MainActivity main = main();
        // rltPlay starts MoVideoActivity. The same intent is reused below with path_image added,
        // so that the saved file is played.
        row(main.findViewById(R.id.rcvImageSave), 0).findViewById(R.id.rltPlay).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        MoVideoActivity player = Robolectric.buildActivity(MoVideoActivity.class, play).setup().get();
        assertEquals(url("/video.mp4"), shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoURIString());
        // Without path_image the player streams the link, hides delete and offers save and share.
        // With path_image it plays the file, hides save and offers delete.
        assertEquals(View.GONE, player.findViewById(R.id.imgDelete).getVisibility());
        player.findViewById(R.id.imgShare).performClick();
        Intent shared = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(url("/video.mp4"), shared.getStringExtra(Intent.EXTRA_TEXT));
        player.findViewById(R.id.imgSave).performClick();
        // Saving from the player fills the post's pathImage, which the second launch then plays.
        waitFor(() -> !post.getPathImage().isEmpty());
        player.findViewById(R.id.imgBack).performClick();
        assertTrue(player.isFinishing());

        File saved = new File(post.getPathImage());
        player = Robolectric.buildActivity(MoVideoActivity.class, play.putExtra("path_image", saved.getPath())).setup().get();
        assertEquals(saved.getPath(), shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoURIString());
        assertEquals(View.GONE, player.findViewById(R.id.imgSave).getVisibility());
        player.findViewById(R.id.imgDelete).performClick();
        // Delete removes the file, sends delete_video as the latest broadcast, and finishes the
        // player.
        assertFalse(saved.exists());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals("delete_video", broadcasts.get(broadcasts.size() - 1).getAction());
        assertTrue(player.isFinishing());
    }

    @Test
    public void rowMenuGoesToThePostAndDeletesIt() {
        // Once the package is installed, the first menu item opens the post in that package, using
        // a link built from the id.
        installInstagram();
        store("P1", "", "");
        MainActivity main = main();
        RecyclerView list = main.findViewById(R.id.rcvImageSave);
        // Menu item 0 opens the post, and item 1 deletes it from the store.
        menu(row(list, 0), 0);
        Intent go = shadowOf(main).getNextStartedActivity();
        assertEquals("com.instagram.android", go.getPackage());
        assertEquals("http://instagram.com/p/P1", go.getDataString());

        menu(row(list, 0), 1);
        assertEquals(0, RController.getInstance().getAllItemSave().size());
    }

    @Test
    public void openInstagramStartsItOrSaysItIsMissing() {
        MainActivity main = main();
        // imgInsta and lnlOpenInsta both open the app. Without the package, the screen shows the
        // dontinstall toast and no activity starts.
        main.findViewById(R.id.imgInsta).performClick();
        assertEquals(app.getString(R.string.dontinstall), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        installInstagram();
        main.findViewById(R.id.lnlOpenInsta).performClick();
        assertEquals("com.instagram.android", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void settingsShowCoverGreetingTitleAndRows() throws Exception {
        store("P1", "", "");
        // A real JPEG file passed as path_image has to decode into imgCover.
        File cover = File.createTempFile("cover", ".jpg");
        Files.write(cover.toPath(), jpeg());
        CaiDatActivity settings = settings(cover.getPath());
        assertTrue(((ImageView) settings.findViewById(R.id.imgCover)).getDrawable() != null);
        // The expected greeting is worked out from the current hour: 5 to 11 is morning, 12 to 17
        // afternoon, 18 to 21 evening, and any other hour night. For example, 14:00 gives
        // good_afternoon.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int greeting = hour >= 5 && hour < 12 ? R.string.good_morning : hour >= 12 && hour < 18
                ? R.string.good_afternoon : hour >= 18 && hour < 22 ? R.string.good_evening : R.string.have_a_good_night;
        TextView hello = settings.findViewById(R.id.tvHello);
        assertEquals(app.getString(greeting), hello.getText().toString());
        // The Billabong typeface is confirmed through the asset path it was created from.
        assertEquals("fonts/Billabong.ttf", ((ShadowTypeface) Shadow.extract(hello.getTypeface())).getFontDescription().getFamilyName());
        assertEquals(View.GONE, settings.findViewById(R.id.tvTitle).getVisibility());
        ((AppBarLayout) settings.findViewById(R.id.main_appbar)).setExpanded(false, false);
        // Collapsing the app bar without animation and then running the looper shows the title,
        // which stays hidden while the bar is expanded.
        idle();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.tvTitle).getVisibility());

        settings.findViewById(R.id.lnlGuide).performClick();
        assertEquals(HuongDanActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.lnlAlbum).performClick();
        assertEquals(DownloadedActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.lnlPolicy).performClick();
        assertEquals("https://policy.example/home", shadowOf(settings).getNextStartedActivity().getDataString());
        // Clearing history from settings empties the store.
        settings.findViewById(R.id.lnlClearHistory).performClick();
        assertEquals(0, RController.getInstance().getAllItemSave().size());
    }

    @Test
    public void albumListsPicturesAndVideosAndOpensThem() throws Exception {
        // The album reads /sdcard/NorviRix. A.jpg is a picture, and V1.mp4 is the video whose path
        // is stored on post V1.
        sdcard();
        File picture = new File("/sdcard/NorviRix/A.jpg");
        Files.write(picture.toPath(), jpeg());
        File video = new File("/sdcard/NorviRix/V1.mp4");
        Files.write(video.toPath(), new byte[]{1});
        store("V1", url("/video.mp4"), video.getPath());
        DownloadedActivity album = Robolectric.buildActivity(DownloadedActivity.class).setup().get();
        ViewPager pager = album.findViewById(R.id.viewPager);
        // Page 1 of the pager holds videos and page 0 holds pictures; both pages exist as pager
        // children here.
        RecyclerView videos = pager.getChildAt(1).findViewById(R.id.rcvItemSave);
        assertEquals(1, videos.getAdapter().getItemCount());
        row(videos, 0).performClick();
        Intent play = shadowOf(album).getNextStartedActivity();
        // Tapping a video row starts the player with path_image set to the file's path.
        assertEquals(video.getPath(), play.getStringExtra("path_image"));

        RecyclerView pictures = pager.getChildAt(0).findViewById(R.id.rcvItemSave);
        assertEquals(1, pictures.getAdapter().getItemCount());
        row(pictures, 0).performClick();
        idle();
        // Tapping a picture opens the Slideshow dialog under the tag "slide show".
        assertTrue(album.getFragmentManager().findFragmentByTag("slide show") != null);
        album.findViewById(R.id.imgBack).performClick();
        assertTrue(album.isFinishing());
    }

    @Test
    public void slideshowDeletesTheShownPictureAndTheAlbumRefreshes() throws Exception {
        sdcard();
        File picture = new File("/sdcard/NorviRix/A.jpg");
        Files.write(picture.toPath(), jpeg());
        DownloadedActivity album = Robolectric.buildActivity(DownloadedActivity.class).setup().get();
        ViewPager pager = album.findViewById(R.id.viewPager);
        row(pager.getChildAt(0).findViewById(R.id.rcvItemSave), 0).performClick();
        idle();
        android.app.DialogFragment slideshow = (android.app.DialogFragment) album.getFragmentManager().findFragmentByTag("slide show");
        // Delete in the slideshow removes A.jpg and broadcasts. After one looper turn, the album's
        // picture page reloads and shows its empty message.
        slideshow.getDialog().findViewById(R.id.imgDelete).performClick();
        idle();
        assertFalse(picture.exists());
        assertEquals("No Image", ((TextView) pager.getChildAt(0).findViewById(R.id.tvMes)).getText().toString());
    }

    @Test
    public void guidePagesDotsSwitchAndGotIt() {
        HuongDanActivity guide = Robolectric.buildActivity(HuongDanActivity.class).setup().get();
        ViewPager pager = guide.findViewById(R.id.viewPager);
        // There are five guide pages. The dot for the current page uses ic_dot_current_page and
        // every other dot uses ic_dot, which is checked before and after moving to page 2.
        assertEquals(5, pager.getAdapter().getCount());
        View first = pager.getChildAt(0);
        assertEquals(app.getString(R.string.guide_0), ((TextView) first.findViewById(R.id.tvGuide)).getText().toString());
        assertEquals(R.drawable.ic_dot_current_page, shadowOf(guide.findViewById(R.id.page0).getBackground()).getCreatedFromResId());
        pager.setCurrentItem(2);
        idle();
        assertEquals(R.drawable.ic_dot, shadowOf(guide.findViewById(R.id.page0).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.ic_dot_current_page, shadowOf(guide.findViewById(R.id.page2).getBackground()).getCreatedFromResId());

        ((Switch) first.findViewById(R.id.swGuide)).setChecked(true);
        // The switch on the first guide page turns the service on just as the main screen's switch
        // does.
        assertEquals(Service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(new TinyDB(app).getBoolean("is_service_on"));
        guide.findViewById(R.id.btnGotit).performClick();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void backShowsTheRateDialogUntilRated() {
        CaiDatActivity settings = settings("");
        // Opening rate from settings and dismissing the dialog leaves settings open.
        settings.findViewById(R.id.lnlRate).performClick();
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertFalse(settings.isFinishing());

        MainActivity main = main();
        // On the main screen, back shows a rating dialog instead of finishing. A 5-star rating
        // opens the market link and finishes the screen.
        main.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(main.isFinishing());
        find(dialog.getWindow().getDecorView(), RatingBar.class).setRating(5);
        idle();
        assertEquals("market://details?id=com.norvirix.free", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(main.isFinishing());

        // After rating, the next main screen finishes on back without asking.
        main = main();
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void withoutConnectionNothingIsFetched() throws Exception {
        // With no active network, every row action shows the same toast, and a copied link is not
        // fetched, so only the stored V1 is left after settle.
        offline();
        store("V1", url("/video.mp4"), "");
        MainActivity main = main();
        View row = row(main.findViewById(R.id.rcvImageSave), 0);
        for (int id : new int[]{R.id.imgSave, R.id.imgShare, R.id.rltPlay}) {
            // Resetting means each click's toast is checked on its own rather than an earlier one.
            ShadowToast.reset();
            row.findViewById(id).performClick();
            assertEquals("Check Internet Connection", ShadowToast.getTextOfLatestToast());
        }
        Robolectric.buildService(Service.class).create().startCommand(0, 1);
        copy(url("/share?u=https://www.instagram.com/p/P2/"));
        settle();
        assertEquals(1, RController.getInstance().getAllItemSave().size());
    }

    /** The main screen after its first launch, so the guide does not open on top. */
    private CaiDatActivity settings(String cover) {
        // Passes cover as the path_image extra; tests that need no cover pass an empty string.
        return Robolectric.buildActivity(CaiDatActivity.class,
                new Intent(app, CaiDatActivity.class).putExtra("path_image", cover)).setup().get();
    }

    private void menu(View row, int item) {
        // imgMore opens a popup whose list holds the row's actions. item is passed as both the
        // position and the id to performItemClick.
        row.findViewById(R.id.imgMore).performClick();
        idle();
        ListView items = find(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class);
        items.performItemClick(null, item, item);
        idle();
    }

    private void installInstagram() {
        // A PackageInfo makes getPackageInfo succeed, and the activity with a MAIN and LAUNCHER
        // filter lets a launch intent for the package resolve to com.instagram.Main.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.instagram.android";
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName("com.instagram.android", "com.instagram.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }
}
