package io.evrebex.example.javax;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The database of the database endpoints: H2 in memory (-Dexample.db.url, default
 * jdbc:h2:mem:example), kept while the JVM runs. Its tables are created on first use: person and
 * visit (JDBC endpoint), member (Hibernate endpoint), account (iBATIS endpoint).
 */
public final class ExampleDb {
    private static boolean created;

    private ExampleDb() {
    }

    public static String url() {
        return System.getProperty("example.db.url", "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
    }

    public static synchronized Connection connect() throws SQLException {
        Connection connection = DriverManager.getConnection(url(), "sa", "");
        if (!created) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("create table if not exists person (id int primary key, name varchar(64))");
                statement.execute("create table if not exists visit (person_id int, note varchar(64))");
                statement.execute("create table if not exists member (id int primary key, name varchar(64))");
                statement.execute("create table if not exists account (id int primary key, owner varchar(64))");
            }
            created = true;
        }
        return connection;
    }
}
