/*
 * A frame made of a break of 22 zero bits and two one bits, followed by the given ints framed as
 * Byte objects.
 */
package com.jaldanex.dmx;

import android.util.Log;

import java.util.Arrays;

public class DMXPackage implements DMXData {

	private GroupData<?> mHeader;
	private GroupData<Byte> mData;
		
	public DMXPackage(DataBuilder pBuilder, int ...pData) {
		// The break is two byte lengths long: 11 * 2 = 22 zero bits, then the two ones at indices
		// 22 and 23.
		int size = pBuilder.getByteSize() * 2;
		int[] datas = new int[size + 2];
		Arrays.fill(datas, 0, size, 0);
		datas[size + 0] = 1;
		datas[size + 1] = 1;
		mHeader = GroupData.create(pBuilder.createBits(datas));
		mData = GroupData.create(pBuilder.createBytes(pData));		
	}
	
	@Override
	public void send(Port pSender) {
		Logger.debug("start data %s", mData);
		sendHeader(pSender);
		mData.send(pSender);
		Log.d("AAAA","start data ="+mData);
		Logger.debug("end data %s", mData);
	}

	/**
	 * Kept separate so a subclass can add more after the break and before the data.
	 */
	protected void sendHeader(Port pSender) {
		mHeader.send(pSender);
	}

}
