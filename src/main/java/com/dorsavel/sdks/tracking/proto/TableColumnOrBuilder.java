package com.dorsavel.sdks.tracking.proto;

/**
 * Read side shared by TableColumn and its Builder. getKind maps wire numbers missing from
 * ColumnKind to UNRECOGNIZED, while getKindValue keeps the raw number. The Bytes getters build a
 * new UTF-8 ByteString on each call. Unset fields read as an empty string, 0, empty bytes or empty
 * lists.
 */
public interface TableColumnOrBuilder extends
    com.google.protobuf.MessageLiteOrBuilder {

  /**
   * @return The name.
   */
  String getName();
  /**
   * @return The bytes for name.
   */
  com.google.protobuf.ByteString
      getNameBytes();

  /**
   * @return The enum numeric value on the wire for kind.
   */
  int getKindValue();
  /**
   * @return The kind.
   */
  ColumnKind getKind();

  /**
   * @return The scaleExp.
   */
  int getScaleExp();

  /**
   * @return The nullBitmap.
   */
  com.google.protobuf.ByteString getNullBitmap();

  /**
   * @return A list containing the ints.
   */
  java.util.List<Long> getIntsList();
  /**
   * @return The count of ints.
   */
  int getIntsCount();
  /**
   * @param index The index of the element to return.
   * @return The ints at the given index.
   */
  long getInts(int index);

  /**
   * @return A list containing the dict.
   */
  java.util.List<String>
      getDictList();
  /**
   * @return The count of dict.
   */
  int getDictCount();
  /**
   * @param index The index of the element to return.
   * @return The dict at the given index.
   */
  String getDict(int index);
  /**
   * @param index The index of the value to return.
   * @return The bytes of the dict at the given index.
   */
  com.google.protobuf.ByteString
      getDictBytes(int index);

  /**
   * @return A list containing the f64.
   */
  java.util.List<Double> getF64List();
  /**
   * @return The count of f64.
   */
  int getF64Count();
  /**
   * @param index The index of the element to return.
   * @return The f64 at the given index.
   */
  double getF64(int index);
}
