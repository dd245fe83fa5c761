/*
 * Receive side of one remote user's voice: packets are parsed by type into pooled VOBuffer
 * packets, ordered in a VOBuffer jitter buffer and decoded by a per-user Opus decoder into
 * lastFrame. Producers feed addFrameToBuffer, addPacketsToBuffer or putPacket, and a
 * PacketReadyHandler hears of accepted packets; the consumer calls hasFrame once per output frame.
 * Buffer sizes are static on VOBuffer, so config read by one constructor affects every later
 * buffer.
 */
package com.norvivex.flex.service.audio;

import com.norvivex.flex.Globals;
import com.norvivex.flex.jni.OpusNative;
import com.norvivex.flex.service.NorvivexProtocol;
import com.norvivex.flex.service.PacketDataStream;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.e2e.EncryptionManager;
import com.norvivex.flex.service.managers.ptt.PttManager;
import com.norvivex.flex.service.managers.ptt.PttManagerImpl;
import com.norvivex.flex.service.managers.ptt.PttState;
import com.norvivex.flex.service.managers.server_config.ServerConfigManager;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AudioUser {

	public static final String TAG = "AudioUser";
	
	public static final int NORMAL_SPEACH = 0;
	public static final int INDIVIDUAL_CALL = 2;
	
    public final int user;
    /**
     * Native decoder handle; -1 means none, and it is destroyed in reset and finalize.
     */
    public int opusDecoder = -1;
    public final Queue<VOBuffer.VOBufferPacket> dataArrayPool = new ConcurrentLinkedQueue<>();
    public VOBuffer.VOBufferPacket packet;
    /**
     * Kept to decode from when the buffer is empty; returned to the pool only once a newer packet
     * replaces it.
     */
    public VOBuffer.VOBufferPacket lastPacket;
    public float[] lastFrame = new float[NorvivexProtocol.FRAME_SIZE];
    public float[] newLastFrame = new float[NorvivexProtocol.FRAME_SIZE];
    public int missedFrames = 0;
    public VOBuffer mVoBuffer;
    public final EncryptionManager encryptionManager;
    public final PttManagerImpl pttManager;
    
    /**
     * Local counter for type 0, the sender's value for types 2 and 4.
     */
    public long mSequence = 0;
    
    /**
     * Frames decoded since creation or the last reset; reset recreates the decoder only when this
     * is nonzero.
     */
    public int decodedFrames = 0;

    public int getUser() {
		return user;
	}

	/**
	 * Fresh buffer from the current static sizes; the decoder is recreated only if it has decoded
	 * anything.
	 */
	public void reset() {
        mVoBuffer = new VOBuffer(VOBuffer.sMargin, VOBuffer.sNormal, VOBuffer.sReserve);
    	if (decodedFrames != 0) {
    		decodedFrames = 0;
    		if (opusDecoder != -1) {
    			OpusNative.DecoderDestroy(opusDecoder);
    		}
    		opusDecoder = OpusNative.DecoderCreate(NorvivexProtocol.SAMPLE_RATE);
    	}
    }
    
    public AudioUser(int user) {
        this.user = user;
        encryptionManager = ServiceManagers.get(EncryptionManager.class);
        pttManager = (PttManagerImpl) ServiceManagers.get(PttManager.class);
        opusDecoder = OpusNative.DecoderCreate(NorvivexProtocol.SAMPLE_RATE);
        // A missing or non-numeric value keeps the previous static value; a parsed one changes the
        // sizes of every buffer built afterwards.
        ServerConfigManager serverConfigManager = ServiceManagers.get(ServerConfigManager.class);
        // jitter buffer sizes may be overridden by the server configuration
        if (null != serverConfigManager) {
            try {
                if (null != serverConfigManager.getConfig("jb1")) {
                    VOBuffer.sMargin = Integer.parseInt(serverConfigManager.getConfig("jb1"));
                }
            } catch (NumberFormatException e) {
            }
        }
        try {
            if (null != serverConfigManager && null != serverConfigManager.getConfig("jb2")) {
                VOBuffer.sNormal = Integer.parseInt(serverConfigManager.getConfig("jb2"));
            }
        } catch (NumberFormatException e) {
        }

        mVoBuffer = new VOBuffer(VOBuffer.sMargin, VOBuffer.sNormal, VOBuffer.sReserve);
        Globals.INSTANCE.logInfo(this, "=>Created JB1 VOBuffer.sMargin=" + VOBuffer.sMargin + " JB2 VOBuffer.sNormal="
                + VOBuffer.sNormal + " VOBuffer.sReserve=" + VOBuffer.sReserve);
    }
    
    /**
     * Skips the config lookup; serverId is unused.
     */
    public AudioUser(int user, int serverId) {
        this.user = user;
        encryptionManager = ServiceManagers.get(EncryptionManager.class);
        pttManager = (PttManagerImpl) ServiceManagers.get(PttManager.class);
        opusDecoder = OpusNative.DecoderCreate(NorvivexProtocol.SAMPLE_RATE);
        
        mVoBuffer = new VOBuffer(VOBuffer.sMargin, VOBuffer.sNormal, VOBuffer.sReserve);
        Globals.INSTANCE.logInfo(this, "Created");
    }
    
    public boolean addFrameToBuffer(PacketDataStream message, PacketReadyHandler readyHandler) {
        // First byte, e.g. 0x45 = 010 00101 gives type 2, server id 5.
        int serverId = message.next();
        
        // upper 3 bits: packet type, lower 5 bits: server id
        int type = (serverId >> 5) & 0x7;
        serverId = serverId & 0x1F;
        
        // Type 0: plain RTP with a local sequence; only payload type 100 (low 7 bits of the second
        // header byte) is buffered, and lengths of 12 or less are skipped.
        if (type == 0) {
        	pttManager.talkStateChanged(user, PttState.TALK_STATE_NORMAL);
	        @SuppressWarnings("unused")
	        long groupCode = message.readLong();
	        @SuppressWarnings("unused")
	        long codNetClient = message.readLong();
	        long len = message.readLong();
            byte[] headerRTP = new byte[12];
	        if (len > 12) {
                message.dataBlock(headerRTP, 12);
                len -= 12;
	        	int ssrc = headerRTP[1];
	        	if ((ssrc & 0x7F) == 100) {
		        	VOBuffer.VOBufferPacket dataArray = acquireDataPacket();
		        	// Oversized payloads are dropped and the packet returned to the pool; the
		        	// method still returns true because the type was recognised.
		        	if (len > dataArray.data.length) {
		        		freeDataPacket(dataArray);
		        		return true;
		        	}
		        	message.dataBlock(dataArray.data, (int)len);
		            dataArray.len = (int)len;
		            // Wraps before the int cast so the stamped sequence stays non-negative: a
		            // counter at Integer.MAX_VALUE - 1 becomes 0 on the next packet.
		            mSequence++;
		            mSequence = mSequence % Integer.MAX_VALUE;
		            dataArray.setSeq((int)mSequence);
		            if (mVoBuffer.put(dataArray)) {
		            	readyHandler.packetReady(this, serverId);
		            }
	        	}
	        }
	        return true;
        }
        
        // Type 2: encrypted, sequenced by the sender field. If decryption returns null the state
        // becomes ENCN and EncriptedVoice's packet for that sender, when there is one, is buffered
        // instead of the payload.
        if (type == 2) {
	        @SuppressWarnings("unused")
	        long groupCode = message.readLong();
	        long codNetSender = message.readLong();
	        long len = message.readLong();
	        if (len > 0) {
		        VOBuffer.VOBufferPacket dataArray = acquireDataPacket();
		        if (len > dataArray.data.length) {
		            freeDataPacket(dataArray);
		            return true;
		        }
		        message.dataBlock(dataArray.data, (int)len);
		        byte[] decryptArray = encryptionManager.decrypt(dataArray.data, (int)len);
		        // Oversized plaintext is dropped too.
		        if (null != decryptArray && decryptArray.length > dataArray.data.length) {
		            freeDataPacket(dataArray);
		            return true;
		        }
                if (null == decryptArray) {
                    pttManager.talkStateChanged(user, PttState.TALK_STATE_ENCN);
                    byte[] encPacket = EncriptedVoice.getEncPacket((int)codNetSender);
                    if (null != encPacket) {
                        System.arraycopy(encPacket, 0, dataArray.data, 0, encPacket.length);
                        dataArray.len = encPacket.length;
                        dataArray.setSeq((int)codNetSender);
                        mSequence = codNetSender;
                        
                        if (mVoBuffer.put(dataArray)) {
                        	readyHandler.packetReady(this, serverId);
                        }
                    }
                } else {
                	pttManager.talkStateChanged(user, PttState.TALK_STATE_ENCD);
                    System.arraycopy(decryptArray, 0, dataArray.data, 0, decryptArray.length);
                    dataArray.len = decryptArray.length;
                    dataArray.setSeq((int)codNetSender);
                    mSequence = codNetSender;
                    if (mVoBuffer.put(dataArray)) {
                    	readyHandler.packetReady(this, serverId);
                    }
                }
	        }
	        return true;
        }
        
        // Type 4: unencrypted payload taken as is, sequenced by the sender field.
        if (type == 4) {
        	pttManager.talkStateChanged(user, PttState.TALK_STATE_NORMAL);
	        @SuppressWarnings("unused")
	        long groupCode = message.readLong();
	        long codNetSender = message.readLong();
	        long len = message.readLong();
	        if (len > 0) {
	        	VOBuffer.VOBufferPacket dataArray = acquireDataPacket();
	        	if (len > dataArray.data.length) {
	        		freeDataPacket(dataArray);
	        		return true;
	        	}
	        	message.dataBlock(dataArray.data, (int)len);
	            dataArray.len = (int)len;
	            dataArray.setSeq((int)codNetSender);
	            mSequence = codNetSender;
	            if (mVoBuffer.put(dataArray)) {
	            	readyHandler.packetReady(this, serverId);
	            }
	        }
	        return true;
        }
        
        // Any other type is reported as unrecognised, with only its first byte read.
        return false;
    }
    
    public VOBuffer.VOBufferPacket getBufferPacket() {
    	return acquireDataPacket();
    }

    /**
     * Decodes one frame into lastFrame and says whether playback should go on. A buffered packet
     * is decoded and becomes lastPacket; with none, lastPacket is decoded again with the last flag
     * 1. Returns false on an exception or when the buffer was in state 0 on four calls in a row
     * (missedFrames 1 to 3 keep true, 4 gives false).
     */
    public boolean hasFrame() {
        packet = mVoBuffer.get();
        try {
	        if (null != packet) {
	        	decodedFrames++;
	            OpusNative.DecodeFloat(opusDecoder, packet.data,
	                    packet.len, lastFrame, NorvivexProtocol.FRAME_SIZE, 0);
	            // On the first frame lastPacket is null, which freeDataPacket ignores.
	            freeDataPacket(lastPacket);
	            lastPacket = packet;
	            Globals.INSTANCE.logInfo(this, "AudioOutput hasFrame OK");
	        } else if (null != lastPacket) {
	            OpusNative.DecodeFloat(opusDecoder, lastPacket.data,
	                    lastPacket.len, lastFrame, NorvivexProtocol.FRAME_SIZE, 1);
	            Globals.INSTANCE.logInfo(this, "AudioOutput hasFrame insert silence");
	        }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
			e.printStackTrace();
			return false;
		}
        if (0 == mVoBuffer.getState()) {
			missedFrames++;
		} else {
			missedFrames = 0;
		}
        return missedFrames < 4;
    }

    /**
     * Reuses a pooled packet when one exists, otherwise creates one tied to the current buffer
     * instance.
     */
    private VOBuffer.VOBufferPacket acquireDataPacket() {
        VOBuffer.VOBufferPacket dataPacket = dataArrayPool.poll();
        if (dataPacket == null) {
            return mVoBuffer.new VOBufferPacket();
        }
        return dataPacket;
    }

    public void freeDataPacket(VOBuffer.VOBufferPacket packet) {
        if (null != packet) {
            // Clears the action so a reused packet carries nothing from its last use.
            packet.action = VOBuffer.PacketAction.NO_ACTION;
            dataArrayPool.add(packet);
        }
    }

    public void clean() {

    }

    @Override
    public final void finalize() {
    	if (opusDecoder != -1) {
    		OpusNative.DecoderDestroy(opusDecoder);
    	}
    }

    public void startPlaying() {
        this.mVoBuffer.start();
    }

    /**
     * State 1 is treated as playing; hasFrame counts state 0 as a miss.
     */
    public boolean isPlaying() {
        return mVoBuffer.getState() == 1;
    }

    /**
     * Starts the buffer, then parses each blob as a whole packet with its own type byte; false
     * results are ignored.
     */
    public void addPacketsToBuffer(List<byte[]> tagMessage, PacketReadyHandler readyHandler) {
        this.mVoBuffer.start();
        for (byte[] blob : tagMessage) {
            addFrameToBuffer(new PacketDataStream(blob), readyHandler);
        }
    }

    /**
     * Told which user and server id a newly accepted packet belongs to.
     */
    public interface PacketReadyHandler {
        void packetReady(AudioUser source, int serverId);
    }

	/**
	 * Buffers an already built packet; the handler receives server id 0.
	 */
	public void putPacket(VOBuffer.VOBufferPacket packet, PacketReadyHandler readyHandler) {
        if (mVoBuffer.put(packet)) {
        	readyHandler.packetReady(this, 0);
        }
	}
}
