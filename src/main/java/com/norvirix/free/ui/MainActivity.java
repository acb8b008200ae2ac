/*
 * Shows the items saved in Realm in a list, with a placeholder layout when the list is empty. On
 * create it restarts Service if the stored flag asks for it, and subscribes to Realm changes to
 * refresh the list and placeholder. It also opens the guide once on first launch. The adapter's
 * callbacks save, share, play, delete or open an item. Saving a video starts a download and
 * registers a local broadcast receiver that writes the finished path back into the item, while
 * images are fetched with Glide and written to a file. The switch mirrors Service.service and
 * writes "is_service_on".
 */
package com.norvirix.free.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.norvirix.free.R;
import com.norvirix.free.adt.ItemRealmAdapter;
import com.norvirix.free.cm.Const;
import com.norvirix.free.application.ConnectivityReceiver;
import com.norvirix.free.model.ItemSave;
import com.norvirix.free.realm.RController;
import com.norvirix.free.service.Service;
import com.norvirix.free.tinydb.TinyDB;
import com.norvirix.free.utils.UtilsDownloader;
import com.norvirix.free.utils.UtilsMethod;
import com.karate.shotokan.Ki_Aaaaaaaaaa;

import company.librate.DialogFiveStars;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        ItemRealmAdapter.onClickListener,
        CompoundButton.OnCheckedChangeListener{

    private RecyclerView rcvItemSave;
    private ItemRealmAdapter adapter;
    /**
     * Live Realm results shared by the adapter, setFirstUse, the settings click and the video
     * receiver. Realm keeps them current after each commit, so they are never re-queried.
     */
    private RealmResults<ItemSave> listItemSave;
    private ImageView imgInsta, imgSetting;

    private boolean isServiceOn;
    private Switch switchService;
    private TextView tvTitle, tvGuide;
    private Typeface typeface;
    private Intent intentService;

    private TinyDB tinyDB;

    private Realm realm;
    /**
     * Kept in a field so onDestroy can remove the same listener instance it registered.
     */
    private RealmChangeListener<Realm> changeListener;

    private LinearLayout lnlOpenInsta;
    private RelativeLayout layoutFirstUse;
    private DialogFiveStars fiveStarsDialog;

    /**
     * Holds the stored "is_first_use" value. It is set to true after the guide has been shown, so
     * false means the guide has not yet been opened.
     */
    private boolean isFirstUse;
    private void findViews(){
        fiveStarsDialog = new DialogFiveStars(this, "feedback@mail.example");
        rcvItemSave = findViewById(R.id.rcvImageSave);
        rcvItemSave.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ItemRealmAdapter(this, this);
        rcvItemSave.setAdapter(adapter);


        imgInsta = findViewById(R.id.imgInsta);
        imgSetting = findViewById(R.id.imgSetting);

        tinyDB = new TinyDB(this);



        imgSetting.setOnClickListener(this);
        imgInsta.setOnClickListener(this);


        lnlOpenInsta = findViewById(R.id.lnlOpenInsta);


        switchService = findViewById(R.id.switchServiceFirstUse);
        tvGuide = findViewById(R.id.tvGuide);

        layoutFirstUse = findViewById(R.id.layoutFirstUse);

        lnlOpenInsta.setOnClickListener(this);
        switchService.setOnCheckedChangeListener(this);
        tvGuide.setOnClickListener(this);

        // One intent reused for both starting and stopping the service when the switch changes.
        intentService = new Intent(this, Service.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        new Ki_Aaaaaaaaaa(this).ki_a();

        findViews();
        // Restores the user's last switch choice by starting the service again if it was left on
        // and is not already running.
        isServiceOn = tinyDB.getBoolean("is_service_on");
        if (isServiceOn){
            if (Service.service == null){
                Intent i = new Intent(this, Service.class);
                startService(i);
            }
        }

        // This Realm handle is used for every write transaction in this activity: delete, the
        // saved image path and the video path.
        realm = RController.with(this).getRealm();
        listItemSave = RController.getInstance().getAllItemSave();
        adapter.update(listItemSave);

        // Runs once now and again on every Realm change, so the placeholder tracks the item count.
        setFirstUse();


        // Any commit on this Realm, such as a delete or a path update, refreshes the adapter and
        // re-evaluates the empty state.
        realm.addChangeListener(changeListener = new RealmChangeListener<Realm>() {
            @Override
            public void onChange(Realm realm) {
                adapter.update();
                setFirstUse();



            }
        });


        isFirstUse = tinyDB.getBoolean("is_first_use");

        if (!isFirstUse){
            Intent intent = new Intent(this, HuongDanActivity.class);
            startActivity(intent);
            // Written after launching the guide, so later launches skip it.
            tinyDB.putBoolean("is_first_use", true);
        }


    }

    /**
     * An empty list shows the first-use layout and hides the list; any item reverses that.
     */
    private void setFirstUse(){
        if (listItemSave.size() == 0){
            layoutFirstUse.setVisibility(View.VISIBLE);
            rcvItemSave.setVisibility(View.GONE);
        }
        else {
            layoutFirstUse.setVisibility(View.GONE);
            rcvItemSave.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Syncs the switch with whether the service's static reference is set. setChecked fires
        // onCheckedChanged when the state changes, so a change here also writes "is_service_on"
        // and starts or stops the service.
        if (Service.service == null){
            switchService.setChecked(false);
        }
        else {
            switchService.setChecked(true);
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the Realm listener so it no longer calls into this destroyed activity.
        realm.removeChangeListener(changeListener);

    }


    @Override
    public void onClick(View v) {
        // Passes the image path of the first item that has an empty video link, a non-empty image
        // path and an existing file. For example, in [video, image with missing file, image with
        // file] the third path is sent. With no match, "path_image" is an empty string.
        if (v == imgSetting){
            Intent intent = new Intent(this, CaiDatActivity.class);
            boolean isSetting = false;
            if (listItemSave.size() > 0){
                for (int i = 0; i < listItemSave.size(); i++){
                    if (listItemSave.get(i).getLinkVideo().equals("") && !listItemSave.get(i).getPathImage().equals("")){
                        File file = new File(listItemSave.get(i).getPathImage());
                        if (file.exists()){
                            isSetting = true;
                            intent.putExtra("path_image", listItemSave.get(i).getPathImage());
                            break;
                        }
                    }
                }
            }
            if (!isSetting){
                intent.putExtra("path_image", "");
            }

            startActivity(intent);
        }
        else if (v == imgInsta){
            openInsta();
        }
        else if (v == lnlOpenInsta){
            openInsta();
        }
        else if (v == tvGuide){
            Intent intent = new Intent(this, HuongDanActivity.class);
            startActivity(intent);
        }

    }

    @Override
    public void onBackPressed() {
        // Back shows the rating dialog until it reports a rating. Only then does back leave the
        // screen.
        if (!fiveStarsDialog.isRate()){
            fiveStarsDialog.show();
        }
        else {
            super.onBackPressed();
        }

    }

    /**
     * Launches the app's main entry if the package is installed, otherwise shows a toast.
     */
    private void openInsta(){
        Intent intent = getPackageManager().getLaunchIntentForPackage("com.instagram.android");
        boolean isInstagram = UtilsMethod.isPackageInstalled("com.instagram.android", getPackageManager());


        if (isInstagram){
            startActivity(intent);
        }
        else {
            Toast.makeText(this, getString(R.string.dontinstall), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void clickSave(ItemSave itemSave, int position, ImageView imageView) {
        save(itemSave, position);
    }

    @Override
    public void clickShare(ItemSave itemSave, int position, ImageView imageView) {
        share(itemSave, position);
    }

    @Override
    public void clickPlayVideo(ItemSave itemSave, int position) {

        // Playback needs a connection. The item's fields go to MoVideoActivity as extras, with
        // type_video set to Const.TYPE_URL.
        if(ConnectivityReceiver.isConnected()){
            Intent intent = new Intent(this, MoVideoActivity.class);
            intent.putExtra("type_video", Const.TYPE_URL);
            intent.putExtra("id", itemSave.getId());
            intent.putExtra("profile_pic_url", itemSave.getProfilePicUrl());
            intent.putExtra("user_name", itemSave.getUserName());

            intent.putExtra("link_share", itemSave.getLinkShare());
            intent.putExtra("link_image", itemSave.getLinkImage());
            intent.putExtra("link_video", itemSave.getLinkVideo());
            intent.putExtra("path_image",itemSave.getPathImage());

            intent.putExtra("time", itemSave.getTime());
            intent.putExtra("position", position);
            startActivity(intent);
        }
        else {
            Toast.makeText(this, "Check Internet Connection", Toast.LENGTH_SHORT).show();
        }

    }



    @Override
    public void clickDelete(ItemSave itemSave, int position) {
        // The delete must run inside a transaction. Its commit triggers the Realm listener, which
        // refreshes the list.
        realm.beginTransaction();
        itemSave.deleteFromRealm();
        realm.commitTransaction();
    }

    @Override
    public void clickGoto(ItemSave itemSave, int position) {
        // Builds the post URL from the item id and opens it only inside the installed app, via
        // setPackage.
        Uri uri = Uri.parse("http://instagram.com/p/" + itemSave.getId());
        Intent i = new Intent(Intent.ACTION_VIEW, uri);

        boolean isInstall = UtilsMethod.isPackageInstalled("com.instagram.android", getPackageManager());
        if(isInstall){
            i.setPackage("com.instagram.android");
            startActivity(i);
        }
        else{
            Toast.makeText(this, getString(R.string.dontinstall), Toast.LENGTH_SHORT).show();
        }
    }

    //bat broadcast save_path_video
    private List<String> idsDownVideo = new ArrayList<>();
    /**
     * Receives "broadcast_save_path_video" while idsDownVideo is non-empty. idsDownVideo holds the
     * ids of videos downloading from this screen.
     */
    BroadcastReceiver savePathVideo = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String pathVideo = intent.getStringExtra("path_video");
            // Derives the id from the file name, for example ".../ABC.mp4" gives "ABC". It matches
            // only when the file is named after the id passed to startDownload.
            String id = new File(pathVideo).getName().replace(".mp4", "");
            // Ignores paths for ids not requested here. remove also clears the id from the pending
            // list.
            if (!idsDownVideo.remove(id))
                return;
            realm.beginTransaction();
            // Every item with that id gets the video path stored in its pathImage field. This is
            // the same field share and the settings click read.
            for (ItemSave itemSave : listItemSave)
                if (itemSave.getId().equals(id))
                    itemSave.setPathImage(pathVideo);
            realm.commitTransaction();

            // Unregisters once no downloads remain, so the next save registers the receiver
            // afresh.
            if (idsDownVideo.isEmpty())
                LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(this);
        }
    };

    /**
     * Needs a connection. Items with a video link are downloaded as video, and all other items are
     * fetched as a bitmap from the image link.
     */
    private void save(final ItemSave itemSave, final int position){
        if (ConnectivityReceiver.isConnected()){

            if (!TextUtils.isEmpty(itemSave.getLinkVideo())){
                UtilsDownloader utilsDownloader = new UtilsDownloader(this);
                utilsDownloader.startDownload(itemSave.getLinkVideo(), itemSave.getId());
                // Registers only when the list is empty, before the id is added, so the receiver
                // is registered once per batch of downloads.
                if (idsDownVideo.isEmpty())
                    LocalBroadcastManager.getInstance(this).registerReceiver(savePathVideo, new IntentFilter("broadcast_save_path_video"));
                idsDownVideo.add(itemSave.getId());
            }
            else {
                SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        String path = UtilsMethod.saveImage(MainActivity.this, resource, itemSave.getId());
                        // The item may have been deleted while Glide was loading. Writing to an
                        // invalid Realm object would fail, so the path is dropped in that case.
                        if (!itemSave.isValid())
                            return;
                        realm.beginTransaction();
                        itemSave.setPathImage(path);
                        realm.commitTransaction();
                    }
                };
                Glide.with(this).load(itemSave.getLinkImage()).asBitmap().into(target);
            }

        }
        else {
            Toast.makeText(this, "Check Internet Connection", Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Chooses the share source in order: the video link, then the local image file, then the
     * remote image fetched with Glide.
     */
    private void share(ItemSave itemSave, int position){
        if (ConnectivityReceiver.isConnected()){

            if (!TextUtils.isEmpty(itemSave.getLinkVideo())){
                UtilsMethod.shareVideo(this, itemSave.getLinkVideo());
            }
            else if (!TextUtils.isEmpty(itemSave.getPathImage())){
                Bitmap bitmap = BitmapFactory.decodeFile(itemSave.getPathImage());
                UtilsMethod.shareImage(this, bitmap);
            }
            else {
                SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        UtilsMethod.shareImage(MainActivity.this, resource);
                    }
                };
                Glide.with(this).load(itemSave.getLinkImage()).asBitmap().into(target);
            }

        }
        else {
            Toast.makeText(this, "Check Internet Connection", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Stores the switch state first, then starts the service only if none is running, or stops it.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        tinyDB.putBoolean("is_service_on", isChecked);

        if (isChecked){
            if (Service.service == null){
                startService(intentService);
            }
        }
         else {
            stopService(intentService);
        }
    }


}
