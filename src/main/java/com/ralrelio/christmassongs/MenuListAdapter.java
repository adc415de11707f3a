/*
 * Binds ListMenu.Item entries to rows of a given layout, placing each item's picture and text into
 * the list_item_image and list_item_text views. The public constructor takes a ListMenu; the
 * protected one takes any list of items.
 */
package com.ralrelio.christmassongs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Shows list entries in a layout with list_item_image and list_item_text.
 */
public class MenuListAdapter extends ArrayAdapter<ListMenu.Item> {
    private final int layout;

    public MenuListAdapter(Context context, int layout, ListMenu menu) {
        this(context, layout, menu.menuListArray);
    }

    /**
     * The layout is kept because getView inflates it for each new row.
     */
    protected MenuListAdapter(Context context, int layout, List<ListMenu.Item> items) {
        super(context, layout, items);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused and only gets new contents.
        final View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layout, parent, false);
        final ListMenu.Item item = getItem(position);
        ((ImageView) view.findViewById(R.id.list_item_image)).setImageResource(item.listItemImage);
        ((TextView) view.findViewById(R.id.list_item_text)).setText(item.listItemText);
        return view;
    }
}
