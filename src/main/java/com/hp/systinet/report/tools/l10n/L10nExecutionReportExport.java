package com.hp.systinet.report.tools.l10n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * A message of the report tools: a key of the bundle beside this class and its arguments, filled
 * in with MessageFormat.
 */
public class L10nExecutionReportExport {

    private static final String BUNDLE = "com.hp.systinet.report.tools.l10n.messages";

    private final String key;

    private final Object[] args;

    public L10nExecutionReportExport(String key, Object... args) {
        this.key = key;
        this.args = args;
    }

    public String getString() {
        return MessageFormat.format(ResourceBundle.getBundle(BUNDLE).getString(key), args);
    }

    @Override
    public String toString() {
        return getString();
    }
}
