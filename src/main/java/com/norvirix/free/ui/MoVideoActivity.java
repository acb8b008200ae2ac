/*
 * Plays one media post full screen and lets the user go back, share, save or delete it. onCreate
 * copies the post fields from the launching Intent into an ItemSave, then findViews binds the
 * views, the Realm instance and the saved-item list, which the click handlers and the broadcast
 * receiver all rely on. Playback uses the local file when it exists and otherwise streams the
 * remote video link. A saved video comes back as a path through a local broadcast, and a saved
 * image as a path once Glide delivers the bitmap; both paths are written into the Realm item at
 * position.
 */
package com.norvirix.free.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.norvirix.free.R;
import com.norvirix.free.application.ConnectivityReceiver;
import com.norvirix.free.model.ItemSave;
import com.norvirix.free.realm.RController;
import com.norvirix.free.utils.UtilsDownloader;
import com.norvirix.free.utils.UtilsMethod;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;

public class MoVideoActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView imgBack;
    private TextView tvTitle;
    private ImageView imgSave;
    private ImageView imgDelete;
    private ImageView imgShare;
    private VideoView videoView;
    private ProgressBar progressBar;
    private MediaController mediaController;

    /**
     * Post fields copied from the launching Intent extras; path is the local file path, and
     * whether that file exists decides if the save or the delete button is shown.
     */
    private String id, avatar, username, linkShare, linkImage, linkVideo, path, time;
    /**
     * Index into listItemSave of the stored item that save updates; -1 when the Intent carries no
     * position extra.
     */
    private int position;
    private ItemSave itemSave;
    private Realm realm;
    private RealmResults<ItemSave> listItemSave;

    /**
     * Registered by save only after a video download is enqueued, and receives the local broadcast
     * UtilsDownloader sends on a successful download.
     */
    BroadcastReceiver savePathVideo = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String pathVideo = intent.getStringExtra("path_video");
            // Only a file named id + ".mp4", the name UtilsDownloader gives this item, is
            // accepted; for id "abc" a path ending in abc.mp4 is handled and one ending in xyz.mp4
            // is ignored.
            if (!new File(pathVideo).getName().equals(id + ".mp4"))
                return;
            // Realm allows changes to managed objects only inside a write transaction; the video's
            // path is stored in the item's pathImage field.
            realm.beginTransaction();
            listItemSave.get(position).setPathImage(pathVideo);
            realm.commitTransaction();
            // Unregisters after the first match, so each later save registers the receiver again.
            LocalBroadcastManager.getInstance(MoVideoActivity.this).unregisterReceiver(this);
        }
    };

    private void findViews() {
        imgBack = findViewById(R.id.imgBack);
        tvTitle = findViewById(R.id.tvTitle);
        imgShare = findViewById(R.id.imgShare);
        imgDelete = findViewById(R.id.imgDelete);
        imgSave = findViewById(R.id.imgSave);
        videoView = findViewById(R.id.videoView);
        progressBar = findViewById(R.id.progressBar);
        // Stays visible until the video is prepared; onPrepared hides it.
        progressBar.setVisibility(View.VISIBLE);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

        // The Realm and the saved-item list are obtained here, so findViews must run before save
        // or savePathVideo writes to listItemSave.
        realm = RController.with(this).getRealm();
        listItemSave = RController.getInstance().getAllItemSave();

        imgBack.setOnClickListener(this);
        imgShare.setOnClickListener(this);
        imgSave.setOnClickListener(this);
        imgDelete.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video);

        id = getIntent().getStringExtra("id");
        avatar = getIntent().getStringExtra("profile_pic_url");
        username = getIntent().getStringExtra("user_name");
        linkShare = getIntent().getStringExtra("link_share");
        linkImage = getIntent().getStringExtra("link_image");
        linkVideo = getIntent().getStringExtra("link_video");
        path = getIntent().getStringExtra("path_image");
        time = getIntent().getStringExtra("time");
        position = getIntent().getIntExtra("position", -1);
        // Built from the extras and kept apart from the Realm row; share and save read links from
        // it, while stored changes go through listItemSave.get(position).
        itemSave = new ItemSave(id, avatar, username, linkShare, linkImage, linkVideo, path, time);

        findViews();

        mediaController = new MediaController(MoVideoActivity.this);
        // Anchors the playback controls to the video view so they appear over it.
        mediaController.setAnchorView(videoView);
        Uri video;
        // An empty path or a path whose file is gone means nothing is saved: hide delete and
        // stream linkVideo. An existing file hides save and plays locally.
        if (!path.equals("")) {
            File file = new File(path);
            if (file.exists()) {
                imgSave.setVisibility(View.GONE);
                video = Uri.parse(path);
            } else {
                imgDelete.setVisibility(View.GONE);
                video = Uri.parse(linkVideo);
            }
        } else {
            imgDelete.setVisibility(View.GONE);
            video = Uri.parse(linkVideo);
        }

        videoView.setMediaController(mediaController);
        videoView.setVideoURI(video);
        // Playback starts only after the media is prepared, which is also when the loading spinner
        // is removed.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                progressBar.setVisibility(View.GONE);
                videoView.start();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            finish();
        } else if (v == imgShare) {
            share(this, itemSave, position);
        } else if (v == imgSave) {
            save(this, itemSave, position);
        } else if (v == imgDelete) {
            // Deletes only when the file exists; otherwise the click does nothing. A global
            // "delete_video" broadcast is then sent before the screen closes.
            File file = new File(path);
            if (file.exists()) {
                file.delete();
                Toast.makeText(this, "Done", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent("delete_video");
                sendBroadcast(intent);
                finish();
            }
        }
    }

    /**
     * Needs a connection. With a video link, the download is enqueued and the path arrives later
     * through savePathVideo. Otherwise the image is fetched as a bitmap, saved through
     * UtilsMethod, and its path is stored at position.
     */
    private void save(final Context context, final ItemSave itemSave, final int position) {
        if (ConnectivityReceiver.isConnected()) {
            if (!TextUtils.isEmpty(itemSave.getLinkVideo())) {
                UtilsDownloader utilsDownloader = new UtilsDownloader(context);
                utilsDownloader.startDownload(itemSave.getLinkVideo(), itemSave.getId());
                // Registered after enqueueing; the completion broadcast only comes once the
                // download finishes, so the receiver is in place in time.
                LocalBroadcastManager.getInstance(this).registerReceiver(savePathVideo, new IntentFilter("broadcast_save_path_video"));
            } else {
                Glide.with(this).load(itemSave.getLinkImage()).asBitmap().into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        // Runs when Glide delivers the bitmap; the file is named after the item
                        // id.
                        String path = UtilsMethod.saveImage(context, resource, itemSave.getId());
                        realm.beginTransaction();
                        listItemSave.get(position).setPathImage(path);
                        realm.commitTransaction();
                    }
                });
            }
        } else {
            Toast.makeText(MoVideoActivity.this, "Check Internet Connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Chooses by priority: a video link is shared as a link, then an already saved image is
     * decoded from disk, and otherwise the image is fetched with Glide and shared when ready.
     * Every branch is gated by the connectivity check.
     */
    private void share(final Context context, final ItemSave itemSave, final int position) {
        if (ConnectivityReceiver.isConnected()) {
            if (!TextUtils.isEmpty(itemSave.getLinkVideo())) {
                UtilsMethod.shareVideo(context, itemSave.getLinkVideo());
            } else if (!TextUtils.isEmpty(itemSave.getPathImage())) {
                Bitmap bitmap = BitmapFactory.decodeFile(itemSave.getPathImage());
                UtilsMethod.shareImage(context, bitmap);
            } else {
                Glide.with(this).load(itemSave.getLinkImage()).asBitmap().into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        UtilsMethod.shareImage(context, resource);
                    }
                });
            }
        } else {
            Toast.makeText(this, "Check Internet Connection", Toast.LENGTH_SHORT).show();
        }
    }
}
