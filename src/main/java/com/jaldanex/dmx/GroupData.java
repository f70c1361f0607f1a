/*
 * Sends a fixed sequence of DMXData items in array order, so bits, bytes and headers can nest as
 * one unit.
 */
package com.jaldanex.dmx;

import java.util.Arrays;

public class GroupData<T extends DMXData> implements DMXData {

	private DMXData[] mDatas;

	public GroupData(DMXData[] pDatas) {
		mDatas = pDatas;
	}
	
	/**
	 * Wraps the varargs array itself; the type parameter only limits what callers may pass.
	 */
	public static <T extends DMXData> GroupData<T> create(T ...pDatas) {
		return new GroupData<T>(pDatas);
	}
		
	@Override
	public void send(Port pSender) {
		for (DMXData data : mDatas) {
			data.send(pSender);
		}
	}	
		
	@Override
	public String toString() {
		return Arrays.toString(mDatas);
	}
}
