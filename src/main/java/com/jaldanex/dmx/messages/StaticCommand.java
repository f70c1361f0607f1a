/*
 * Command whose bytes are fixed at construction and returned as given on every package build.
 */
package com.jaldanex.dmx.messages;

public class StaticCommand extends Command {
    @Override
    protected int[] getBytes() {
        return mBytes;
    }

    private final int[] mBytes;
    public StaticCommand(int... bytes){
        mBytes = bytes;
    }
}
