/*
 * Callback for when a controller starts or stops; Controller.setListener also calls it once with
 * the current state.
 */
package com.jaldanex.dmx;

public interface OnControllerListener {
	void onStart(IController pController);
	void onStop(IController pController);
}
