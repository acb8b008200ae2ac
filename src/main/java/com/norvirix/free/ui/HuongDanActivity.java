/*
 * Shows a five-page swipeable guide with a matching row of five dot indicators. The inner adapter
 * inflates one slide layout per page and fills its image and text by position. The page-change
 * listener repaints the dots so that only the dot at the selected index uses the current-page
 * drawable. The first page also shows a switch that stores the service flag in TinyDB under
 * "is_service_on" and starts or stops Service. The "got it" button closes the activity.
 */
package com.norvirix.free.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.norvirix.free.R;
import com.norvirix.free.service.Service;
import com.norvirix.free.tinydb.TinyDB;

/**
 * Acts as the click listener for its own button. The anonymous page listener and the inner adapter
 * both reach this activity's dots and tinyDB.
 */
public class HuongDanActivity extends AppCompatActivity implements View.OnClickListener{
    private TinyDB tinyDB;
    private Button btnGotit;

    private ViewPager viewPager;
    private MyViewPagerAdapter viewPagerAdapter;
    private LinearLayout layoutDot;
    private ImageView page0;
    private ImageView page1;
    private ImageView page2;
    private ImageView page3;
    private ImageView page4;
    private ImageView[] dots;

    /**
     * Must run after setContentView, because every lookup here targets views in activity_guide.
     */
    private void findViews(){
        tinyDB = new TinyDB(this);
        viewPager = findViewById(R.id.viewPager);
        layoutDot = findViewById(R.id.layoutDot);
        btnGotit = findViewById(R.id.btnGotit);

        page0 = findViewById(R.id.page0);
        page1 = findViewById(R.id.page1);
        page2 = findViewById(R.id.page2);
        page3 = findViewById(R.id.page3);
        page4 = findViewById(R.id.page4);
        // The order of this array is the page order, so dots[i] is the indicator for pager
        // position i.
        dots = new ImageView[]{page0, page1, page2, page3, page4};

        // Highlights the first dot at start, because the pager opens on page 0 before any swipe
        // selects a page.
        changeColorDots(0);

        viewPagerAdapter = new MyViewPagerAdapter(this);
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.addOnPageChangeListener(onPageChangeListener);
        btnGotit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The button is the only view registered with this listener, so the check only guards
        // against other callers.
        if (v == btnGotit){
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        findViews();
    }

    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            changeColorDots(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Walks every dot and gives each one exactly one of the two drawables. For example,
     * currentPage 2 marks dots[2] as current and dots 0, 1, 3 and 4 as plain. A value outside 0..4
     * leaves all five plain.
     */
    private void changeColorDots(int currentPage){
        for (int i = 0; i < dots.length; i++){
            if (i == currentPage){
                dots[i].setBackgroundResource(R.drawable.ic_dot_current_page);
            }
            else {
                dots[i].setBackgroundResource(R.drawable.ic_dot);
            }
        }
    }

    /**
     * Serves five slide views created on demand and removed again in destroyItem. Views are keyed
     * by identity through isViewFromObject.
     */
    public class MyViewPagerAdapter extends PagerAdapter{
        private LayoutInflater layoutInflater;
        private Context context;

        public MyViewPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates without attaching to the container. The view is added explicitly further
            // down, and that explicit add is what makes it appear in the pager.
            View view = layoutInflater.inflate(R.layout.slide, container, false);
            ImageView imgGuide = view.findViewById(R.id.imgGuide);
            TextView tvGuide = view.findViewById(R.id.tvGuide);
            Switch swGuide = view.findViewById(R.id.swGuide);
            LinearLayout lnlSW = view.findViewById(R.id.lnlSw);

            // Only position 0 shows the switch container; positions 1 to 4 hide it. Any other
            // position leaves the inflated defaults untouched.
            if (position == 0){
                lnlSW.setVisibility(View.VISIBLE);
                imgGuide.setImageResource(R.drawable.guide_0);
                tvGuide.setText(R.string.guide_0);
            }
            else if (position == 1){
                lnlSW.setVisibility(View.GONE);
                imgGuide.setImageResource(R.drawable.guide_1);
                tvGuide.setText(R.string.guide_1);
            }
            else if (position == 2){
                lnlSW.setVisibility(View.GONE);
                imgGuide.setImageResource(R.drawable.guide_2);
                tvGuide.setText(R.string.guide_2);
            }
            else if (position == 3){
                lnlSW.setVisibility(View.GONE);
                imgGuide.setImageResource(R.drawable.guide_3);
                tvGuide.setText(R.string.guide_3);
            }
            else if (position == 4){
                lnlSW.setVisibility(View.GONE);
                imgGuide.setImageResource(R.drawable.guide_4);
                tvGuide.setText(R.string.guide_4);
            }

            // A listener is set on every slide's switch, but only page 0 can show the switch, so
            // in practice only that switch reacts.
            swGuide.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                // Created once per listener, so the same intent is used for both startService and
                // stopService.
                Intent intent = new Intent(context, Service.class);
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The flag is written before the service is started or stopped. MainActivity
                    // reads this key on launch to decide whether to restart the service.
                    tinyDB.putBoolean("is_service_on", isChecked);
                    if (isChecked){
                        // Starts the service only while its static reference is null, so toggling
                        // on while it runs does nothing extra.
                        if (Service.service == null){
                            startService(intent);
                        }
                    }
                    else {
                        stopService(intent);
                    }
                }
            });

            container.addView(view);

            return view;
        }



        @Override
        public int getCount() {
            // Must stay equal to the length of dots and to the number of position branches in
            // instantiateItem.
            return 5;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // Matches because instantiateItem returns the inflated view itself as the page key.
            return view == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }
    }
}
