/*
 * Encodes and decodes wire messages in a fixed order: a header (typeFlags, extFlags, duration,
 * epoch, optional timestamp), a kind section (kindFlags, headerA, headerB), a sub section
 * (subFlags, headerC), a 32-bit sequence and then the subclass body. parse and encode chain these
 * stages with short-circuit tests, so the first stage that rejects a flag byte stops the whole
 * operation. readMessage first parses the data as a generic ResponseMessage to learn headerB and
 * headerC, then asks the shared static factory for a typed instance and parses the data again into
 * it. Without a factory, from initFactory or direct assignment, every decoded message stays a
 * ResponseMessage.
 */
package foo;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.startup.ProjectionEntryPoint;

/**
 * Base class for messages exchanged on the wire.
 * 
 */
public abstract class Message
{
	public final static Logger logger = Logger.getLogger(Message.class);

	/**
	 * Shared by every readMessage call; while null, readMessage uses the generic ResponseMessage
	 * fallback.
	 */
	public static MessageTypeFactory factory;

	public static int debug;

	public int sequence;

	public int epoch;

	public int timestamp;

	public byte subFlags;

	/**
	 * Holds -1 until parse or setDuration assigns a value.
	 */
	public int duration = -1;

	public int headerA;

	public int headerB;

	public int headerC;

	public byte typeFlags;

	public byte extFlags;

	public byte kindFlags;

	/**
	 * Ctor.
	 */
	public Message(byte headerA, byte headerB, byte headerC)
	{
		// Masking keeps header values in 0..255, so a byte argument of (byte) 0x80 is stored as
		// 128 rather than -128.
		this.headerA = headerA & 0xFF;
		this.headerB = headerB & 0xFF;
		this.headerC = headerC & 0xFF;
		typeFlags = 0;
		extFlags = 0;
		kindFlags = 0;

		if (debug != 0) {
			ProjectionEntryPoint.instanceCount++;
		}
	}

	/**
	 * Ctor.
	 */
	public Message(int headerA, int headerB)
	{
		// The first argument becomes headerB and the second becomes headerC, while headerA is
		// fixed at 0.
		this((byte) 0, (byte) headerA, (byte) headerB);
	}

	private String describeFlags()
	{
		return (new StringBuilder(Strings[4]).append(ByteFormat.toHex((byte) headerC))).toString();
	}

	/**
	 * Read a raw message from a buffer into a typed Message object.
	 */
	public static Message readMessage(PacketBuffer buffer)
	{
		buffer.flip();
		try {
			// This first parse only serves to read headerB (subtype) and headerC (type), which
			// select the typed class.
			ResponseMessage response = new ResponseMessage();
			response.parse(buffer);
			response.setPayload(null);
			if (response.isLowNibbleZero()) {
				int subtype = response.getSubtype();
				int type = response.getHeaderC();
				if (debug == 0) {
					Message message;
					if (factory != null) {
						// The factory may return null for an unknown subtype and type pair, in
						// which case a generic ResponseMessage built from the same pair is used.
						message = factory.create(subtype, type);
					} else {
						message = null;
					}

					if (message == null) {
						message = new ResponseMessage((byte) 0, (byte) subtype, (byte) type);
					}

					// The buffer is flipped again, then the same data is parsed into the typed
					// instance; if that parse fails, the message is logged and null is returned.
					if (message.parse(buffer.flip())) {
						return message;
					} else {
						logger.error((new StringBuilder(Strings[12])).append(message).toString());
						return null;
					}
				}
			}
			// Reached when the kind low nibble is not zero or when debug is nonzero; it logs the
			// buffer and returns null.
			logger.error((new StringBuilder(Strings[13])).append(buffer).toString());
		} catch (BufferUnderflowException ex) {
			logger.error((new StringBuilder(Strings[14])).append(buffer).toString());
		}
		return null;
	}

	/**
	 * Initialize field.
	 */
	public static void initFactory()
	{
		// An already installed factory is kept, so repeated calls do not replace it.
		if ((factory == null)) {
			factory = new DefaultMessageFactory();
		}
	}

	/**
	 * Accessor for field.
	 */
	public static MessageTypeFactory getFactory()
	{
		return factory;
	}

	/**
	 * Each flag byte is validated right after it is read, so a bad byte stops reading at once. The
	 * header takes 7 bytes when extFlags has bit 4 (0x10) set and 6 bytes otherwise.
	 */
	private boolean readHeader(PacketBuffer buffer)
	{

		typeFlags = buffer.readByte();
		if (!isComplete()) {
			logger.error(String.format(Strings[10], typeFlags));
			return false;
		}

		extFlags = buffer.readByte();
		if ((isExtended() != true)) {
			logger.error(String.format(Strings[11], extFlags));
			return false;
		}

		duration = buffer.readUnsignedShort();

		epoch = buffer.readUnsignedShort();

		if (hasTimestamp()) {
			timestamp = buffer.readUnsignedByte();
		}

		return true;
	}

	/**
	 * headerA and headerB are overwritten from the wire only when kindFlags passes isKindValid.
	 */
	private boolean readKind(PacketBuffer buffer)
	{

		kindFlags = buffer.readByte();
		if (isKindValid()) {

			headerA = buffer.readUnsignedByte();

			headerB = buffer.readUnsignedByte();
		} else {
			logger.error(String.format(Strings[1], kindFlags));
			return false;
		}
		return true;
	}

	/**
	 * subFlags must be zero for headerC to be read.
	 */
	private boolean readSubFlags(PacketBuffer buffer)
	{

		if (isLowNibbleZero()) {

			subFlags = buffer.readByte();
			if (hasValidSub() && hasZeroSub()) {
				headerC = buffer.readUnsignedByte();
			} else {
				logger.error(String.format(Strings[15], subFlags));
				return false;
			}
		} else {
			logger.error(String.format(Strings[16], kindFlags));
			return false;
		}
		return true;
	}

	/**
	 * Uses the same typeFlags and extFlags checks as readHeader, so encode does not emit a header
	 * that parse would reject. Bytes already written before a failure are left in the buffer,
	 * which encode then discards by returning null.
	 */
	private boolean writeHeader(PacketBuffer buffer)
	{
		if (!isComplete()) {
			logger.error(String.format(Strings[10], typeFlags));
			return false;
		}

		buffer.writeByte(typeFlags);

		if (debug != 0) {
			logger.error(String.format(Strings[10], typeFlags));
			return false;
		}

		if (!isExtended()) {
			logger.error(String.format(Strings[11], extFlags));
			return false;
		}

		buffer.writeByte(extFlags);

		if (debug != 0) {
			logger.error(String.format(Strings[11], extFlags));
			return false;
		}

		buffer.writeUnsignedShort(duration);

		buffer.writeUnsignedShort(epoch);

		if (hasTimestamp()) {
			buffer.writeUnsignedByte(timestamp);
		}

		return true;
	}

	/**
	 * kindFlags is written before it is checked; on failure encode returns null.
	 */
	private boolean writeKind(PacketBuffer buffer)
	{
		buffer.writeUnsignedByte(kindFlags);

		if (isKindValid()) {

			buffer.writeUnsignedByte(headerA);

			buffer.writeUnsignedByte(headerB);
		} else {
			logger.error(String.format(Strings[1], kindFlags));
			return false;
		}
		return true;
	}

	/**
	 * Only the kind low nibble is checked here, and subFlags is written as it is.
	 */
	private boolean writeSubFlags(PacketBuffer buffer)
	{
		if (isLowNibbleZero()) {

			buffer.writeByte(subFlags);

			buffer.writeUnsignedByte(headerC);
		} else {
			logger.error(String.format(Strings[2], kindFlags));
			return false;
		}
		return true;
	}

	private String describeHeader()
	{
		String hourStr = "";
		// The timestamp appears in the text only when extFlags bit 4 is set.
		if ((hasTimestamp() != false)) {
			hourStr = (new StringBuilder(Strings[6])).append(ByteFormat.toHex(timestamp)).toString();
			if (debug != 0) {
				hourStr = "";
			}
		}
		// Casting duration and epoch to short makes them format as 16-bit values.
		return (new StringBuilder(Strings[7])).append(ByteFormat.toHex(typeFlags)).append(Strings[8]).append(ByteFormat.toHex(extFlags))
				.append(Strings[9]).append(ByteFormat.toHex((short) duration)).append(Strings[5]).append(ByteFormat.toHex((short) epoch))
				.append(hourStr).toString();
	}

	private String describeKind()
	{
		return (new StringBuilder(Strings[18])).append(ByteFormat.toHex(kindFlags)).append(Strings[19]).append(ByteFormat.toHex((byte) headerA))
				.append(Strings[17]).append(ByteFormat.toHex((byte) headerB)).toString();
	}

	/**
	 * Mutator for sequence.
	 */
	public void setSequence(int sequence)
	{
		this.sequence = sequence;
	}

	/**
	 * Mutator for field epoch.
	 */
	public void setEpoch(int epoch)
	{
		this.epoch = epoch;
	}

	/**
	 * Parse message: header, kind, sub values.
	 * 
	 * @param buffer
	 */
	public boolean parse(PacketBuffer buffer)
	{
		try {
			// The && chain stops at the first failing stage, so later fields stay as they were.
			// The 4-byte sequence is read only after all three stages succeed.
			if (readHeader(buffer) && readKind(buffer) && readSubFlags(buffer)) {
				sequence = buffer.readInt();

				readBody(buffer);
				return true;
			}
			return false;
		} catch (Exception ex) {
			logger.error((new StringBuilder(Strings[0])).append(buffer.flip()).toString());
			return false;
		}
	}

	/**
	 * Accessor for sequence.
	 */
	public int getSequence()
	{
		return sequence;
	}

	/**
	 * Mutator for field duration.
	 */
	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	/**
	 * Accessor for epoch.
	 */
	public int getEpoch()
	{
		return epoch;
	}

	/**
	 * Accessor for subtype.
	 */
	public int getSubtype()
	{
		return getHeaderB();
	}

	/**
	 * Accessor for headerB.
	 */
	public int getHeaderB()
	{
		return headerB;
	}

	/**
	 * Deserialize the body.
	 */
	public abstract void readBody(PacketBuffer buffer);

	/**
	 * Accessor for headerA.
	 */
	public int getHeaderA()
	{
		return headerA;
	}

	/**
	 * Accessor for duration.
	 */
	public int getDuration()
	{
		return duration;
	}

	/**
	 * Accessor for headerC.
	 */
	public int getHeaderC()
	{
		return headerC;
	}

	/**
	 * Serialize the body.
	 */
	public abstract void writeBody(PacketBuffer buffer);

	public boolean isComplete()
	{
		// Taken together, the three checks accept only typeFlags == 0: for example 0x01 fails
		// hasErrorBits, 0x04 fails hasNoSubtype and 0x10 fails hasValidLevel.
		return hasValidLevel() && hasNoSubtype() && !hasErrorBits();
	}

	public boolean hasErrorBits()
	{
		return (typeFlags & 3) != 0;
	}

	public boolean hasNoSubtype()
	{
		return (typeFlags & 12) == 0;
	}

	public boolean hasValidLevel()
	{
		return (typeFlags & ~15) == 0;
	}

	public boolean isExtended()
	{
		// Only extFlags values 0x00 and 0x10 pass; 0x18 fails hasExtBits and 0x20 fails
		// hasValidExt.
		return hasValidExt() && !hasExtBits();
	}

	public boolean hasExtBits()
	{
		return (extFlags & 15) != 0;
	}

	public boolean hasValidExt()
	{
		return (extFlags & ~31) == 0;
	}

	public boolean hasTimestamp()
	{
		return (extFlags & 16) == 16;
	}

	public boolean isKindValid()
	{
		// Together the two checks accept only kindFlags == 0.
		return hasValidKindHigh() && hasKindZero();
	}

	public boolean hasValidKindHigh()
	{
		return (kindFlags & ~15) == 0;
	}

	public boolean hasKindZero()
	{
		return (kindFlags & 15) == 0;
	}

	@Override
	public String toString()
	{
		return (new StringBuilder(describeHeader())).append(Strings[3]).append(describeKind()).append(Strings[3]).append(describeFlags())
				.toString();
	}

	public boolean isLowNibbleZero()
	{
		// Same test as hasKindZero; readSubFlags and writeSubFlags use it to check the kind byte
		// again.
		return (kindFlags & 15) == 0;
	}

	public boolean hasValidSub()
	{
		// Combined with hasZeroSub, only subFlags == 0 is accepted by readSubFlags.
		return (subFlags & ~15) == 0;
	}

	public boolean hasZeroSub()
	{
		return (subFlags & 15) == 0;
	}

	/**
	 * Serialize all data.
	 * 
	 * @return encoded data
	 */
	public PacketBuffer encode()
	{
		// A new buffer is made on every call. finish runs only when every stage succeeds, and null
		// is returned on any failed stage or on overflow.
		PacketBuffer buffer = new PacketBuffer();
		try {
			if (writeHeader(buffer) && writeKind(buffer) && writeSubFlags(buffer)) {
				buffer.writeInt(sequence);
				writeBody(buffer);
				buffer.finish();
				return buffer;
			}
		} catch (BufferOverflowException ex) {
			logger.error(ex.getMessage(), ex);
		}
		return null;
	}

	/**
	 * Twenty texts, indexed 0 to 19, used as log formats and labels by the parse, write and
	 * describe methods.
	 */
	public final static String[] Strings;
	static {
		String[] strings = new String[20];
		String string = "";
		// Starting at -1 sends the first pass through the default branch, which fills index 0.
		// Each case i then fills index i + 1, until case 18 fills index 19 and breaks out of the
		// loop.
		for (int i = -1;;) {
			char[] chars = string.toCharArray();
			int n = chars.length;
			for (int j = 0; n > j; ++j) {
				char c = chars[j];
				char c1;
				switch (j % 5) {
				case 0:
					c1 = 91;
					break;
				case 1:
					c1 = 24;
					break;
				case 2:
					c1 = 89;
					break;
				case 3:
					c1 = 27;
					break;
				default:
					c1 = 24;
					break;
				}
				chars[j] = (char) (c ^ c1);
			}
			string = (new String(chars)).intern();
			switch (i) {
			case 0:
				strings[1] = string;
				string = "";
				i = 1;
				continue;

			case 1:
				strings[2] = string;
				string = "";
				i = 2;
				continue;

			case 2:
				strings[3] = string;
				string = "";
				i = 3;
				continue;

			case 3:
				strings[4] = string;
				string = "";
				i = 4;
				continue;

			case 4:
				strings[5] = string;
				string = "";
				i = 5;
				continue;

			case 5:
				strings[6] = string;
				string = "";
				i = 6;
				continue;

			case 6:
				strings[7] = string;
				string = "";
				i = 7;
				continue;

			case 7:
				strings[8] = string;
				string = "";
				i = 8;
				continue;

			case 8:
				strings[9] = string;
				string = "";
				i = 9;
				continue;

			case 9:
				strings[10] = string;
				string = "";
				i = 10;
				continue;

			case 10:
				strings[11] = string;
				string = "";
				i = 11;
				continue;

			case 11:
				strings[12] = string;
				string = "";
				i = 12;
				continue;

			case 12:
				strings[13] = string;
				string = "";
				i = 13;
				continue;

			case 13:
				strings[14] = string;
				string = "";
				i = 14;
				continue;

			case 14:
				strings[15] = string;
				string = "";
				i = 15;
				continue;

			case 15:
				strings[16] = string;
				string = "";
				i = 16;
				continue;

			case 16:
				strings[17] = string;
				string = "";
				i = 17;
				continue;

			case 17:
				strings[18] = string;
				string = "";
				i = 18;
				continue;

			case 18:
				strings[19] = string;
				break;

			default:
				strings[0] = string;
				string = "";
				i = 0;
				continue;
			}
			break;
		}
		Strings = strings;
	}
}
