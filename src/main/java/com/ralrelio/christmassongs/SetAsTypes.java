/*
 * Builds the fixed set-as menu items, each with an icon, a label and the listItemType code listed
 * in the class comment; RingListAdapter shows them in this order.
 */
package com.ralrelio.christmassongs;

import android.content.Context;

/**
 * What a song can be set as. listItemType: 1 ringtone, 2 notification sound, 3 contact
 * ringtone, 4 alarm sound, 5 wallpaper.
 */
public class SetAsTypes {
    public final ListMenu.Item[] setAsTypesArray;

    public SetAsTypes(Context context) {
        // The array order is the display order and the codes follow it, so the item at index i
        // carries code i + 1.
        setAsTypesArray = new ListMenu.Item[]{
                new ListMenu.Item(context, R.drawable.set_as_ringtone, R.string.set_as_ringtone, 1),
                new ListMenu.Item(context, R.drawable.set_as_notification, R.string.set_as_notification, 2),
                new ListMenu.Item(context, R.drawable.set_as_contact, R.string.set_as_contact, 3),
                new ListMenu.Item(context, R.drawable.set_as_alarm, R.string.set_as_alarm, 4),
                new ListMenu.Item(context, R.drawable.set_as_wallpaper, R.string.set_as_wallpaper, 5)};
    }
}
