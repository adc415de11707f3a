/*
 * Holds the main menu's entries in display order. Each entry pairs a drawable with a string
 * resolved at construction. removeItem drops entries by their drawable, for example before the
 * list is shown in an adapter.
 */
package com.ralrelio.christmassongs;

import android.content.Context;

import java.util.ArrayList;

/**
 * The main menu's entries, each known by its picture.
 */
public class ListMenu {

    /**
     * An entry of a list dialog: its picture, its text and, in the "set as" list, its type.
     */
    public static class Item {
        public final int listItemImage;
        public final String listItemText;
        /**
         * Always 0 for the main menu's entries.
         */
        public final int listItemType;

        public Item(Context context, int image, int text, int type) {
            listItemImage = image;
            // The text is resolved once, in the language that is active when the entry is made.
            listItemText = context.getString(text);
            listItemType = type;
        }
    }

    public final ArrayList<Item> menuListArray = new ArrayList<>();

    public ListMenu(Context context) {
        // Each row is {picture, text}, and the rows' order is the menu's order.
        final int[][] entries = {
                {R.drawable.button_menu_removeads, R.string.menu_remove_ads},
                {R.drawable.button_menu_like, R.string.menu_rate},
                {R.drawable.button_menu_share, R.string.menu_share},
                {R.drawable.button_menu_more_apps, R.string.menu_more_apps},
                {R.drawable.button_menu_message, R.string.menu_message},
                {R.drawable.button_menu_language, R.string.menu_language},
                {R.drawable.button_menu_battery_opt, R.string.menu_battery_opt},
                {R.drawable.button_menu_termofuse, R.string.menu_terms},
                {R.drawable.button_menu_licences, R.string.menu_licences}};
        for (int[] entry : entries) menuListArray.add(new Item(context, entry[0], entry[1], 0));
    }

    /**
     * Removes the entry with this picture.
     */
    public void removeItem(int image) {
        // Counting down means that a removal never shifts an entry not yet checked, so every entry
        // with this picture goes.
        for (int i = menuListArray.size() - 1; i >= 0; i--) {
            if (menuListArray.get(i).listItemImage == image) menuListArray.remove(i);
        }
    }
}
