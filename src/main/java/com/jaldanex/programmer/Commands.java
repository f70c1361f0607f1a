package com.jaldanex.programmer;

import com.jaldanex.dmx.messages.StaticCommand;

/**
 * Messages the Controller sends between frames. A command package has no start byte, so its
 * first byte is never 0 or 67, which a receiver takes for a channel frame.
 */
public class Commands {

	public static final StaticCommand COMMAND_KEEP_ALIVE = new StaticCommand(0x4B);

	public static final StaticCommand COMMAND_COLOR_PIANO = new StaticCommand(0x50);
}
