/*
 * Keys naming the channel array, the nested filter save and an intensity value in a saved State.
 */
package com.jaldanex.dmx.messages.states;

public class SaveConsts {

    public static final String KEY_ADDRESS = "address";
    public static final String KEY_CHANNELS = "channels";
    public static final String KEY_INTENCITY = "intencity.value";
    public static final String KEY_FILTERS = "filters";


}
