package com.hp.systinet.report.tools;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.h2.tools.RunScript;
import org.junit.jupiter.api.BeforeEach;

/**
 * Runs the tools against an in-memory database holding the base tables, one report table
 * (rep_sales, with a BLOB) and one item table (item_line): reports 1 and 2 are in rep_sales with
 * items, report 3 is only in ry_report.
 */
abstract class ToolTestBase {

    static final String URL = "jdbc:h2:mem:tools;DB_CLOSE_DELAY=-1";

    /** Larger than CachedInputStream's first buffer, so that it grows. */
    static final byte[] LOGO = new byte[10000];

    static {
        System.setProperty("db.url", URL);
        System.setProperty("doSystemExit", "false");
        for (int i = 0; i < LOGO.length; i++) {
            LOGO[i] = (byte) i;
        }
    }

    @BeforeEach
    void createDatabase() throws Exception {
        try (Connection conn = connect()) {
            execute(conn, "drop all objects");
            RunScript.execute(conn, new InputStreamReader(
                    getClass().getResourceAsStream("/schema.sql"), StandardCharsets.UTF_8));
            execute(conn, "create table rep_sales (id bigint primary key references ry_report (id), title varchar(100), logo blob)");
            execute(conn, "create table item_line (id bigint primary key references ry_report_itembase (id), amount int)");
            execute(conn, "insert into ry_report values (1, 3), (2, 1), (3, 0)");
            execute(conn, "insert into rep_sales values (1, 'North', null), (2, 'South', null)");
            execute(conn, "insert into ry_report_itembase values (10, 0, 1), (11, 0, 1), (20, 0, 2)");
            execute(conn, "insert into item_line values (10, 12), (11, 7), (20, 99)");
            try (PreparedStatement ps = conn.prepareStatement("update rep_sales set logo = ? where id = 1")) {
                ps.setBytes(1, LOGO);
                ps.executeUpdate();
            }
        }
    }

    static Connection connect() throws SQLException {
        return DriverManager.getConnection(URL, "sa", "");
    }

    static void execute(String sql) throws SQLException {
        try (Connection conn = connect()) {
            execute(conn, sql);
        }
    }

    private static void execute(Connection conn, String sql) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        }
    }

    /**
     * Each row of the query as one string of its values joined by "|".
     */
    static List<String> rows(String sql) throws SQLException {
        List<String> rows = new ArrayList<String>();
        try (Connection conn = connect(); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /**
     * Runs a tool that must end with status 1, and returns why.
     */
    static Throwable exitCause(Runnable tool) {
        return assertThrows(Error.class, tool::run).getCause();
    }
}
