/*
 * Preset holding a whole channel table in which a negative entry means leave that channel as it
 * is. Applying it loads the table into a State through State.load, which skips those entries. The
 * Builder fills every index that was not set with -1, so only the set channels are written or
 * compared.
 */
package com.jaldanex.dmx.messages.states;

import android.util.SparseIntArray;

import com.jaldanex.dmx.Logger;

import java.util.Arrays;

/**
 * Класс для пресета
 */
public class FullPreset extends BasePreset implements Preset {

    private int[] mValues;

    public FullPreset(int name, int icon, int flags, int... values) {
        super(name, icon, flags);
        this.mValues = values;
    }

    @Override
    public void apply(State state) {
        Logger.debug("!Set Preset %s", Arrays.toString(mValues));
        if(isEnabled(state.getChannels())) {
            state.load(mValues);
        }
    }



    @Override
    public boolean isSelected(int... states) {

        // States shorter than the table never match, and negative entries are ignored, so the
        // table {255, -1, 0} matches {255, 7, 0, 9}. After a match, FLAG_SELECTED decides the
        // result.
        if (states.length >= mValues.length) {
            for (int i = 0; i < mValues.length; i++) {
                if (mValues[i] >= 0 && mValues[i] != states[i])
                    return false;
            }
        } else
            return false;

        return (getFlags() & FLAG_SELECTED) == FLAG_SELECTED;
    }

    /**
     * Name and icon ids are 0 here, so getName and getIcon can only be used if 0 resolves as a
     * resource.
     */
    public static Builder createBuilder() {
        return new Builder(0, 0, FLAG_NONE);
    }

    public static Builder createBuilder(int flags) {
        return new Builder(0, 0, flags);
    }

    public static Builder createBuilder(int name, int icon, int flags) {
        return new Builder(name, icon, flags);
    }

    public static class Builder {
        private SparseIntArray mValues;
        private int mMax;
        private int mNameId;
        private int mIconId;
        private int mFlags;

        public Builder(int nameId, int iconId, int flags) {
            // mMax starts at -1, so building with nothing set yields an empty table that matches
            // any state.
            mMax = -1;
            mValues = new SparseIntArray();
            mNameId = nameId;
            mIconId = iconId;
            mFlags = flags;
        }

        public FullPreset build() {
            // The table length is the highest set index plus one, so set(3, 100) alone gives {-1,
            // -1, -1, 100}.
            int[] states = new int[mMax + 1];
            for (int i = 0; i < states.length; i++) {
                states[i] = mValues.get(i, -1);
            }
            return new FullPreset(mNameId, mIconId, mFlags, states);
        }

        public Builder set(int num, int value) {
            // Setting the same index twice keeps the last value, and mMax never shrinks.
            mValues.put(num, value);
            mMax = Math.max(mMax, num);
            return this;
        }
    }
}
