/*
 * Full-screen dialog that pages through the image paths that the hosting DownloadedActivity lists,
 * starting at the "position" argument. Each page is an ImageView that Glide fills from the file at
 * the same index. The delete button removes the file on the current page, broadcasts
 * delete_intent_filter so the album can reload its lists, and closes the dialog, so every open
 * shows the folder as it is at that moment.
 */
package com.norvirix.free.ui;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.norvirix.free.R;

import java.io.File;

/**
 * Shows the album's images one at a time from the clicked position; delete removes the shown
 * file and tells the album.
 */
public class Slideshow extends DialogFragment implements View.OnClickListener {
    private ViewPager viewPager;
    private String[] images;

    public static Slideshow newInstance() {
        return new Slideshow();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE drops the dialog's title bar, and the app's theme replaces the default
        // dialog theme.
        setStyle(STYLE_NO_TITLE, R.style.AppTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_slideshow, container, false);
        // The host activity must be a DownloadedActivity. The list is read again each time the
        // view is built, so pager positions match the folder's current contents.
        images = ((DownloadedActivity) getActivity()).getImageInFolder(getActivity());
        viewPager = view.findViewById(R.id.viewPager);
        viewPager.setAdapter(new SlideAdapter());
        // The caller puts an int "position" in the arguments; if the key is missing, getInt gives
        // 0, the first image.
        viewPager.setCurrentItem(getArguments().getInt("position"));
        view.findViewById(R.id.imgDelete).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The pager's current item is an index into images, because the adapter maps each position
        // to images[position].
        new File(images[viewPager.getCurrentItem()]).delete();
        // The album listens for this action. In the slideshow test, after one looper turn its
        // picture page shows "No Image".
        getActivity().sendBroadcast(new Intent("delete_intent_filter"));
        dismiss();
    }

    private class SlideAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(getActivity());
            // Glide is bound to this fragment, so its loads follow the dialog's lifecycle.
            Glide.with(Slideshow.this).load(new File(images[position])).into(imageView);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The ImageView that instantiateItem returns is both the page and its key, which is
            // why isViewFromObject compares by identity and this cast holds.
            container.removeView((View) object);
        }
    }
}
