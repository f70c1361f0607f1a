/*
 * Contract for a named preset with an icon that can write itself into a State and test whether
 * given channel values already match it.
 */
package com.jaldanex.dmx.messages.states;

import android.content.Context;
import android.graphics.drawable.Drawable;

public interface Preset {

    public static final int FLAG_NONE = 0;
    /**
     * Bit flags that are combined with OR; implementations in this package report a match only
     * when FLAG_SELECTED is set.
     */
    public static final int FLAG_NOT_HIDE = 0x1;
    public static final int FLAG_SELECTED = 0x2;


    int getFlags();

    void apply(State state);


    Drawable getIcon(Context context);

    CharSequence getName(Context context);

    boolean isSelected(int... currentChannels);

}
