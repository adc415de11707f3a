/*
 * Builds the song list inside a dialog view. One row is added per add call, each with a like box
 * that writes the whole like list to the preferences on every toggle. Tapping a row hands the
 * position to MainActivity.startImagesAndHideGallery. destroy clears the thumbnails' drawables and
 * then removes all rows.
 */
package com.ralrelio.christmassongs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The song picker of gallery_dlg: a row a song with its thumbnail, title and like box. Picking
 * a song opens the player at it; likes are saved at once.
 */
public class Gallery {
    private final Context context;
    private final LinearLayout list;
    private final ArrayList<Integer> likeList;

    public Gallery(Context context, View dialogView, ArrayList<Integer> likedPositions) {
        this.context = context;
        list = dialogView.findViewById(R.id.gallery_list);
        // A copy, so toggling boxes does not change the caller's list; getLikeList returns this
        // copy.
        likeList = new ArrayList<>(likedPositions);
    }

    /**
     * The thumbnail takes a quarter of the dialog's width.
     */
    public void add(int thumbId, String title, final int position, int width) {
        final View item = LayoutInflater.from(context).inflate(R.layout.gallery_item, list, false);
        final ImageView thumb = item.findViewById(R.id.gallery_thumb);
        // For a dialog 800 px wide, the thumbnail is 200 by 200 px.
        thumb.getLayoutParams().width = width / 4;
        thumb.getLayoutParams().height = width / 4;
        thumb.setImageResource(thumbId);
        ((TextView) item.findViewById(R.id.gallery_title)).setText(title);
        final CheckBox like = item.findViewById(R.id.gallery_like);
        // Compares by Integer value, so a saved position 3 checks the box of the row at position
        // 3.
        like.setChecked(likeList.contains(position));
        like.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // removeAll with a singleton drops every copy of the value; remove(position) would
                // take the int as an index.
                if (checked) likeList.add(position);
                else likeList.removeAll(Collections.singleton(position));
                // Every change is saved at once, so the likes survive even if the dialog is never
                // closed normally.
                LikeList.saveLikeListInSharedPreferences(context, likeList);
            }
        });
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) context).startImagesAndHideGallery(position);
            }
        });
        list.addView(item);
    }

    public ArrayList<Integer> getLikeList() {
        return likeList;
    }

    /**
     * Thumbnail drawables are cleared before the rows are removed, so the images are no longer
     * held by these views.
     */
    public void destroy() {
        for (int i = 0; i < list.getChildCount(); i++) {
            ((ImageView) list.getChildAt(i).findViewById(R.id.gallery_thumb)).setImageDrawable(null);
        }
        list.removeAllViews();
    }
}
