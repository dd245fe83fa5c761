/*
 * A mutable holder for title, summary and source strings, tied to the NavSamplingService given at
 * construction. Every label starts null until its setter is called.
 */
package org.cyvadex.ios.nav.tool;

/**
 * Holds three text labels.
 */
public class LabelSet {
  /**
   * Enclosing application class instance
   */
  public final NavSamplingService owner;

  public String title;

  public String summary;

  public String source;

  /**
   * Constructor.
   */
  public LabelSet(NavSamplingService sampler) {
    owner = sampler;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getSummary() {
    return summary;
  }

  public void setSummary(String summary) {
    this.summary = summary;
  }

  public String getSource() {
    return source;
  }

  public void setSource(String source) {
    this.source = source;
  }

}
