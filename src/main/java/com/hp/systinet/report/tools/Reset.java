/*
 * Empties the report tables inside one transaction: the given item tables first, then
 * ITEMBASE_TABLE, then any given report tables, and REPORT_TABLE last. A failure rolls back every
 * delete made so far.
 */
package com.hp.systinet.report.tools;

import java.sql.Connection;
import java.sql.Statement;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;

public class Reset extends CmdLineBase {

    /**
     * Registers the item-table and report-table options and passes the arguments to run inherited
     * from CmdLineBase.
     */
    public static void main(String[] args) {
        Options options = new Options();
        addItemTableOption(options);
        addReportTableOption(options);
        new Reset().run(options, args);
    }

    @Override
    protected void doRun(CommandLine cmd) throws Exception {

        String[] itemTables = cmd.getOptionValues(ITEM_TABLES_PARAM);
        // getOptionValues returns null when the option is absent, which the report loop checks
        // for.
        String[] reportTables = cmd.getOptionValues(REPORT_TABLES_PARAM);
        PlatformTransactionManager tm = getTransactionManager();
        TransactionStatus ts = getTransaction(tm);
        Connection conn = getConnection(false);
        try {
            for (String table : itemTables) {
                deleteFromTable(conn, table);
            }
            deleteFromTable(conn, ITEMBASE_TABLE);
            if (reportTables != null) {
                for (String table: reportTables) {
                    deleteFromTable(conn, table);
                }
            }
            deleteFromTable(conn, REPORT_TABLE);
            tm.commit(ts);
        } catch (Exception e) {
        	tm.rollback(ts);
        	throw e;
        } finally {
            conn.close();
        }
    }


    /**
     * Removes all rows, since the statement has no where clause; the statement is closed even if
     * the delete fails.
     */
    private void deleteFromTable(Connection conn, String tableName) throws Exception {
        Statement stmt = conn.createStatement();
        try {
            stmt.executeUpdate("delete from " + tableName);
        } finally {
            stmt.close();
        }
    }
}
