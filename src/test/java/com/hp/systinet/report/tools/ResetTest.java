/*
 * Runs Reset.main on the seeded database, whose counts start at 3|3|2|3, and checks three things:
 * the named item and report tables and the base tables end empty, a failure changes nothing, and
 * -t is required.
 */
package com.hp.systinet.report.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.List;

import org.apache.commons.cli.MissingOptionException;
import org.junit.jupiter.api.Test;

class ResetTest extends ToolTestBase {

    /**
     * One row of the four counts joined by "|", in the order ry_report, ry_report_itembase,
     * rep_sales, item_line.
     */
    private static final String COUNTS = "select (select count(*) from ry_report), (select count(*) from ry_report_itembase),"
            + " (select count(*) from rep_sales), (select count(*) from item_line)";

    @Test
    void emptiesItemReportAndBaseTables() throws Exception {
        Reset.main(new String[] {"-t", "item_line", "-r", "rep_sales"});
        assertEquals(List.of("0|0|0|0"), rows(COUNTS));
    }

    @Test
    void withoutReportTablesEmptiesItemAndBaseTables() throws Exception {
        // rep_sales rows reference ry_report, so they are removed first, since no -r is given.
        execute("delete from rep_sales");
        Reset.main(new String[] {"-t", "item_line"});
        assertEquals(List.of("0|0|0|0"), rows(COUNTS));
    }

    @Test
    void failureRollsBackEverything() throws Exception {
        exitCause(() -> Reset.main(new String[] {"-t", "item_line,no_such_table", "-r", "rep_sales"}));
        assertEquals(List.of("3|3|2|3"), rows(COUNTS));
    }

    @Test
    void withoutItemTablesPrintsUsage() throws Exception {
        assertInstanceOf(MissingOptionException.class, exitCause(() -> Reset.main(new String[] {"-r", "rep_sales"})));
        assertEquals(List.of("3|3|2|3"), rows(COUNTS));
    }
}
