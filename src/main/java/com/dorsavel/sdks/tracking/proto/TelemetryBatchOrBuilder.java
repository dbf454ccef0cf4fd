package com.dorsavel.sdks.tracking.proto;

/**
 * Implemented by both TelemetryBatch and its Builder, so read-only code can accept either; the
 * Builder's list getters return unmodifiable views.
 */
public interface TelemetryBatchOrBuilder extends
    com.google.protobuf.MessageLiteOrBuilder {

  /**
   * @return The formatVersion.
   */
  int getFormatVersion();

  /**
   * @return The batchId.
   */
  long getBatchId();

  /**
   * @return The primarySessionUuid.
   */
  com.google.protobuf.ByteString getPrimarySessionUuid();

  /**
   * @return A list containing the extraSessionUuids.
   */
  java.util.List<com.google.protobuf.ByteString> getExtraSessionUuidsList();

  /**
   * @return The count of extraSessionUuids.
   */
  int getExtraSessionUuidsCount();
  /**
   * @param index The index of the element to return.
   * @return The extraSessionUuids at the given index.
   */
  com.google.protobuf.ByteString getExtraSessionUuids(int index);

  /**
   * @return The wallEpochMs.
   */
  long getWallEpochMs();

  /**
   * Never null; an unset field gives an empty list.
   */
  java.util.List<StreamColumn> 
      getStreamsList();
  StreamColumn getStreams(int index);
  int getStreamsCount();

  /**
   * @return The jsonRemainder.
   */
  com.google.protobuf.ByteString getJsonRemainder();

  /**
   * Never null; an unset field gives an empty list.
   */
  java.util.List<Table> 
      getTablesList();
  Table getTables(int index);
  int getTablesCount();
}
