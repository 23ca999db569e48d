/*
 * Holds a long value, an int capacity and an ArrayMap from String to Long, set by one of two
 * constructors.
 */
package com.google.android.gms.common.a;

import android.util.ArrayMap;

public final class d {

  private final long a;
  private final int b;
  private final ArrayMap<String, Long> c;

  public d() {
    this.a = 60_000L;
    this.b = 10;
    this.c = new ArrayMap<>(10);
  }

  public d(long a) {
    this.a = a;
    this.b = 1024;
    this.c = new ArrayMap<>();
  }
}
