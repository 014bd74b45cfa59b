/*
 * Loads exported report data from an image directory into database tables within one transaction.
 * doRun walks each subdirectory, parses its report file and each matching item file with a DOM
 * parser, and insert turns every top-level child element into a column map keyed by lowercase tag
 * name. insertData checks by ID_COLUMN whether the row already exists, then queues it into a
 * per-table update batch when force is set, or into an insert batch when it is new. Without force,
 * existing rows are skipped. Batches are cached per table and execute when they reach their size
 * limit. The remaining rows run at the end, updates before inserts, followed by the commit.
 */
package com.hp.systinet.report.tools;

import com.hp.systinet.persistence.io.CachedInputStream;
import com.hp.systinet.report.tools.l10n.L10nExecutionReportExport;
import com.hp.systinet.soa.image.ImageEntryDirectory;
import com.hp.systinet.soa.image.ImageEntryFactory;
import com.hp.systinet.soa.image.ImageEntryFile;
import com.hp.systinet.spring.BeanFactoryHelper;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.parsers.DOMParser;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Import extends CmdLineBase {
    private static final Log log = LogFactory.getLog(Import.class);
    /**
     * Rows queued per batch before it executes, unless the batch.size system property gives
     * another value.
     */
    public static final int DEFAULT_BATCH_SIZE = 1000;
    public static final String BATCH_SIZE_PROPERTY = "batch.size";

    /**
     * Registers the image and force options and passes the arguments to run inherited from
     * CmdLineBase.
     */
    public static void main(String[] args) {
        Options options = new Options();
        addImageOption(options);
        addForceOption(options);
        new Import().run(options, args);
    }

    /**
     * Count-by-id queries keyed by table name, prepared once and reused for every row of that
     * table.
     */
    private Map<String, PreparedStatement> existStmt = new HashMap<String, PreparedStatement>();
    /**
     * LinkedHashMap keeps batches in creation order, which executeBatch follows.
     */
    private Map<String, Batch> updates = new LinkedHashMap<String, Batch>();
    private Map<String, Batch> inserts = new LinkedHashMap<String, Batch>();
    /**
     * Column metadata per table, keyed by lowercase column name and read once per table.
     */
    private Map<String, Map<String, Column>> tableColumns = new HashMap<String, Map<String, Column>>();
    /**
     * Set from the overwrite option; when false, rows whose id already exists are skipped instead
     * of updated.
     */
    private boolean force;

    @Override
    protected void doRun(CommandLine cmd) throws Exception {

        String imgdir = cmd.getOptionValue(IMGDIR_PARAM);
        this.force = cmd.hasOption(OVERWRITE_PARAM);
        ImageEntryFactory imageHandleFactory = (ImageEntryFactory) BeanFactoryHelper.getBean("imageEntryFactory");
        ImageEntryDirectory imgHandle = imageHandleFactory.getImage(imgdir);

        // Validation and external DTD and entity loading are switched off; if a feature is
        // unsupported the failure is only logged and parsing goes on with the parser defaults.
        DOMParser parser = new DOMParser();
        try {
            parser.setFeature("http://xml.org/sax/features/validation", false);
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            log.warn(e.getMessage());
        }
        PlatformTransactionManager tm = getTransactionManager();
        TransactionStatus ts = getTransaction(tm);
        Connection conn = getConnection(false);
        try {
            for (ImageEntryDirectory dir: imgHandle.dirs()) {
                ImageEntryFile report = dir.getEntryFile(REPORT_FILENAME);
                // A directory without a report file is skipped whole, so its item files are not
                // imported either.
                if (report == null) {
                    log.warn(new L10nExecutionReportExport("report.not.found", dir.getName()));
                    continue;
                }
                parser.parse(new InputSource(report.getInputStream()));
                // Report rows start with no parent table; only tables passed to set get
                // VERSION_COLUMN set to 0.
                insert(conn, dir,parser.getDocument().getDocumentElement(), set(REPORT_TABLE), null);
                for (ImageEntryFile item: dir.files()) {
                    String lc = item.getName().toLowerCase();
                    // Matching is done on the lowercased name; item rows start their parent chain
                    // at REPORT_TABLE.
                    if (lc.startsWith(ITEM_PREFIX) && lc.endsWith(ITEM_SUFFIX)) {
                        parser.parse(new InputSource(item.getInputStream()));
                        insert(conn, dir,parser.getDocument().getDocumentElement(), set(ITEMBASE_TABLE), REPORT_TABLE);
                    }
                }
            }
            // Rows still below the batch size are only written here, so this must run before the
            // commit.
            executeBatch();
            tm.commit(ts);
        } catch (Exception e) {
            // Rolls back everything queued and executed in this run, then rethrows so the failure
            // reaches the caller; the connection is closed in finally either way.
            tm.rollback(ts);
            throw e;
        } finally {
            conn.close();
        }
    }

    /**
     * Each insert batch first flushes its parent chain via Batch.exec; because exec resets size, a
     * parent already flushed this way is not executed again.
     */
    private void executeBatch() throws SQLException, IOException {
        for (Batch batch : updates.values()) {
            batch.exec();
        }
        for (Batch batch : inserts.values()) {
            batch.exec();
        }
    }


    /**
     * Each element child of parent becomes one row of the table named by its tag, and text nodes
     * are ignored. The first row uses parentTable as its parent and each later one uses the
     * previous element's table. For an item root with children a then b, a's batch gets
     * REPORT_TABLE as parent and b's batch gets a.
     */
    private void insert(Connection conn, ImageEntryDirectory base, Node parent, Set<String> versioned, String parentTable) throws SQLException, IOException {
        String theParentTable = parentTable;
        NodeList list = parent.getChildNodes();
        for (int i=0, len=list.getLength(); i<len; ++i) {
            Node node = list.item(i);
            if (node instanceof Element) {
                Element elem = (Element) node;
                String t = elem.getTagName();
                Map<String, Object> data = parse(elem, base);
                if (versioned.contains(t)) data.put(VERSION_COLUMN, 0);
                insertData(conn, t, data, theParentTable);
                // each following table depends on the one before it
                theParentTable = t;
            }
        }
    }


    private PreparedStatement getExistenceStmt(Connection conn, String tableName) throws SQLException {
        PreparedStatement ps =  existStmt.get(tableName);
        if (ps == null) {
            ps = conn.prepareStatement("select count(*) from " + tableName + " where " + ID_COLUMN + " = ?");
            existStmt.put(tableName, ps);
        }
        return ps;
    }


    /**
     * Builds an update that sets every column except ID_COLUMN and appends the id column last to
     * the parameter list. With columns id, name, val this gives set name = ?, val = ? where id =
     * ?, bound from name, val, id in the map's iteration order.
     */
    private Batch getUpdateBatch(Connection conn, String tableName) throws SQLException {
        Batch batch = updates.get(tableName);
        if (batch == null) {
            Map<String, Column> columns = getTableColumns(conn, tableName);
            List<Column> columnsToSet = new ArrayList<Column>(columns.values());
            columnsToSet.remove(columns.get(ID_COLUMN));
            String sql = "update " + tableName + " " + setFragment(columnsToSet) + " where " + ID_COLUMN + " = ?";
            // Added after the SQL is built so the id binds to the trailing where placeholder.
            columnsToSet.add(columns.get(ID_COLUMN));
            PreparedStatement ps = conn.prepareStatement(sql);
            batch = new Batch(ps, columnsToSet);
            updates.put(tableName, batch);
        }
        return batch;
    }


    /**
     * One column list drives both the SQL text and applyParams, so placeholders and bound values
     * share the same order.
     */
    private Batch getInsertBatch(Connection conn, String tableName, String parentTable) throws SQLException {
        Batch batch = inserts.get(tableName);
        if (batch == null) {
            Map<String, Column> columns = getTableColumns(conn, tableName);
            List<Column> columnsToSet = new ArrayList<Column>(columns.values());
            String sql = "insert into " + tableName + " " + valuesFragment(columnsToSet);
            PreparedStatement ps = conn.prepareStatement(sql);
            batch = new Batch(ps, columnsToSet);
            inserts.put(tableName, batch);
        }
        // The parent link is set once the parent table has an insert batch, which may come later.
        if (parentTable != null && batch.parent == null) batch.setParent(inserts.get(parentTable));
        return batch;
    }


    /**
     * Checks the database only, so a row still pending in an unexecuted batch is not seen as
     * existing.
     */
    private boolean exists(Connection conn, String tableName, Object id) throws SQLException {
        PreparedStatement ps = getExistenceStmt(conn, tableName);
        ps.setObject(1, id);
        ResultSet rs = ps.executeQuery();
        return getSingleIntValueAndClose(rs) > 0;
    }


    /**
     * Keys are lowercased so they match the lowercase tag names produced by parse.
     */
    private Map<String, Column> getTableColumns(Connection conn, String tableName) throws SQLException {
        Map<String, Column> columns = tableColumns.get(tableName);
        if (columns == null) {
            columns = new HashMap<String, Column>();
            for (Column column : tableColumns(conn, tableName)) {
                columns.put(column.name.toLowerCase(), column);
            }
            tableColumns.put(tableName, columns);
        }
        return columns;
    }


    private List<Column> tableColumns(Connection conn, String tableName) throws SQLException {
        Statement stmt = conn.createStatement();
        try {
            // The always-false condition returns no rows, but the metadata still gives each
            // column's name and JDBC type.
            ResultSet rs = stmt.executeQuery("select * from " + tableName + " where 0 = 1");
            try {
                ResultSetMetaData meta = rs.getMetaData();
                int cols = meta.getColumnCount();
                List<Column> ret = new ArrayList<Column>(cols);
                for (int i=1; i<=cols; ++i) {
                    ret.add(new Column(meta.getColumnName(i), meta.getColumnType(i)));
                }
                return ret;
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
    }


    /**
     * Existing ids go to the update batch with force or are dropped without it; new ids go to the
     * insert batch linked to parentTable.
     */
    private void insertData(Connection conn, String tableName, Map<String, Object> data, String parentTable) throws SQLException, IOException {
        boolean isUpdate = exists(conn, tableName, data.get(ID_COLUMN));
        Batch batch;
        if (isUpdate) {
            if (!this.force) {
                log.info(new L10nExecutionReportExport("existing.entry", data.get(ID_COLUMN), tableName, new L10nExecutionReportExport("existing.skip").getString()));
                // No batch will take these blob streams, so they are closed here.
                for (Object value : data.values()) {
                    if (value instanceof InputStream) ((InputStream) value).close();
                }
                return;
            }
            log.info(new L10nExecutionReportExport("existing.entry", data.get(ID_COLUMN), tableName, new L10nExecutionReportExport("existing.overwrite").getString()));
            batch = getUpdateBatch(conn, tableName);
        } else {
            batch = getInsertBatch(conn, tableName, parentTable);
        }
        batch.add(data);
    }

    
    /**
     * Reads the stream to its end only to count bytes, so the caller must rewind it before reuse.
     */
    private int streamSize(InputStream is) throws IOException {
        int size = 0;
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) > 0) {
            size += n;
        }
        return size;
    }

    /**
     * For columns a, b this yields (a, b) values (?, ?); a separator is added only after the first
     * name.
     */
    private String valuesFragment(List<Column> list) {
        StringBuffer placeholders = new StringBuffer();
        StringBuffer names = new StringBuffer();
        for (Column c : list) {
            if (names.length() > 0) {
                placeholders.append(", ");
                names.append(", ");
            }
            placeholders.append("?");
            names.append(c.name);
        }
        return new StringBuffer("(").append(names).append(") values (").append(placeholders).append(")").toString();
    }


    /**
     * For columns a, b this yields set a =  ?, b =  ?; the first column writes set instead of a
     * comma.
     */
    private String setFragment(List<Column> list) {
        StringBuffer buf = new StringBuffer();
        for (Column c : list) {
            if (buf.length() > 0) buf.append(", ");
            else buf.append("set ");
            buf.append(c.name).append(" =  ");
            buf.append("?");
        }
        return buf.toString();
    }


    /**
     * getElementsByTagName("*") returns all descendants in document order, not only direct
     * children, and a later element with the same lowercase name overwrites an earlier one. When
     * type equals TYPE_BLOB, the text names a file in base, and its open stream is stored instead
     * of the text.
     */
    private Map<String, Object> parse(Element parent, ImageEntryDirectory base) {
        Map<String, Object> data = new HashMap<String, Object>();
        NodeList list = parent.getElementsByTagName("*");
        for (int i = 0, len = list.getLength(); i < len; ++i) {
            Element elem = (Element) list.item(i);
            String key = elem.getTagName().toLowerCase();
            String val = getTextValue(elem);
            String type = elem.getAttribute("type");
            if (TYPE_BLOB.equals(type)) {
                ImageEntryFile blobEntry = base.getEntryFile(val);
                data.put(key, blobEntry.getInputStream());
            } else {
                data.put(key, val);
            }
        }
        return data;
    }

    /**
     * OptionBuilder keeps its settings in static state, so these calls must run in this order and
     * end with create, which builds the option from them.
     */
    private static void addForceOption(Options options) {
        OptionBuilder.withLongOpt(OVERWRITE_PARAM_LONG);
        OptionBuilder.hasArg(false);
        OptionBuilder.isRequired(false);
        OptionBuilder.withDescription(new L10nExecutionReportExport("help.list.param.force.desc").getString());
        options.addOption(OptionBuilder.create(OVERWRITE_PARAM));
    }

    /**
     * Returns only the first text child, or null for a null element or one without text; CDATA
     * nodes are not counted.
     */
    private static String getTextValue(Element e) {
        if (e != null) {
            NodeList nodelist = e.getChildNodes();
            for (int i = 0; i < nodelist.getLength(); i++) {
                Node n = nodelist.item(i);
                if (n.getNodeType() == Node.TEXT_NODE) {
                    return n.getNodeValue();
                }
            }
        }
        return null;
    }

    private static final String OVERWRITE_PARAM = "f";
    private static final String OVERWRITE_PARAM_LONG = "force";


    /**
     * sqlType is the JDBC type from the metadata, used when binding SQL NULL.
     */
    private class Column {
        String name;
        int sqlType;

        Column(String name, int sqlType) {
            this.name = name;
            this.sqlType = sqlType;
        }
    }


    /**
     * Queues rows for one prepared statement and executes them in groups of maxSize; parent is
     * another table's insert batch that must execute first.
     */
    private class Batch {

        int maxSize;
        PreparedStatement stmt;
        List<Column> cols;
        int size = 0;
        Batch parent;
        /** Blob streams bound to the pending rows, closed once they are executed. */
        List<InputStream> streams = new ArrayList<InputStream>();

        Batch(PreparedStatement stmt, List<Column> cols) {
            this.stmt = stmt;
            this.cols = cols;
            // Read per batch; a non-numeric property value makes Integer.valueOf throw
            // NumberFormatException.
            maxSize = Integer.valueOf(System.getProperty(BATCH_SIZE_PROPERTY, String.valueOf(DEFAULT_BATCH_SIZE)));
        }


        /**
         * With maxSize 1000, the 1000th added row triggers exec and restarts the count at 0. A
         * maxSize of 0 or less is never reached, so those rows wait for executeBatch.
         */
        void add(Map<String, Object> data) throws SQLException, IOException {
            applyParams(data);
            stmt.addBatch();
            ++ size;
            if (size == maxSize) {
                exec();
            }
        }

        void exec() throws SQLException, IOException {
            if (size > 0) {
                // pending parent rows are written first
                if (parent != null) {
                    parent.exec();
                }
                // Streams are closed only after this call because the driver reads them during
                // execution.
                stmt.executeBatch();
                size = 0;
                for (InputStream stream : streams) {
                    stream.close();
                }
                streams.clear();
            }
        }


        /**
         * Binds each column by position from the row map using its lowercase name, and absent keys
         * bind SQL NULL with the column's type. A stream is wrapped, read through once to measure
         * its length, and reset, and the measured length is passed to setBinaryStream. The wrapper
         * is kept in streams until exec closes it.
         */
        void applyParams(Map<String, Object> data) throws SQLException, IOException {
            for (int i=0; i<cols.size(); ++i) {
                Object val = data.get(cols.get(i).name.toLowerCase());
                if (val == null) {
                    stmt.setNull(i+1, cols.get(i).sqlType);
                } else if (val instanceof InputStream) {
                    CachedInputStream cis = new CachedInputStream((InputStream) val);
                    int size = streamSize(cis);
                    cis.reset();
                    stmt.setBinaryStream(i+1, cis, size);
                    streams.add(cis);
                } else {
                    stmt.setObject(i+1, val);
                }
            }
        }


        void setParent(Batch parent) {
            this.parent = parent;
        }
    }

}
