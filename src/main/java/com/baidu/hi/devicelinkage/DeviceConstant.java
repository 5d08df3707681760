/*
 * Maps device type codes 1 and 2 to enum constants and back; value returns HI_BOX for any other
 * code, so value(0) gives HI_BOX.
 */
package com.baidu.hi.devicelinkage;

public class DeviceConstant {

	public enum DEVICE_TYPE {

		HI_BOX(1),
		HI_TV(2);

		private final int type;

		DEVICE_TYPE(int type) {
			this.type = type;
		}

		public static DEVICE_TYPE value(int value) {
			DEVICE_TYPE deviceType;
			switch (value) {
			case 1:
				deviceType = HI_BOX;
				break;
			case 2:
				deviceType = HI_TV;
				break;
			default:
				deviceType = HI_BOX;
				break;
			}
			return deviceType;
		}

		public int getType() {
			return type;
		}
	}
}
