package org.cyvadex.ios.nav.dev;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.startup.AbstractService;

/**
 * Buffer for the reception of measurement packs.
 * 
 * @see MeasurementSource
 */

public class PackBuffer extends AbstractService implements
		MeasurementSource {

	public MeasurementPack[] buffer;

	public PackSelector listener;

	public boolean notifyOnWrap = false;

	public MeasurementPack last;

	public int cursor = 0;

	public int bufferSize;

    public static final String[] strings;

    // Static initializer for the string constants.
    static {
        String[] values = new String[4];
        String value = "";
        int ip = -1;
        int ie = 0;
        while (true) {
            char[] chars = value.toCharArray();
            int length = chars.length;
            for (int pos = 0; length > pos; pos++) {
                char ch = chars[pos];
                int key = pos % 5;
                chars[pos] = (char) (ch ^ (key != 0 ? key != 1 ? key != 2 ? key != 3 ? 95 : 103 : 114 : 24 : 15));
            }
            String rop = new String(chars).intern();
            if (ip == 0) {
                values[ie] = rop;
                value = "";
                ip = 1;
                ie = 2;
            } else if (ip == 1) {
                values[ie] = rop;
                value = "";
                ip = 2;
                ie = 3;
            } else if (ip == 2) {
                values[ie] = rop;
                strings = values;
                break;
            } else {
                values[ie] = rop;
                value = "";
                ip = 0;
                ie = 1;
            }
        }
    }

	/**
	 * Creates the buffer and registers its configuration handlers.
	 */
	public PackBuffer() {
		// Register the handlers for the configuration keys.
		ConfigManager.store.putChecked(
				strings[3], strings[1], new DeviceResetHandler(this, null));
		ConfigManager.store.putChecked(
				strings[2], strings[0], new DeviceSelectHandler(this, null));
		this.reset();
	}

	/**
	 * @param target
	 *            the buffer to change
	 * @param notifyOnWrap
	 *            the notifyOnWrap to set
	 */
	public static void setNotifyOnWrap(PackBuffer target, boolean notifyOnWrap) {
		target.notifyOnWrap = notifyOnWrap;
	}

	/**
	 * @param target
	 *            the buffer to read
	 * @return the buffer
	 */
	public static MeasurementPack[] getBuffer(PackBuffer target) {
		return target.buffer;
	}

	/**
	 * @param target
	 *            the buffer to read
	 * @return the listener
	 */
	public static PackSelector getListener(PackBuffer target) {
		return target.listener;
	}

	/**
	 * Returns the pack that the listener selects from the buffer at the
	 * current cursor.
	 * 
	 * @return the measurement pack
	 */
	@Override
	public MeasurementPack getPack() {
		return listener.select(buffer, this.cursor);
	}

	/**
	 * Stores the pack at the cursor, notifying the listener first if enabled.
	 */
	@Override
	public void setPack(MeasurementPack pack) {
		if (this.notifyOnWrap) {
			((PackListener) listener).onPairUpdate(pack, buffer[cursor],
					cursor);
		}
		buffer[cursor++] = pack;
		// Wrap the cursor around the end of the buffer.
		cursor %= buffer.length;
		last = pack;
	}

	/**
	 * Recreates the buffer with empty packs and resets the cursor.
	 */
	@Override
	public void reset() {
		boolean maskActivated1 = RssiFilter.sentinel != 0;
		MeasurementPack[] buffer = new MeasurementPack[bufferSize];
		int i = 0;
		for (boolean maskActivated2 = maskActivated1 ? true : false; maskActivated2
				|| (i < buffer.length); i++, maskActivated2 = false) {
			buffer[i] = new MeasurementPack();
		}
		this.buffer = buffer;
		if (maskActivated1) {
			return;
		}
		if (notifyOnWrap) {
			((PackListener) listener).onBatch(this.buffer, 0);
		}
		cursor = 0;
	}

	/**
	 * @param target
	 *            the buffer to change
	 * @param listener
	 *            the listener to set
	 */
	public static void setListener(PackBuffer target, PackSelector listener) {
		target.listener = listener;
	}

	/**
	 * @param target
	 *            the buffer to change
	 * @param bufferSize
	 *            the bufferSize to set
	 */
	public static void setBufferSize(PackBuffer target, int bufferSize) {
		target.bufferSize = bufferSize;
	}
}
