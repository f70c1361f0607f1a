/*
 * Any piece of the signal that writes its own samples to a Port.
 */
package com.jaldanex.dmx;

public interface DMXData {

	void send(Port sender); 
}
