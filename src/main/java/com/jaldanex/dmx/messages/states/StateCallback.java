/*
 * Listener for State changes: isWillCalled judges the start index and changed values, and
 * onChangeChannels then gets the full channel array.
 */
package com.jaldanex.dmx.messages.states;

public  interface StateCallback {

    boolean isWillCalled(int num, int... states);

    void onChangeChannels(Object sender, int... channels);
}
