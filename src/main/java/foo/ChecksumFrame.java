/*
 * Decodes a received frame held in the inherited buffer: validate flips the buffer, reads a
 * version byte and a flags byte, copies the remaining bytes into payload, and for flags 0 or 1
 * treats the last two bytes as a 16-bit checksum compared with computeChecksum's sum over the
 * payload. The parsed values are left in the public fields, so they mean something only after
 * validate has run on a filled buffer.
 */
package foo;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.startup.ServiceProvider;

/**
 * A frame that carries a payload followed by a checksum.
 */
public class ChecksumFrame extends BaseBuffer {

  public byte []	payload		= null;
  public int		payloadLength	= 0;

  public byte		type		= 126;
  public int		version		= 0x00000030;
  public int		flags		= 0x00000001;
  public int		checksum	= 0x00000000;

  public byte		mode		= 126;

  public	boolean			valid		= false;

  public ChecksumFrame() {
    super();
    if (ServiceProvider.counter != 0) debugFlag = !debugFlag;
  }


  /**
   * Verify the checksum, version number, and flags bytes
   * upon reception of a frame.
   *
   * @return true if all the checks passed
   */
  public boolean validate() {
boolean debugFlag = ChecksumFrame.debugFlag;
    flip();
    // Fewer than two readable bytes cannot hold the version and flags bytes.
    if (remaining() < 2) return false;

    // version
    version = readByte();

    // flags
    flags = readByte();

    payloadLength = remaining();

    // payload
    if (flags == 0 || flags == 1) {
      // Flags 0 and 1 reserve two trailing checksum bytes; for example, a 10-byte frame leaves 8
      // bytes after the headers and 6 bytes of payload.
      payloadLength -= 2;
    }
    if (payloadLength < 1) {
      log.error(ChecksumFrame.strings[0] + payloadLength);
      return false;
    }
    payload = new byte[payloadLength];
    getBytes(payload);
    switch(flags) {
      case 0:
        log.error(strings[2]);
        if (!debugFlag) break;
      case 1:
        checksum = readUnsignedShort();
        int newChecksum = computeChecksum();
        if (newChecksum == checksum) return true;
        log.error(strings[1]);
        return false;
      default:
        if (flags != 2 || debugFlag) log.error(strings[2]);
        return true;
    }
    return true;
  }


  private int computeChecksum() {
boolean debugFlag = ChecksumFrame.debugFlag;
    int tmpChecksum = 0;
    for (int j = 0; payloadLength>j; j++) {
      // Masking treats each byte as 0..255, so the bytes 0xFF and 0x01 sum to 256 rather than 0.
      tmpChecksum = tmpChecksum + (payload[j] & 0xFF);
      if (debugFlag) break;
    }
    return tmpChecksum & 0xFFFF;
  }

  
  public static boolean debugFlag = false;

public static final String[] strings;
public static Logger log;static{
String []table=new String[3];
String encoded="",decoded="";
int state=-1,index=0;
loop:
for(;;){
char []chars=encoded.toCharArray();
int length=chars.length;
for(int i=0;length>i;i++) {char ch=chars[i];int mod=i%5;chars[i]=(char)(ch^(mod==0 ? 12 : (mod==1 ? 18 : (mod==2 ? 30 : (mod==3 ? 53 : 24)))));}
decoded=new String(chars).intern();
switch(state){
case 0: table[index]=decoded;encoded="";state=1;index=2;continue;
case 1: table[index]=decoded;strings=table;log=Logger.getLogger(ChecksumFrame.class);break loop;
default: table[index]=decoded;encoded="";state=0;index=1;
}}}
}
