/*
 * Stand-in for the desktop analytics platform's class of the same name
 * (org.knime.core.util.report.ReportingConstants): only the members this project calls.
 */
package org.knime.core.util.report;

import java.io.Serializable;

/**
 * Constants of report rendering.
 */
public final class ReportingConstants {

    private ReportingConstants() {
    }

    /** The formats a report can be rendered in. */
    public enum RptOutputFormat {
        /** HTML page */
        HTML("html", "text/html"),
        /** PDF document */
        PDF("pdf", "application/pdf"),
        /** Word document */
        DOCX("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
        /** Excel workbook */
        XLSX("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
        /** PowerPoint presentation */
        PPTX("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");

        private final String m_extension;

        private final String m_mimeType;

        RptOutputFormat(final String extension, final String mimeType) {
            m_extension = extension;
            m_mimeType = mimeType;
        }

        /** @return the file extension of the format */
        public String getExtension() {
            return m_extension;
        }

        /** @return the MIME type of the format */
        public String getMimeType() {
            return m_mimeType;
        }
    }

    /** Options for rendering a report; the renderer reads none yet. */
    public static class RptOutputOptions implements Serializable {
        private static final long serialVersionUID = 1L;
    }
}
