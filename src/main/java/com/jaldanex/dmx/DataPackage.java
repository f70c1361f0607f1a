/*
 * A frame that sends one extra byte after the break and before the data: 67 when
 * Controller.deviceCP is set, otherwise 0.
 */
package com.jaldanex.dmx;

public class DataPackage extends DMXPackage {

	private Byte mZeroByte;
	
	public DataPackage(DataBuilder pBuilder, int... pData) {
		super(pBuilder, pData);
		// The flag is read once here, so later changes don't affect packages already built.
		mZeroByte = pBuilder.createByte(Controller.deviceCP ? 67 : 0);
	}
	
	@Override
	protected void sendHeader(Port pSender) {
		super.sendHeader(pSender);
		mZeroByte.send(pSender);
		
	}

}
