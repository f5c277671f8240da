/*
 * Kits that AuthManager.authenticate accepts, each mapped to the identifier string sent as the kit
 * id.
 */
package com.huawei.kitframework.auth;

public enum KitType {
  DV_KIT("DvKit"),
  CAST_KIT("CastKit"),
  HI_LINK("HiLinkKit"),
  HI_CAR("HiCarKit"),
  SHARE("ShareKit"),
  MEE_TIME("MeeTimeKit"),
  ONE_HOP("OneHopKit"),
  ONE_TAG("OneTagKit"),
  OTA_ENGINE("OTAEngine"),
  TestKitMain("com.huawei.hms.kitservice1"),
  TestKitAssist1("com.huawei.hms.kitservice2"),
  TestKitAssist2("com.huawei.hms.kitservice3"),
  DEMO_KIT("com.huawei.hms.kit");

  /**
   * Package-private, so only same-package code such as AuthManager reads it.
   */
  final String kitIdentifier;

  KitType(String kitIdentifier_) {
    this.kitIdentifier = kitIdentifier_;
  }
}
