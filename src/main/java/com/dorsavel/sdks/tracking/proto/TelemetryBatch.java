package com.dorsavel.sdks.tracking.proto;

public final class TelemetryBatch extends
    com.google.protobuf.GeneratedMessageLite<
        TelemetryBatch, TelemetryBatch.Builder> implements
    TelemetryBatchOrBuilder {
  private TelemetryBatch() {
    primarySessionUuid_ = com.google.protobuf.ByteString.EMPTY;
    extraSessionUuids_ = emptyProtobufList();
    streams_ = emptyProtobufList();
    jsonRemainder_ = com.google.protobuf.ByteString.EMPTY;
    tables_ = emptyProtobufList();
  }
  public static final int FORMAT_VERSION_FIELD_NUMBER = 1;
  private int formatVersion_;
  /**
   * @return The formatVersion.
   */
  @java.lang.Override
  public int getFormatVersion() {
    return formatVersion_;
  }
  /**
   * @param value The formatVersion to set.
   */
  private void setFormatVersion(int value) {

    formatVersion_ = value;
  }
  private void clearFormatVersion() {

    formatVersion_ = 0;
  }

  public static final int BATCH_ID_FIELD_NUMBER = 2;
  private long batchId_;
  /**
   * @return The batchId.
   */
  @java.lang.Override
  public long getBatchId() {
    return batchId_;
  }
  /**
   * @param value The batchId to set.
   */
  private void setBatchId(long value) {

    batchId_ = value;
  }
  private void clearBatchId() {

    batchId_ = 0L;
  }

  public static final int PRIMARY_SESSION_UUID_FIELD_NUMBER = 3;
  private com.google.protobuf.ByteString primarySessionUuid_;
  /**
   * @return The primarySessionUuid.
   */
  @java.lang.Override
  public com.google.protobuf.ByteString getPrimarySessionUuid() {
    return primarySessionUuid_;
  }
  /**
   * @param value The primarySessionUuid to set.
   */
  private void setPrimarySessionUuid(com.google.protobuf.ByteString value) {
    value.getClass();

    primarySessionUuid_ = value;
  }
  private void clearPrimarySessionUuid() {

    primarySessionUuid_ = getDefaultInstance().getPrimarySessionUuid();
  }

  public static final int EXTRA_SESSION_UUIDS_FIELD_NUMBER = 4;
  private com.google.protobuf.Internal.ProtobufList<com.google.protobuf.ByteString> extraSessionUuids_;
  /**
   * @return A list containing the extraSessionUuids.
   */
  @java.lang.Override
  public java.util.List<com.google.protobuf.ByteString>
      getExtraSessionUuidsList() {
    return extraSessionUuids_;
  }
  /**
   * @return The count of extraSessionUuids.
   */
  @java.lang.Override
  public int getExtraSessionUuidsCount() {
    return extraSessionUuids_.size();
  }
  /**
   * @param index The index of the element to return.
   * @return The extraSessionUuids at the given index.
   */
  @java.lang.Override
  public com.google.protobuf.ByteString getExtraSessionUuids(int index) {
    return extraSessionUuids_.get(index);
  }
  private void ensureExtraSessionUuidsIsMutable() {
    com.google.protobuf.Internal.ProtobufList<com.google.protobuf.ByteString> tmp = extraSessionUuids_;
    if (!tmp.isModifiable()) {
      extraSessionUuids_ =
          com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
     }
  }
  /**
   * @param index The index to set the value at.
   * @param value The extraSessionUuids to set.
   */
  private void setExtraSessionUuids(
      int index, com.google.protobuf.ByteString value) {
    value.getClass();
  ensureExtraSessionUuidsIsMutable();
    extraSessionUuids_.set(index, value);
  }
  /**
   * @param value The extraSessionUuids to add.
   */
  private void addExtraSessionUuids(com.google.protobuf.ByteString value) {
    value.getClass();
  ensureExtraSessionUuidsIsMutable();
    extraSessionUuids_.add(value);
  }
  /**
   * @param values The extraSessionUuids to add.
   */
  private void addAllExtraSessionUuids(
      java.lang.Iterable<? extends com.google.protobuf.ByteString> values) {
    ensureExtraSessionUuidsIsMutable();
    com.google.protobuf.AbstractMessageLite.addAll(
        values, extraSessionUuids_);
  }
  private void clearExtraSessionUuids() {
    extraSessionUuids_ = emptyProtobufList();
  }

  public static final int WALL_EPOCH_MS_FIELD_NUMBER = 5;
  private long wallEpochMs_;
  /**
   * @return The wallEpochMs.
   */
  @java.lang.Override
  public long getWallEpochMs() {
    return wallEpochMs_;
  }
  /**
   * @param value The wallEpochMs to set.
   */
  private void setWallEpochMs(long value) {

    wallEpochMs_ = value;
  }
  private void clearWallEpochMs() {

    wallEpochMs_ = 0L;
  }

  public static final int STREAMS_FIELD_NUMBER = 6;
  private com.google.protobuf.Internal.ProtobufList<StreamColumn> streams_;
  @java.lang.Override
  public java.util.List<StreamColumn> getStreamsList() {
    return streams_;
  }
  public java.util.List<? extends StreamColumnOrBuilder>
      getStreamsOrBuilderList() {
    return streams_;
  }
  @java.lang.Override
  public int getStreamsCount() {
    return streams_.size();
  }
  @java.lang.Override
  public StreamColumn getStreams(int index) {
    return streams_.get(index);
  }
  public StreamColumnOrBuilder getStreamsOrBuilder(
      int index) {
    return streams_.get(index);
  }
  private void ensureStreamsIsMutable() {
    com.google.protobuf.Internal.ProtobufList<StreamColumn> tmp = streams_;
    if (!tmp.isModifiable()) {
      streams_ =
          com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
     }
  }
  private void setStreams(
      int index, StreamColumn value) {
    value.getClass();
  ensureStreamsIsMutable();
    streams_.set(index, value);
  }
  private void addStreams(StreamColumn value) {
    value.getClass();
  ensureStreamsIsMutable();
    streams_.add(value);
  }
  private void addStreams(
      int index, StreamColumn value) {
    value.getClass();
  ensureStreamsIsMutable();
    streams_.add(index, value);
  }
  private void addAllStreams(
      java.lang.Iterable<? extends StreamColumn> values) {
    ensureStreamsIsMutable();
    com.google.protobuf.AbstractMessageLite.addAll(
        values, streams_);
  }
  private void clearStreams() {
    streams_ = emptyProtobufList();
  }
  private void removeStreams(int index) {
    ensureStreamsIsMutable();
    streams_.remove(index);
  }

  public static final int JSON_REMAINDER_FIELD_NUMBER = 7;
  private com.google.protobuf.ByteString jsonRemainder_;
  /**
   * @return The jsonRemainder.
   */
  @java.lang.Override
  public com.google.protobuf.ByteString getJsonRemainder() {
    return jsonRemainder_;
  }
  /**
   * @param value The jsonRemainder to set.
   */
  private void setJsonRemainder(com.google.protobuf.ByteString value) {
    value.getClass();

    jsonRemainder_ = value;
  }
  private void clearJsonRemainder() {

    jsonRemainder_ = getDefaultInstance().getJsonRemainder();
  }

  public static final int TABLES_FIELD_NUMBER = 8;
  private com.google.protobuf.Internal.ProtobufList<Table> tables_;
  @java.lang.Override
  public java.util.List<Table> getTablesList() {
    return tables_;
  }
  public java.util.List<? extends TableOrBuilder>
      getTablesOrBuilderList() {
    return tables_;
  }
  @java.lang.Override
  public int getTablesCount() {
    return tables_.size();
  }
  @java.lang.Override
  public Table getTables(int index) {
    return tables_.get(index);
  }
  public TableOrBuilder getTablesOrBuilder(
      int index) {
    return tables_.get(index);
  }
  private void ensureTablesIsMutable() {
    com.google.protobuf.Internal.ProtobufList<Table> tmp = tables_;
    if (!tmp.isModifiable()) {
      tables_ =
          com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
     }
  }
  private void setTables(
      int index, Table value) {
    value.getClass();
  ensureTablesIsMutable();
    tables_.set(index, value);
  }
  private void addTables(Table value) {
    value.getClass();
  ensureTablesIsMutable();
    tables_.add(value);
  }
  private void addTables(
      int index, Table value) {
    value.getClass();
  ensureTablesIsMutable();
    tables_.add(index, value);
  }
  private void addAllTables(
      java.lang.Iterable<? extends Table> values) {
    ensureTablesIsMutable();
    com.google.protobuf.AbstractMessageLite.addAll(
        values, tables_);
  }
  private void clearTables() {
    tables_ = emptyProtobufList();
  }
  private void removeTables(int index) {
    ensureTablesIsMutable();
    tables_.remove(index);
  }

  public static TelemetryBatch parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static TelemetryBatch parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static TelemetryBatch parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static TelemetryBatch parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static TelemetryBatch parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static TelemetryBatch parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static TelemetryBatch parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static TelemetryBatch parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static TelemetryBatch parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static TelemetryBatch parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static TelemetryBatch parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static TelemetryBatch parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }
  public static Builder newBuilder(TelemetryBatch prototype) {
    return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
  }

  public static final class Builder extends
      com.google.protobuf.GeneratedMessageLite.Builder<
        TelemetryBatch, Builder> implements
      TelemetryBatchOrBuilder {
    // Construct using com.dorsavel.sdks.tracking.proto.TelemetryBatch.newBuilder()
    private Builder() {
      super(DEFAULT_INSTANCE);
    }


    /**
     * @return The formatVersion.
     */
    @java.lang.Override
    public int getFormatVersion() {
      return instance.getFormatVersion();
    }
    /**
     * @param value The formatVersion to set.
     * @return This builder for chaining.
     */
    public Builder setFormatVersion(int value) {
      copyOnWrite();
      instance.setFormatVersion(value);
      return this;
    }
    /**
     * @return This builder for chaining.
     */
    public Builder clearFormatVersion() {
      copyOnWrite();
      instance.clearFormatVersion();
      return this;
    }

    /**
     * @return The batchId.
     */
    @java.lang.Override
    public long getBatchId() {
      return instance.getBatchId();
    }
    /**
     * @param value The batchId to set.
     * @return This builder for chaining.
     */
    public Builder setBatchId(long value) {
      copyOnWrite();
      instance.setBatchId(value);
      return this;
    }
    /**
     * @return This builder for chaining.
     */
    public Builder clearBatchId() {
      copyOnWrite();
      instance.clearBatchId();
      return this;
    }

    /**
     * @return The primarySessionUuid.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString getPrimarySessionUuid() {
      return instance.getPrimarySessionUuid();
    }
    /**
     * @param value The primarySessionUuid to set.
     * @return This builder for chaining.
     */
    public Builder setPrimarySessionUuid(com.google.protobuf.ByteString value) {
      copyOnWrite();
      instance.setPrimarySessionUuid(value);
      return this;
    }
    /**
     * @return This builder for chaining.
     */
    public Builder clearPrimarySessionUuid() {
      copyOnWrite();
      instance.clearPrimarySessionUuid();
      return this;
    }

    /**
     * @return A list containing the extraSessionUuids.
     */
    @java.lang.Override
    public java.util.List<com.google.protobuf.ByteString>
        getExtraSessionUuidsList() {
      return java.util.Collections.unmodifiableList(
          instance.getExtraSessionUuidsList());
    }
    /**
     * @return The count of extraSessionUuids.
     */
    @java.lang.Override
    public int getExtraSessionUuidsCount() {
      return instance.getExtraSessionUuidsCount();
    }
    /**
     * @param index The index of the element to return.
     * @return The extraSessionUuids at the given index.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString getExtraSessionUuids(int index) {
      return instance.getExtraSessionUuids(index);
    }
    /**
     * @param index The index to set the value at.
     * @param value The extraSessionUuids to set.
     * @return This builder for chaining.
     */
    public Builder setExtraSessionUuids(
        int index, com.google.protobuf.ByteString value) {
      copyOnWrite();
      instance.setExtraSessionUuids(index, value);
      return this;
    }
    /**
     * @param value The extraSessionUuids to add.
     * @return This builder for chaining.
     */
    public Builder addExtraSessionUuids(com.google.protobuf.ByteString value) {
      copyOnWrite();
      instance.addExtraSessionUuids(value);
      return this;
    }
    /**
     * @param values The extraSessionUuids to add.
     * @return This builder for chaining.
     */
    public Builder addAllExtraSessionUuids(
        java.lang.Iterable<? extends com.google.protobuf.ByteString> values) {
      copyOnWrite();
      instance.addAllExtraSessionUuids(values);
      return this;
    }
    /**
     * @return This builder for chaining.
     */
    public Builder clearExtraSessionUuids() {
      copyOnWrite();
      instance.clearExtraSessionUuids();
      return this;
    }

    /**
     * @return The wallEpochMs.
     */
    @java.lang.Override
    public long getWallEpochMs() {
      return instance.getWallEpochMs();
    }
    /**
     * @param value The wallEpochMs to set.
     * @return This builder for chaining.
     */
    public Builder setWallEpochMs(long value) {
      copyOnWrite();
      instance.setWallEpochMs(value);
      return this;
    }
    /**
     * @return This builder for chaining.
     */
    public Builder clearWallEpochMs() {
      copyOnWrite();
      instance.clearWallEpochMs();
      return this;
    }

    @java.lang.Override
    public java.util.List<StreamColumn> getStreamsList() {
      return java.util.Collections.unmodifiableList(
          instance.getStreamsList());
    }
    @java.lang.Override
    public int getStreamsCount() {
      return instance.getStreamsCount();
    }
    @java.lang.Override
    public StreamColumn getStreams(int index) {
      return instance.getStreams(index);
    }
    public Builder setStreams(
        int index, StreamColumn value) {
      copyOnWrite();
      instance.setStreams(index, value);
      return this;
    }
    public Builder setStreams(
        int index, StreamColumn.Builder builderForValue) {
      copyOnWrite();
      instance.setStreams(index, builderForValue.build());
      return this;
    }
    public Builder addStreams(StreamColumn value) {
      copyOnWrite();
      instance.addStreams(value);
      return this;
    }
    public Builder addStreams(
        int index, StreamColumn value) {
      copyOnWrite();
      instance.addStreams(index, value);
      return this;
    }
    public Builder addStreams(
        StreamColumn.Builder builderForValue) {
      copyOnWrite();
      instance.addStreams(builderForValue.build());
      return this;
    }
    public Builder addStreams(
        int index, StreamColumn.Builder builderForValue) {
      copyOnWrite();
      instance.addStreams(index, builderForValue.build());
      return this;
    }
    public Builder addAllStreams(
        java.lang.Iterable<? extends StreamColumn> values) {
      copyOnWrite();
      instance.addAllStreams(values);
      return this;
    }
    public Builder clearStreams() {
      copyOnWrite();
      instance.clearStreams();
      return this;
    }
    public Builder removeStreams(int index) {
      copyOnWrite();
      instance.removeStreams(index);
      return this;
    }

    /**
     * @return The jsonRemainder.
     */
    @java.lang.Override
    public com.google.protobuf.ByteString getJsonRemainder() {
      return instance.getJsonRemainder();
    }
    /**
     * @param value The jsonRemainder to set.
     * @return This builder for chaining.
     */
    public Builder setJsonRemainder(com.google.protobuf.ByteString value) {
      copyOnWrite();
      instance.setJsonRemainder(value);
      return this;
    }
    /**
     * @return This builder for chaining.
     */
    public Builder clearJsonRemainder() {
      copyOnWrite();
      instance.clearJsonRemainder();
      return this;
    }

    @java.lang.Override
    public java.util.List<Table> getTablesList() {
      return java.util.Collections.unmodifiableList(
          instance.getTablesList());
    }
    @java.lang.Override
    public int getTablesCount() {
      return instance.getTablesCount();
    }
    @java.lang.Override
    public Table getTables(int index) {
      return instance.getTables(index);
    }
    public Builder setTables(
        int index, Table value) {
      copyOnWrite();
      instance.setTables(index, value);
      return this;
    }
    public Builder setTables(
        int index, Table.Builder builderForValue) {
      copyOnWrite();
      instance.setTables(index, builderForValue.build());
      return this;
    }
    public Builder addTables(Table value) {
      copyOnWrite();
      instance.addTables(value);
      return this;
    }
    public Builder addTables(
        int index, Table value) {
      copyOnWrite();
      instance.addTables(index, value);
      return this;
    }
    public Builder addTables(
        Table.Builder builderForValue) {
      copyOnWrite();
      instance.addTables(builderForValue.build());
      return this;
    }
    public Builder addTables(
        int index, Table.Builder builderForValue) {
      copyOnWrite();
      instance.addTables(index, builderForValue.build());
      return this;
    }
    public Builder addAllTables(
        java.lang.Iterable<? extends Table> values) {
      copyOnWrite();
      instance.addAllTables(values);
      return this;
    }
    public Builder clearTables() {
      copyOnWrite();
      instance.clearTables();
      return this;
    }
    public Builder removeTables(int index) {
      copyOnWrite();
      instance.removeTables(index);
      return this;
    }
  }
  @java.lang.Override
  @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
  protected final java.lang.Object dynamicMethod(
      com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
      java.lang.Object arg0, java.lang.Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new TelemetryBatch();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          java.lang.Object[] objects = new java.lang.Object[] {
            "formatVersion_",
            "batchId_",
            "primarySessionUuid_",
            "extraSessionUuids_",
            "wallEpochMs_",
            "streams_",
            StreamColumn.class,
            "jsonRemainder_",
            "tables_",
            Table.class,
          };
          java.lang.String info =
              "\u0000\u0008\u0000\u0000\u0001\b\b\u0000\u0003\u0000\u0001" +
              "\u000b\u0002\u0003\u0003\n\u0004\u001c\u0005\u0002\u0006\u001b" +
              "\u0007\n\b\u001b";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        com.google.protobuf.Parser<TelemetryBatch> parser = PARSER;
        if (parser == null) {
          synchronized (TelemetryBatch.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<TelemetryBatch>(DEFAULT_INSTANCE);
              PARSER = parser;
            }
          }
        }
        return parser;
    }
    case GET_MEMOIZED_IS_INITIALIZED: {
      return (byte) 1;
    }
    case SET_MEMOIZED_IS_INITIALIZED: {
      return null;
    }
    }
    throw new UnsupportedOperationException();
  }


  private static final TelemetryBatch DEFAULT_INSTANCE;
  static {
    TelemetryBatch defaultInstance = new TelemetryBatch();
    DEFAULT_INSTANCE = defaultInstance;
    com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
      TelemetryBatch.class, defaultInstance);
  }

  public static TelemetryBatch getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile com.google.protobuf.Parser<TelemetryBatch> PARSER;

  public static com.google.protobuf.Parser<TelemetryBatch> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
