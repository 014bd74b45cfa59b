/*
 * Exports the seeded database to an image, changes or empties the tables, runs Import.main on that
 * image and compares the four tables' rows with those from before. The cases cover both layouts,
 * rows already present with and without -f, a report whose items are gone, a directory without
 * report.xml and a missing -d. openFilesUnder checks through Linux's /proc that no image file
 * stays open after an import.
 */
package com.hp.systinet.report.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.cli.MissingOptionException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ImportTest extends ToolTestBase {

    /**
     * Ordering by id makes the comparison independent of the order of rows in the database.
     */
    private static final String[] QUERIES = {
        "select * from ry_report order by id",
        "select * from ry_report_itembase order by id",
        "select * from rep_sales order by id",
        "select * from item_line order by id"};

    private static final String[] RESET = {"-t", "item_line", "-r", "rep_sales"};

    @TempDir
    Path tmp;

    private static List<List<String>> contents() throws Exception {
        List<List<String>> ret = new ArrayList<List<String>>();
        for (String query : QUERIES) {
            ret.add(rows(query));
        }
        return ret;
    }

    /** Exports the database with the given flat limit and returns the image directory. */
    private String export(String limit) {
        String img = tmp.resolve("img").toString();
        Export.main(new String[] {"-d", img, "-t", "item_line", "-r", "rep_sales", "-l", limit});
        return img;
    }

    /** Counts this process's open files under the directory, from Linux's /proc/self/fd. */
    private static long openFilesUnder(String dir) throws IOException {
        // The links in /proc point at real paths, so the prefix is resolved the same way.
        Path real = Path.of(dir).toRealPath();
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).startsWith(real);
                } catch (IOException e) {
                    // A descriptor closed since the listing, such as the listing's own, is not
                    // counted.
                    return false;
                }
            }).count();
        }
    }

    /** Import writes version 0 into the base tables. */
    @BeforeEach
    void zeroVersions() throws Exception {
        // The seed has versions 3, 1 and 0, so without this the round trip could never match.
        execute("update ry_report set version = 0");
    }

    @ParameterizedTest
    @ValueSource(strings = {"5000", "1"})
    void roundTripGivesBackTheRows(String flatLimit) throws Exception {
        List<List<String>> before = contents();
        String img = export(flatLimit);
        Reset.main(RESET);
        Import.main(new String[] {"-d", img});
        assertEquals(before, contents());
    }

    @Test
    void existingRowsAreSkippedUnlessForced() throws Exception {
        List<List<String>> before = contents();
        String img = export("5000");
        execute("update rep_sales set title = 'changed', logo = null where id = 1");
        execute("update item_line set amount = 0");
        List<List<String>> changed = contents();
        Import.main(new String[] {"-d", img});
        // Without -f, rows that already exist keep their changed values.
        assertEquals(changed, contents());
        assertEquals(0, openFilesUnder(img));
        Import.main(new String[] {"-d", img, "-f"});
        // With -f the exported title, logo and amounts are written back.
        assertEquals(before, contents());
        assertEquals(0, openFilesUnder(img));
    }

    /**
     * The first of reports 1 and 2 in the image's listing still exists but has lost its items; the
     * other is gone. Its new items must still be written after its new report row.
     */
    @Test
    void newReportAfterSkippedOneIsLoadedWithItsItems() throws Exception {
        List<List<String>> before = contents();
        String img = export("5000");
        String kept = null;
        for (File dir : new File(img).listFiles()) {
            // The listing order isn't fixed, so the first of report_1 and report_2 is the one
            // kept; substring(7) cuts off "report_", turning report_2 into 2.
            if (kept == null && dir.getName().matches("report_[12]")) kept = dir.getName().substring(7);
        }
        String gone = kept.equals("1") ? "2" : "1";
        // Child rows go before their parents, as the references on item_line and rep_sales
        // require.
        execute("delete from item_line");
        execute("delete from ry_report_itembase");
        execute("delete from rep_sales where id = " + gone);
        execute("delete from ry_report where id = " + gone);
        Import.main(new String[] {"-d", img});
        assertEquals(before, contents());
    }

    @Test
    void directoryWithoutReportIsSkipped() throws Exception {
        List<List<String>> before = contents();
        String img = export("5000");
        Files.createDirectory(Path.of(img, "report_99"));
        // An item with no report.xml beside it; after the reset, the import must write nothing for
        // it.
        Files.writeString(Path.of(img, "report_99", "item_98.xml"), "<item><ry_report_itembase><id>98</id></ry_report_itembase></item>");
        Reset.main(RESET);
        Import.main(new String[] {"-d", img});
        assertEquals(before, contents());
    }

    @Test
    void withoutImageDirectoryPrintsUsage() {
        assertInstanceOf(MissingOptionException.class, exitCause(() -> Import.main(new String[] {"-f"})));
    }
}
