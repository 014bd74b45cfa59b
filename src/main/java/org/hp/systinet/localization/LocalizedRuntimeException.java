package org.hp.systinet.localization;

import com.hp.systinet.report.tools.l10n.L10nExecutionReportExport;

/**
 * A runtime exception whose message is a localized message.
 */
public class LocalizedRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LocalizedRuntimeException(L10nExecutionReportExport message) {
        super(message.getString());
    }
}
