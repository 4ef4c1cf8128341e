/*
 * Pairs a script's text with a start level that decides load order. Scripts sort by ascending
 * start level, and equal levels fall back to the script text; equals and hashCode use the same two
 * fields.
 */
package com.norbero.client.weave.config;

public class LibraryScript implements Comparable<LibraryScript> {
  private String script;
  private int startLevel;
  /**
   * Used when the level is missing, "default", not a number or negative: "abc" and "-5" both give
   * 4000, while "0" gives 0.
   */
  public static final int DEFAULT_START_LEVEL = 4000;

  public LibraryScript(String script, String startLevel) {
    this.script = script;
    this.startLevel = DEFAULT_START_LEVEL;
    if ((startLevel != null) && (!"default".equals(startLevel))) {
      try {
        this.startLevel = Integer.parseInt(startLevel);
        if (this.startLevel < 0) {
          this.startLevel = DEFAULT_START_LEVEL;
        }
      } catch (NumberFormatException e) {
      }
    }
  }

  public String getScript() {
    return script;
  }

  public int getStartLevel() {
    return startLevel;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof LibraryScript)) {
      return false;
    }
    // Check the hash
    if (obj.hashCode() != this.hashCode()) {
      return false;
    }
    // Compare for equality
    LibraryScript libraryScript = (LibraryScript)obj;
    if ((libraryScript.getScript().equals(this.script)) && (libraryScript.getStartLevel() == this.startLevel)) {
      return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    return this.startLevel ^ this.script.hashCode();
  }

  @Override
  public int compareTo(LibraryScript libraryScript) {
    int otherStartLevel = libraryScript.getStartLevel();
    if (otherStartLevel < this.startLevel) {
      return 1;
    } else if (otherStartLevel > this.startLevel) {
      return -1;
    } else {
      // The other script is compared against this one, so equal levels sort by text in descending
      // order: "b" comes before "a".
      return libraryScript.getScript().compareTo(this.script);
    }
  }
}
