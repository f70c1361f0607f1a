/*
 * Factory that turns ints into the Bit, Byte and package objects that make up the signal; Byte and
 * DMXPackage take it back in their constructors to build their own parts.
 */
package com.jaldanex.dmx;

public class DataBuilder {
	
	private static final DataBuilder DEFAULT = new DataBuilder();
	
	public static DataBuilder getDefault() {
		return DEFAULT;
	}
	
	public Bit createBit(int pBit) {
		// Only 0 maps to BIT_0; any other value, such as a masked bit like 128 or a negative
		// number, gives BIT_1.
		return pBit == 0 ? Bit.BIT_0 : Bit.BIT_1;
	}

	public Bit[] createBits(int ... pBytes) {
		Bit[] result = new Bit[pBytes.length];
		for (int i = 0; i < pBytes.length; i++) {
			result[i] = createBit(pBytes[i]); 
		}
		return result;
	}
	
	public Byte createByte(int pByte) {
		return new Byte(this, pByte);
	}

	public Byte[] createBytes(int ... pBytes) {
		Byte[] result = new Byte[pBytes.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = createByte(pBytes[i]); 
		}
		return result;
	}
		
	public DataPackage createDataPackage(int ... pData) {
		return new DataPackage(this, pData);
	}
	
	public DMXPackage createPackage(int ...pData) {
		 return new DMXPackage(this, pData);
	}
	
	/**
	 * Bit count of one framed Byte, which DMXPackage doubles to get its break length.
	 */
	public int getByteSize() {
		return Byte.SIZE;
	}
}
