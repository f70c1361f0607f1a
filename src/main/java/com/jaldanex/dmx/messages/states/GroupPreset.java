/*
 * Preset that applies its member presets in order, so a later member overwrites channels shared
 * with an earlier one. The group counts as selected only when every member reports itself
 * selected.
 */
package com.jaldanex.dmx.messages.states;

public class GroupPreset extends BasePreset {

    public  Preset[] mPresets;

    public GroupPreset(int name, int icon, int flags, Preset...presets){
        super(name, icon, flags);
        mPresets = presets;
    }

    /**
     * Flags default to the OR of all member flags, so the group carries FLAG_SELECTED or
     * FLAG_NOT_HIDE if any member does.
     */
    public GroupPreset(int name, int icon, Preset...presets){
        this(name, icon, mergeFlags(presets), presets);

    }

    private static int mergeFlags(Preset[] presets){
        int flags = FLAG_NONE;
        for(Preset preset : presets){
            flags |= preset.getFlags();
        }
        return flags;
    }



    @Override
    public void apply(State state) {
        for(Preset preset : mPresets){
            preset.apply(state);
        }
    }

    @Override
    public boolean isSelected(int... currentChannels) {
        // An empty group returns true because no member can fail, and the group's own flags are
        // not consulted here.
        for(Preset preset : mPresets){
            if(!preset.isSelected(currentChannels)) return false;
        }
        return true;
    }
}
