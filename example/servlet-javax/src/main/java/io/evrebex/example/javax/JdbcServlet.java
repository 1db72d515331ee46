package io.evrebex.example.javax;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * GET /db/jdbc?id=1&amp;name=Ann&amp;prefix=A&amp;note=x&amp;note=y: plain JDBC on {@link ExampleDb}.
 * Inserts person (id, name) with a prepared statement, adds one visit per note in a prepared
 * batch, lists the persons whose name starts with prefix (a result set, printed with its column
 * labels), counts the visits with a plain statement, the matching persons with a callable
 * statement's OUT parameter and the person's visits with a callable statement's result set. Each
 * step prints one line; a failed step prints its error and the next steps run.
 */
public class JdbcServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        int id = Integer.parseInt(req.getParameter("id"));
        String name = req.getParameter("name");
        String prefix = req.getParameter("prefix") + "%";
        String[] notes = req.getParameterValues("note");
        StringBuilder out = new StringBuilder();
        try (Connection connection = ExampleDb.connect()) {
            try (PreparedStatement insert = connection.prepareStatement("insert into person (id, name) values (?, ?)")) {
                insert.setInt(1, id);
                insert.setString(2, name);
                int inserted = insert.executeUpdate();
                out.append("inserted ").append(inserted).append('\n');
            } catch (Exception e) {
                out.append("insert failed: ").append(e.getMessage()).append('\n');
            }
            try (PreparedStatement batch = connection.prepareStatement("insert into visit (person_id, note) values (?, ?)")) {
                for (String note : notes == null ? new String[0] : notes) {
                    batch.setInt(1, id);
                    batch.setString(2, note);
                    batch.addBatch();
                }
                int[] counts = batch.executeBatch();
                out.append("batch ").append(Arrays.toString(counts)).append('\n');
            } catch (Exception e) {
                out.append("batch failed: ").append(e.getMessage()).append('\n');
            }
            try (PreparedStatement query = connection.prepareStatement(
                    "select id, name from person\nwhere name like ? order by id")) {
                query.setString(1, prefix);
                try (ResultSet rows = query.executeQuery()) {
                    ResultSetMetaData meta = rows.getMetaData();
                    out.append("columns");
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        out.append(' ').append(meta.getColumnLabel(i));
                    }
                    out.append('\n');
                    while (rows.next()) {
                        out.append("row ").append(rows.getInt("id")).append(' ').append(rows.getString("name")).append('\n');
                    }
                }
            } catch (Exception e) {
                out.append("query failed: ").append(e.getMessage()).append('\n');
            }
            try (Statement statement = connection.createStatement();
                 ResultSet count = statement.executeQuery("select count(*) as total from visit")) {
                count.next();
                out.append("visits ").append(count.getLong("total")).append('\n');
            } catch (Exception e) {
                out.append("count failed: ").append(e.getMessage()).append('\n');
            }
            try (CallableStatement call = connection.prepareCall(
                    "{? = call (select count(*) from person where name like ?)}")) {
                call.registerOutParameter(1, Types.INTEGER);
                call.setString(2, prefix);
                call.execute();
                int matching = call.getInt(1);
                out.append("matching ").append(matching).append('\n');
            } catch (Exception e) {
                out.append("call failed: ").append(e.getMessage()).append('\n');
            }
            try (CallableStatement call = connection.prepareCall("{call (select count(*) from visit where person_id = ?)}")) {
                call.setInt(1, id);
                if (call.execute()) {
                    try (ResultSet rows = call.getResultSet()) {
                        rows.next();
                        out.append("called ").append(rows.getInt(1)).append('\n');
                    }
                } else {
                    out.append("called without rows\n");
                }
            } catch (Exception e) {
                out.append("call rows failed: ").append(e.getMessage()).append('\n');
            }
        } catch (Exception e) {
            out.append("connection failed: ").append(e.getMessage()).append('\n');
        }
        resp.setContentType("text/plain;charset=UTF-8");
        resp.getWriter().write(out.toString());
    }
}
