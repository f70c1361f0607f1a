/*
 * Preset that writes a fixed run of values starting at one channel, and reports itself selected
 * when those channels already hold exactly those values.
 */
package com.jaldanex.dmx.messages.states;

public class ChannelsPreset extends BasePreset {

    private int mFrom;
    private int[] mValues;

    public ChannelsPreset(int name, int icon, int flags, int from, int... values) {
        super(name, icon, flags);
        mFrom = from;
        mValues = values;
    }

    @Override
    public void apply(State state) {
        // The Boolean false is passed as the sender, so callbacks never see a null sender from a
        // preset.
        if(isEnabled(state.getChannels()))
            state.setChannels(false, mFrom, mValues);
    }


    @Override
    public boolean isSelected(int... currentChannels) {
        // A run that would pass the end of the array never matches: from 5 with 3 values needs at
        // least 8 channels. A full match still counts only if FLAG_SELECTED is set.
        if (mFrom + mValues.length <= currentChannels.length) {
            for (int i = 0; i < mValues.length; i++) {
                if (mValues[i] != currentChannels[mFrom + i])
                    return false;
            }
            return (getFlags() & FLAG_SELECTED) == FLAG_SELECTED;
        } else {
            return false;
        }


    }
}
