/*
 * Holds the C2D_MESSAGE permission name as a single shared string constant.
 */
package com.norvirix.free;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.norvirix.free.permission.C2D_MESSAGE";
  }
}
