/*
 * Holds one timestamped record of a given DataType on top of the DataContainer value store, using
 * content keys from the shared DataStore. The static initializer fills a string table and
 * registers valueKey before any instance exists, and the constructor, putValue and toString all
 * depend on that setup. Serialization writes only the type and timestamp for this class, and
 * deepCopy makes its copy by round-tripping through those hooks. toString walks the current key
 * list and hands array values other than int[] to appendValue.
 */
package org.cyvadex.ios.nav.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.TimeSequence;
import org.cyvadex.ios.common.data.ContentKey;
import org.cyvadex.ios.common.data.DataContainer;
import org.cyvadex.ios.common.data.DataStore;
import org.cyvadex.ios.common.data.KeyList;
import org.cyvadex.ios.common.data.KeyTypeMismatchException;

public class Data extends DataContainer {
	
	/**
	 * Read only by appendValue's loop guards; while it is zero, an empty array appends no
	 * elements.
	 */
	public static int flag;

	/**
	 * Twelve entries, filled once by the static initializer; appendValue and toString use them as
	 * type names and separators, and deepCopy uses one as a log message.
	 */
	public static final String[] strings;
	
	public long timeStamp;
	public DataType dataType;
	public static final Logger log;
	
	public static final long serialVersionUID = -1687548740468485209L;
	public static ContentKey valueKey;
	public static String keyName;

	static {
		// Decodes the string table
		strings = new String[12];
		String string = "";
		// j starts at -1, so the first pass takes the default branch and stores entry 0; cases 0
		// to 9 store entries 1 to 10, and case 10 stores entry 11 and leaves the loop, filling all
		// 12 slots.
		int j = -1;
		int counter = 0;
		while (true) {
			// Each pass decodes fresh input, because every branch that continues resets string
			// first.
			string = decode(encodeChars(string));
			switch (j) {		
			case 0:
				strings[counter++] = string;
				string = "";
				j = 1;
				continue;
			case 1:
				strings[counter++] = string;
				string = "";
				j = 2;
				continue;
			case 2:
				strings[counter++] = string;
				string = "";
				j = 3;
				continue;
			case 3:
				strings[counter++] = string;
				string = "";
				j = 4;
				continue;
			case 4:
				strings[counter++] = string;
				string = "";
				j = 5;
				continue;
			case 5:
				strings[counter++] = string;
				string = "";
				j = 6;
				continue;
			case 6:
				strings[counter++] = string;
				string = "";
				j = 7;
				continue;
			case 7:
				strings[counter++] = string;
				string = "";
				j = 8;
				continue;
			case 8:
				strings[counter++] = string;
				string = "";
				j = 9;
				continue;
			case 9:
				strings[counter++] = string;
				string = "";
				j = 10;
				continue;
			case 10:
				strings[counter++] = string;
				break;
			default:
				strings[counter++] = string;
				string = "";
				j = 0;
				continue;
			}
			break;
		}
		// keyName has to be set before valueKey, the Data constructor and DeviceInfoData's key
		// setup, because all of them name the data class by it.
		keyName = decode(encodeChars(""));
		log = Logger.getLogger(Data.class);
		DataStore ds = DataStore.getInstance();
		String dataClassString = decode(encodeChars(""));
		try {
			// If creation throws KeyTypeMismatchException, the error is logged as fatal and
			// valueKey stays null.
			valueKey = ds.createKey(dataClassString, keyName);
		} catch (KeyTypeMismatchException e) {
			log.fatal(decode(encodeChars("")), e);
		}
	}

	public Data(DataType type) {
		// The container is built for the data class registered under keyName, so every subclass
		// shares that class.
		super(DataStore.getInstance().getDataClass(keyName));
		dataType = type;
	}
	
	/**
	 * Appends the elements of an array value with no separator between them, then strings[4]. The
	 * branch is chosen by comparing the runtime canonical class name with strings[0] to
	 * strings[3], and each entry must name the type its branch casts to (long[], String[],
	 * float[], double[]) or the cast throws ClassCastException. Any other object is appended
	 * through its own toString.
	 */
	private void appendValue(Object valueArray, StringBuffer valueString) {
		String string = "";
		if (strings[0].equals(valueArray.getClass().getCanonicalName())) {
			long[] array = (long[])valueArray;
			int length = array.length;
			int j = 0;
			// With flag at zero this is just j < length, so the do-while body is never run on an
			// empty array.
			if (flag != 0 || j < length) {
				do {
					long element = array[j];
					valueString.append(element + "");
				}
				while (++j < length);
			}
			string = strings[4];
		}
		else if (strings[2].equals(valueArray.getClass().getCanonicalName())) {
			float[] array = (float[])valueArray;
			int length = array.length;
			int j = 0;
			if (flag != 0 || j < length) {
				do {
					float element = array[j];
					valueString.append(element + "");
				}
				while (++j < length);
			}
			string = strings[4];
		}
		else if (strings[3].equals(valueArray.getClass().getCanonicalName())) {
			double[] array = (double[])valueArray;
			int length = array.length;
			int j = 0;
			if (flag != 0 || j < length) {
				do {
					double element = array[j];
					valueString.append(element + "");
				}
				while (++j < length);
			}
			string = strings[4];
		}
		else if (strings[1].equals(valueArray.getClass().getCanonicalName())) {
			String[] array = (String[])valueArray;
			int length = array.length;
			for (int j = 0; length > j; valueString.append(array[j++] + ""));
			string = strings[4];
		}
		else string = valueArray + strings[4];
		valueString.append(string);
	}
	
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}
	
	/**
	 * Reads this class's fields in the order writeObject wrote them; dataType passes through
	 * DataType.readResolve, so it comes back as the shared constant.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		dataType = (DataType) in.readObject();
		timeStamp = in.readLong();
	}
	
	/**
	 * Only dataType and timeStamp are written here, and readObject must read the same fields in
	 * the same order or existing streams will not read back.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(dataType);
		out.writeLong(timeStamp);
	}
	
	public void putValue(int value) {
		setValue(valueKey, new Integer(value));
	}
	
	// XOR-decodes an obfuscated string
	public static String decode(char[] cA) {
		for (int counter = 0, length = cA.length; length > counter; counter++) {
			cA[counter] ^= (counter % 5 != 0 ? counter % 5 == 1 ? '-' : 
				counter % 5 == 2 ? 'q' : counter % 5 == 3 ? '8' : 'R' : 'A');
		}
		return new String(cA).intern();
	}
	
	/**
	 * A one-char input gets one extra XOR before decode; longer inputs pass through unchanged.
	 */
	public static char[] encodeChars(String s) {
		char[] tempByte = s.toCharArray();
		if(tempByte.length == 1){ tempByte[0] ^= 'R'; }
		return tempByte;
	}
	
	/**
	 * Copies this object through serialization and gives the copy a new id.
	 */
	public Data deepCopy() {
		Data copy = null;
		ByteArrayOutputStream baos = null;
		ByteArrayInputStream bais = null;
		ObjectInputStream ois = null;
		ObjectOutputStream oos = null;
		try {
			// 4096 bytes is only the starting size; the buffer grows for larger objects.
			baos = new ByteArrayOutputStream(4096);
			oos = new ObjectOutputStream(baos);
			oos.writeObject(this);
			bais = new ByteArrayInputStream(baos.toByteArray());
			ois = new ObjectInputStream(bais);
			// The copy is rebuilt through readObject, so it carries the same dataType constant and
			// timestamp.
			copy = (Data)ois.readObject();
			// A fresh id from TimeSequence keeps the copy from sharing the original's id.
			copy.id = TimeSequence.nextId();
		} catch (IOException e) {
			// On either failure the stack trace is printed and copy stays null, so the caller
			// receives null.
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				ois.close();
				oos.close();
				bais.close();
				baos.close();
			} catch (IOException e) {
				log.error(strings[11]);
			}
		}
		return copy;
	}

	public void setTimeStamp(long timestamp) {
		this.timeStamp = timestamp;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public DataType getDataType() {
		return dataType;
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(strings[9] + dataType + strings[5] + timeStamp + "");
		
		KeyList dataClass = DataStore.getInstance().getKeyList(DataClassInfo.current());
		
		for (int counter = 0; counter < dataClass.size(); counter++) {
			ContentKey key = dataClass.getKey(counter);
			// This local shadows the static keyName for the rest of the loop body.
			String keyName = key.getName();
			Serializable obj = getValue(key);
			if (obj != null) {
				// Append key name
				buffer.append(strings[8] + keyName + strings[6]);
				// Append value based on the object instance
				buffer.append(strings[10]);
				if (obj.getClass().isArray()) {
					// int[] is matched by name against strings[7] and handled here because
					// appendValue has no int[] branch.
					if (strings[7].equals(obj.getClass().getCanonicalName())) {
						int[] array = (int[]) obj;
						for (int j = 0, length = array.length; length > j; buffer.append(array[j++] + ""));
						buffer.append(strings[4]);
						continue;
					}
					appendValue(obj, buffer);
					continue;
				}
				buffer.append(obj + strings[4]);
			}
		}

		return buffer.toString();
	}
}
