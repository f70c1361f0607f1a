/*
 * Turns the raw byte list supplied by a subclass into a DMX package through the default data
 * builder, and Message caches it.
 */
package com.jaldanex.dmx.messages;

import com.jaldanex.dmx.DMXPackage;
import com.jaldanex.dmx.DataBuilder;

public abstract class Command extends Message {

    @Override
    protected final DMXPackage createPackage() {
        return DataBuilder.getDefault().createPackage(getBytes());
    }

    protected abstract int[] getBytes();

}
