/*
 * Settings screen that shows a cover image, an hour-based greeting and a collapsing app bar whose
 * title appears near full collapse. Its rows open the guide, the rating dialog, the downloaded
 * album or the policy page in a browser, or clear all saved history through RController. A switch
 * mirrors whether Service.service is set, starts or stops Service, and stores each choice in
 * TinyDB under "is_service_on". findViews must run before the app bar listener and switch state
 * are set, since it assigns those views and attaches the switch listener.
 */
package com.norvirix.free.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.norvirix.free.R;
import com.norvirix.free.realm.RController;
import com.norvirix.free.service.Service;
import com.norvirix.free.tinydb.TinyDB;
import com.norvirix.free.view.BillabongTextView;

import company.librate.DialogFiveStars;

import io.realm.Realm;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CaiDatActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private LinearLayout lnlPolicy;
    private LinearLayout lnlGuide;
    private LinearLayout lnlRate;
    private LinearLayout lnlService;
    private LinearLayout lnlClearHistory;
    private LinearLayout lnlAlbum;
    private ImageView imgCover;
    private Switch switchService;
    private DialogFiveStars fiveStarsDialog;
    private AppBarLayout appBarLayout;
    private TextView tvTitle;
    private BillabongTextView tvHello;

    private TinyDB tinyDB;
    private Realm realm;
    private Intent intentService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        imgCover = findViewById(R.id.imgCover);
        // The launching intent must carry path_image; an empty value keeps the layout's default
        // cover.
        String path = getIntent().getStringExtra("path_image");
        if (!path.equals("")) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            imgCover.setImageBitmap(bitmap);
        }
        findViews();

        // Show the toolbar title once the app bar is almost fully collapsed
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // verticalOffset is 0 when expanded and grows negative while collapsing; with a
                // scroll range of 300 the title shows once the offset reaches -270.
                if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange() - 30)
                    tvTitle.setVisibility(View.VISIBLE);
                else
                    tvTitle.setVisibility(View.GONE);
            }
        });

        // The switch listener is already attached, so if this changes the switch it fires
        // onCheckedChanged, which writes the state to TinyDB; the null check there keeps a running
        // service from being started again.
        if (Service.service == null) {
            switchService.setChecked(false);
        } else {
            switchService.setChecked(true);
        }
        setHello();
    }

    private void findViews() {
        fiveStarsDialog = new DialogFiveStars(this, "feedback@mail.example");

        tinyDB = new TinyDB(this);
        lnlAlbum = findViewById(R.id.lnlAlbum);
        lnlGuide = findViewById(R.id.lnlGuide);
        lnlRate = findViewById(R.id.lnlRate);
        lnlService = findViewById(R.id.lnlService);
        lnlPolicy = findViewById(R.id.lnlPolicy);
        switchService = findViewById(R.id.switchService);
        lnlClearHistory = findViewById(R.id.lnlClearHistory);
        tvTitle = findViewById(R.id.tvTitle);
        tvHello = findViewById(R.id.tvHello);
        appBarLayout = findViewById(R.id.main_appbar);

        realm = RController.with(this).getRealm();
        // One intent instance is reused for both startService and stopService, so both target the
        // same component.
        intentService = new Intent(this, Service.class);
        lnlPolicy.setOnClickListener(this);
        lnlGuide.setOnClickListener(this);
        lnlRate.setOnClickListener(this);
        lnlService.setOnClickListener(this);
        lnlClearHistory.setOnClickListener(this);
        lnlAlbum.setOnClickListener(this);
        switchService.setOnCheckedChangeListener(this);
    }

    private void setHello() {
        Calendar cal = Calendar.getInstance();
        DateFormat sdf = new SimpleDateFormat("HH");
        // Hour of day from 00 to 23; for example 17 gives the afternoon greeting, and 03 falls
        // into the night branch, which covers 22 through 4.
        String time = sdf.format(cal.getTime());
        int gio = Integer.parseInt(time);
        if (gio >= 5 && gio < 12)
            tvHello.setText(R.string.good_morning);
        else if (gio >= 12 && gio < 18)
            tvHello.setText(R.string.good_afternoon);
        else if (gio >= 18 && gio < 22)
            tvHello.setText(R.string.good_evening);
        else if (gio >= 22 || gio < 5)
            tvHello.setText(R.string.have_a_good_night);
    }

    @Override
    public void onClick(View view) {
        if (view == lnlGuide) {
            Intent intent = new Intent(this, HuongDanActivity.class);
            startActivity(intent);
        } else if (view == lnlRate) {
            fiveStarsDialog.setFinish(Boolean.FALSE);
            fiveStarsDialog.show();
        } else if (view == lnlService) {
        } else if (view == lnlClearHistory) {
            // Removes every stored item through RController, whatever the screen currently shows.
            RController.getInstance().clearAll();
            Toast.makeText(this, R.string.done, Toast.LENGTH_SHORT).show();
        } else if (view == lnlAlbum) {
            Intent intent = new Intent(this, DownloadedActivity.class);
            startActivity(intent);
        } else if (view == lnlPolicy) {
            Uri uri = Uri.parse("https://policy.example/home");
            Intent intentView = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intentView);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Stored before acting, on every change, including one made programmatically in onCreate.
        tinyDB.putBoolean("is_service_on", b);
        if (b) {
            // Starting a running service would run its onStartCommand again and register the
            // clipboard listener and receiver a second time, so startService is only called when
            // none is running.
            if (Service.service == null) {
                startService(intentService);
            }
        } else {
            // Stopping triggers Service.onDestroy, which clears Service.service so the next check
            // sees null.
            stopService(intentService);
        }
    }

}
