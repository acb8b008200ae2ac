/*
 * Lists downloaded files from the NorviRix folder on external storage in two ViewPager tabs, .jpg
 * images on page 0 and .mp4 videos on page 1, each a three-column grid backed by
 * AlbumDownloadAdapter. Tapping an image opens a Slideshow dialog at its position. Tapping a video
 * looks up the saved Realm item whose image path contains the file name and opens MoVideoActivity
 * with its fields. The "delete_intent_filter" and "delete_video" broadcasts trigger a folder
 * rescan, after which the pager adapter is set again so both pages are rebuilt from the new
 * arrays; the receivers are registered in onResume and unregistered in onDestroy.
 */
package com.norvirix.free.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvirix.free.R;
import com.norvirix.free.adt.AlbumDownloadAdapter;
import com.norvirix.free.cm.Const;
import com.norvirix.free.model.ItemSave;
import com.norvirix.free.realm.RController;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.io.FilenameFilter;

public class DownloadedActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView imgBack;
    private TabLayout tabLayout;

    private ViewPager viewPager;
    private MyViewPagerAdapter pagerAdapter;
    /**
     * Reassigned each time a page is built, so it holds the adapter of whichever page was
     * instantiated last; updateImage pushes to that one.
     */
    private AlbumDownloadAdapter albumDownloadAdapter;
    private BroadCastDeleteImage broadCastDeleteImage;
    private IntentFilter filterDeleteImage;
    private BroadCastDeleteVideo broadCastDeleteVideo;
    private IntentFilter filterDeleteVideo;
    /**
     * Live Realm query of all saved items, used to match a tapped video file back to its record.
     */
    private RealmResults<ItemSave> listItemSave;
    private Realm realm;

    private void findViews() {
        broadCastDeleteVideo = new BroadCastDeleteVideo();
        filterDeleteVideo = new IntentFilter("delete_video");
        broadCastDeleteImage = new BroadCastDeleteImage();
        filterDeleteImage = new IntentFilter("delete_intent_filter");
        realm = RController.with(this).getRealm();
        listItemSave = RController.getInstance().getAllItemSave();
        imgBack = findViewById(R.id.imgBack);
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
        pagerAdapter = new MyViewPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // setupWithViewPager builds the tabs from the adapter, so it must follow setAdapter, and
        // setupTabLayout must follow it.
        tabLayout.setupWithViewPager(viewPager);
        setupTabLayout();
        imgBack.setOnClickListener(this);
    }

    /**
     * Tab text is set by index because the pager adapter supplies no page titles; resetting the
     * adapter rebuilds the tabs, so the receivers call this again.
     */
    private void setupTabLayout() {
        tabLayout.setTabTextColors(Color.WHITE, Color.WHITE);
        // getTabAt(0) and getTabAt(1) are non-null because getCount always returns 2.
        tabLayout.getTabAt(0).setText("Image");
        tabLayout.getTabAt(1).setText("Video");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        findViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Uses context-wide registerReceiver, so the delete broadcasts must be sent with
        // Context.sendBroadcast rather than through LocalBroadcastManager.
        registerReceiver(broadCastDeleteImage, filterDeleteImage);
        registerReceiver(broadCastDeleteVideo, filterDeleteVideo);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadCastDeleteImage);
        unregisterReceiver(broadCastDeleteVideo);
    }

    @Override
    public void onClick(View view) {
        if (view == imgBack) {
            finish();
        }
    }

    public class MyViewPagerAdapter extends PagerAdapter implements AlbumDownloadAdapter.onClickListener {
        private LayoutInflater layoutInflater;
        private Context context;
        private String[] images;
        private String[] videos;

        /**
         * Each folder is scanned once here; later changes arrive only through the update methods.
         */
        public MyViewPagerAdapter(Context context) {
            this.context = context;
            this.images = getImageInFolder(context);
            this.videos = getVideoInFolder(context);
        }

        /**
         * Updates the stored array and the last built page adapter in image mode 0; the receiver
         * then resets the pager so pages are rebuilt from the new array.
         */
        public void updateImage(String[] images) {
            this.images = images;
            albumDownloadAdapter.update(images, 0);
            notifyDataSetChanged();
        }

        /**
         * Only stores the array; the video page shows it once the receiver resets the pager
         * adapter and the page is instantiated again.
         */
        public void updateVideo(String[] videos) {
            this.videos = videos;
        }

        // Page 0 lists images, page 1 lists videos
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.layout_viewpager, container, false);
            TextView tvMes = view.findViewById(R.id.tvMes);
            RecyclerView recyclerView = view.findViewById(R.id.rcvItemSave);
            recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
            // Each page gets its own adapter, told by the second argument of update whether it
            // holds images (0) or videos (1).
            albumDownloadAdapter = new AlbumDownloadAdapter(context, this);
            recyclerView.setAdapter(albumDownloadAdapter);
            if (position == 0) {
                albumDownloadAdapter.update(images, 0);
                // The message view is filled only when the list is empty; otherwise it keeps its
                // layout text.
                if (images.length == 0)
                    tvMes.setText("No Image");
            } else if (position == 1) {
                albumDownloadAdapter.update(videos, 1);
                if (videos.length == 0)
                    tvMes.setText("No Video");
            }
            // The same view is added and returned, so isViewFromObject can match it by identity
            // and destroyItem can remove it.
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view == o;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            View view = (View) object;
            container.removeView(view);
        }

        @Override
        public void clickItemImage(int position, String path) {
            // Only the position goes to the slideshow; the path is not passed on.
            Slideshow slideshow = Slideshow.newInstance();
            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            slideshow.setArguments(bundle);
            slideshow.show(getFragmentManager(), "slide show");
        }

        @Override
        public void clickItemVideo(int position, String path) {
            // Keeps the text after the last slash, so a path ending in /NorviRix/clip.mp4 gives
            // clip.mp4, which is then searched for inside each item's saved image path.
            String pathCut = path.substring(path.lastIndexOf("/") + 1);
            ItemSave itemSave;
            // The loop does not stop at a match, so every saved item whose image path contains the
            // name launches MoVideoActivity.
            for (int i = 0; i < listItemSave.size(); i++) {
                itemSave = listItemSave.get(i);
                if (itemSave.getPathImage().contains(pathCut)) {
                    Intent intent = new Intent(DownloadedActivity.this, MoVideoActivity.class);
                    intent.putExtra("type_video", Const.TYPE_PATH);
                    intent.putExtra("id", itemSave.getId());
                    intent.putExtra("profile_pic_url", itemSave.getProfilePicUrl());
                    intent.putExtra("user_name", itemSave.getUserName());
                    intent.putExtra("link_share", itemSave.getLinkShare());
                    intent.putExtra("link_image", itemSave.getLinkImage());
                    intent.putExtra("link_video", itemSave.getLinkVideo());
                    intent.putExtra("path_image", itemSave.getPathImage());
                    intent.putExtra("time", itemSave.getTime());
                    // The grid position travels along with the saved fields and Const.TYPE_PATH as
                    // type_video.
                    intent.putExtra("position", position);
                    startActivity(intent);

                }
            }
        }
    }

    public String[] getImageInFolder(Context context) {
        File home = null;
        String[] FilePathStrings = new String[0];
        // When external storage is not mounted, a toast is shown and the empty array is returned.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, "Error! No SDCARD Found!", Toast.LENGTH_LONG).show();
        } else {
            String root = Environment.getExternalStorageDirectory().getAbsolutePath();
            home = new File(root + "/NorviRix");
            if (!home.exists()) {
                // The folder is created on first use so the listing below finds a directory.
                home.mkdirs();
            }
        }
        if (home != null && home.isDirectory()) {
            File[] listFile = home.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Matches .jpg anywhere in the name, not only as the suffix, so a.jpg.part
                    // would also be listed.
                    return name.contains(".jpg");
                }
            });
            // listFiles gives no fixed order, so the grid order follows whatever the file system
            // returns.
            FilePathStrings = new String[listFile.length];
            for (int i = 0; i < listFile.length; i++) {
                FilePathStrings[i] = listFile[i].getAbsolutePath();
            }
        }
        return FilePathStrings;
    }

    /**
     * Same steps as getImageInFolder, with the name test on .mp4 instead of .jpg.
     */
    public String[] getVideoInFolder(Context context) {
        File home = null;
        String[] FilePathStrings = new String[0];
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, "Error! No SDCARD Found!", Toast.LENGTH_LONG).show();
        } else {
            String root = Environment.getExternalStorageDirectory().getAbsolutePath();
            home = new File(root + "/NorviRix");
            if (!home.exists()) {
                home.mkdirs();
            }
        }
        if (home != null && home.isDirectory()) {
            File[] listFile = home.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.contains(".mp4");
                }
            });
            FilePathStrings = new String[listFile.length];
            for (int i = 0; i < listFile.length; i++) {
                FilePathStrings[i] = listFile[i].getAbsolutePath();
            }
        }
        return FilePathStrings;
    }

    class BroadCastDeleteVideo extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String[] videos = getVideoInFolder(DownloadedActivity.this);
            pagerAdapter.updateVideo(videos);
            // Setting the adapter again rebuilds the pages from the new arrays; the video tab is
            // then selected so the user stays on the video list.
            viewPager.setAdapter(pagerAdapter);
            setupTabLayout();
            viewPager.setCurrentItem(1);
        }
    }

    class BroadCastDeleteImage extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rescans images and rebuilds the pages; no tab is selected explicitly here.
            String[] images = getImageInFolder(DownloadedActivity.this);
            pagerAdapter.updateImage(images);
            viewPager.setAdapter(pagerAdapter);
            setupTabLayout();

        }
    }
}
