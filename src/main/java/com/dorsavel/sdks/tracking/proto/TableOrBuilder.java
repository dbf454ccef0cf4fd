/*
 * Read accessors for a table: a stream id, a row count and an indexed list of TableColumn entries.
 */
package com.dorsavel.sdks.tracking.proto;

public interface TableOrBuilder extends
    com.google.protobuf.MessageLiteOrBuilder {

  /**
   * @return The streamId.
   */
  int getStreamId();

  /**
   * @return The rowCount.
   */
  int getRowCount();

  java.util.List<TableColumn>
      getColumnsList();
  TableColumn getColumns(int index);
  int getColumnsCount();
}
