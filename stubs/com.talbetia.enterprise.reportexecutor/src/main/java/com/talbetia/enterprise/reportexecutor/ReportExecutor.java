/*
 * Stand-in for the report executor (com.talbetia.enterprise.reportexecutor.ReportExecutor), which drives the report
 * renderer; the renderer is not rebuilt. This stand-in writes the report's data (the values of the workflow's
 * reporting data-set nodes) in the asked format, in the plainest layout of each.
 */
package com.talbetia.enterprise.reportexecutor;

import com.talbetia.reporting.nodes.dataset.ReportingDataSetNodeModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.birt.report.engine.api.EngineException;
import org.knime.core.node.dialog.ExternalNodeData;
import org.knime.core.node.workflow.WorkflowManager;
import org.knime.core.util.report.ReportingConstants.RptOutputFormat;
import org.knime.core.util.report.ReportingConstants.RptOutputOptions;

/**
 * Runs report workflows into a report document and renders documents.
 */
public final class ReportExecutor {

    /** The report document in the folder {@link #runReport(WorkflowManager)} returns. */
    static final String DOCUMENT = "report.rptdocument";

    private ReportExecutor() {
    }

    /**
     * Executes the workflow and writes its data sets into a report document.
     *
     * @param wfm the workflow
     * @return a new folder holding the document
     * @throws IOException if the document cannot be written
     * @throws EngineException if the workflow does not execute
     */
    public static File runReport(final WorkflowManager wfm) throws IOException, EngineException {
        if (!wfm.executeAllAndWaitUntilDone()) {
            throw new EngineException("Report workflow \"" + wfm.getNameWithID() + "\" did not execute");
        }
        final Properties doc = new Properties();
        doc.setProperty("title", wfm.getName());
        int i = 0;
        for (ReportingDataSetNodeModel ds : wfm.findNodes(ReportingDataSetNodeModel.class, false).values()) {
            final ExternalNodeData v = ds.getOutput();
            final Object value = v == null ? null : v.getStringValue() != null ? v.getStringValue()
                : v.getJSONValue() != null ? v.getJSONValue() : v.getResource();
            doc.setProperty("dataset." + i + ".name", ds.getDataSetName());
            doc.setProperty("dataset." + i++ + ".value", String.valueOf(value));
        }
        final File dir = Files.createTempDirectory("report").toFile();
        try (OutputStream out = new FileOutputStream(new File(dir, DOCUMENT))) {
            doc.storeToXML(out, null);
        }
        return dir;
    }

    /**
     * Renders a report document.
     *
     * @param wfm the workflow the document was run from
     * @param reportDir the folder {@link #runReport(WorkflowManager)} returned
     * @param format the output format
     * @param options the output options (the stand-in reads none)
     * @return the rendered report
     * @throws EngineException if the document does not exist or is invalid
     */
    public static byte[] renderReport(final WorkflowManager wfm, final File reportDir, final RptOutputFormat format,
        final RptOutputOptions options) throws EngineException {
        final Properties doc = new Properties();
        try (InputStream in = new FileInputStream(new File(reportDir, DOCUMENT))) {
            doc.loadFromXML(in);
        } catch (IOException ex) {
            throw new EngineException("No valid report document in " + reportDir, ex);
        }
        final String title = doc.getProperty("title", "");
        final Map<String, String> data = new LinkedHashMap<>();
        for (int i = 0; doc.containsKey("dataset." + i + ".name"); i++) {
            data.put(doc.getProperty("dataset." + i + ".name"), doc.getProperty("dataset." + i + ".value"));
        }
        try {
            switch (format) {
                case HTML:
                    return html(title, data);
                case PDF:
                    return pdf(title, data);
                default:
                    return ooxml(format, title, data);
            }
        } catch (IOException ex) {
            throw new EngineException("Rendering the report failed", ex);
        }
    }

    private static String xml(final String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] html(final String title, final Map<String, String> data) {
        final StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>")
            .append(xml(title)).append("</title></head><body><h1>").append(xml(title))
            .append("</h1><table><tr><th>Data set</th><th>Value</th></tr>");
        data.forEach((k, v) -> b.append("<tr><td>").append(xml(k)).append("</td><td>").append(xml(v))
            .append("</td></tr>"));
        return b.append("</table></body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** One page of Helvetica text lines. */
    private static byte[] pdf(final String title, final Map<String, String> data) {
        final List<String> lines = new ArrayList<>();
        lines.add(title);
        data.forEach((k, v) -> lines.add(k + ": " + v));
        final StringBuilder text = new StringBuilder("BT /F1 12 Tf 14 TL 50 800 Td\n");
        for (String l : lines) {
            text.append('(').append(l.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(")
                .replace(")", "\\)")).append(") Tj T*\n");
        }
        text.append("ET");
        final String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> "
                + "/Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        final StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        final StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        final int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The smallest Office Open XML package of the format holding the data as text. */
    private static byte[] ooxml(final RptOutputFormat format, final String title, final Map<String, String> data)
        throws IOException {
        final List<String> lines = new ArrayList<>();
        lines.add(title);
        data.forEach((k, v) -> lines.add(k + ": " + v));
        final String ns = "http://schemas.openxmlformats.org/";
        final String rel = ns + "officeDocument/2006/relationships";
        final Map<String, String> parts = new LinkedHashMap<>();
        final StringBuilder body = new StringBuilder();
        final String main;
        final String type;
        switch (format) {
            case DOCX:
                main = "word/document.xml";
                type = "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml";
                lines.forEach(l -> body.append("<w:p><w:r><w:t>").append(xml(l)).append("</w:t></w:r></w:p>"));
                parts.put(main, "<w:document xmlns:w=\"" + ns + "wordprocessingml/2006/main\"><w:body>" + body
                    + "</w:body></w:document>");
                break;
            case XLSX:
                main = "xl/workbook.xml";
                type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml";
                for (int i = 0; i < lines.size(); i++) {
                    body.append("<row r=\"").append(i + 1).append("\"><c r=\"A").append(i + 1)
                        .append("\" t=\"inlineStr\"><is><t>").append(xml(lines.get(i))).append("</t></is></c></row>");
                }
                parts.put(main, "<workbook xmlns=\"" + ns + "spreadsheetml/2006/main\" xmlns:r=\"" + rel
                    + "\"><sheets><sheet name=\"Report\" sheetId=\"1\" r:id=\"rId1\"/></sheets></workbook>");
                parts.put("xl/_rels/workbook.xml.rels", rels(rel + "/worksheet", "worksheets/sheet1.xml"));
                parts.put("xl/worksheets/sheet1.xml", "<worksheet xmlns=\"" + ns + "spreadsheetml/2006/main\">"
                    + "<sheetData>" + body + "</sheetData></worksheet>");
                break;
            default:
                main = "ppt/presentation.xml";
                type = "application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml";
                lines.forEach(l -> body.append("<a:p><a:r><a:t>").append(xml(l)).append("</a:t></a:r></a:p>"));
                parts.put(main, "<p:presentation xmlns:p=\"" + ns + "presentationml/2006/main\" xmlns:r=\"" + rel
                    + "\"><p:sldIdLst><p:sldId id=\"256\" r:id=\"rId1\"/></p:sldIdLst></p:presentation>");
                parts.put("ppt/_rels/presentation.xml.rels", rels(rel + "/slide", "slides/slide1.xml"));
                parts.put("ppt/slides/slide1.xml", "<p:sld xmlns:p=\"" + ns + "presentationml/2006/main\" xmlns:a=\""
                    + ns + "drawingml/2006/main\"><p:cSld><p:spTree><p:sp><p:txBody><a:bodyPr/>" + body
                    + "</p:txBody></p:sp></p:spTree></p:cSld></p:sld>");
        }
        parts.put("_rels/.rels", rels(rel + "/officeDocument", main));
        parts.put("[Content_Types].xml", "<Types xmlns=\"" + ns + "package/2006/content-types\">"
            + "<Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/>"
            + "<Default Extension=\"xml\" ContentType=\"application/xml\"/><Override PartName=\"/" + main
            + "\" ContentType=\"" + type + "\"/></Types>");
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> p : parts.entrySet()) {
                zip.putNextEntry(new ZipEntry(p.getKey()));
                zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" + p.getValue())
                    .getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String rels(final String type, final String target) {
        return "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
            + "<Relationship Id=\"rId1\" Type=\"" + type + "\" Target=\"" + target + "\"/></Relationships>";
    }
}
