/*
 * Lists saved posts held in Realm results. Each row shows an avatar, a user name, a photo, a time
 * and a play marker, and taps on the row's controls become calls on the host's onClickListener.
 * The host must call update(results) before the list is laid out, because the item count and every
 * row read the results directly. The no-argument update() only redraws the rows. Each row's
 * handlers capture that row's ItemSave and its bind-time position. The overflow menu goes through
 * MyMenuItemClickListener, which maps two menu ids to the goto and delete callbacks.
 */
package com.norvirix.free.adt;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.norvirix.free.R;
import com.norvirix.free.model.ItemSave;

import de.hdodenhof.circleimageview.CircleImageView;

import io.realm.RealmResults;

public class ItemRealmAdapter extends RecyclerView.Adapter<ItemRealmAdapter.ViewHolder> {

    private Context context;

    /**
     * Null until update(RealmResults) is called, and getItemCount and onBindViewHolder both read
     * it, so it must be set before the first layout.
     */
    private RealmResults<ItemSave> listItemSave;

    private onClickListener listener;

    public ItemRealmAdapter(Context context, onClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void update(RealmResults<ItemSave> listItemSave) {
        this.listItemSave = listItemSave;

        notifyDataSetChanged();
    }

    /**
     * Redraws all rows against the results already held, without swapping in a new results object.
     */
    public void update() {
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.item_save_image, parent, false);

        return new ViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final ItemSave itemSave = listItemSave.get(position);

        String linkAvatar = itemSave.getProfilePicUrl();
        // The avatar URL goes straight to Glide. The photo below gets the ic_image placeholder
        // while it loads.
        Glide.with(context).load(linkAvatar).into(holder.imgAvatar);

        String userName = itemSave.getUserName();
        holder.tvUserName.setText(userName);

        String linkPhoto = itemSave.getLinkImage();
        Glide.with(context).load(linkPhoto).placeholder(R.drawable.ic_image).into(holder.imgPhoto);

        String time = itemSave.getTime();
        holder.tvTime.setText(time);

        // An empty string means the item has no video. linkVideo must not be null, because equals
        // is called on it here and again in the click handler.
        final String linkVideo = itemSave.getLinkVideo();
        if (!linkVideo.equals("")) {
            holder.imgPlay.setVisibility(View.VISIBLE);
        } else {
            holder.imgPlay.setVisibility(View.GONE);
        }

        holder.imgSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the row's photo view along with the item and its bind-time position.
                listener.clickSave(itemSave, position, holder.imgPhoto);
            }
        });

        holder.imgShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.clickShare(itemSave, position, holder.imgPhoto);
            }
        });

        // The whole play area takes taps, but the callback fires only when the item has a video
        // link, so taps on photo-only items do nothing.
        holder.rltPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!linkVideo.equals("")) {
                    listener.clickPlayVideo(itemSave, position);
                }
            }
        });

        holder.imgMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(context, holder.imgMore, itemSave, position);
            }
        });
    }

    /**
     * Builds a new PopupMenu anchored at the more button on each tap and inflates menu_item into
     * it. Choices are routed through a listener bound to this item and position.
     */
    private void showPopupMenu(Context context, View view, ItemSave itemSave, int position) {
        PopupMenu popup = new PopupMenu(context, view);

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_item, popup.getMenu());

        popup.setOnMenuItemClickListener(new MyMenuItemClickListener(itemSave, position));

        popup.show();
    }

    @Override
    public int getItemCount() {
        return listItemSave.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        CircleImageView imgAvatar;
        TextView tvUserName;
        ImageView imgPhoto, imgShare, imgSave;
        TextView tvTime;

        ImageView imgPlay;
        RelativeLayout rltPlay;

        ImageView imgMore;

        public ViewHolder(View itemView) {
            super(itemView);

            imgAvatar = itemView.findViewById(R.id.imgAvatar);
            tvUserName = itemView.findViewById(R.id.tvUserName);
            imgPhoto = itemView.findViewById(R.id.imgPhoto);
            imgShare = itemView.findViewById(R.id.imgShare);
            imgSave = itemView.findViewById(R.id.imgSave);
            tvTime = itemView.findViewById(R.id.tvTime);

            imgPlay = itemView.findViewById(R.id.imgPlay);
            rltPlay = itemView.findViewById(R.id.rltPlay);

            imgMore = itemView.findViewById(R.id.imgMore);
        }
    }

    /**
     * An inner, non-static class, so it can reach the adapter's listener field.
     */
    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        ItemSave itemSave;

        int position;

        public MyMenuItemClickListener(ItemSave itemSave, int position) {
            this.itemSave = itemSave;
            this.position = position;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Returning true marks actionGoto and actionDelete as handled. Any other id breaks out
            // of the switch and returns false, leaving the event unconsumed.
            switch (menuItem.getItemId()) {
                case R.id.actionGoto:
                    listener.clickGoto(itemSave, position);
                    return true;
                case R.id.actionDelete:
                    listener.clickDelete(itemSave, position);
                    return true;
                default:
                    break;
            }
            return false;
        }
    }

    public interface onClickListener {
        public void clickSave(ItemSave itemSave, int position, ImageView imgPhoto);

        public void clickShare(ItemSave itemSave, int position, ImageView imgPhoto);

        public void clickPlayVideo(ItemSave itemSave, int position);

        public void clickGoto(ItemSave itemSave, int position);

        public void clickDelete(ItemSave itemSave, int position);
    }
}
