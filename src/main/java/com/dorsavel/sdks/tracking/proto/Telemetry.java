/*
 * Cannot be instantiated, and registerAllExtensions adds nothing to the given registry.
 */
package com.dorsavel.sdks.tracking.proto;

public final class Telemetry {

  private Telemetry() {}
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }
}
