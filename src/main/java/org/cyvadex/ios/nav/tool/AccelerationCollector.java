/*
 * Threaded component that moves acceleration samples from a source provider into a shared buffer,
 * which callers then drain. doInitialize finds the SourceProvider in the registry and reads
 * whether device index tagging is enabled and which index is preferred. doStart uses both results
 * to open a tagged source handle, so it needs doInitialize to have succeeded first. execute then
 * loops until stopped, keeping only acceleration data. doStop stops the thread, and doShutdown
 * clears the buffer and drops the provider.
 */
package org.cyvadex.ios.nav.tool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.Handle;
import org.cyvadex.ios.common.ListNode;
import org.cyvadex.ios.common.RegistryHub;
import org.cyvadex.ios.common.SourceProvider;
import org.cyvadex.ios.common.Tag;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.conf.KeyType;
import org.cyvadex.ios.common.startup.ThreadedStartable;
import org.cyvadex.ios.nav.data.AccelerationData;
import org.cyvadex.ios.nav.data.Data;
import org.cyvadex.ios.nav.data.DataType;

/**
 * Collects acceleration data
 */
public class AccelerationCollector extends ThreadedStartable {
  /**
   * Message and configuration key table filled by the static block. Each of the nine slots is
   * written once, in order, one per loop pass, and the pass for state 7 writes slot 8 and ends the
   * loop.
   */
  public static final String[] strings;
  public static final Logger log;

  static {
    log = Logger.getLogger(AccelerationCollector.class);
    String[] result = new String[9];
    boolean done = (false);
    int state = (-1);
    int slot = 0;
    while (!done) {
      String text = "";
      char[] chars = text.toCharArray();
      int length = chars.length;
      for (int k = 0; length > k; k++) {
        int pos = k % 5;
        char key;
        switch (pos) {
          case 0:
            key = 34;
            break;
          case 1:
            key = 12;
            break;
          case 2:
            key = 108;
            break;
          case 3:
            key = 29;
            break;
          default:
            key = 44;
            break;
        }
        chars[k] = (char) (chars[k] ^ key);
      }
      text = new String(chars).intern();
      switch (state) {
        case 0:
          result[slot] = (text);
          slot++;
          done = false;
          state++;
          break;

        case 1:
          result[slot] = (text);
          slot++;
          done = false;
          state++;
          break;

        case 2:
          result[slot] = (text);
          slot++;
          done = false;
          state++;
          break;

        case 3:
          result[slot] = (text);
          slot++;
          done = false;
          state++;
          break;

        case 4:
          result[slot] = (text);
          slot++;
          done = false;
          state++;
          break;

        case 5:
          result[slot] = (text);
          slot++;
          done = false;
          state++;
          break;
        case 6:
          result[slot] = (text);
          slot = 8;
          done = false;
          state++;
          break;

        case 7:
          result[slot] = (text);
          done = true;
          break;

        default:
          result[slot] = (text);
          slot++;
          done = false;
          state++;
          break;
      }
    }
    strings = result;

  }

  public boolean indexEnabled;

  /**
   * Shared between the processing thread in execute and the consumer in drainSamples. Compound
   * steps lock the list itself, so adding, copying and clearing don't interleave.
   */
  public final List<AccelerationData> buffer = Collections.synchronizedList(new ArrayList<AccelerationData>());

  /**
   * -1 means no preferred index was configured. In that case doStart tags with the fallback string
   * instead of a numeric index.
   */
  public int deviceIndex = -1;

  public SourceProvider service;
  public Handle source;


  private void addSample(final AccelerationData data) {
    synchronized (this.buffer) {
      this.buffer.add(data);
    }
  }

  @Override
  public void execute() {
    // Each pass takes one session node from the source. A value that isn't Data is logged and
    // skipped, and data of any other type is dropped.
    while (!this.stopped) {
      Data d = null;
      ListNode n = this.source.getSession();

      try {
        d = (Data) n.getValue();
      } catch (ClassCastException e) {
        log.error(strings[3], e);
      }

      if (d != null && d.getDataType() == DataType.ACCELERATION) {
        addSample((AccelerationData) d);
      }

      // The source is closed after every node, whether or not its value was kept.
      this.source.close();

    }
  }

  @Override
  public boolean doInitialize() {
    // locate source provider
    SourceProvider s = (SourceProvider) RegistryHub.find(SourceProvider.class);

    this.service = s;

    // Without a provider, initialization fails, and doStart can't be used because it calls open on
    // the stored service.
    if (s == null) {
      log.error(strings[0]);
      return false;
    }

    // check index allocation enabled
    this.indexEnabled = Boolean.parseBoolean(ConfigManager.store.getTyped(strings[1],
        PathConstants.falseText, KeyType.BOOLEAN));

    if (this.indexEnabled) {
      // get preferred device index
      String index = ConfigManager.store.lookup(strings[2]);

      if (index != null) {
        // A non-numeric value makes parseInt throw NumberFormatException out of doInitialize.
        this.deviceIndex = Integer.parseInt(index);
      }
    }

    return super.doInitialize();
  }

  @Override
  public void doShutdown() {
    // clean sample buffer
    synchronized (this.buffer) {
      this.buffer.clear();
    }

    this.service = null;

    log.debug(strings[6]);

    super.doShutdown();
  }

  @Override
  public boolean doStart() {
    List<Tag> tags = new ArrayList<Tag>();

    // add tags
    if (this.indexEnabled) {
      // With tagging off, no tag is passed. Otherwise a single tag carries either the configured
      // index or the fallback string.
      tags.add(this.deviceIndex != -1 ? new Tag(this.deviceIndex) : new Tag(strings[4]));
    }

    // initiate source handle
    this.source = service.open(tags.toArray(new Tag[tags.size()]));

    // A null handle refuses the start before the base start is reached.
    if (this.source == null) {
      log.error(strings[5]);
      return false;
    }

    return super.doStart();
  }

  @Override
  public void doStop() {
    log.debug(strings[8]);

    super.doStop();
    // interrupt processing thread
    super.stopThread(100L);
    log.debug(strings[7]);
  }

  /**
   * Returns and removes all buffered samples in arrival order. If none are buffered, it returns
   * one all-zero sample, so the array is never empty. Example: three buffered samples give length
   * 3 and leave the buffer empty; none gives length 1.
   */
  public AccelerationData[] drainSamples() {
    synchronized (this.buffer) {
      if (buffer.size() == 0) {
        buffer.add(new AccelerationData((short) 0, (short) 0, (short) 0, 0f));
      }
      AccelerationData[] rt = buffer.toArray(new AccelerationData[buffer.size()]);
      buffer.clear();
      return rt;
    }
  }
}
