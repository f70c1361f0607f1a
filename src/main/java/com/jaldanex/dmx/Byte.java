/*
 * Frames one byte as eleven bits, sent in this order: a 0 start bit, the eight data bits least
 * significant first, then two 1 stop bits.
 */
package com.jaldanex.dmx;

public class Byte implements DMXData {
	
	public static final int SIZE = 11;
	
	private int mByte;
	
	private GroupData<Bit> mHeader;
	private GroupData<Bit> mData;
	private GroupData<Bit> mFooter;
		
	public Byte(DataBuilder pBuilder, int pByte) {
		mByte = pByte & 0xff;
		mHeader = GroupData.create(pBuilder.createBits(0));
		// Each masked value is either zero or a power of two, and createBit maps any nonzero value
		// to a one, so 0x05 gives 1,0,1,0,0,0,0,0.
		mData = GroupData.create(pBuilder.createBits(pByte & 1, pByte & 1 << 1, pByte & 1 << 2, pByte & 1 << 3, pByte & 1 << 4, pByte & 1 << 5, pByte & 1 << 6, pByte & 1 << 7));
		mFooter = GroupData.create(pBuilder.createBits(1,1));
	}

	@Override
	public void send(Port pSender) {	
		mHeader.send(pSender);
		mData.send(pSender);
		mFooter.send(pSender);
	}
	
	@Override
	public String toString() {
		return String.format("%#X", mByte);
	}
}
