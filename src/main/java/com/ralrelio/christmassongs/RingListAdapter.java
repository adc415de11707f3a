package com.ralrelio.christmassongs;

import android.content.Context;

import java.util.Arrays;

/**
 * The "set as" list, shown like the menu.
 */
public class RingListAdapter extends MenuListAdapter {
    public RingListAdapter(Context context, int layout, SetAsTypes types) {
        super(context, layout, Arrays.asList(types.setAsTypesArray));
    }
}
