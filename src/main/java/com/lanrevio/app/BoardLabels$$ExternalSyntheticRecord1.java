package com.lanrevio.app;

public final class BoardLabels$$ExternalSyntheticRecord1 {
  /**
   * Combines two hashes as hash(first) × 31 + hash(second), with null counting as 0. Hashes 1 and
   * 2 give 33.
   */
  public static int m(Object first, Object second) {
    return java.util.Objects.hashCode(first) * 31 + java.util.Objects.hashCode(second);
  }
}
