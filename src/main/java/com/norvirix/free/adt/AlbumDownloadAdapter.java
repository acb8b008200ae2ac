/*
 * Feeds a RecyclerView with thumbnails of local files whose paths arrive through update(), each
 * loaded by Glide from a file Uri and center-cropped into the row. The page value given with the
 * paths decides two things per row: whether the video marker shows and which listener callback a
 * tap fires. Until the first update the list is empty, so no rows are drawn.
 */
package com.norvirix.free.adt;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.norvirix.free.R;

import java.io.File;

/**
 * Shows downloaded files set through update(); page 0 lists images, page 1 lists videos.
 * A click passes the item's position and path to the onClickListener.
 */
public class AlbumDownloadAdapter extends RecyclerView.Adapter<AlbumDownloadAdapter.ViewHolder> {

    private Context context;
    private String[] listPath;

    private int page = 0;

    private onClickListener listener;

    public AlbumDownloadAdapter(Context context, onClickListener listener) {
        this.context = context;
        this.listener = listener;
        // An empty array rather than null lets getItemCount return 0 before update is called.
        listPath = new String[0];
    }

    /**
     * Replaces the paths and the page together, then redraws every row. The paths must not be null
     * because getItemCount reads their length. Binding handles only type 0 and type 1.
     */
    public void update(String[] paths, int type) {
        this.listPath = paths;
        page = type;

        notifyDataSetChanged();
    }

    @Override
    public AlbumDownloadAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.item_album, parent, false);

        return new ViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(AlbumDownloadAdapter.ViewHolder holder, int position) {
        final String path = listPath[position];

        File file = new File(path);
        Uri uri = Uri.fromFile(file);

        Glide.with(context).load(uri).centerCrop().into(holder.item_album);

        if (page == 0) {
            holder.imgVideo.setVisibility(View.GONE);
        }else   if(page == 1){
            holder.imgVideo.setVisibility(View.VISIBLE);
        }

        if(page == 0) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position passed here is the index captured when the row was bound, not
                    // one looked up at tap time.
                    listener.clickItemImage(position, path);
                }
            });
        }else if(page == 1){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.clickItemVideo(position, path);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return listPath.length;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * item_album receives the thumbnail, and imgVideo is the marker that onBindViewHolder
         * shows or hides by page.
         */
        ImageView item_album, imgVideo;

        public ViewHolder(View itemView) {
            super(itemView);

            item_album = itemView.findViewById(R.id.item_album);
            imgVideo = itemView.findViewById(R.id.imgVideo);
        }
    }

    public interface onClickListener {
        public void clickItemImage(int position, String path);

        public void clickItemVideo(int position, String path);
    }
}
