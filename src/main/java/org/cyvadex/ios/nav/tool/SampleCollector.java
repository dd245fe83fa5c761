package org.cyvadex.ios.nav.tool;

import org.cyvadex.ios.nav.util.serial.SerialPort;

/**
 * Thread that reads a fixed number of samples from a serial port after an initial delay.
 */
public class SampleCollector extends Thread {

  public static final String text;

  static {
    // decodes the masked text
    char[] chars = "".toCharArray();
    int length = chars.length;
    for (int index = 0; length > index; ++index) {
      char encoded = chars[index];
      char decoded = (char)(encoded ^ (char)((index % 5 != 0 ? (index % 5 != 1 ? (index % 5 != 2 ? (index % 5 != 3 ? 80 : 114) : 72) : 117) : 38)));
      chars[index] = decoded;
    }
    text = new String(chars).intern();
  }

  public byte[][] samples;

  public final int sampleCount;

  public final SerialPort reader;

  public long timeout;

  public long delay;

  public final GpsSerialReader source;

  /**
   * 
   * @param source
   *          service providing the port name
   * @param reader
   *          serial port reader
   * @param port
   *          not used
   * @param delay
   *          time in milliseconds to wait before reading the samples
   */
  public SampleCollector(GpsSerialReader source, SerialPort reader, String port, long delay) {
    this.source = source;
    this.sampleCount = 5;
    this.timeout = 2000;
    this.reader = reader;
    this.delay = delay;
  }

  public byte[][] awaitSamples() {
    long start = System.currentTimeMillis();
    for (; isAlive() // polling still running and not timed out
             && System.currentTimeMillis() - start < delay + timeout;) {
      try {
        sleep(200);
      } catch (InterruptedException e) {
        GpsSerialReader.getLog().error(text);
      }
    }
    interrupt();

    return samples;
  }

  @Override
  public void run() {
    try {
      sleep(delay);

      for (int index = 0; sampleCount > index; index++) {
        byte[] ret = reader.readPort(GpsSerialReader.getPortName(source));
        if (ret != null) {
          if (samples == null) {
            samples = new byte[sampleCount][];
          }
        }
        if (samples != null) {
          samples[index] = ret;
        }
      }
    } catch (InterruptedException e1) {
      e1.printStackTrace();
    }
  }

}
