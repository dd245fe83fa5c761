/*
 * Reads RTP packets from an ExtractorInput, parses each one and hands its payload to an audio or
 * video payload reader, chosen by payload type. Tracks are set up in two steps: addTrack creates
 * the readers, then addOutput creates their output tracks. Until both counts reach trackCount,
 * read returns RESULT_CONTINUE without touching the input. Video is dropped until a key NAL unit
 * arrives, and any gap in sequence numbers starts that wait again. While only audio flows, a fixed
 * set of NAL units is fed to the video reader from time to time, and after release every read
 * reports end of input.
 */
package com.norvivex.android.exoplayer2.source.rtp.extractor;

import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.source.rtp.RtpPacket;
import com.google.android.exoplayer2.source.rtp.extractor.DefaultRtpPayloadReaderFactory;
import com.google.android.exoplayer2.source.rtp.extractor.RtpPayloadReader;
import com.google.android.exoplayer2.source.rtp.format.RtpPayloadFormat;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TrackIdGenerator;
import com.norvivex.android.exoplayer2.source.norvivex.NorvivexMediaSource;

import java.io.IOException;

/**
 * Extracts data from the RTP container format.
 */
public final class NorvivexRtpExtractor implements Extractor {

  public final String TAG = NorvivexRtpExtractor.class.getSimpleName();
  public final boolean VERBOSE = false;

  /**
   * Reused holder that wraps each payload or placeholder NAL unit just before it is passed to
   * consume.
   */
  public ParsableByteArray sampleData;

  public int trackCount;
  /**
   * Counts successful addTrack and addOutput calls; read does nothing until both equal trackCount.
   */
  public int trackInputInit;
  public int trackOutputInit;

  public RtpPayloadReader payloadReaderAudio;
  public RtpPayloadReader payloadReaderVideo;

  /**
   * Filled in the order of addTrack calls; addOutput indexes it with its payloadType argument, so
   * that argument must name a slot addTrack has already filled.
   */
  public RtpPayloadReader[] payloadReaders;
  public TrackIdGenerator[] trackIdGenerators;

  public boolean isReleased = false;

  // Buffers
  public final byte[] packetBuffer;

  /**
   * Last RTP sequence number seen across audio and video; -1 before any packet. startKey stays
   * true while video waits for a key NAL unit.
   */
  public int sequenceNumber;
  public boolean startKey;

  /**
   * Fixed NAL units, each parsed once, fed to the video reader one after another when no video has
   * arrived.
   */
  public final byte[] SPS = hexStringToByteArray("6742C00CD90141FA1000000300100000030020F142A480");//SPS
  public final byte[] PPS = hexStringToByteArray("68CB83CB20");//PPS
  public final byte[] IDR = hexStringToByteArray("658884057FFFFF0F450001423F272727272727272727272727272727272727275D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D75D780");//IDR
  //audio before idr
  public int videoPackets = 0;
  /**
   * Never reset, so once any video packet is counted, videoPackets stays nonzero and the
   * placeholder feed stops for good.
   */
  public int audioPackets = 0;

  /**
   * Each pair of hex digits becomes one byte. For example, "C0" gives (12 << 4) + 0 = 192, which
   * is stored as the byte -64. A last digit without a pair (the IDR string has an odd length) is
   * left out.
   */
  public static byte[] hexStringToByteArray(String s) {
    s = s.toLowerCase();
    int len = s.length();
    byte[] b = new byte[len / 2];
    for (int i = 0; i + 1 < len; i += 2) {
      int p = Character.digit(s.charAt(i), 16) << 4;
      int q = Character.digit(s.charAt(i + 1), 16);
      b[i / 2] = (byte) (p + q);
    }
    return b;
  }

  /**
   * Creates instance.
   *
   * @param trackCount number of tracks to be added
   */
  public NorvivexRtpExtractor(int trackCount) {
    this.trackCount = trackCount;

    this.trackInputInit = 0;
    this.trackOutputInit = 0;

    sampleData = new ParsableByteArray();

    // 65507 is the largest UDP payload over IPv4 (65535 minus a 20-byte IP header and an 8-byte
    // UDP header).
    packetBuffer = new byte[65507];

    payloadReaders = new RtpPayloadReader[trackCount];
    trackIdGenerators = new TrackIdGenerator[trackCount];

    sequenceNumber = -1;
    startKey = true;
  }

  /**
   * Fills the next free slot. The call is ignored after release or once trackCount tracks exist.
   * If the factory has no reader, it throws and leaves the counter where it was. A later track of
   * the same type replaces the audio or video reader.
   */
  public void addTrack(RtpPayloadFormat format, TrackIdGenerator trackIdGenerator) throws IOException {
    if(isReleased){
      Log.e(TAG, "<=addTrack err. isReleased==true");
      return;
    }

    if(trackInputInit >= trackCount){
      Log.e(TAG, "<=addTrack err. trackInputInit >= trackCount");
      return;
    }

    payloadReaders[trackInputInit] = new DefaultRtpPayloadReaderFactory().createPayloadReader(format);
    trackIdGenerators[trackInputInit] = trackIdGenerator;

    if (payloadReaders[trackInputInit] == null) {
      throw new IOException(
              "Payload reader not found for media type=[" + format.sampleMimeType() + "]");
    }

    if(format.type() == C.TRACK_TYPE_VIDEO) {
      payloadReaderVideo = payloadReaders[trackInputInit];
    }
    else if(format.type() == C.TRACK_TYPE_AUDIO) {
      payloadReaderAudio = payloadReaders[trackInputInit];
    }

    trackInputInit++;
  }

  /**
   * Each call creates one reader's tracks, then ends tracks and marks the stream unseekable with
   * an unknown duration.
   */
  public void addOutput(ExtractorOutput output, int payloadType){
    if(trackOutputInit >= trackCount){
      Log.e(TAG, "<=addOutput err. trackOutputInit >= trackCount");
      return;
    }

    payloadReaders[payloadType].createTracks(output, trackIdGenerators[payloadType]);
    output.endTracks();
    output.seekMap(new SeekMap.Unseekable(C.TIME_UNSET));

    trackOutputInit++;
  }

  /**
   * Left empty because outputs are supplied later through addOutput.
   */
  @Override
  public void init(ExtractorOutput output) {
  }

  @Override
  public boolean sniff(ExtractorInput input) throws IOException, InterruptedException {
    return RtpPacket.sniffHeader(input) > 0;
  }

  @SuppressWarnings("ReferenceEquality")
  @Override
  public synchronized int read(ExtractorInput input, PositionHolder seekPosition)
      throws IOException, InterruptedException {

    if(trackInputInit != trackCount || trackOutputInit != trackCount)
      return Extractor.RESULT_CONTINUE;

    if(isReleased)
      return Extractor.RESULT_END_OF_INPUT;

    // Read and parse next packet.
    int bytesRead = input.read(packetBuffer, 0, 65507);
    if (bytesRead == C.RESULT_END_OF_INPUT) {
      Log.e(TAG, "<=read err. bytesRead=" + bytesRead);
      return Extractor.RESULT_END_OF_INPUT;
    }

    // A read of zero bytes falls through to RESULT_CONTINUE.
    if(bytesRead > 0) {
      try {
        RtpPacket packet = RtpPacket.parse(packetBuffer, bytesRead);
        if(packet == null)
          return Extractor.RESULT_CONTINUE;

        RtpPayloadReader payloadReader;
        // Any payload type other than the video one goes to the audio reader.
        if (packet.payloadType() != NorvivexMediaSource.PAYLOAD_TYPE_VIDEO){
          payloadReader = payloadReaderAudio;
          audioPackets++;
        }
        else {
          payloadReader = payloadReaderVideo;
          videoPackets++;
        }

        if(payloadReader == null)
          return Extractor.RESULT_CONTINUE;

        // Drop video until a key NAL unit (IDR, SPS or PPS) arrives
        if (startKey && packet.payloadType() == NorvivexMediaSource.PAYLOAD_TYPE_VIDEO) {
          // In H.264 the low five bits of the first NAL byte give the unit type: 5 is IDR, 7 is
          // SPS and 8 is PPS. For a key packet numbered 100, sequenceNumber becomes 99, so the gap
          // check below sees 99+1 = 100 and does not set startKey again.
          final byte type = (byte) (packet.payload()[0] & 0x1F);
          if (type == 0x05 || type == 0x07 || type == 0x08) {
            startKey = false;
            sequenceNumber = packet.sequenceNumber() - 1;
          }
          else {
            sequenceNumber = packet.sequenceNumber();
            return Extractor.RESULT_CONTINUE;
          }
        }

        // Audio-only stream: periodically feed a placeholder video frame
        if(audioPackets > 6 && audioPackets % 8 == 0 && videoPackets == 0){
          if(payloadReaderVideo != null && payloadReaderVideo.packetStarted(packet.timestamp()/48*90,true,packet.sequenceNumber())){
            sampleData.reset(SPS, SPS.length);
            payloadReaderVideo.consume(sampleData);

            sampleData.reset(PPS, PPS.length);
            payloadReaderVideo.consume(sampleData);

            sampleData.reset(IDR, IDR.length);
            payloadReaderVideo.consume(sampleData);
          }
        }

        // The current packet's payload is consumed only if its reader accepts the packet start.
        if (payloadReader.packetStarted(packet.timestamp(), packet.marker(), packet.sequenceNumber())) {
          final byte[] payload = packet.payload();
          sampleData.reset(payload, payload.length);

          payloadReader.consume(sampleData);
        }

        // The counter is shared by audio and video, modulo 16 bits. Any gap sets startKey again, so
        // video waits for the next key NAL unit.
        if (((sequenceNumber + 1) & 0xFFFF) != packet.sequenceNumber()) {
          sequenceNumber = packet.sequenceNumber();
          startKey = true;
        }
        else
          sequenceNumber = packet.sequenceNumber();
      }
      catch (NullPointerException e){
        Log.e(TAG, "<=read err. e="+e.toString());
        throw new IOException(e);
      }
    }
    return Extractor.RESULT_CONTINUE;
  }

  @Override
  public void seek(long position, long timeUs) {

  }

  @Override
  public synchronized void release() {
    // The array is set to null after releasing, so a second call skips it; isReleased makes read
    // return end of input and makes addTrack ignore new tracks.
    if (payloadReaders != null) {
      for (RtpPayloadReader payloadReader : payloadReaders) {
        if (payloadReader != null) {
          payloadReader.release();
        }
      }
      payloadReaders = null;
    }

    isReleased = true;

    Log.e(TAG, "<= release");
  }
}
