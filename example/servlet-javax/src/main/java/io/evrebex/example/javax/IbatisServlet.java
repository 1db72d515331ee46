package io.evrebex.example.javax;

import com.ibatis.common.resources.Resources;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * GET /db/ibatis?id=1&amp;owner=Ann&amp;prefix=A: iBATIS 2.3 on {@link ExampleDb}, with the
 * mapped statements of ibatis/account.xml. Inserts account (id, owner) with the mapped insert,
 * then lists the accounts whose owner starts with prefix with the mapped select. Each step prints
 * one line; a failed step prints its error and the next step runs.
 */
public class IbatisServlet extends HttpServlet {
    private SqlMapClient sqlMap;

    @Override
    public void init() {
        Properties properties = new Properties();
        properties.setProperty("url", ExampleDb.url());
        try (Reader config = Resources.getResourceAsReader("ibatis/sql-map-config.xml")) {
            ExampleDb.connect().close();
            sqlMap = SqlMapClientBuilder.buildSqlMapClient(config, properties);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        StringBuilder out = new StringBuilder();
        Map<String, Object> account = new HashMap<>();
        account.put("id", Integer.valueOf(req.getParameter("id")));
        account.put("owner", req.getParameter("owner"));
        try {
            sqlMap.insert("insertAccount", account);
            out.append("inserted ").append(account.get("id")).append('\n');
        } catch (Exception e) {
            out.append("insert failed: ").append(e.getMessage()).append('\n');
        }
        try {
            List<?> accounts = sqlMap.queryForList("findAccounts", req.getParameter("prefix") + "%");
            for (Object each : accounts) {
                Map<?, ?> row = (Map<?, ?>) each;
                out.append("account ").append(row.get("ID")).append(' ').append(row.get("OWNER")).append('\n');
            }
        } catch (Exception e) {
            out.append("query failed: ").append(e.getMessage()).append('\n');
        }
        resp.setContentType("text/plain;charset=UTF-8");
        resp.getWriter().write(out.toString());
    }
}
