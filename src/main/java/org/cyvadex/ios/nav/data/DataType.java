/*
 * A typesafe set of 29 data kinds, each a DataType constant whose label comes from a decoded name
 * table and whose ordinal comes from a shared counter. The name table must be filled before the
 * constant declarations run, and their textual order ensures this. Serialization carries only the
 * ordinal, since label is transient, and readResolve maps it back to the matching entry of values.
 * Deserialized kinds therefore compare equal with == to the constants. The upper-case names are
 * aliases for some of the same objects, not new instances.
 */
package org.cyvadex.ios.nav.data;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * 
 *         Typesafe pattern implementation
 * 
 */
public final class DataType implements Serializable {
	
	/**
	 * Counts constructed instances, and each constructor call takes its current value as the
	 * ordinal; it has no initializer, so it is 0 when the first constant is built.
	 */
	public static int instanceCount;
	
	public static final long serialVersionUID = 1L;
	/**
	 * Equals this instance's index in values only because the constants are declared in the same
	 * order as that array.
	 */
	public final int ordinal = instanceCount++;
	/**
	 * Transient, so a freshly deserialized instance has a null label until readResolve swaps it
	 * for the constant.
	 */
	public final transient String label;
	
	public DataType(String detail) { 
		this.label = detail;
	}

	public static final String[] names;
	
	static {
		// Decodes the label table
		names = new String[29];
		String string = "";
		// Same stepping as Data's table: the default branch stores entry 0, cases 0 to 26 store
		// entries 1 to 27, and case 27 stores entry 28 and ends the loop, filling all 29 slots.
		int j = -1;
		int counter = 0;
		while (true) {
			string = decode(encodeChars(string));
			switch (j) {
			case 0:
				names[counter++] = string;
				string = "";
				j = 1;
				continue;
			case 1:
				names[counter++] = string;
				string = "";
				j = 2;
				continue;
			case 2:
				names[counter++] = string;
				string = "";
				j = 3;
				continue;
			case 3:
				names[counter++] = string;
				string = "";
				j = 4;
				continue;
			case 4:
				names[counter++] = string;
				string = "";
				j = 5;
				continue;
			case 5:
				names[counter++] = string;
				string = "";
				j = 6;
				continue;
			case 6:
				names[counter++] = string;
				string = "";
				j = 7;
				continue;
			case 7:
				names[counter++] = string;
				string = "";
				j = 8;
				continue;
			case 8:
				names[counter++] = string;
				string = "";
				j = 9;
				continue;
			case 9:
				names[counter++] = string;
				string = "";
				j = 10;
				continue;
			case 10:
				names[counter++] = string;
				string = "";
				j = 11;
				continue;
			case 11:
				names[counter++] = string;
				string = "";
				j = 12;
				continue;
			case 12:
				names[counter++] = string;
				string = "";
				j = 13;
				continue;
			case 13:
				names[counter++] = string;
				string = "";
				j = 14;
				continue;
			case 14:
				names[counter++] = string;
				string = "";
				j = 15;
				continue;
			case 15:
				names[counter++] = string;
				string = "";
				j = 16;
				continue;
			case 16:
				names[counter++] = string;
				string = "";
				j = 17;
				continue;
			case 17:
				names[counter++] = string;
				string = "";
				j = 18;
				continue;
			case 18:
				names[counter++] = string;
				string = "";
				j = 19;
				continue;
			case 19:
				names[counter++] = string;
				string = "";
				j = 20;
				continue;
			case 20:
				names[counter++] = string;
				string = "";
				j = 21;
				continue;
			case 21:
				names[counter++] = string;
				string = "";
				j = 22;
				continue;
			case 22:
				names[counter++] = string;
				string = "";
				j = 23;
				continue;
			case 23:
				names[counter++] = string;
				string = "";
				j = 24;
				continue;
			case 24:
				names[counter++] = string;
				string = "";
				j = 25;
				continue;
			case 25:
				names[counter++] = string;
				string = "";
				j = 26;
				continue;
			case 26:
				names[counter++] = string;
				string = "";
				j = 27;
				continue;
			case 27:
				names[counter++] = string;
				break;
			default:
				names[counter++] = string;
				string = "";
				j = 0;
				continue;
			}
			break;
		}
	}
	
	// XOR-decodes an obfuscated string
	private static String decode(char[] cA) {
		// Overwrites the argument array in place, XORing each char with one of five key chars
		// chosen by index mod 5, and interns the result.
		for (int counter = 0, length = cA.length; length > counter; counter++) {
			cA[counter] ^= (counter % 5 != 0 ? counter % 5 == 1 ? 'I' : 
				counter % 5 == 2 ? '2' : counter % 5 == 3 ? '\b' : 'k' : 'G');
		}
		return new String(cA).intern();
	}
	
	/**
	 * Unlike Data's version, this adds no extra step, even for one-char input.
	 */
	private static char[] encodeChars(String s) {
		return s.toCharArray();
	}
	
	/**
	 * Declaration order assigns ordinals 0 to 28 and must match values. Each names index from 0 to
	 * 28 is used exactly once, so every constant gets a label from a distinct table entry.
	 */
	public final static DataType kindA = new DataType(names[8]), kindB = new DataType(names[17]), 
	deviceInfo = new DataType(names[15]), kindD = new DataType(names[4]), kindE = new DataType(names[2]),
	kindF = new DataType(names[1]), kindG = new DataType(names[18]), kindH = new DataType(names[21]), 
	kindI = new DataType(names[3]), kindJ = new DataType(names[22]), kindK = new DataType(names[27]),
	kindL = new DataType(names[10]), kindM = new DataType(names[14]), kindN = new DataType(names[9]), 
	kindO = new DataType(names[26]), kindP = new DataType(names[11]), kindQ = new DataType(names[20]),
	kindR = new DataType(names[16]), kindS = new DataType(names[19]), kindT = new DataType(names[13]), 
	kindU = new DataType(names[0]), kindV = new DataType(names[25]), kindW = new DataType(names[7]),
	kindX = new DataType(names[23]), kindY = new DataType(names[24]), kindZ = new DataType(names[6]), 
	kindUpperA = new DataType(names[28]), kindUpperB = new DataType(names[12]), kindUpperC = new DataType(names[5]);
	
	/** The kinds of the data classes of the devices. */
	public final static DataType WLAN = kindA, GPS = kindB, ACCELERATION = kindD, GYRO = kindE, MFS = kindF, COMPASS = kindG,
	INS = kindI, SNET = kindJ, BLE = kindK, SITE_LOCAL = kindL, MOTION = kindM, PROCESSING = kindN, GSM = kindQ;
	/** The kinds of the data the shell and the record parser carry. */
	public final static DataType RSS = kindH, MUSIC = kindO, BASE64 = kindP, HEX = kindR;

	/**
	 * readResolve indexes this array by ordinal, so adding or reordering a constant means updating
	 * this array in the same order.
	 */
	public final static DataType[] values = {
		kindA, kindB, 
		deviceInfo, kindD, kindE,
		kindF, kindG, kindH, 
		kindI, kindJ, kindK,
		kindL, kindM, kindN, 
		kindO, kindP, kindQ,
		kindR, kindS, kindT,
		kindU, kindV, kindW,
		kindX, kindY, kindZ,
		kindUpperA, kindUpperB, 
		kindUpperC
	};
	
	/**
	 * Returns the existing constant with the same ordinal, which relies on every serialized
	 * instance being one of the 29 constants.
	 */
	public Object readResolve() throws ObjectStreamException {
		return values[ordinal];
	}
	
	@Override
	public String toString() {
		// Data.toString prints this label as the record's type.
		return label;
	}
}
