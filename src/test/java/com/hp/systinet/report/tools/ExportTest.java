/*
 * Runs Export.main against the seeded database and checks the image it writes: one report_<id>
 * directory per ry_report row, holding report.xml, the item XML files and a separate file for each
 * non-null BLOB. The -l limit picks a flat or hashed layout, which is recorded in the root's
 * layout file. Both layouts are read back through ImageEntryFactory to show they hold the same
 * entries. Failing runs are checked through exitCause for their cause and for leaving nothing
 * behind.
 */
package com.hp.systinet.report.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.systinet.soa.image.ImageEntryDirectory;
import com.hp.systinet.soa.image.ImageEntryFactory;
import com.hp.systinet.soa.image.ImageEntryFile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.cli.MissingOptionException;
import org.hp.systinet.localization.LocalizedRuntimeException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportTest extends ToolTestBase {

    @TempDir
    Path tmp;

    /**
     * Every run writes to a fresh directory under tmp, with item_line as the item table; callers
     * add -r, -l and the like.
     */
    private String export(String name, String... more) {
        String dir = tmp.resolve(name).toString();
        List<String> args = new ArrayList<String>(List.of("-d", dir, "-t", "item_line"));
        args.addAll(List.of(more));
        Export.main(args.toArray(new String[0]));
        return dir;
    }

    private static String text(Path file) throws Exception {
        // Drops the whitespace between tags so that the checks don't depend on how the XML is
        // indented.
        return Files.readString(file).replaceAll(">\\s+<", "><").trim();
    }

    @Test
    void writesReportsItemsAndBlobs() throws Exception {
        // Report 3 has no rep_sales row, so its report.xml holds only ry_report; report 1's logo
        // is kept beside the XML in a file named after the XML and the column.
        Path img = Path.of(export("img", "-r", "rep_sales"));
        assertTrue(text(img.resolve("report_1/report.xml")).endsWith("<report><ry_report><id>1</id></ry_report>"
                + "<rep_sales><id>1</id><title>North</title><logo type=\"BLOB\">report.xml_logo</logo></rep_sales></report>"));
        assertArrayEquals(LOGO, Files.readAllBytes(img.resolve("report_1/report.xml_logo")));
        assertTrue(text(img.resolve("report_2/report.xml")).endsWith("<rep_sales><id>2</id><title>South</title></rep_sales></report>"));
        assertTrue(text(img.resolve("report_3/report.xml")).endsWith("<report><ry_report><id>3</id></ry_report></report>"));
        assertTrue(text(img.resolve("report_1/item_11.xml")).endsWith("<item><ry_report_itembase><id>11</id><fk_ry_report>1</fk_ry_report>"
                + "</ry_report_itembase><item_line><id>11</id><amount>7</amount></item_line></item>"));
        // A null BLOB gets no file.
        assertEquals(Set.of("item_20.xml", "report.xml"), Set.of(img.resolve("report_2").toFile().list()));
    }

    @Test
    void hashesOnlyAboveTheFlatLimit() throws Exception {
        // Three reports, and at most two items in one: a limit of 3 stays flat, 2 hashes.
        String flat = export("flat", "-r", "rep_sales", "-l", "3");
        String hashed = export("hashed", "-r", "rep_sales", "-l", "2");
        assertTrue(new File(flat, "report_1/report.xml").isFile());
        assertEquals(List.of("flat", "hashed"), List.of(Files.readString(Path.of(flat, "layout")), Files.readString(Path.of(hashed, "layout"))));
        assertEquals(entries(flat), entries(hashed));
        // Three report directories, plus four files in report_1 (report.xml, its logo, item_10,
        // item_11), two in report_2 and one in report_3, make 10.
        assertEquals(10, entries(hashed).size());
        // In the hashed image report_1 sits in a bucket subfolder, not at the root.
        assertFalse(new File(hashed, "report_1").exists());
    }

    @Test
    void itemCountAboveTheLimitHashes() throws Exception {
        // Report 1 now has four items, above the limit of 3, while the three reports are not above
        // it, so the item count alone forces hashing.
        execute("insert into ry_report_itembase values (12, 0, 1), (13, 0, 1)");
        execute("insert into item_line values (12, 1), (13, 2)");
        // Four items in report 1, three reports.
        assertEquals("hashed", Files.readString(Path.of(export("img", "-l", "3"), "layout")));
    }

    /** Every entry of the image as its path of entry names, read through the image classes. */
    private static TreeSet<String> entries(String image) throws Exception {
        TreeSet<String> ret = new TreeSet<String>();
        for (ImageEntryDirectory dir : new ImageEntryFactory().getImage(image).dirs()) {
            ret.add(dir.getName());
            for (ImageEntryFile file : dir.files()) {
                ret.add(dir.getName() + "/" + file.getName());
                // Looks each listed file up again by its name; in a hashed image this goes through
                // the bucket computed from that name.
                assertEquals(file.getName(), dir.getEntryFile(file.getName()).getName());
            }
        }
        return ret;
    }

    @Test
    void emptyReportTableNameIsSkipped() throws Exception {
        // The list holds an empty name between the commas and rep_sales twice; the export must
        // still write report 1's logo and report 3.
        String img = export("img", "-r", "rep_sales,,rep_sales");
        assertTrue(new File(img, "report_1/report.xml_logo").isFile());
        assertTrue(new File(img, "report_3/report.xml").isFile());
    }

    @Test
    void existingDirectoryOrMissingItemTablesEndWithStatusOne() throws Exception {
        Files.createDirectory(tmp.resolve("img"));
        // An existing directory is refused and left empty, so no layout file gets written into it.
        assertInstanceOf(LocalizedRuntimeException.class, exitCause(() -> export("img")));
        assertEquals(0, tmp.resolve("img").toFile().list().length);
        assertInstanceOf(MissingOptionException.class,
                exitCause(() -> Export.main(new String[] {"-d", tmp.resolve("other").toString()})));
        // Without -t the options fail before the image directory is created.
        assertFalse(tmp.resolve("other").toFile().exists());
    }
}
