/*
 * Contract for driving the DMX output: set a state that repeats, queue one-off messages, and learn
 * about start and stop through a listener.
 */
package com.jaldanex.dmx;

import com.jaldanex.dmx.messages.Message;
import com.jaldanex.dmx.messages.states.State;

public interface IController {
	public abstract State getState();
	public abstract void setState(State pState);
	public abstract boolean isStarted();
	public abstract void setListener(OnControllerListener pListener);
	public abstract void postMessage(Message pMessage);
	public abstract void postMessages(Message ...pMessages);
}
