package com.renvalin.transport;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Transport state
 */
public enum Transport$State {
  CREATED,
  STARTING,
  STARTED,
  CLOSING,
  CLOSED;

  /**
   * Backs the Kotlin entries list. Reordering the constants changes both the ordinals and the
   * entries order.
   */
  private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
