/*
 * Exports report data from the database into a new image directory, one XML file per row. doRun
 * picks a flat or hashed layout by comparing row counts with the flat limit, then works through
 * the tables in order. It first exports each listed report table joined with ry_report, then the
 * ry_report rows absent from those tables, then each listed item table joined with
 * ry_report_itembase. Every export goes through exportResultSet, where a RowMapper names each
 * row's directory and file and a ColumnMapper groups columns under parent elements. Binary columns
 * are written as separate files, which the XML refers to by name.
 */
package com.hp.systinet.report.tools;

import com.hp.systinet.report.tools.l10n.L10nExecutionReportExport;
import com.hp.systinet.soa.image.ImageEntryDirectory;
import com.hp.systinet.soa.image.ImageEntryFactory;
import com.hp.systinet.spring.BeanFactoryHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hp.systinet.localization.LocalizedRuntimeException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Utility class for the export of report data and objects into an image directory.
 */
public class Export extends CmdLineBase {
    private final static Log log = LogFactory.getLog(Export.class);

    private static final String LIMIT_PARAM = "l";
    private static final String LIMIT_PARAM_LONG = "flat-limit";

    /**
     * Foreign key column linking an item row to its report. It is used to size the layout, to
     * order item rows and to name their directory.
     */
    private static final String REPORT_TABLE_FK = "fk_ry_report";

    /**
     * Constant column selected between the base table's columns and the joined table's columns.
     * Its position tells the mappers where the base part of a row ends.
     */
    private static final String FAKE_COLUMN = "fake_column";

    public static final int DEFAULT_FLAT_LIMIT = 5000;

    /**
     * Built once in the constructor; it supplies a fresh Document for every exported row.
     */
    private DocumentBuilder builder;

    /**
     * The image and item table options are required, while report tables and the flat limit are
     * optional. A missing required option makes run print usage and call errorExit.
     */
    public static void main(String[] args) {
        Options options = new Options();
        addImageOption(options);
        addItemTableOption(options);
        addReportTableOption(options);
        addLimitOption(options);

        new Export().run(options, args);
    }

    private Export() {
        try {
            builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A non-numeric flat limit makes Integer.valueOf throw, which run logs and turns into
     * errorExit. The output directory must not exist yet; since errorExit does not return
     * normally, nothing is written into an existing directory.
     */
    protected void doRun(CommandLine cmd) throws Exception {
        String outdir = cmd.getOptionValue(IMGDIR_PARAM);
        String[] itemTables = cmd.getOptionValues(ITEM_TABLES_PARAM);
        String[] reportTables = cmd.getOptionValues(REPORT_TABLES_PARAM);
        if (reportTables == null) {
            reportTables = new String[0];
        }
        int flatLimit;
        if (cmd.hasOption(LIMIT_PARAM)) {
            flatLimit = Integer.valueOf(cmd.getOptionValue(LIMIT_PARAM));
        } else {
            flatLimit = DEFAULT_FLAT_LIMIT;
        }

        File outf = new File(outdir);
        if (outf.exists()) {
            L10nExecutionReportExport l10n = new L10nExecutionReportExport("output.already.exists", outdir);
            log.error(l10n);
            errorExit(1, new LocalizedRuntimeException(l10n));
        }

        ImageEntryFactory imageEntryFactory = (ImageEntryFactory) BeanFactoryHelper.getBean("imageEntryFactory");

        // One auto-commit connection serves every query of the export and is closed at the end,
        // even on failure.
        Connection conn = getConnection(true);
        try {
            String method = getLayoutMethod(conn, flatLimit);
            ImageEntryDirectory root = imageEntryFactory.createImage(outdir, method);
            // Report tables go first, and exportBaseReports then skips the ids found in them. An
            // empty name in the list is ignored.
            for (String table : reportTables) {
                if (table.length() != 0) {
                    exportReportTable(conn, table, root);
                }
            }
            exportBaseReports(conn, reportTables, root);
            // Item files land in report_<id> directories named the same way as the report files.
            for (String table : itemTables) {
                exportItemTable(conn, table, root);
            }
        } finally {
            conn.close();
        }
    }

    /**
     * Selects the ry_report rows whose id appears in none of the report tables. With -r a,c the
     * query becomes select * from ry_report b where (not exists (select * from a where id = b.id))
     * and (not exists (select * from c where id = b.id)). With no report tables it selects every
     * row.
     */
    private void exportBaseReports(Connection conn, String[] reportTables, ImageEntryDirectory outputDir) throws SQLException, TransformerException, IOException {
        Statement stmt = conn.createStatement();
        String query = "select * from " + REPORT_TABLE + " b";
        List<String> excluders = new ArrayList<String>();
        for (String reportTable : reportTables) {
            // An empty name, as from "-r a,,b", is skipped as in doRun.
            if (reportTable.length() != 0) {
                excluders.add("not exists (select * from " + reportTable + " where id = b.id)");
            }
        }
        // The first excluder opens the where clause and each further one is joined with and.
        ListIterator<String> i = excluders.listIterator();
        while (i.hasNext()) {
            int index = i.nextIndex();
            String excluder = i.next();
            if (index == 0) {
                query += " where (" + excluder + ")";
            } else {
                query += " and (" + excluder + ")";
            }
        }
        try {
            ResultSet rs = stmt.executeQuery(query);
            try {
                BaseReports reports = new BaseReports(rs.getMetaData());
                exportResultSet(REPORT_TAG, rs, outputDir, reports, reports);
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * The first query groups items by report and sorts the counts in descending order, so its
     * first row is the largest number of items in any one report; the second query counts reports.
     * If either exceeds flatLimit the layout is hashed, otherwise flat. With the default 5000, one
     * report with 6000 items gives hashed, while 3000 reports of at most 100 items each give flat.
     * An empty item table counts as 0.
     */
    private String getLayoutMethod(Connection conn, int flatLimit) throws SQLException {
        Statement stmt = conn.createStatement();
        try {
            ResultSet rs = stmt.executeQuery("select count(*) as counts from " + ITEMBASE_TABLE + " group by " + REPORT_TABLE_FK + " order by counts desc");
            if (getSingleIntValueAndClose(rs) > flatLimit) {
                return "hashed";
            }

            // stmt can run this second query because getSingleIntValueAndClose closed the previous
            // result set.
            rs = stmt.executeQuery("select count(*) from " + REPORT_TABLE);
            if (getSingleIntValueAndClose(rs) > flatLimit) {
                return "hashed";
            }
            return "flat";
        } finally {
            stmt.close();
        }
    }

    /**
     * Writes each row as an XML document rooted at rootTag, into the directory the RowMapper
     * names. The directory handle is reused only while consecutive rows map to the same directory
     * name. The ColumnMapper places each column under a parent element, or drops the column when
     * it returns null.
     */
    private void exportResultSet(String rootTag, ResultSet rs, ImageEntryDirectory outputDir, RowMapper rowMapper, ColumnMapper columnMapper) throws SQLException, TransformerException, IOException {
        ResultSetMetaData meta = rs.getMetaData();
        int cols = meta.getColumnCount();

        ImageEntryDirectory handle = null;
        String dirname = null;

        while (rs.next()) {
            String[] path = rowMapper.pathFor(rs);
            // handle == null catches the first row, where dirname is still null.
            if (handle == null || !path[0].equals(dirname)) {
                dirname = path[0];
                handle = outputDir.createEntryDirectory(dirname);
            }
            String filename = path[1];

            Document doc = builder.newDocument();
            Element elem = doc.createElement(rootTag);
            doc.appendChild(elem);

            // Parent elements are created up front in the order of their first column. So in a
            // joined query the base table element comes before the joined table element.
            Map<String, Element> map = new HashMap<String, Element>();
            for (int i = 1; i <= cols; i++) {
                String parentName = columnMapper.parentFor(i);
                if (parentName != null && !map.containsKey(parentName)) {
                    Element child = doc.createElement(parentName);
                    elem.appendChild(child);
                    map.put(parentName, child);
                }
            }

            // Column names are lowercased and become the child element names. SQL nulls produce no
            // element.
            for (int i = 1; i <= cols; i++) {
                String columnName = meta.getColumnName(i).toLowerCase();


                Element target = map.get(columnMapper.parentFor(i));
                if (target != null) {
                    switch (meta.getColumnType(i)) {

                        // A non-null binary value is copied to its own file named <row
                        // file>_<column>, e.g. report.xml_data, and the XML records that name with
                        // type="BLOB". A null blob falls through to default, where getObject also
                        // returns null for that column, so no element is written.
                        case Types.LONGVARBINARY:
                        case Types.VARBINARY:
                        case Types.BLOB:
                        case Types.BINARY: {
                            Blob blob = rs.getBlob(i);
                            if (blob != null) {
                                String blobFileName = filename + "_" + columnName;
                                OutputStream out = handle.createEntryFile(blobFileName);
                                try {
                                    writeBlob(blob, out);
                                } finally {
                                    out.close();
                                }
                                appendText(target, columnName, blobFileName, TYPE_BLOB);
                                break;
                            }
                        }

                        default: {
                            Object value = rs.getObject(i);
                            if (value != null) {
                                appendText(target, columnName, value.toString(), null);
                            }
                        }
                    }
                }
            }
            // The row's XML file is written after its blob files, into the same directory handle.
            OutputStream out = handle.createEntryFile(filename);
            try {
                writeXml(doc, out);
            } finally {
                out.close();
            }
        }
    }

    private static void addLimitOption(Options options) {
        OptionBuilder.withLongOpt(LIMIT_PARAM_LONG);
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("n");
        OptionBuilder.isRequired(false);
        OptionBuilder.withDescription(new L10nExecutionReportExport("help.list.param.limit.desc").getString());
        options.addOption(OptionBuilder.create(LIMIT_PARAM));
    }


    /**
     * Appends <name type="type">value</name> to target, leaving out the attribute when type is
     * null.
     */
    private void appendText(Node target, String name, String value, String type) {
        Element node = target.getOwnerDocument().createElement(name);
        if (type != null) {
            node.setAttribute("type", type);
        }
        node.appendChild(target.getOwnerDocument().createTextNode(value));
        target.appendChild(node);
    }

    /**
     * Closes the input stream and frees the blob even if the copy fails. out stays open for the
     * caller to close.
     */
    private void writeBlob(Blob blob, OutputStream out) throws IOException, SQLException {
        InputStream in = blob.getBinaryStream();
        try {
            IOUtils.copy(in, out);
        } finally {
            in.close();
            blob.free();
        }
    }

    /**
     * A new Transformer is created for each document; the output is indented UTF-8 XML.
     */
    private void writeXml(Document doc, OutputStream out) throws TransformerException, IOException {
        DOMSource domSource = new DOMSource(doc);
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(domSource, new StreamResult(out));
    }

    /**
     * Joins the named table with ry_report on id and orders by id, so all rows of one report
     * arrive together. The select list is b.*, then the fake column, then t.*, which is the layout
     * Reports relies on to split the columns.
     */
    private void exportReportTable(Connection conn, String tableName, ImageEntryDirectory outputDir) throws Exception {
        Statement stmt = conn.createStatement();
        try {
            ResultSet rs = stmt.executeQuery("select b.*, 1 as "
                    + FAKE_COLUMN + ", t.* from "
                    + tableName + " t, "
                    + REPORT_TABLE + " b where t.id = b.id order by b.id");
            try {
                Reports reports = new Reports(tableName, rs.getMetaData());
                exportResultSet(REPORT_TAG, rs, outputDir, reports, reports);
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
    }



    /**
     * Maps a joined report row to report_<id>/report.xml. Base columns go under a ry_report
     * element and joined columns under an element named after the table.
     */
    private static class Reports implements RowMapper, ColumnMapper {
        private final String tableName;

        int idCol = -1;
        int versionCol = -1;
        int fakeCol = -1;

        /**
         * The scan stops at the fake column, so id and version are taken from the base table. An
         * id column in the joined table stays an ordinary column.
         */
        Reports(String tableName, ResultSetMetaData meta) throws SQLException {
            this.tableName = tableName;
            int cols = meta.getColumnCount();
            for (int i = 1; i <= cols; i++) {
                String column = meta.getColumnName(i).toLowerCase();
                if (idCol < 0 && column.equals(ID_COLUMN)) {
                    idCol = i;
                } else if (versionCol < 0 && column.equals(VERSION_COLUMN)) {
                    versionCol = i;
                } else if (column.equals(FAKE_COLUMN)) {
                    fakeCol = i;
                    break;
                }
            }
        }

        public String[] pathFor(ResultSet rs) throws SQLException {
            long reportId = rs.getLong(idCol);
            return new String[]{
                    REPORT_PREFIX + reportId,
                    REPORT_FILENAME};
        }

        /**
         * The version and fake columns are dropped. Example: base columns id, version, name at 1
         * to 3, the fake column at 4, then t.id and t.score at 5 and 6. Columns 1 and 3 go under
         * ry_report, 5 and 6 under the table's element, and 2 and 4 nowhere.
         */
        public String parentFor(int i) {
            if (i != fakeCol && i != versionCol) {
                if(i < fakeCol) {
                    return REPORT_TABLE;
                } else {
                    return tableName;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Mapper for ry_report on its own: every column except the version column goes under a single
     * ry_report element.
     */
    private static class BaseReports implements RowMapper, ColumnMapper {
        int versionCol = -1;

        BaseReports(ResultSetMetaData meta) throws SQLException {
            int cols = meta.getColumnCount();
            for (int i = 1; i <= cols; i++) {
                String column = meta.getColumnName(i).toLowerCase();
                if (column.equals(VERSION_COLUMN)) {
                    versionCol = i;
                    break;
                }
            }
        }

        /**
         * Reads the id by column name, while the joined mappers use the positions found in their
         * constructors.
         */
        public String[] pathFor(ResultSet rs) throws SQLException {
            long reportId = rs.getLong(ID_COLUMN);
            return new String[]{
                    REPORT_PREFIX + reportId,
                    REPORT_FILENAME};
        }

        public String parentFor(int i) {
            if (i != versionCol) {
                return REPORT_TABLE;
            } else {
                return null;
            }
        }
    }

    /**
     * Ordered by fk_ry_report and then by item id, so all items of one report arrive together and
     * share one report_<id> directory handle in exportResultSet.
     */
    private void exportItemTable(Connection conn, String tableName, ImageEntryDirectory outputDir) throws Exception {
        Statement stmt = conn.createStatement();
        try {
            ResultSet rs = stmt.executeQuery("select b.*, 1 as "
                    + FAKE_COLUMN + ", t.* from "
                    + tableName + " t, "
                    + ITEMBASE_TABLE + " b where t.id = b.id order by "
                    + REPORT_TABLE_FK
                    + ", b.id");
            try {
                Items items = new Items(tableName, rs.getMetaData());
                exportResultSet(ITEM_TAG, rs, outputDir, items, items);
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * Returns two elements: the directory name at index 0 and the file name at index 1.
     */
    private interface RowMapper {
        String[] pathFor(ResultSet rs) throws SQLException;
    }


    /**
     * Returns the parent element name for a 1-based column index, or null to leave the column out.
     */
    private interface ColumnMapper {
        String parentFor(int column);
    }

    /**
     * Names item files report_<fk_ry_report>/item_<id>.xml, e.g. report 7 and item 42 give
     * report_7/item_42.xml. Base columns go under ry_report_itembase and joined columns under the
     * table's element.
     */
    private static class Items implements RowMapper, ColumnMapper {

        String tableName;

        int reportIdCol = -1;
        int itemIdCol = -1;
        int versionCol = -1;
        int fakeCol = -1;

        /**
         * As in Reports, the scan stops at the fake column, so the foreign key, id and version
         * come from the item base table.
         */
        Items(String tableName, ResultSetMetaData meta) throws SQLException {
            this.tableName = tableName;
            int cols = meta.getColumnCount();
            for (int i = 1; i <= cols; i++) {
                String column = meta.getColumnName(i).toLowerCase();
                if (reportIdCol < 0 && column.equals(REPORT_TABLE_FK)) {
                    reportIdCol = i;
                } else if (itemIdCol < 0 && column.equals(ID_COLUMN)) {
                    itemIdCol = i;
                } else if (versionCol < 0 && column.equals(VERSION_COLUMN)) {
                    versionCol = i;
                } else if (column.equals(FAKE_COLUMN)) {
                    fakeCol = i;
                    break;
                }
            }
        }

        public String[] pathFor(ResultSet rs) throws SQLException {
            long reportId = rs.getLong(reportIdCol);
            long itemId = rs.getLong(itemIdCol);
            return new String[]{
                    REPORT_PREFIX + reportId,
                    ITEM_PREFIX + itemId + ITEM_SUFFIX};
        }

        /**
         * The version and fake columns are dropped, and the rest are split at fakeCol as in
         * Reports.
         */
        public String parentFor(int i) {
            if (i != fakeCol && i != versionCol) {
                if(i < fakeCol) {
                    return ITEMBASE_TABLE;
                } else {
                  return tableName;
                }
            } else {
                return null;
            }
        }
    }
}
