package com.jaldanex.programmer;

/**
 * Channel layouts of the devices the programmer drives.
 */
public class DeviceConfigs {

	/**
	 * Warm/cold white device: a temperature 0 (warm) .. 255 (cold) is shared between its warm and
	 * cold channels, {warm, cold}, which always add up to 255.
	 */
	public static class Dw {

		public static int[] convertToTemperature(int temperature) {
			return new int[] {255 - temperature, temperature};
		}

		public static int convertFromTemperature(int[] channels) {
			int sum = channels[0] + channels[1];
			return sum == 0 ? 0 : Math.round(channels[1] * 255f / sum);
		}
	}
}
