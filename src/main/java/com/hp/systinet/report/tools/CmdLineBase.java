/*
 * Shared base for the report command-line tools. run parses the arguments with a POSIX parser and
 * brackets the subclass's doRun between BeanFactoryHelper.use and release. A parse failure or a
 * failure inside doRun ends in errorExit. The static add*Option helpers register the image
 * directory and table-list options. The protected helpers fetch the dataSource and
 * transactionManager beans, open connections and start transactions for doRun to use.
 */
package com.hp.systinet.report.tools;

import com.hp.systinet.report.tools.l10n.L10nExecutionReportExport;
import com.hp.systinet.spring.BeanFactoryHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public abstract class CmdLineBase {

    /**
     * Subclasses read values by the short key, e.g. cmd.getOptionValue(IMGDIR_PARAM); the long
     * name is accepted on the command line as well.
     */
    protected static final String IMGDIR_PARAM = "d";
    protected static final String IMGDIR_PARAM_LONG = "imgdir";
    
    protected static final String REPORT_FILENAME = "report.xml";

    protected static final String ITEM_PREFIX = "item_";

    protected static final String ITEM_SUFFIX = ".xml";

    protected static final String REPORT_PREFIX = "report_";

    protected static final String REPORT_TABLE = "ry_report";

    protected static final String ITEMBASE_TABLE = "ry_report_itembase";

    protected static final String ITEM_TAG = "item";

    protected static final String REPORT_TAG = "report";

    protected static final String TYPE_BLOB = "BLOB";

    protected static final String VERSION_COLUMN = "version";

    protected static final String ID_COLUMN = "id";
    
    protected static final String ITEM_TABLES_PARAM = "t";

    protected static final String ITEM_TABLES_PARAM_LONG = "itemTables";

    protected static final String REPORT_TABLES_PARAM = "r";

    protected static final String REPORT_TABLES_PARAM_LONG = "reportTables";

    private final static Log log = LogFactory.getLog(CmdLineBase.class);

    /**
     * errorExit never returns normally, because it either exits or throws Error. So after a parse
     * error, which first prints usage, doRun is never reached with a null cmd. An exception from
     * doRun is logged and also goes to errorExit. The finally release runs when errorExit throws,
     * but not after System.exit, which halts the JVM.
     */
    public void run(Options options, String[] args) {
        CommandLine cmd = null;
        try {
            cmd = new PosixParser().parse(options, args);
        } catch (ParseException e) {
            new HelpFormatter().printHelp(this.getClass().getName(), options, true);
            errorExit(1, e);
        }
        BeanFactoryHelper.use();
        try {
            doRun(cmd);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            errorExit(1, e);
        } finally {
            BeanFactoryHelper.release();
        }
    }

    /**
     * OptionBuilder keeps its settings in static state until create builds the option and resets
     * it, so these calls must run in this order. The image directory takes exactly one argument
     * and is mandatory.
     */
    protected static void addImageOption(Options options) {
        OptionBuilder.withLongOpt(IMGDIR_PARAM_LONG);
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("directory");
        OptionBuilder.isRequired();
        OptionBuilder.withDescription(new L10nExecutionReportExport("help.list.param.image.desc").getString());
        options.addOption(OptionBuilder.create(IMGDIR_PARAM));
    }

    /**
     * The ',' value separator lets "-t a,b" yield the two values a and b. This option is
     * mandatory, while the report table list below is optional.
     */
    protected static void addItemTableOption(Options options) {
        OptionBuilder.withLongOpt(ITEM_TABLES_PARAM_LONG);
        OptionBuilder.hasArgs();
        OptionBuilder.withValueSeparator(',');
        OptionBuilder.withArgName("list");
        OptionBuilder.isRequired();
        OptionBuilder.withDescription(new L10nExecutionReportExport("help.list.param.itemTables.desc").getString());
        options.addOption(OptionBuilder.create(ITEM_TABLES_PARAM));
    }

    protected static void addReportTableOption(Options options) {
        OptionBuilder.withLongOpt(REPORT_TABLES_PARAM_LONG);
        OptionBuilder.hasArgs();
        OptionBuilder.withValueSeparator(',');
        OptionBuilder.withArgName("list");
        OptionBuilder.isRequired(false);
        OptionBuilder.withDescription(new L10nExecutionReportExport("help.list.param.reportTables.desc").getString());
        options.addOption(OptionBuilder.create(REPORT_TABLES_PARAM));
    }

    /**
     * When doSystemExit is unset or "true" (in any case) the JVM exits with the given status. Any
     * other value throws an Error wrapping t, so an in-process caller gets an Error instead of the
     * JVM stopping.
     */
    protected void errorExit(int status, Throwable t) {
        if (Boolean.valueOf(System.getProperty("doSystemExit", "true")).booleanValue()) {
            System.exit(status);
        } else {
            throw new Error(t);
        }
    }

    protected abstract void doRun(CommandLine cmd) throws Exception;


    /**
     * Reads column 1 of the first row only and returns 0 for an empty result. It closes the result
     * set in every case, so the owning statement can run another query.
     */
    protected int getSingleIntValueAndClose(ResultSet rs) throws SQLException {
        try {
            if (!rs.next()) {
                return 0;
            }
            return rs.getInt(1);
        } finally {
            rs.close();
        }
    }

    /**
     * The connection comes from the dataSource bean through Spring's DataSourceUtils, and
     * autoCommit is set on every call. The caller closes it.
     */
    protected Connection getConnection(boolean autoCommit) throws SQLException {
        DataSource ds = (DataSource) BeanFactoryHelper.getBean("dataSource");
        Connection conn = DataSourceUtils.getConnection(ds);
        conn.setAutoCommit(autoCommit);
        return conn;
    }

    /**
     * Duplicates collapse: set("a", "a", "b") has two elements.
     */
    protected <T> Set<T> set(T... ts) {
        return new HashSet<T>(Arrays.asList(ts));
    }

    /**
     * REQUIRES_NEW starts a fresh read-write transaction, suspending any transaction already bound
     * to the thread. The caller commits or rolls back the returned status through the same
     * manager.
     */
    protected TransactionStatus getTransaction(PlatformTransactionManager tm) {
        DefaultTransactionDefinition td = new DefaultTransactionDefinition();

        td.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        td.setTimeout(TransactionDefinition.TIMEOUT_DEFAULT);
        td.setIsolationLevel(TransactionDefinition.ISOLATION_DEFAULT);
        td.setReadOnly(false);

        return tm.getTransaction(td);
    }


    protected PlatformTransactionManager getTransactionManager() {
        return (PlatformTransactionManager) BeanFactoryHelper.getBean("transactionManager");
    }

}
