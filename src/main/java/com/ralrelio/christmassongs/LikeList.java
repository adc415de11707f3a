/*
 * Stores the liked positions as one comma-joined string in the app's shared preferences. Loading
 * splits that string back into Integers, and saving joins a list and writes it.
 */
package com.ralrelio.christmassongs;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * The liked sound positions, kept in the preferences as "1,4,0".
 */
public class LikeList {
    private static final String LIKE_LIST = "likeList";

    public static ArrayList<Integer> loadLikeListFromSharedPreferences(Context context) {
        final ArrayList<Integer> list = new ArrayList<>();
        final String saved = context.getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE).getString(LIKE_LIST, "");
        // Nothing saved yet gives "", and splitting it yields one empty piece, which the check
        // skips.
        for (String position : saved.split(",")) {
            if (!position.isEmpty()) list.add(Integer.valueOf(position));
        }
        return list;
    }

    public static void saveLikeListInSharedPreferences(Context context, ArrayList<Integer> list) {
        // [1, 4, 0] is stored as "1,4,0"; apply writes it in the background.
        context.getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(LIKE_LIST, TextUtils.join(",", list))
                .apply();
    }
}
