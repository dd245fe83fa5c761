/*
 * Keeps radio fingerprint records in a tab-separated text file and converts between file lines,
 * FingerprintRecord objects and ReferencePoint objects. Reading goes through readRecords, which
 * returns flat sorted records filtered by carpet id, or through loadCarpet, which groups
 * consecutive lines by point id into reference points, publishes them as a Carpet on the shared
 * root location and stores the seen MACs in configuration. Replacing a floor takes two steps:
 * exportFloor rewrites the file with only the other floors' records, then writeReferencePoints
 * appends the new records. The output stream is instance state, opened by openOutput or the append
 * constructor and released by closeOutput. Stores are cached per path in a static map, and the
 * strings table supplies the charset name, configuration keys and log texts.
 */
package org.cyvadex.ios.nav.ref;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.Keys;
import org.cyvadex.ios.nav.dev.MacAddressUtil;
import org.cyvadex.ios.nav.model.base.LongLocationId;
import org.cyvadex.ios.nav.model.location.Site;

public final class FingerprintStore extends org.cyvadex.ios.common.startup.AbstractService implements FingerprintProvider {
   /**
    * Path of the fingerprint file; every reader and writer opens it anew, so it must be set before
    * any of them runs.
    */
   public String filePath;
   /**
    * Default value for the path configuration key, built in the static block as strings[20], the
    * platform separator and a further decoded suffix.
    */
   public static final String baseDir;
   /**
    * Carpet id filter: a negative value makes parseRecord keep every carpet, while any other value
    * makes it skip the remaining fields of records from other carpets.
    */
   public int floorId;
   public String label;
   /**
    * Current output stream; it is non-null only between an open and closeOutput, and closeOutput
    * nulls it again.
    */
   public PrintStream output;
   /**
    * When true, loadCarpet first loads the access point list and passes it to buildReferencePoint
    * keyed by MAC.
    */
   public boolean usePoints;
   /**
    * Table filled by the static block, in index order 0 to 20.
    */
   public static final String[] strings;
   public static final Logger log;
   /**
    * Per-path cache used by getInstance; it is a plain HashMap, so it is neither ordered nor
    * locked.
    */
   public static Map<String, FingerprintProvider> instances;
   /**
    * Toggled at the end of loadCarpet, and only while AbstractService.instanceCount is non-zero.
    */
   public static boolean guardEnabled = false;

   // decodes the string table
   static {
      // The state starts at -1, so the first pass takes the default branch and fills slot 0; cases
      // 0 through 18 each fill the next slot, and case 19 fills slot 20 and then sets the other
      // static finals.
      String[] decoded = new String[21];
      String encoded = "";
      int state = -1;
      int index = 0;
      while (true) {
         // Each pass decodes the current encoded text before the switch stores the result at the
         // pending index.
         String value = decode(prepare(encoded));
         switch (state) {
         case 0:
            decoded[index] = value;
            encoded = "";
            state = 1;
            index = 2;
            continue;
         case 1:
            decoded[index] = value;
            encoded = "";
            state = 2;
            index = 3;
            continue;
         case 2:
            decoded[index] = value;
            encoded = "";
            state = 3;
            index = 4;
            continue;
         case 3:
            decoded[index] = value;
            encoded = "";
            state = 4;
            index = 5;
            continue;
         case 4:
            decoded[index] = value;
            encoded = "";
            state = 5;
            index = 6;
            continue;
         case 5:
            decoded[index] = value;
            encoded = "";
            state = 6;
            index = 7;
            continue;
         case 6:
            decoded[index] = value;
            encoded = "";
            state = 7;
            index = 8;
            continue;
         case 7:
            decoded[index] = value;
            encoded = "";
            state = 8;
            index = 9;
            continue;
         case 8:
            decoded[index] = value;
            encoded = "";
            state = 9;
            index = 10;
            continue;
         case 9:
            decoded[index] = value;
            encoded = "";
            state = 10;
            index = 11;
            continue;
         case 10:
            decoded[index] = value;
            encoded = "";
            state = 11;
            index = 12;
            continue;
         case 11:
            decoded[index] = value;
            encoded = "";
            state = 12;
            index = 13;
            continue;
         case 12:
            decoded[index] = value;
            encoded = "";
            state = 13;
            index = 14;
            continue;
         case 13:
            decoded[index] = value;
            encoded = "";
            state = 14;
            index = 15;
            continue;
         case 14:
            decoded[index] = value;
            encoded = "";
            state = 15;
            index = 16;
            continue;
         case 15:
            decoded[index] = value;
            encoded = "";
            state = 16;
            index = 17;
            continue;
         case 16:
            decoded[index] = value;
            encoded = "";
            state = 17;
            index = 18;
            continue;
         case 17:
            decoded[index] = value;
            encoded = "";
            state = 18;
            index = 19;
            continue;
         case 18:
            decoded[index] = value;
            encoded = "";
            state = 19;
            index = 20;
            continue;
         case 19:
            decoded[index] = value;
            // The statics are assigned only here, after all 21 slots exist, because baseDir reads
            // strings[20].
            strings = decoded;
            log = Logger.getLogger(FingerprintStore.class);
            baseDir = new StringBuilder(strings[20]).append(File.separator).append(decode(prepare(""))).toString();
            instances = new HashMap<>();
            break;
         default:
            decoded[index] = value;
            encoded = "";
            state = 0;
            index = 1;
            continue;
         }
         // The break inside case 19 only leaves the switch; this break ends the while loop.
         break;
      }
   }

   public FingerprintStore() {
      // Registers four configuration keys, each with a default value and a handler bound to this
      // store: the path key defaults to baseDir, and the boolean key defaults to Keys.FALSE_TEXT.
      org.cyvadex.ios.common.conf.ConfigManager.store.register(strings[19], baseDir, new PrefixedConfigHandler(this));
      org.cyvadex.ios.common.conf.ConfigManager.store.register(strings[17], "", new IntConfigHandler(this));
      org.cyvadex.ios.common.conf.ConfigManager.store.register(strings[16], "", new StringConfigHandler(this));
      org.cyvadex.ios.common.conf.ConfigManager.store.register(strings[18], Keys.FALSE_TEXT, new BooleanConfigHandler(this));
   }

   public static FingerprintStore getConfigured() {
      // Reads the configured path, falling back to baseDir, and returns the cached store for it.
      String path = org.cyvadex.ios.common.conf.ConfigManager.store.get(strings[19], baseDir);
      return getInstance(path);
   }

   public static FingerprintStore getInstance(String path) {
      // Lazily creates one store per path string and caches it; the path serves only as the map
      // key, and nothing here assigns it to filePath.
      FingerprintStore store = (FingerprintStore) instances.get(path);
      if (store == null) {
         store = new FingerprintStore();
         instances.put(path, store);
      }

      return store;
   }

   public static Logger getLog() {
      return log;
   }

   /**
    * Works in place on the given array, so the caller's array holds the decoded chars afterwards.
    */
   public static String decode(char[] chars) {
      int length = chars.length;
      for (int i = 0; length > i; i++) {
         char c = chars[i];
         int position = i % 5;
         // The key cycles with i % 5 through 22, 100, 24, 72 and 99; for example, the char at
         // index 7 has position 2 and is XORed with 24.
         chars[i] = (char) (c ^ (position != 0 ? position != 1 ? position != 2 ? position != 3 ? 99 : 72 : 24 : 100 : 22));
      }
      // Interning makes equal decoded strings share one instance.
      return new String(chars).intern();
   }

   public static char[] prepare(String text) {
      // toCharArray returns a fresh array, so the later in-place decode does not touch the string.
      char[] chars = text.toCharArray();
      // Only a one-char text is pre-XORed with 0x63; empty and longer texts pass through
      // unchanged.
      if (chars.length == 1) {
         chars[0] ^= 0x63;
      }
      return chars;
   }

   /**
    * Builds one reference point from the records of a single point id; records must be non-empty,
    * because every header value comes from records[0]. The macs map is shared across calls and
    * collects every MAC seen.
    */
   private ReferencePoint buildReferencePoint(FingerprintRecord[] records, Map accessPoints, Map macs) {
      ReferencePoint point = new ReferencePoint(Site.getDefault());
      Vector<Float> rssiValues = new Vector<>();
      Vector<Long> macValues = new Vector<>();
      Vector<Byte> pgsValues = new Vector<>();
      point.CarpetId = FingerprintRecord.getCarpetId(records[0]);
      point.Id = FingerprintRecord.getPointId(records[0]);
      point.x = FingerprintRecord.getX(records[0]);
      point.y = FingerprintRecord.getY(records[0]);
      point.z = FingerprintRecord.getZ(records[0]);
      // If the id check matches, or findLocation returns null, the point falls back to the default
      // site.
      if ("".equals(FingerprintRecord.getLocationId(records[0]))
            || (point.location = org.cyvadex.ios.nav.model.ModelGlobals.rootLocation.findLocation(new LongLocationId(FingerprintRecord.getLocationId(records[0])))) == null) {
         point.location = Site.getDefault();
      }

      point.valid = true;
      // MAC, RSSI and PGS are gathered in step, so index i of each array describes the same
      // record.
      for (int i = 0; i < records.length; i++) {
         FingerprintRecord record = records[i];
         long mac = FingerprintRecord.getMac(record);
         macValues.addElement(new Long(mac));
         // Using the MAC as both key and value makes the map act as a set; duplicates collapse.
         macs.put(new Long(mac), new Long(mac));
         float rssi = FingerprintRecord.getRssi(record);
         rssiValues.addElement(new Float(rssi));
         if (accessPoints != null) {
            AccessPoint accessPoint = (AccessPoint) accessPoints.get(new Long(mac));
            if (accessPoint != null) {
               // the comparison result is not used
               double distance = point.distanceTo(accessPoint);
               int order = distance < 0.1 ? -1 : distance == 0.1 ? 0 : 1;
            }
         }

         byte pgs = (byte) FingerprintRecord.getPgs(record);
         pgsValues.addElement(new Byte(pgs));
      }

      // The arrays are sized from the vectors, which all grew once per record, so they share one
      // length.
      point.MAC = new long[macValues.size()];
      point.RSSI = new float[rssiValues.size()];
      point.PGS = new byte[pgsValues.size()];
      for (int i = 0; i < macValues.size(); i++) {
         point.MAC[i] = macValues.elementAt(i);
         point.RSSI[i] = rssiValues.elementAt(i);
         point.PGS[i] = pgsValues.elementAt(i);
      }

      return point;
   }

   /**
    * Parses split line fields into the record and returns the same object; any
    * NumberFormatException from Integer.parseInt reaches the caller.
    */
   private FingerprintRecord parseRecord(FingerprintRecord record, String[] fields) {
      FingerprintRecord.setSequence(record, Integer.parseInt(fields[0]));
      FingerprintRecord.setCarpetId(record, Integer.parseInt(fields[1]));
      int floor = this.floorId;
      // A record from another carpet comes back with only its sequence and carpet id set.
      if(floor >= 0 && floor != FingerprintRecord.getCarpetId(record)) {
         return record;
      } else {
         FingerprintRecord.setPointId(record, Integer.parseInt(fields[2]));
         FingerprintRecord.setMac(record, MacAddressUtil.parseMac(fields[3]));
         // The file keeps RSSI as positive thousandths; "65000" becomes -65.0.
         FingerprintRecord.setRssi(record, -(float)Integer.parseInt(fields[4]) / 1000.0F);
         FingerprintRecord.setPgs(record, Integer.parseInt(fields[5]));
         // Coordinates are stored in hundredths; "1250" becomes 12.5.
         FingerprintRecord.setX(record, (float)Integer.parseInt(fields[6]) / 100.0F);
         FingerprintRecord.setY(record, (float)Integer.parseInt(fields[7]) / 100.0F);
         FingerprintRecord.setZ(record, (float)Integer.parseInt(fields[8]) / 100.0F);
         FingerprintRecord.setLocationId(record, fields[9]);

         // An unparsable date falls back to the current time, so a line is never dropped because
         // of its date.
         try {
            FingerprintRecord.setDate(record, DateUtils.parseDate(fields[10]));
         } catch (Exception e) {
            FingerprintRecord.setDate(record, DateUtils.now());
         }

         FingerprintRecord.setSsid(record, fields[11]);
         return record;
      }
   }

   /**
    * Writes one line that mirrors parseRecord's columns: an RSSI of -65.0 goes out as 65000, and
    * an x of 12.5 goes out as 1250.
    */
   private boolean printRecord(FingerprintRecord record) {
      boolean written = false;
      try {
         // PrintStream reports I/O errors through checkError rather than by throwing, so the catch
         // mainly covers runtime failures such as a null output.
         this.output.println(new StringBuilder(String.valueOf(FingerprintRecord.getSequence(record))).append("\t")
               .append(FingerprintRecord.getCarpetId(record)).append("\t")
               .append(FingerprintRecord.getPointId(record)).append("\t")
               .append(MacAddressUtil.formatMac(FingerprintRecord.getMac(record))).append("\t")
               .append(-Math.round(FingerprintRecord.getRssi(record) * 1000.0F)).append("\t")
               .append(FingerprintRecord.getPgs(record)).append("\t")
               .append(Math.round(FingerprintRecord.getX(record) * 100.0F)).append("\t")
               .append(Math.round(FingerprintRecord.getY(record) * 100.0F)).append("\t")
               .append(Math.round(FingerprintRecord.getZ(record) * 100.0F)).append("\t")
               .append(FingerprintRecord.getLocationId(record)).append("\t")
               .append(DateUtils.formatDate(FingerprintRecord.getDate(record))).append("\t")
               .append(FingerprintRecord.getSsid(record)).toString());
         written = true;
      } catch (Exception e) {
         // a failed write is reported through the return value
      }

      return written;
   }

   private boolean printRecords(FingerprintRecord[] records) {
      boolean written = true;
      // Stops at the first failed line and returns false; an empty array returns true.
      for (int i = 0; written && i < records.length; i++) {
         written = this.printRecord(records[i]);
      }

      return written;
   }

   /**
    * Fills slots in order up to the array's length, and any tokens beyond that are ignored.
    */
   private String[] readTokens(StringTokenizer tokenizer, String[] fields) {
      int count = 0;
      while (count < fields.length && tokenizer.hasMoreTokens()) {
         fields[count] = tokenizer.nextToken();
         count++;
      }

      // pads the missing trailing columns of a usable line
      if (count > 5) {
         // Together the loop and the final check set every slot from count to the end to "". When
         // count equals the length, neither runs; a line of five or fewer tokens keeps null slots.
         int i = count;
         for (; i < fields.length - 1; i++) {
            fields[i] = "";
         }

         if (i == fields.length - 1) {
            fields[i] = "";
         }
      }

      return fields;
   }

   /**
    * Expands a reference point into one record per MAC; point.location must be non-null, and the
    * caller sets the sequence number.
    */
   private FingerprintRecord[] toRecords(ReferencePoint point) {
      int length = point.MAC.length;
      FingerprintRecord[] records = new FingerprintRecord[length];

      for (int i = 0; i < length; i++) {
         records[i] = new FingerprintRecord(this);
         FingerprintRecord record = records[i];
         FingerprintRecord.setPointId(record, point.Id);
         FingerprintRecord.setCarpetId(record, point.CarpetId);
         FingerprintRecord.setMac(record, point.MAC[i]);
         FingerprintRecord.setRssi(record, point.RSSI[i]);
         FingerprintRecord.setPgs(record, point.PGS[i]);
         FingerprintRecord.setX(record, point.x);
         FingerprintRecord.setY(record, point.y);
         FingerprintRecord.setZ(record, point.z);
         FingerprintRecord.setLocationId(record, point.location.getId().toString());
         FingerprintRecord.setDate(record, DateUtils.now());
         // Records built from points carry no SSID and are dated now.
         FingerprintRecord.setSsid(record, "");
      }

      return records;
   }

   // writes the column header line
   private boolean writeHeader() {
      boolean written = false;

      try {
         // The header starts with strings[3] and ends with a tab, because a tab follows every
         // column name.
         StringBuffer header = new StringBuffer(strings[3]);
         String[] columns = FingerprintRecord.getFields(new FingerprintRecord(this));
         for (int i = 0; i < columns.length; i++) {
            header.append(columns[i]);
            header.append("\t");
         }

         this.output.println(header);
         written = true;
      } catch (Exception e) {
         // a failed write is reported through the return value
      }

      return written;
   }

   private boolean openOutput() {
      boolean opened = false;
      try {
         // This constructor truncates the file, so callers read whatever they need before opening.
         this.output = new PrintStream(this.filePath, strings[0]);
         opened = this.writeHeader();
      } catch (Exception e) {
         // a failed open is reported through the return value
      }

      return opened;
   }

   private void closeOutput() {
      // After the stream is closed the field is nulled, so a second call does nothing.
      PrintStream stream = this.output;
      if(stream != null) {
         stream.flush();
         this.output.close();
         this.output = null;
      }

   }

   /**
    * A negative floor keeps every carpet. The result is sorted by FingerprintRecord's natural
    * order, and it is null if an exception occurs before the array is built.
    */
   private FingerprintRecord[] readRecords(int floor) {
      Vector<FingerprintRecord> records = new Vector<>();
      BufferedReader reader = null;
      FingerprintRecord[] result = null;

      try {
         // strings[0] serves as the charset name on reading and writing alike, so both sides must
         // agree.
         reader = new BufferedReader(new InputStreamReader(new FileInputStream(this.filePath), strings[0]));
         DateFormat.getDateTimeInstance(2, 2);

         String line;
         while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("")) {
               continue;
            }

            FingerprintRecord record = new FingerprintRecord(this);
            StringTokenizer tokenizer = new StringTokenizer(line, "\t");
            String[] fields = new String[FingerprintRecord.getFields(record).length];
            int count = 0;
            while (count < fields.length && tokenizer.hasMoreTokens()) {
               fields[count] = tokenizer.nextToken();
               count++;
            }

            // Short lines are padded the same way as in readTokens before the fields are parsed.
            if (count > 5) {
               for (; count < fields.length - 1; count++) {
                  fields[count] = "";
               }

               if (count == fields.length - 1) {
                  fields[count] = "";
               }

               FingerprintRecord.setSequence(record, Integer.parseInt(fields[0]));
               FingerprintRecord.setCarpetId(record, Integer.parseInt(fields[1]));
               // Only records of the requested carpet, or of every carpet when floor is negative,
               // get their remaining fields and enter the result.
               if (floor < 0 || floor == FingerprintRecord.getCarpetId(record)) {
                  FingerprintRecord.setPointId(record, Integer.parseInt(fields[2]));
                  FingerprintRecord.setMac(record, MacAddressUtil.parseMac(fields[3]));
                  FingerprintRecord.setRssi(record, -(float)Integer.parseInt(fields[4]) / 1000.0F);
                  FingerprintRecord.setPgs(record, Integer.parseInt(fields[5]));
                  FingerprintRecord.setX(record, (float)Integer.parseInt(fields[6]) / 100.0F);
                  FingerprintRecord.setY(record, (float)Integer.parseInt(fields[7]) / 100.0F);
                  FingerprintRecord.setZ(record, (float)Integer.parseInt(fields[8]) / 100.0F);
                  FingerprintRecord.setLocationId(record, fields[9]);
                  try {
                     FingerprintRecord.setDate(record, DateUtils.parseDate(fields[10]));
                  } catch (Exception e) {
                     FingerprintRecord.setDate(record, DateUtils.now());
                  }

                  FingerprintRecord.setSsid(record, fields[11]);
                  records.add(record);
               }
            }
         }

         result = new FingerprintRecord[records.size()];
         records.copyInto(result);
         // Sorting requires FingerprintRecord to be Comparable; otherwise a ClassCastException
         // sends control to the catch and null is returned.
         Arrays.sort(result);
      } catch (Exception e) {
         log.error(strings[7], e);
      }

      // The reader is closed on both the success and failure paths, since this code runs after the
      // catch.
      if(reader != null) {
         try {
            reader.close();
         } catch (Exception e) {
            log.warn(strings[6]);
         }
      }

      return result;
   }

   // rewrites the file without the records of the given floor
   public boolean exportFloor(int floor) {
      boolean done = false;

      try {
         log.info(new StringBuilder(strings[15]).append(floor).append("").toString());
         // All records are read before openOutput truncates the file; reversing the order would
         // lose every floor.
         FingerprintRecord[] records = this.readRecords(-1);
         // The result of opening is ignored. If readRecords returned null, the file is left
         // holding only the header.
         this.openOutput();
         if (records != null) {
            for (int i = 0; i < records.length; i++) {
               FingerprintRecord record = records[i];
               // Records of the given carpet id are dropped, and every other record is written
               // back in sorted order.
               if (FingerprintRecord.getCarpetId(record) != floor) {
                  this.printRecord(record);
               }
            }
         }

         done = true;
      } catch (Exception e) {
         e.printStackTrace();
         log.error(strings[14], e);
      }

      // The stream is closed whether or not an exception occurred.
      this.closeOutput();
      return done;
   }

   public boolean writeFloorPoints(LinkedList points) {
      return this.writeReferencePoints(points, this.floorId);
   }

   /**
    * Replaces one floor: exportFloor strips that floor's records, then the new ones are appended
    * after them. Each record takes its carpet id from its point's CarpetId, not from the floor
    * argument.
    */
   public boolean writeReferencePoints(LinkedList points, int floor) {
      this.exportFloor(floor);
      boolean written = false;

      try {
         log.info(strings[2]);
         // appends to the other floors' records that exportFloor kept
         this.output = new PrintStream(new FileOutputStream(this.filePath, true), false, strings[0]);
         // Points without a positive id are numbered 1, 2, 3 and so on, in list order.
         int nextId = 1;
         // Sequence numbers run on across points; a first point with three MACs uses 1 to 3, and
         // the next starts at 4.
         int sequence = 1;
         boolean lastWritten = false;
         for (int index = 0; index < points.size(); index++) {
            ReferencePoint point = (ReferencePoint) points.get(index);
            FingerprintRecord[] records = new FingerprintRecord[point.MAC.length];
            if (point.Id <= 0) {
               point.Id = nextId;
               nextId++;
            }

            FingerprintRecord[] converted = this.toRecords(point);
            System.arraycopy(converted, 0, records, 0, converted.length);
            // Records are sorted before numbering, so sequence numbers follow the sort order
            // within each point.
            Arrays.sort(records);
            for (int i = 0; i < records.length; i++) {
               FingerprintRecord.setSequence(records[i], sequence);
               sequence++;
            }

            lastWritten = this.printRecords(records);
         }

         // The result is that of the last point's write only; with an empty list it stays false.
         written = lastWritten;
      } catch (Exception e) {
         e.printStackTrace();
         log.error(strings[1], e);
      }

      this.closeOutput();
      return written;
   }

   /**
    * Builds the fingerprint from the file. parseRecord filters by the floorId field, and the
    * method returns null only if opening the file or setting up the reader fails.
    */
   public Fingerprint loadCarpet(int floor) {
      // The flag's value at entry decides what the flip at the end writes.
      boolean flag = guardEnabled;
      Fingerprint fingerprint;

      try {
         Vector<FingerprintRecord> records = new Vector<>();
         int index = 0;
         BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(this.filePath), strings[0]));
         Map macs = new HashMap<>();
         List<ReferencePoint> points = new ArrayList<>();
         AccessPoint[] accessPoints = null;
         Map knownPoints = null;

         try {
            // The access point list comes from another full read of the file through readRecords.
            if (this.usePoints) {
               accessPoints = this.getAccessPoints();
               if (accessPoints != null) {
                  knownPoints = new HashMap<>();
                  for (int i = 0; i < accessPoints.length; i++) {
                     knownPoints.put(new Long(accessPoints[i].getMac()), accessPoints[i]);
                  }
               }
            }

            // consecutive lines with the same level form one reference point
            int level = 0;
            String line;
            while ((line = reader.readLine()) != null) {
               line = line.trim();
               if (!line.startsWith("")) {
                  FingerprintRecord record = new FingerprintRecord(this);
                  String[] fields = this.readTokens(new StringTokenizer(line, "\t"), new String[FingerprintRecord.getFields(record).length]);
                  // Zero means no group is open yet. For point ids 4, 4, 7, the first two lines
                  // form a group, and the line with 7 closes that group and starts a new one.
                  if (level == 0 || level == Integer.parseInt(fields[2])) {
                     level = Integer.parseInt(fields[2]);
                     record = this.parseRecord(record, fields);
                     records.add(record);
                  } else {
                     level = Integer.parseInt(fields[2]);
                     // The finished group is sorted and turned into a reference point before the
                     // new line's record is added.
                     FingerprintRecord[] group = new FingerprintRecord[records.size()];
                     records.copyInto(group);
                     Arrays.sort(group);
                     points.add(this.buildReferencePoint(group, knownPoints, macs));
                     records.clear();
                     records.add(this.parseRecord(record, fields));
                  }
               }
            }

            // The last group is flushed here; if no records were collected, buildReferencePoint
            // throws on records[0], and the catch below logs it.
            FingerprintRecord[] group = new FingerprintRecord[records.size()];
            records.copyInto(group);
            records.clear();
            Arrays.sort(group);
            points.add(this.buildReferencePoint(group, knownPoints, macs));
         } catch (Exception e) {
            log.error(strings[7], e);
         }

         try {
            reader.close();
         } catch (Exception e) {
            log.warn(strings[6]);
         }

         // Reaching this point means the reader opened, so a fingerprint is returned even when
         // parsing failed partway.
         fingerprint = new Fingerprint();
         try {
            fingerprint.setReferencePoints(points);
            if (accessPoints == null) {
               accessPoints = new AccessPoint[macs.size()];
            }

            StringBuffer buffer = new StringBuffer("");
            // The MAC list follows HashMap iteration order, which is unspecified.
            Iterator iterator = macs.entrySet().iterator();
            while (iterator.hasNext()) {
               long mac = (Long) ((Map.Entry) iterator.next()).getKey();
               String separator = iterator.hasNext() ? "" : "";
               buffer.append(Long.toHexString(mac));
               buffer.append(separator);
               // Without known access points, each collected MAC gets a placeholder access point
               // at the default location, with infinite coordinates.
               if (knownPoints == null) {
                  accessPoints[index] = new AccessPoint(org.cyvadex.ios.nav.model.ModelGlobals.rootLocation.getDefaultLocation());
                  accessPoints[index].setMac(mac);
                  accessPoints[index].x = Float.POSITIVE_INFINITY;
                  accessPoints[index].y = Float.POSITIVE_INFINITY;
                  accessPoints[index].z = Float.POSITIVE_INFINITY;
               }

               index++;
            }

            if (knownPoints == null) {
               Arrays.sort(accessPoints);
            }

            // Publishes the hex MAC list under the strings[4] configuration key.
            org.cyvadex.ios.common.conf.ConfigManager.store.set(strings[4], buffer.toString());
            log.info(new StringBuilder(strings[9]).append(buffer.toString()).toString());
         } catch (Exception e) {
            log.error(strings[8], e);
         }
      } catch (Exception e) {
         fingerprint = null;
         log.error(strings[8], e);
      }

      if (fingerprint == null) {
         return null;
      }

      Carpet carpet = new Carpet();
      Iterator<ReferencePoint> pointIterator = fingerprint.getReferencePoints().iterator();
      while (pointIterator.hasNext()) {
         ReferencePoint point = pointIterator.next();
         // Every point's location is reset to the default location, replacing the one chosen in
         // buildReferencePoint.
         point.location = org.cyvadex.ios.nav.model.ModelGlobals.rootLocation.getDefaultLocation();
         carpet.points.add(point);
      }

      Iterator<Long> macIterator = fingerprint.getMacAddresses().iterator();
      while (macIterator.hasNext()) {
         long mac = macIterator.next();
         // The Carpet's stations use the same MAC-to-MAC set form as the macs map.
         carpet.stations.put(new Long(mac), new Long(mac));
      }

      // The Carpet is stored in the shared root location's content, replacing any entry under the
      // same key.
      org.cyvadex.ios.nav.model.ModelGlobals.rootLocation.content.put(org.cyvadex.ios.nav.model.ModelGlobals.contentStore.getKey(strings[5]), carpet);
      // flips the shared flag once instanceCount is non-zero
      if (org.cyvadex.ios.common.startup.AbstractService.instanceCount != 0) {
         guardEnabled = !flag;
      }

      return fingerprint;
   }

   @Override
   public Fingerprint getFingerprint() {
      // Each call reads the file again; nothing is cached between calls.
      return this.loadCarpet(this.floorId);
   }

   public AccessPoint[] loadAccessPoints(int floor) {
      // The access point list is built from the flat records of the requested floor.
      FingerprintRecord[] records = this.readRecords(floor);
      Hashtable<Long, Long> macs = new Hashtable<>();
      int index = 0;

      // The Hashtable keeps one entry per distinct MAC; for example, records with MACs A, B, A
      // yield two access points.
      for (int i = 0; i < records.length; i++) {
         Long mac = new Long(FingerprintRecord.getMac(records[i]));
         if (!macs.containsKey(mac)) {
            macs.put(mac, mac);
         }
      }

      AccessPoint[] points = new AccessPoint[macs.size()];
      Enumeration<Long> enumeration = macs.elements();
      while (enumeration.hasMoreElements()) {
         Long mac = enumeration.nextElement();
         points[index] = new AccessPoint(Site.getDefault());
         points[index].setMac(mac.longValue());
         index++;
      }

      // Hashtable enumeration order is unspecified, so sorting gives callers a stable order.
      Arrays.sort(points);
      return points;
   }

   public AccessPoint[] getAccessPoints() {
      return this.loadAccessPoints(this.floorId);
   }

   public static void setLabel(FingerprintStore store, String label) {
      store.label = label;
   }

   public static int getFloorId(FingerprintStore store) {
      return store.floorId;
   }

   /**
    * Set the floor before reading or writing, because parseRecord, getAccessPoints and
    * writeFloorPoints all read it.
    */
   public static void setFloorId(FingerprintStore store, int floorId) {
      store.floorId = floorId;
   }

   public static void setUsePoints(FingerprintStore store, boolean usePoints) {
      store.usePoints = usePoints;
   }

   public static void setFilePath(FingerprintStore store, String filePath) {
      store.filePath = filePath;
   }

   @Override
   public boolean doInitialize() {
      // Succeeds only if the file exists afterwards; an existing file is kept as it is.
      boolean initialized = false;

      try {
         log.info(new StringBuilder(strings[11]).append(this.filePath).append("").toString());
         File file = new File(this.filePath);
         if(!file.exists()) {
            file.createNewFile();
         }

         // createNewFile may report false without throwing, so existence is checked again and the
         // status is set to strings[12] on failure.
         if(!file.exists()) {
            this.status = strings[12];
            return initialized;
         }

         initialized = true;
      } catch (Exception e) {
         // I/O or permission errors are logged, and the status becomes strings[10].
         log.error(strings[13], e);
         this.status = strings[10];
      }

      return initialized;
   }

   @Override
   public boolean isReady() {
      // This call goes through exportFloor, so it rewrites the file without floorId's records and
      // returns whether that rewrite finished.
      return this.exportFloor(this.floorId);
   }
}
