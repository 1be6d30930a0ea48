/*
 * Two quality levels, converted to and from int codes by parseInt and toInt.
 */
package com.bravelix.model.reader;

import java.io.Serializable;

public enum Quality implements Serializable {
	SMALL, NORMAL;

	/**
	 * Maps 2 to NORMAL; 1 and every other value, e.g. 0 or 5, give SMALL, so toInt(parseInt(x))
	 * returns x only for 1 and 2.
	 */
	public static Quality parseInt(int value) {
		switch (value) {
		case 2:
			return NORMAL;
		case 1:
		default:
			return SMALL;
		}

	}

	public int toInt() {
		switch (this) {
		case SMALL:
			return 1;
		case NORMAL:
			return 2;
		default:
			return 1;
		}
	}
}
