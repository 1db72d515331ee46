package io.evrebex.inst.database.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * A forward-only, read-only ResultSet over recorded rows, returned in replay instead of the
 * driver's. Values come back as the recorded JSON gave them (numbers, strings, booleans); the
 * typed getters convert them: numbers to the asked number type, epoch milliseconds or JDBC escape
 * text to dates and times, Base64 text to bytes. Columns are found by label, ignoring case.
 */
public class MockResultSet implements ResultSet {
  private final List<?> rows;
  private final List<String> columnNames;
  /** 0 before the first row, rows.size() + 1 after the last. */
  private int cursor;
  private boolean lastWasNull;
  private boolean closed;
  private int fetchSize;

  public MockResultSet(List<?> rows, List<String> columnNames) {
    this.rows = rows;
    this.columnNames = columnNames;
  }

  @Override
  public boolean next() throws SQLException {
    checkOpen();
    if (cursor <= rows.size()) {
      cursor++;
    }
    return cursor <= rows.size();
  }

  @Override
  public void close() {
    closed = true;
  }

  @Override
  public boolean isClosed() {
    return closed;
  }

  @Override
  public boolean wasNull() {
    return lastWasNull;
  }

  @Override
  public int findColumn(String columnLabel) throws SQLException {
    for (int i = 0; i < columnNames.size(); i++) {
      if (columnNames.get(i).equalsIgnoreCase(columnLabel)) {
        return i + 1;
      }
    }
    throw new SQLException("Column not found: " + columnLabel, "42S22");
  }

  /**
   * The value of the column in the current row; a row recorded with fewer values reads null for
   * the missing ones.
   */
  private Object value(int columnIndex) throws SQLException {
    checkOpen();
    if (cursor < 1 || cursor > rows.size()) {
      throw new SQLException("No current row", "24000");
    }
    if (columnIndex < 1 || columnIndex > columnNames.size()) {
      throw new SQLException("Column index out of range: " + columnIndex, "07009");
    }
    Object row = rows.get(cursor - 1);
    Object v = null;
    if (row instanceof List && columnIndex <= ((List<?>) row).size()) {
      v = ((List<?>) row).get(columnIndex - 1);
    }
    lastWasNull = v == null;
    return v;
  }

  private void checkOpen() throws SQLException {
    if (closed) {
      throw new SQLException("ResultSet is closed");
    }
  }

  private static SQLException unsupported() {
    return new SQLFeatureNotSupportedException("not supported by a replayed result set");
  }

  private static SQLException conversion(Object v, String type) {
    return new SQLException("Cannot convert " + v.getClass().getName() + " '" + v + "' to " + type, "22018");
  }

  private Number number(int columnIndex, String type) throws SQLException {
    Object v = value(columnIndex);
    if (v == null) {
      return 0;
    }
    if (v instanceof Number) {
      return (Number) v;
    }
    if (v instanceof Boolean) {
      return (Boolean) v ? 1 : 0;
    }
    try {
      return new BigDecimal(v.toString().trim());
    } catch (NumberFormatException e) {
      throw conversion(v, type);
    }
  }

  /**
   * Epoch milliseconds of a date/time value, or null; text is read as a JDBC timestamp, date or
   * time escape.
   */
  private Long millis(int columnIndex, String type) throws SQLException {
    Object v = value(columnIndex);
    if (v == null) {
      return null;
    }
    if (v instanceof java.util.Date) {
      return ((java.util.Date) v).getTime();
    }
    if (v instanceof Number) {
      return ((Number) v).longValue();
    }
    String text = v.toString().trim();
    try {
      if (text.length() > 10 && text.charAt(4) == '-') {
        return Timestamp.valueOf(text.replace('T', ' ')).getTime();
      }
      if (text.length() > 4 && text.charAt(4) == '-') {
        return Date.valueOf(text).getTime();
      }
      return Time.valueOf(text).getTime();
    } catch (IllegalArgumentException e) {
      throw conversion(v, type);
    }
  }

  @Override
  public String getString(int columnIndex) throws SQLException {
    Object v = value(columnIndex);
    return v == null ? null : v.toString();
  }

  @Override
  public String getString(String columnLabel) throws SQLException {
    return getString(findColumn(columnLabel));
  }

  @Override
  public String getNString(int columnIndex) throws SQLException {
    return getString(columnIndex);
  }

  @Override
  public String getNString(String columnLabel) throws SQLException {
    return getString(findColumn(columnLabel));
  }

  @Override
  public boolean getBoolean(int columnIndex) throws SQLException {
    Object v = value(columnIndex);
    if (v == null) {
      return false;
    }
    if (v instanceof Boolean) {
      return (Boolean) v;
    }
    if (v instanceof Number) {
      return ((Number) v).doubleValue() != 0;
    }
    String text = v.toString().trim();
    return "true".equalsIgnoreCase(text) || "1".equals(text) || "y".equalsIgnoreCase(text);
  }

  @Override
  public boolean getBoolean(String columnLabel) throws SQLException {
    return getBoolean(findColumn(columnLabel));
  }

  @Override
  public byte getByte(int columnIndex) throws SQLException {
    return number(columnIndex, "byte").byteValue();
  }

  @Override
  public byte getByte(String columnLabel) throws SQLException {
    return getByte(findColumn(columnLabel));
  }

  @Override
  public short getShort(int columnIndex) throws SQLException {
    return number(columnIndex, "short").shortValue();
  }

  @Override
  public short getShort(String columnLabel) throws SQLException {
    return getShort(findColumn(columnLabel));
  }

  @Override
  public int getInt(int columnIndex) throws SQLException {
    return number(columnIndex, "int").intValue();
  }

  @Override
  public int getInt(String columnLabel) throws SQLException {
    return getInt(findColumn(columnLabel));
  }

  @Override
  public long getLong(int columnIndex) throws SQLException {
    return number(columnIndex, "long").longValue();
  }

  @Override
  public long getLong(String columnLabel) throws SQLException {
    return getLong(findColumn(columnLabel));
  }

  @Override
  public float getFloat(int columnIndex) throws SQLException {
    return number(columnIndex, "float").floatValue();
  }

  @Override
  public float getFloat(String columnLabel) throws SQLException {
    return getFloat(findColumn(columnLabel));
  }

  @Override
  public double getDouble(int columnIndex) throws SQLException {
    return number(columnIndex, "double").doubleValue();
  }

  @Override
  public double getDouble(String columnLabel) throws SQLException {
    return getDouble(findColumn(columnLabel));
  }

  @Override
  public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
    Object v = value(columnIndex);
    if (v == null) {
      return null;
    }
    if (v instanceof BigDecimal) {
      return (BigDecimal) v;
    }
    try {
      return new BigDecimal(v.toString().trim());
    } catch (NumberFormatException e) {
      throw conversion(v, "BigDecimal");
    }
  }

  @Override
  public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
    return getBigDecimal(findColumn(columnLabel));
  }

  @Override
  @Deprecated
  public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
    BigDecimal v = getBigDecimal(columnIndex);
    return v == null ? null : v.setScale(scale, BigDecimal.ROUND_HALF_UP);
  }

  @Override
  @Deprecated
  public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
    return getBigDecimal(findColumn(columnLabel), scale);
  }

  @Override
  public byte[] getBytes(int columnIndex) throws SQLException {
    Object v = value(columnIndex);
    if (v == null) {
      return null;
    }
    if (v instanceof byte[]) {
      return (byte[]) v;
    }
    try {
      return Base64.getDecoder().decode(v.toString());
    } catch (IllegalArgumentException e) {
      throw conversion(v, "byte[]");
    }
  }

  @Override
  public byte[] getBytes(String columnLabel) throws SQLException {
    return getBytes(findColumn(columnLabel));
  }

  @Override
  public Date getDate(int columnIndex) throws SQLException {
    Long ms = millis(columnIndex, "Date");
    return ms == null ? null : new Date(ms);
  }

  @Override
  public Date getDate(String columnLabel) throws SQLException {
    return getDate(findColumn(columnLabel));
  }

  @Override
  public Date getDate(int columnIndex, Calendar cal) throws SQLException {
    return getDate(columnIndex);
  }

  @Override
  public Date getDate(String columnLabel, Calendar cal) throws SQLException {
    return getDate(findColumn(columnLabel));
  }

  @Override
  public Time getTime(int columnIndex) throws SQLException {
    Long ms = millis(columnIndex, "Time");
    return ms == null ? null : new Time(ms);
  }

  @Override
  public Time getTime(String columnLabel) throws SQLException {
    return getTime(findColumn(columnLabel));
  }

  @Override
  public Time getTime(int columnIndex, Calendar cal) throws SQLException {
    return getTime(columnIndex);
  }

  @Override
  public Time getTime(String columnLabel, Calendar cal) throws SQLException {
    return getTime(findColumn(columnLabel));
  }

  @Override
  public Timestamp getTimestamp(int columnIndex) throws SQLException {
    Long ms = millis(columnIndex, "Timestamp");
    return ms == null ? null : new Timestamp(ms);
  }

  @Override
  public Timestamp getTimestamp(String columnLabel) throws SQLException {
    return getTimestamp(findColumn(columnLabel));
  }

  @Override
  public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
    return getTimestamp(columnIndex);
  }

  @Override
  public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
    return getTimestamp(findColumn(columnLabel));
  }

  @Override
  public Object getObject(int columnIndex) throws SQLException {
    return value(columnIndex);
  }

  @Override
  public Object getObject(String columnLabel) throws SQLException {
    return getObject(findColumn(columnLabel));
  }

  @Override
  public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
    return getObject(columnIndex);
  }

  @Override
  public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
    return getObject(findColumn(columnLabel));
  }

  /**
   * The typed getter for the asked class: String, the boxed primitives, BigDecimal, byte[] and the
   * java.sql date/time types; any other class gets the recorded value if it is an instance.
   */
  @Override
  public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
    Object v = value(columnIndex);
    if (v == null || type.isInstance(v)) {
      return type.cast(v);
    }
    Object converted;
    if (type == String.class) {
      converted = getString(columnIndex);
    } else if (type == Integer.class) {
      converted = getInt(columnIndex);
    } else if (type == Long.class) {
      converted = getLong(columnIndex);
    } else if (type == Short.class) {
      converted = getShort(columnIndex);
    } else if (type == Byte.class) {
      converted = getByte(columnIndex);
    } else if (type == Double.class) {
      converted = getDouble(columnIndex);
    } else if (type == Float.class) {
      converted = getFloat(columnIndex);
    } else if (type == Boolean.class) {
      converted = getBoolean(columnIndex);
    } else if (type == BigDecimal.class) {
      converted = getBigDecimal(columnIndex);
    } else if (type == byte[].class) {
      converted = getBytes(columnIndex);
    } else if (type == Timestamp.class) {
      converted = getTimestamp(columnIndex);
    } else if (type == Date.class) {
      converted = getDate(columnIndex);
    } else if (type == Time.class) {
      converted = getTime(columnIndex);
    } else {
      throw conversion(v, type.getName());
    }
    return type.cast(converted);
  }

  @Override
  public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
    return getObject(findColumn(columnLabel), type);
  }

  @Override
  public ResultSetMetaData getMetaData() {
    return new MetaData();
  }

  @Override
  public int getRow() {
    return cursor >= 1 && cursor <= rows.size() ? cursor : 0;
  }

  @Override
  public boolean isBeforeFirst() {
    return cursor == 0 && !rows.isEmpty();
  }

  @Override
  public boolean isAfterLast() {
    return cursor > rows.size() && !rows.isEmpty();
  }

  @Override
  public boolean isFirst() {
    return cursor == 1 && !rows.isEmpty();
  }

  @Override
  public boolean isLast() {
    return cursor == rows.size() && !rows.isEmpty();
  }

  @Override
  public int getType() {
    return TYPE_FORWARD_ONLY;
  }

  @Override
  public int getConcurrency() {
    return CONCUR_READ_ONLY;
  }

  @Override
  public int getHoldability() {
    return CLOSE_CURSORS_AT_COMMIT;
  }

  @Override
  public int getFetchDirection() {
    return FETCH_FORWARD;
  }

  @Override
  public void setFetchDirection(int direction) throws SQLException {
    if (direction != FETCH_FORWARD) {
      throw unsupported();
    }
  }

  @Override
  public int getFetchSize() {
    return fetchSize;
  }

  @Override
  public void setFetchSize(int rows) {
    this.fetchSize = rows;
  }

  @Override
  public SQLWarning getWarnings() {
    return null;
  }

  @Override
  public void clearWarnings() {
  }

  /**
   * No statement stands behind a replayed result set.
   */
  @Override
  public Statement getStatement() {
    return null;
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) {
    return iface.isInstance(this);
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    if (iface.isInstance(this)) {
      return iface.cast(this);
    }
    throw new SQLException("Not a wrapper for " + iface.getName());
  }

  /**
   * The recorded column labels; the recorded values carry no SQL types, so every column reports
   * itself as nullable and of type OTHER.
   */
  private class MetaData implements ResultSetMetaData {
    private String label(int column) throws SQLException {
      if (column < 1 || column > columnNames.size()) {
        throw new SQLException("Column index out of range: " + column, "07009");
      }
      return columnNames.get(column - 1);
    }

    @Override
    public int getColumnCount() {
      return columnNames.size();
    }

    @Override
    public String getColumnLabel(int column) throws SQLException {
      return label(column);
    }

    @Override
    public String getColumnName(int column) throws SQLException {
      return label(column);
    }

    @Override
    public int getColumnType(int column) throws SQLException {
      label(column);
      return Types.OTHER;
    }

    @Override
    public int isNullable(int column) throws SQLException {
      label(column);
      return columnNullable;
    }

    @Override
    public String getCatalogName(int column) throws SQLException {
      label(column);
      return "";
    }

    @Override
    public String getSchemaName(int column) throws SQLException {
      label(column);
      return "";
    }

    @Override
    public String getTableName(int column) throws SQLException {
      label(column);
      return "";
    }

    @Override
    public String getColumnClassName(int column) throws SQLException {
      label(column);
      return Object.class.getName();
    }

    @Override
    public String getColumnTypeName(int column) throws SQLException {
      label(column);
      return "OTHER";
    }

    @Override
    public int getColumnDisplaySize(int column) throws SQLException {
      label(column);
      return 0;
    }

    @Override
    public int getPrecision(int column) throws SQLException {
      label(column);
      return 0;
    }

    @Override
    public int getScale(int column) throws SQLException {
      label(column);
      return 0;
    }

    @Override
    public boolean isAutoIncrement(int column) throws SQLException {
      label(column);
      return false;
    }

    @Override
    public boolean isCaseSensitive(int column) throws SQLException {
      label(column);
      return true;
    }

    @Override
    public boolean isCurrency(int column) throws SQLException {
      label(column);
      return false;
    }

    @Override
    public boolean isSigned(int column) throws SQLException {
      label(column);
      return false;
    }

    @Override
    public boolean isSearchable(int column) throws SQLException {
      label(column);
      return false;
    }

    @Override
    public boolean isReadOnly(int column) throws SQLException {
      label(column);
      return true;
    }

    @Override
    public boolean isWritable(int column) throws SQLException {
      label(column);
      return false;
    }

    @Override
    public boolean isDefinitelyWritable(int column) throws SQLException {
      label(column);
      return false;
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
      return iface.isInstance(this);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
      if (iface.isInstance(this)) {
        return iface.cast(this);
      }
      throw new SQLException("Not a wrapper for " + iface.getName());
    }
  }

  @Override
  public boolean absolute(int rows) throws SQLException {
    throw unsupported();
  }

  @Override
  public void afterLast() throws SQLException {
    throw unsupported();
  }

  @Override
  public void beforeFirst() throws SQLException {
    throw unsupported();
  }

  @Override
  public void cancelRowUpdates() throws SQLException {
    throw unsupported();
  }

  @Override
  public void deleteRow() throws SQLException {
    throw unsupported();
  }

  @Override
  public boolean first() throws SQLException {
    throw unsupported();
  }

  @Override
  public Array getArray(String columnLabel) throws SQLException {
    throw unsupported();
  }

  @Override
  public Array getArray(int columnIndex) throws SQLException {
    throw unsupported();
  }

  @Override
  public InputStream getAsciiStream(String columnLabel) throws SQLException {
    throw unsupported();
  }

  @Override
  public InputStream getAsciiStream(int columnIndex) throws SQLException {
    throw unsupported();
  }

  @Override
  public InputStream getBinaryStream(String columnLabel) throws SQLException {
    throw unsupported();
  }

  @Override
  public InputStream getBinaryStream(int columnIndex) throws SQLException {
    throw unsupported();
  }

  @Override
  public Blob getBlob(String columnLabel) throws SQLException {
    throw unsupported();
  }

  @Override
  public Blob getBlob(int columnIndex) throws SQLException {
    throw unsupported();
  }

  @Override
  public Reader getCharacterStream(String columnLabel) throws SQLException {
    throw unsupported();
  }

  @Override
  public Reader getCharacterStream(int columnIndex) throws SQLException {
    throw unsupported();
  }

  @Override
  public Clob getClob(String columnLabel) throws SQLException {
    throw unsupported();
  }

  @Override
  public Clob getClob(int columnIndex) throws SQLException {
    throw unsupported();
  }

  @Override
  public String getCursorName() throws SQLException {
    throw unsupported();
  }

  @Override
  public Reader getNCharacterStream(String columnLabel) throws SQLException {
    throw unsupported();
  }

  @Override
  public Reader getNCharacterStream(int columnIndex) throws SQLException {
    throw unsupported();
  }

  @Override
  public NClob getNClob(String columnLabel) throws SQLException {
    throw unsupported();
  }

  @Override
  public NClob getNClob(int columnIndex) throws SQLException {
    throw unsupported();
  }

  @Override
  public Ref getRef(String columnLabel) throws SQLException {
    throw unsupported();
  }

  @Override
  public Ref getRef(int columnIndex) throws SQLException {
    throw unsupported();
  }

  @Override
  public RowId getRowId(String columnLabel) throws SQLException {
    throw unsupported();
  }

  @Override
  public RowId getRowId(int columnIndex) throws SQLException {
    throw unsupported();
  }

  @Override
  public SQLXML getSQLXML(String columnLabel) throws SQLException {
    throw unsupported();
  }

  @Override
  public SQLXML getSQLXML(int columnIndex) throws SQLException {
    throw unsupported();
  }

  @Override
  public URL getURL(String columnLabel) throws SQLException {
    throw unsupported();
  }

  @Override
  public URL getURL(int columnIndex) throws SQLException {
    throw unsupported();
  }

  @Override
  public InputStream getUnicodeStream(String columnLabel) throws SQLException {
    throw unsupported();
  }

  @Override
  public InputStream getUnicodeStream(int columnIndex) throws SQLException {
    throw unsupported();
  }

  @Override
  public void insertRow() throws SQLException {
    throw unsupported();
  }

  @Override
  public boolean last() throws SQLException {
    throw unsupported();
  }

  @Override
  public void moveToCurrentRow() throws SQLException {
    throw unsupported();
  }

  @Override
  public void moveToInsertRow() throws SQLException {
    throw unsupported();
  }

  @Override
  public boolean previous() throws SQLException {
    throw unsupported();
  }

  @Override
  public void refreshRow() throws SQLException {
    throw unsupported();
  }

  @Override
  public boolean relative(int rows) throws SQLException {
    throw unsupported();
  }

  @Override
  public boolean rowDeleted() throws SQLException {
    throw unsupported();
  }

  @Override
  public boolean rowInserted() throws SQLException {
    throw unsupported();
  }

  @Override
  public boolean rowUpdated() throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateArray(String columnLabel, Array x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateArray(int columnIndex, Array x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateBlob(String columnLabel, InputStream x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateBlob(String columnLabel, Blob x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateBlob(int columnIndex, InputStream x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateBlob(int columnIndex, Blob x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateBoolean(String columnLabel, boolean x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateBoolean(int columnIndex, boolean x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateByte(String columnLabel, byte x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateByte(int columnIndex, byte x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateBytes(String columnLabel, byte[] x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateBytes(int columnIndex, byte[] x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateClob(String columnLabel, Reader x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateClob(String columnLabel, Clob x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateClob(int columnIndex, Reader x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateClob(int columnIndex, Clob x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateDate(String columnLabel, Date x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateDate(int columnIndex, Date x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateDouble(String columnLabel, double x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateDouble(int columnIndex, double x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateFloat(String columnLabel, float x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateFloat(int columnIndex, float x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateInt(String columnLabel, int x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateInt(int columnIndex, int x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateLong(String columnLabel, long x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateLong(int columnIndex, long x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateNClob(String columnLabel, Reader x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateNClob(String columnLabel, NClob x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateNClob(int columnIndex, Reader x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateNClob(int columnIndex, NClob x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateNString(String columnLabel, String x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateNString(int columnIndex, String x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateNull(String columnLabel) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateNull(int columnIndex) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateObject(String columnLabel, Object x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateObject(int columnIndex, Object x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateRef(String columnLabel, Ref x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateRef(int columnIndex, Ref x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateRow() throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateRowId(String columnLabel, RowId x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateRowId(int columnIndex, RowId x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateShort(String columnLabel, short x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateShort(int columnIndex, short x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateString(String columnLabel, String x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateString(int columnIndex, String x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateTime(String columnLabel, Time x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateTime(int columnIndex, Time x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
    throw unsupported();
  }

  @Override
  public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
    throw unsupported();
  }
}
