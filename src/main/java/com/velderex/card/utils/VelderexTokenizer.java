/*
 * Splits a string on one delimiter character, keeping empty tokens, with index marking where the
 * next token starts.
 */
package com.velderex.card.utils;

public class VelderexTokenizer {
  private String str;
  private char delimiter;
  private int index;

  public VelderexTokenizer(String str, char delimiter) {
    this.str = str;
    this.delimiter = delimiter;
  }

  public String next() {
    String ret = str.substring(index);
    this.index = str.length() + 1;
    return ret;
  }

  /**
   * For "a,," with ',' this yields "a", "", "", then null once index passes the end.
   */
  public String nextToken() {
    String ret = null;
    if (index <= str.length()) {
      int nextIndex = str.indexOf(delimiter, index);
      if (nextIndex == -1) {
        ret = str.substring(index);
        this.index = str.length() + 1;
      } else {
        if (nextIndex == index) {
          ret = "";
        } else if (nextIndex > index) {
          ret = str.substring(index, nextIndex);
        }
        this.index = nextIndex + 1;
      }
    }
    return ret;
  }
}
