/*
 * Holds the name and icon resource ids and flags shared by presets, and resolves the name and icon
 * through an Android context. Subclasses supply apply and isSelected.
 */
package com.jaldanex.dmx.messages.states;

import android.content.Context;
import android.graphics.drawable.Drawable;

public abstract class BasePreset implements Preset {


    private int mNameId;
    private int mIconId;
    private int mFlags = 0;

    public BasePreset(int name, int icon, int flags){
        mNameId = name;
        mIconId = icon;
        mFlags = flags;
    }

    @Override
    public int getFlags() {
        return mFlags;
    }

    @Override
    public Drawable getIcon(Context content) {
        return content.getResources().getDrawable(mIconId);
    }

    @Override
    public CharSequence getName(Context context) {
        return context.getText(mNameId);
    }

    /**
     * The default accepts any channel state. Subclasses check it before applying, so an override
     * can block a preset depending on the current channels.
     */
    public boolean isEnabled(final int... currentChannels){
        return true;
    }

    @Override
    public abstract boolean isSelected(int... currentChannels);
}
