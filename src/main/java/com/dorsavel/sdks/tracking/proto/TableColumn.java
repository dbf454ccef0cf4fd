package com.dorsavel.sdks.tracking.proto;

public  final class TableColumn extends
    com.google.protobuf.GeneratedMessageLite<
        TableColumn, TableColumn.Builder> implements
    TableColumnOrBuilder {
  private TableColumn() {
    name_ = "";
    nullBitmap_ = com.google.protobuf.ByteString.EMPTY;
    ints_ = emptyLongList();
    dict_ =
        com.google.protobuf.GeneratedMessageLite.emptyProtobufList();
    f64_ = emptyDoubleList();
  }
  public static final int NAME_FIELD_NUMBER = 1;
  private String name_;
  /**
   * @return The name.
   */
  @Override
  public String getName() {
    return name_;
  }
  /**
   * @return The bytes for name.
   */
  @Override
  public com.google.protobuf.ByteString
      getNameBytes() {
    return com.google.protobuf.ByteString.copyFromUtf8(name_);
  }
  /**
   * @param value The name to set.
   */
  private void setName(
      String value) {
    value.getClass();
  
    name_ = value;
  }
  private void clearName() {
    
    name_ = getDefaultInstance().getName();
  }
  /**
   * @param value The bytes for name to set.
   */
  private void setNameBytes(
      com.google.protobuf.ByteString value) {
    checkByteStringIsUtf8(value);
    name_ = value.toStringUtf8();
    
  }

  public static final int KIND_FIELD_NUMBER = 2;
  private int kind_;
  /**
   * @return The enum numeric value on the wire for kind.
   */
  @Override
  public int getKindValue() {
    return kind_;
  }
  /**
   * @return The kind.
   */
  @Override
  public ColumnKind getKind() {
    ColumnKind result = ColumnKind.forNumber(kind_);
    return result == null ? ColumnKind.UNRECOGNIZED : result;
  }
  /**
   * @param value The enum numeric value on the wire for kind to set.
   */
  private void setKindValue(int value) {
      kind_ = value;
  }
  /**
   * @param value The kind to set.
   */
  private void setKind(ColumnKind value) {
    kind_ = value.getNumber();
    
  }
  private void clearKind() {
    
    kind_ = 0;
  }

  public static final int SCALE_EXP_FIELD_NUMBER = 3;
  private int scaleExp_;
  /**
   * @return The scaleExp.
   */
  @Override
  public int getScaleExp() {
    return scaleExp_;
  }
  /**
   * @param value The scaleExp to set.
   */
  private void setScaleExp(int value) {
    
    scaleExp_ = value;
  }
  private void clearScaleExp() {
    
    scaleExp_ = 0;
  }

  public static final int NULL_BITMAP_FIELD_NUMBER = 4;
  private com.google.protobuf.ByteString nullBitmap_;
  /**
   * @return The nullBitmap.
   */
  @Override
  public com.google.protobuf.ByteString getNullBitmap() {
    return nullBitmap_;
  }
  /**
   * @param value The nullBitmap to set.
   */
  private void setNullBitmap(com.google.protobuf.ByteString value) {
    value.getClass();

    nullBitmap_ = value;
  }
  private void clearNullBitmap() {

    nullBitmap_ = getDefaultInstance().getNullBitmap();
  }

  public static final int INTS_FIELD_NUMBER = 5;
  private com.google.protobuf.Internal.LongList ints_;
  /**
   * @return A list containing the ints.
   */
  @Override
  public java.util.List<Long>
      getIntsList() {
    return ints_;
  }
  /**
   * @return The count of ints.
   */
  @Override
  public int getIntsCount() {
    return ints_.size();
  }
  /**
   * @param index The index of the element to return.
   * @return The ints at the given index.
   */
  @Override
  public long getInts(int index) {
    return ints_.getLong(index);
  }
  private void ensureIntsIsMutable() {
    com.google.protobuf.Internal.LongList tmp = ints_;
    if (!tmp.isModifiable()) {
      ints_ =
          com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
   }
  }
  /**
   * @param index The index to set the value at.
   * @param value The ints to set.
   */
  private void setInts(
      int index, long value) {
    ensureIntsIsMutable();
    ints_.setLong(index, value);
  }
  /**
   * @param value The ints to add.
   */
  private void addInts(long value) {
    ensureIntsIsMutable();
    ints_.addLong(value);
  }
  /**
   * @param values The ints to add.
   */
  private void addAllInts(
      Iterable<? extends Long> values) {
    ensureIntsIsMutable();
    com.google.protobuf.AbstractMessageLite.addAll(
        values, ints_);
  }
  private void clearInts() {
    ints_ = emptyLongList();
  }
  private int intsMemoizedSerializedSize = -1;

  public static final int DICT_FIELD_NUMBER = 6;
  private com.google.protobuf.Internal.ProtobufList<String> dict_;
  /**
   * @return A list containing the dict.
   */
  @Override
  public java.util.List<String>
      getDictList() {
    return dict_;
  }
  /**
   * @return The count of dict.
   */
  @Override
  public int getDictCount() {
    return dict_.size();
  }
  /**
   * @param index The index of the element to return.
   * @return The dict at the given index.
   */
  @Override
  public String getDict(int index) {
    return dict_.get(index);
  }
  /**
   * @param index The index to return the bytes of.
   * @return The bytes of the dict at the given index.
   */
  @Override
  public com.google.protobuf.ByteString
      getDictBytes(int index) {
    return com.google.protobuf.ByteString.copyFromUtf8(
        dict_.get(index));
  }
  private void ensureDictIsMutable() {
    com.google.protobuf.Internal.ProtobufList<String> tmp = dict_;
    if (!tmp.isModifiable()) {
      dict_ =
          com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
   }
  }
  /**
   * @param index The index to set the value at.
   * @param value The dict to set.
   */
  private void setDict(
      int index, String value) {
    value.getClass();
  ensureDictIsMutable();
    dict_.set(index, value);
  }
  /**
   * @param value The dict to add.
   */
  private void addDict(
      String value) {
    value.getClass();
  ensureDictIsMutable();
    dict_.add(value);
  }
  /**
   * @param values The dict to add.
   */
  private void addAllDict(
      Iterable<String> values) {
    ensureDictIsMutable();
    com.google.protobuf.AbstractMessageLite.addAll(
        values, dict_);
  }
  private void clearDict() {
    dict_ = com.google.protobuf.GeneratedMessageLite.emptyProtobufList();
  }
  /**
   * @param value The bytes of the dict to add.
   */
  private void addDictBytes(
      com.google.protobuf.ByteString value) {
    checkByteStringIsUtf8(value);
    ensureDictIsMutable();
    dict_.add(value.toStringUtf8());
  }

  public static final int F64_FIELD_NUMBER = 7;
  private com.google.protobuf.Internal.DoubleList f64_;
  /**
   * @return A list containing the f64.
   */
  @Override
  public java.util.List<Double>
      getF64List() {
    return f64_;
  }
  /**
   * @return The count of f64.
   */
  @Override
  public int getF64Count() {
    return f64_.size();
  }
  /**
   * @param index The index of the element to return.
   * @return The f64 at the given index.
   */
  @Override
  public double getF64(int index) {
    return f64_.getDouble(index);
  }
  private int f64MemoizedSerializedSize = -1;
  private void ensureF64IsMutable() {
    com.google.protobuf.Internal.DoubleList tmp = f64_;
    if (!tmp.isModifiable()) {
      f64_ =
          com.google.protobuf.GeneratedMessageLite.mutableCopy(tmp);
   }
  }
  /**
   * @param index The index to set the value at.
   * @param value The f64 to set.
   */
  private void setF64(
      int index, double value) {
    ensureF64IsMutable();
    f64_.setDouble(index, value);
  }
  /**
   * @param value The f64 to add.
   */
  private void addF64(double value) {
    ensureF64IsMutable();
    f64_.addDouble(value);
  }
  /**
   * @param values The f64 to add.
   */
  private void addAllF64(
      Iterable<? extends Double> values) {
    ensureF64IsMutable();
    com.google.protobuf.AbstractMessageLite.addAll(
        values, f64_);
  }
  private void clearF64() {
    f64_ = emptyDoubleList();
  }

  public static TableColumn parseFrom(
      java.nio.ByteBuffer data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static TableColumn parseFrom(
      java.nio.ByteBuffer data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static TableColumn parseFrom(
      com.google.protobuf.ByteString data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static TableColumn parseFrom(
      com.google.protobuf.ByteString data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static TableColumn parseFrom(byte[] data)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static TableColumn parseFrom(
      byte[] data,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws com.google.protobuf.InvalidProtocolBufferException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static TableColumn parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static TableColumn parseFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static TableColumn parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static TableColumn parseDelimitedFrom(
      java.io.InputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return parseDelimitedFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static TableColumn parseFrom(
      com.google.protobuf.CodedInputStream input)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static TableColumn parseFrom(
      com.google.protobuf.CodedInputStream input,
      com.google.protobuf.ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return com.google.protobuf.GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }
  public static Builder newBuilder(TableColumn prototype) {
    return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
  }

  public static final class Builder extends
      com.google.protobuf.GeneratedMessageLite.Builder<
        TableColumn, Builder> implements
      TableColumnOrBuilder {
    // Construct using com.dorsavel.sdks.tracking.proto.TableColumn.newBuilder()
    private Builder() {
      super(DEFAULT_INSTANCE);
    }


    /**
     * @return The name.
     */
    @Override
    public String getName() {
      return instance.getName();
    }
    /**
     * @return The bytes for name.
     */
    @Override
    public com.google.protobuf.ByteString
        getNameBytes() {
      return instance.getNameBytes();
    }
    /**
     * @param value The name to set.
     * @return This builder for chaining.
     */
    public Builder setName(
        String value) {
      copyOnWrite();
      instance.setName(value);
      return this;
    }
    /**
     * @return This builder for chaining.
     */
    public Builder clearName() {
      copyOnWrite();
      instance.clearName();
      return this;
    }
    /**
     * @param value The bytes for name to set.
     * @return This builder for chaining.
     */
    public Builder setNameBytes(
        com.google.protobuf.ByteString value) {
      copyOnWrite();
      instance.setNameBytes(value);
      return this;
    }

    /**
     * @return The enum numeric value on the wire for kind.
     */
    @Override
    public int getKindValue() {
      return instance.getKindValue();
    }
    /**
     * @param value The enum numeric value on the wire for kind to set.
     * @return This builder for chaining.
     */
    public Builder setKindValue(int value) {
      copyOnWrite();
      instance.setKindValue(value);
      return this;
    }
    /**
     * @return The kind.
     */
    @Override
    public ColumnKind getKind() {
      return instance.getKind();
    }
    /**
     * @param value The kind to set.
     * @return This builder for chaining.
     */
    public Builder setKind(ColumnKind value) {
      copyOnWrite();
      instance.setKind(value);
      return this;
    }
    /**
     * @return This builder for chaining.
     */
    public Builder clearKind() {
      copyOnWrite();
      instance.clearKind();
      return this;
    }

    /**
     * @return The scaleExp.
     */
    @Override
    public int getScaleExp() {
      return instance.getScaleExp();
    }
    /**
     * @param value The scaleExp to set.
     * @return This builder for chaining.
     */
    public Builder setScaleExp(int value) {
      copyOnWrite();
      instance.setScaleExp(value);
      return this;
    }
    /**
     * @return This builder for chaining.
     */
    public Builder clearScaleExp() {
      copyOnWrite();
      instance.clearScaleExp();
      return this;
    }

    /**
     * @return The nullBitmap.
     */
    @Override
    public com.google.protobuf.ByteString getNullBitmap() {
      return instance.getNullBitmap();
    }
    /**
     * @param value The nullBitmap to set.
     * @return This builder for chaining.
     */
    public Builder setNullBitmap(com.google.protobuf.ByteString value) {
      copyOnWrite();
      instance.setNullBitmap(value);
      return this;
    }
    /**
     * @return This builder for chaining.
     */
    public Builder clearNullBitmap() {
      copyOnWrite();
      instance.clearNullBitmap();
      return this;
    }

    /**
     * @return A list containing the ints.
     */
    @Override
    public java.util.List<Long>
        getIntsList() {
      return java.util.Collections.unmodifiableList(
          instance.getIntsList());
    }
    /**
     * @return The count of ints.
     */
    @Override
    public int getIntsCount() {
      return instance.getIntsCount();
    }    /**
     * @param index The index of the element to return.
     * @return The ints at the given index.
     */
    @Override
    public long getInts(int index) {
      return instance.getInts(index);
    }
    /**
     * @param index The index to set the value at.
     * @param value The ints to set.
     * @return This builder for chaining.
     */
    public Builder setInts(
        int index, long value) {
      copyOnWrite();
      instance.setInts(index, value);
      return this;
    }
    /**
     * @param value The ints to add.
     * @return This builder for chaining.
     */
    public Builder addInts(long value) {
      copyOnWrite();
      instance.addInts(value);
      return this;
    }
    /**
     * @param values The ints to add.
     * @return This builder for chaining.
     */
    public Builder addAllInts(
        Iterable<? extends Long> values) {
      copyOnWrite();
      instance.addAllInts(values);
      return this;
    }
    /**
     * @return This builder for chaining.
     */
    public Builder clearInts() {
      copyOnWrite();
      instance.clearInts();
      return this;
    }

    /**
     * @return A list containing the dict.
     */
    @Override
    public java.util.List<String>
        getDictList() {
      return java.util.Collections.unmodifiableList(
          instance.getDictList());
    }
    /**
     * @return The count of dict.
     */
    @Override
    public int getDictCount() {
      return instance.getDictCount();
    }
    /**
     * @param index The index of the element to return.
     * @return The dict at the given index.
     */
    @Override
    public String getDict(int index) {
      return instance.getDict(index);
    }
    /**
     * @param index The index of the value to return.
     * @return The bytes of the dict at the given index.
     */
    @Override
    public com.google.protobuf.ByteString
        getDictBytes(int index) {
      return instance.getDictBytes(index);
    }
    /**
     * @param index The index to set the value at.
     * @param value The dict to set.
     * @return This builder for chaining.
     */
    public Builder setDict(
        int index, String value) {
      copyOnWrite();
      instance.setDict(index, value);
      return this;
    }
    /**
     * @param value The dict to add.
     * @return This builder for chaining.
     */
    public Builder addDict(
        String value) {
      copyOnWrite();
      instance.addDict(value);
      return this;
    }
    /**
     * @param values The dict to add.
     * @return This builder for chaining.
     */
    public Builder addAllDict(
        Iterable<String> values) {
      copyOnWrite();
      instance.addAllDict(values);
      return this;
    }
    /**
     * @return This builder for chaining.
     */
    public Builder clearDict() {
      copyOnWrite();
      instance.clearDict();
      return this;
    }
    /**
     * @param value The bytes of the dict to add.
     * @return This builder for chaining.
     */
    public Builder addDictBytes(
        com.google.protobuf.ByteString value) {
      copyOnWrite();
      instance.addDictBytes(value);
      return this;
    }

    /**
     * @return A list containing the f64.
     */
    @Override
    public java.util.List<Double>
        getF64List() {
      return java.util.Collections.unmodifiableList(
          instance.getF64List());
    }
    /**
     * @return The count of f64.
     */
    @Override
    public int getF64Count() {
      return instance.getF64Count();
    }    /**
     * @param index The index of the element to return.
     * @return The f64 at the given index.
     */
    @Override
    public double getF64(int index) {
      return instance.getF64(index);
    }
    /**
     * @param index The index to set the value at.
     * @param value The f64 to set.
     * @return This builder for chaining.
     */
    public Builder setF64(
        int index, double value) {
      copyOnWrite();
      instance.setF64(index, value);
      return this;
    }
    /**
     * @param value The f64 to add.
     * @return This builder for chaining.
     */
    public Builder addF64(double value) {
      copyOnWrite();
      instance.addF64(value);
      return this;
    }
    /**
     * @param values The f64 to add.
     * @return This builder for chaining.
     */
    public Builder addAllF64(
        Iterable<? extends Double> values) {
      copyOnWrite();
      instance.addAllF64(values);
      return this;
    }
    /**
     * @return This builder for chaining.
     */
    public Builder clearF64() {
      copyOnWrite();
      instance.clearF64();
      return this;
    }
  }
  @Override
  @SuppressWarnings({"unchecked", "fallthrough"})
  protected final Object dynamicMethod(
      com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new TableColumn();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          Object[] objects = new Object[] {
            "name_",
            "kind_",
            "scaleExp_",
            "nullBitmap_",
            "ints_",
            "dict_",
            "f64_",
          };
          String info =
              "\u0000\u0007\u0000\u0000\u0001\u0007\u0007\u0000\u0003\u0000\u0001\u0208\u0002" +
              "\f\u0003\u000f\u0004\n\u00050\u0006\u021a\u0007#";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        com.google.protobuf.Parser<TableColumn> parser = PARSER;
        if (parser == null) {
          synchronized (TableColumn.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<TableColumn>(
                      DEFAULT_INSTANCE);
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


  private static final TableColumn DEFAULT_INSTANCE;
  static {
    TableColumn defaultInstance = new TableColumn();
    DEFAULT_INSTANCE = defaultInstance;
    com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
      TableColumn.class, defaultInstance);
  }

  public static TableColumn getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile com.google.protobuf.Parser<TableColumn> PARSER;

  public static com.google.protobuf.Parser<TableColumn> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
