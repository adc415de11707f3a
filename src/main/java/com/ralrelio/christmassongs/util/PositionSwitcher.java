package com.ralrelio.christmassongs.util;

import android.content.Context;

import com.ralrelio.christmassongs.R;

/**
 * The display order of the sounds (R.array.sounds_order): place in that order to sound index
 * and back.
 */
public class PositionSwitcher {
    private final int[] order;

    public PositionSwitcher(Context context) {
        order = context.getResources().getIntArray(R.array.sounds_order);
    }

    public int getSwitchedPosition(int index) {
        return order[index];
    }

    /**
     * The place of the sound in the display order, -1 when it is not there.
     */
    public int indexOf(int position) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == position) return i;
        }
        return -1;
    }

    public int size() {
        return order.length;
    }
}
