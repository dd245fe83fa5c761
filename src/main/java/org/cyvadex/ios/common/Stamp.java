/*
 * Value object holding a sequence number, a label and a revision, with a display text fixed at
 * construction as the sequence, a colon, the label, an at sign and the revision; new Stamp(7)
 * gives 7:null@-16. equals compares all three fields and the hash uses only the sequence, so equal
 * stamps hash alike. Construction also bumps AbstractService.instanceCount whenever the static
 * count is nonzero.
 */
package org.cyvadex.ios.common;

import java.io.Serializable;

import org.cyvadex.ios.common.startup.AbstractService;

public class Stamp implements Cloneable, Serializable {

  public static final long serialVersionUID = 1L;

  public long sequence;

  public long revision;

  public String label;

  public String text;

  public static int count;

  public Stamp() {
    // The defaults are sequence -1, no label and revision -16, so the text is -1:null@-16.
    this(-1, null, -16);
  }

  public Stamp(long sequence) {
    this(sequence, null, -16);
  }

  public Stamp(long sequence, String label, long revision) {
    boolean action = Stamp.count != 0;
    setSequence(sequence);
    setLabel(label);
    setRevision(revision);
    // text is built only here, so toString returns this construction-time form.
    setText(new StringBuilder(Long.toString(sequence)).append(":").append(label).append("@").append(Long.toString(revision)).toString());
    if (action) {
      ++AbstractService.instanceCount;
    }
  }

  private void setSequence(long value) {
    this.sequence = value;
  }

  private void setLabel(String value) {
    this.label = value;
  }

  private void setRevision(long value) {
    this.revision = value;
  }

  private void setText(String value) {
    this.text = value;
  }

  public long getSequence() {
    return this.sequence;
  }

  public long getRevision() {
    return this.revision;
  }

  public String getLabel() {
    return this.label;
  }

  @Override
  public boolean equals(Object obj) {
    boolean result = false;
    if (obj instanceof Stamp) {
      Stamp other = (Stamp)obj;
      if ((other.getSequence() == this.sequence) && (other.getRevision() == this.revision)
          && (other.getLabel() == null ? this.label == null : other.getLabel().equals(this.label))) {
        result = true;
      }
    }
    return result;
  }

  @Override
  public int hashCode() {
    // Hashes the boxed sequence, which folds the long's two halves with XOR, so every stamp with
    // the same sequence lands in the same bucket.
    return new Long(this.sequence).hashCode();
  }

  @Override
  public String toString() {
    return this.text;
  }
}
