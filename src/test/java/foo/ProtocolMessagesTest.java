package foo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.cyvadex.ios.nav.api.BinaryRecord;
import org.cyvadex.ios.nav.api.DefaultRecord;
import org.junit.Test;

/**
 * The binary protocol's messages encoded into buffers and decoded through the registries.
 */
public class ProtocolMessagesTest {

	@Test
	public void codecsGoThroughTheCodecRegistry() {
		ProjectionCodec.register();
		ValueMessage value = new ValueMessage();
		value.value = 1234;
		assertEquals(1234, ((ValueMessage) ProjectionCodec.read(value.createStream())).getValue());
		IcBody event = new IcBody();
		event.value = 7;
		assertEquals(7, ((IcBody) ProjectionCodec.read(event.createStream())).getValue());

		PacketBuffer record = new PacketBuffer();
		record.writeInt(0x01020304);
		record.writeVarInt(300);
		record.finish();
		PayloadMessage payload = (PayloadMessage) ProjectionCodec.read(new SendRequest(record).createStream());
		assertEquals(0x01020304, payload.getPayload().readInt());
		assertEquals(300, payload.getPayload().readVarInt());
		assertEquals(0, payload.getPayload().remaining());

		assertEquals("client-7", ((ClientNameRequest) ProjectionCodec.read(new ClientNameRequest("client-7").createStream())).key);
		// a type nothing is registered for
		Packet unknown = new Packet(2);
		unknown.putShort((short) 300);
		unknown.finish();
		assertNull(ProjectionCodec.read(unknown));
	}

	@Test
	public void recordsGoThroughTheMessageFactory() {
		Message.initFactory();
		Message.getFactory().register(ResponseTypes.opType, 64, NameResponse.class);
		Message.getFactory().registerClass(BinaryRecord.class);
		Message.getFactory().registerClass(DefaultRecord.class);

		NameResponse name = new NameResponse();
		name.id = 42;
		name.name = "tag 42";
		name.persistent = true;
		name.setDuration(17);
		name.setSequence(99);
		NameResponse readName = (NameResponse) Message.readMessage(name.encode());
		assertEquals(42, readName.getId());
		assertEquals("tag 42", readName.getName());
		assertTrue(readName.isPersistent());
		assertEquals(17, readName.getDuration());
		assertEquals(99, readName.getSequence());

		DefaultRecord position = new DefaultRecord();
		position.versionMajor = 1500;
		position.versionMinor = -230;
		position.revision = 4;
		position.count = 1000;
		BinaryRecord readPosition = (BinaryRecord) Message.readMessage(position.encode());
		assertEquals(DefaultRecord.class, readPosition.getClass());
		assertEquals(1500, readPosition.getText());
		assertEquals(-230, readPosition.getVersionMinor());
		assertEquals(1000, readPosition.count);

		// a registration carries the 6-byte address and survives the trip
		RegisterRequest register = new RegisterRequest();
		register.setAddress(new byte[] { 127, 0, 0, 1, 0x1f, (byte) 0x90 });
		register.setTarget(5);
		Message.getFactory().register(Opcodes.opConnect, 16, RegisterRequest.class);
		RegisterRequest readRegister = (RegisterRequest) Message.readMessage(register.encode());
		assertArrayEquals(register.getAddress(), readRegister.getAddress());
		assertEquals("127.0.0.1:8080", KeyEncoder.encode(readRegister.getAddress()));
		assertEquals(5, readRegister.getId());

		// no class registered: the raw message
		PingRequest ping = new PingRequest();
		ping.setTarget(3);
		Message raw = Message.readMessage(ping.encode());
		assertEquals(ResponseMessage.class, raw.getClass());
		assertEquals(PacketTypes.opType, raw.getSubtype());
	}

	@Test
	public void aMessageWithSubFlagsSetIsRefused() {
		PingRequest ping = new PingRequest();
		ping.subFlags = 1;
		assertNull(Message.readMessage(ping.encode()));
	}

	@Test
	public void releasedFramesAreAcquiredAgain() {
		ObjectPool pool = new ObjectPool(1);
		ChecksumFrame frame = pool.acquire();
		pool.release(frame);
		assertSame(frame, pool.acquire());
	}

	@Test
	public void aSecondAddressOfSixteenBytesSurvivesTheTrip() {
		RegisterRequest register = new RegisterRequest();
		register.setAddress(new byte[6]);
		register.setAddress(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 });
		register.setTarget(5);
		Message.initFactory();
		Message.getFactory().register(Opcodes.opConnect, 16, RegisterRequest.class);
		RegisterRequest read = (RegisterRequest) Message.readMessage(register.encode());
		assertArrayEquals(register.getAddress(), read.getAddress());
		assertEquals(5, read.getId());
	}

	@Test
	public void theZoneGoesThroughAPacketBuffer() {
		ZoneCoder zone = new ZoneCoder();
		zone.setZone(33);
		PacketBuffer buffer = new PacketBuffer();
		zone.write(buffer);
		buffer.finish();
		ZoneCoder read = new ZoneCoder();
		read.read(buffer);
		assertEquals(33, read.zone);
	}

	@Test
	public void aFrameWithALargeByteSumIsValid() {
		for (int length : new int[] { 200, 300 }) {
			ChecksumFrame frame = new ChecksumFrame();
			frame.writeByte((byte) 0x30);
			frame.writeByte((byte) 1);
			for (int i = 0; i < length; i++) frame.writeByte((byte) 0xFF);
			frame.writeShort(length * 0xFF);
			frame.finish();
			assertTrue(frame.validate());
		}
	}

	@Test
	public void aTypeBeyondTheRegisteredOnesReadsAsNull() {
		ProjectionCodec.register();
		for (int type : new int[] { 2000, 0x9000 }) {
			Packet unknown = new Packet(2);
			unknown.putShort((short) type);
			unknown.finish();
			assertNull(ProjectionCodec.read(unknown));
		}
	}
}
