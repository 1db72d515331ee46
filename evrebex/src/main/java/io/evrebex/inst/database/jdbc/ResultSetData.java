package io.evrebex.inst.database.jdbc;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows a query returned and the labels of its columns, as recorded in a DATABASE mocker's
 * response body (a Jackson bean). Each row holds the column values in column order.
 */
public class ResultSetData {
  private List<String> columnNames = new ArrayList<>();
  private List<List<Object>> rows = new ArrayList<>();

  public ResultSetData() {
  }

  public ResultSetData(List<String> columnNames, List<List<Object>> rows) {
    this.columnNames = columnNames;
    this.rows = rows;
  }

  public List<String> getColumnNames() {
    return columnNames;
  }

  public void setColumnNames(List<String> columnNames) {
    this.columnNames = columnNames;
  }

  public List<List<Object>> getRows() {
    return rows;
  }

  public void setRows(List<List<Object>> rows) {
    this.rows = rows;
  }
}
