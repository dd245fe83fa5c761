/*
 * Record keyed by a long id with a Kind3, two text fields and a note, backed by DataStore content
 * created under the shared tagKey. The static block creates stringKey and longKey in the DataStore
 * for that tag. loadString, loadLong, storeString and storeLong use those keys only for
 * Kind3.variantB records; for other kinds they return a default or do nothing. Custom
 * serialization writes the key, both texts, the note and the kind in a fixed order that readObject
 * mirrors, and equality and hashing combine the key and the kind.
 */
package org.cyvadex.ios.common;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.data.ContentKey;
import org.cyvadex.ios.common.data.DataContainer;
import org.cyvadex.ios.common.data.DataStore;
import org.cyvadex.ios.common.data.KeyTypeMismatchException;
import org.cyvadex.ios.common.startup.AbstractService;

public final class TypedRecord extends DataContainer implements Serializable {

  public static final long serialVersionUID = 0x65L;

  public static final Logger LOG = Logger.getLogger(TypedRecord.class);

  public static ContentKey stringKey;

  public static ContentKey longKey;

  /**
   * tagKey is assigned before the static block below, which uses it when it creates both keys;
   * static initializers run in textual order.
   */
  public static String tagKey = decode(prepare(""));

  public String idText = "";

  public String altText = "";

  public String note = "";

  public long key;

  public Kind3 kind;

  public static int hits;
  public static int counter;

  public TypedRecord(long key) {
    this(key, Kind3.variantB);
  }

  public TypedRecord(long key, Kind3 kind) {
    // The content is created before any field is set, using the static tagKey, which class
    // initialization has already assigned by the time a constructor runs.
    super(DataStore.getInstance().createContent(TypedRecord.tagKey));
    this.key = key;
    // Both text fields start as the decimal key: key 42 gives idText and altText both set to 42.
    this.idText = String.valueOf(key);
    this.altText = String.valueOf(key);
    this.kind = kind;
  }

  private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
    // Fields are read in exactly the order writeObject writes them, so a change to one method must
    // be made to the other or existing streams will no longer read back.
    this.key = stream.readLong();
    this.idText = (String)stream.readObject();
    this.altText = (String)stream.readObject();
    this.note = (String)stream.readObject();
    this.kind = (Kind3)stream.readObject();
  }

  private void writeObject(ObjectOutputStream stream) throws IOException {
    stream.writeLong(this.key);
    stream.writeObject(this.idText);
    stream.writeObject(this.altText);
    stream.writeObject(this.note);
    stream.writeObject(this.kind);
  }

  @Override
  public long getId() {
    return this.key;
  }

  public Kind3 getKind() {
    return this.kind;
  }

  public void setName(String name) {
    this.idText = name;
  }

  public String getName() {
    return this.idText;
  }

  public void setCode(String code) {
    this.altText = code;
  }

  public String getCode() {
    return this.altText;
  }

  public String getNote() {
    return this.note;
  }

  public long loadLong() {
    // Records of other kinds return -1 without touching the store; for variantB the stored value
    // is cast to Long and unboxed.
    long result = -1;
    if (this.kind == Kind3.variantB) {
      result = ((Long)getValue(TypedRecord.longKey)).longValue();
    }
    return result;
  }

  public String loadString() {
    // Records of other kinds get an empty string without touching the store.
    String result = "";
    if (this.kind == Kind3.variantB) {
      result = (String)getValue(TypedRecord.stringKey);
    }
    return result;
  }

  public void storeLong(long value) {
    // For any other kind the value is dropped without a store call.
    if (this.kind == Kind3.variantB) {
      setValue(TypedRecord.longKey, Long.valueOf(value));
    }
  }

  public void storeString(String value) {
    if (this.kind == Kind3.variantB) {
      setValue(TypedRecord.stringKey, value);
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    // The cast has no type check, so an argument that is not a TypedRecord throws
    // ClassCastException.
    TypedRecord other = (TypedRecord)obj;
    if (this == other) {
      return true;
    }
    // Kinds are compared by identity, so two records match only when they share the key and the
    // same Kind3 instance.
    return (this.key == other.getId()) && (getKind() == other.getKind());
  }

  @Override
  public int hashCode() {
    boolean action = TypedRecord.hits != 0;
    final int prime = 31;
    int result = 1;
    // The long key is folded to an int by XORing its halves and then mixed with the kind's hash:
    // key 5 folds to 5, so result becomes 31 + 5 = 36 and then 31 * 36 + kind hash = 1116 + kind
    // hash.
    result = prime * result + (int) (this.key ^ (this.key >>> 32));
    // A null kind, which the two-argument constructor accepts, makes this throw
    // NullPointerException.
    result = prime * result + this.kind.hashCode();
    if (action) {
      ++AbstractService.instanceCount;
    }
    return result;
  }

  static {
    // If createKey throws KeyTypeMismatchException, the error is logged as fatal and any key not
    // yet assigned stays null for later load and store calls.
    DataStore dataStore = DataStore.getInstance();
    try {
      TypedRecord.stringKey = dataStore.createKey(decode(prepare("")), TypedRecord.tagKey);
      TypedRecord.longKey = dataStore.createKey(decode(prepare("")), TypedRecord.tagKey);
    } catch (KeyTypeMismatchException e) {
      LOG.fatal(decode(prepare("")), e);
    }
  }

  // XORs each character with a repeating five-value key
  public static String decode(char[] in) {
    for (int i = 0; in.length > i; ++i) {
      char c = in[i];
      in[i] = ((char)(c ^ ((i % 5) == 0 ? '\u006a' : ((i % 5) == 1 ? 'I' : ((i % 5) == 2 ? '"' : ((i % 5) == 3 ? '-' : ']'))))));
    }
    return new String(in).intern();
  }

  public static char[] prepare(String string) {
    // Only a one-character input is changed, by XOR with the key character, before decode rewrites
    // the array in place.
    char[] result = string.toCharArray();
    if (result.length == 1) {
      result[0] = ((char)(result[0] ^ ']'));
    }
    return result;
  }
}
