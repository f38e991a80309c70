package com.ixtenix.ads.nativeads;

public enum GameAdFetchResult {
  /**
   * Successfully loaded ad.
   */
  LOADED(0),
  /**
   * No fill
   */
  NO_FILL(1),
  /**
   * Error
   */
  ERROR(2),
  /**
   * Time out
   */
  TIME_OUT(3),
  /**
   * Multiple loaded ads
   */
  MULTI(4),
  /**
   * Other reason
   */
  OTHER(5);

  /**
   * Numeric code kept apart from ordinal(), so reordering constants does not change getType().
   */
  private final int type;

  GameAdFetchResult(int type) {
    this.type = type;
  }

  public int getType() {
    return type;
  }
}
