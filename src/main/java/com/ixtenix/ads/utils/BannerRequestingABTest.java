package com.ixtenix.ads.utils;

/**
 * Maps banner-requesting test groups to string values, which toString returns.
 */
public enum BannerRequestingABTest {
  GROUP_A("default"),
  GROUP_B("resumed"),
  GROUP_C("restarted");

  private final String value;

  BannerRequestingABTest(String value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return value;
  }

  /**
   * Unknown or null values fall back to GROUP_A, since value.equals(null) is false.
   */
  public static BannerRequestingABTest testGroupFromValue(String s) {
    for (BannerRequestingABTest testGroup : BannerRequestingABTest.values()) {
      if (testGroup.value.equals(s)) {
        return testGroup;
      }
    }
    return GROUP_A;
  }
}
