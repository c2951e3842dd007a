/*
 * Stand-in for the desktop analytics platform's class of the same name
 * (org.knime.core.node.workflow.WorkflowPersistor): only the members this project calls, and the plain folder
 * format of this stand-in engine (README, "Workflow folder format").
 */
package org.knime.core.node.workflow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Reads and writes workflow folders: <code>workflow.knime</code> (name, nodes in their order, variables,
 * credentials), and per node a folder with <code>node.xml</code> (name, model class, state, value) and
 * <code>settings.xml</code> (the node's settings as a {@link Properties} XML file).
 */
public final class WorkflowPersistor {

    /** The file that makes a folder a workflow. */
    public static final String WORKFLOW_FILE = "workflow.knime";

    /** The file that describes a node in its folder. */
    public static final String NODE_FILE = "node.xml";

    /** The file with a node's settings in its folder. */
    public static final String SETTINGS_FILE = "settings.xml";

    private WorkflowPersistor() {
    }

    /** An entry of a load result. */
    public static final class LoadResultEntry {
        /** How bad an entry is. */
        public enum LoadResultEntryType {
            /** fine */
            Ok,
            /** a warning */
            Warning,
            /** an error */
            Error
        }

        private LoadResultEntry() {
        }
    }

    /** The loaded workflow and what went wrong while loading it. */
    public static final class WorkflowLoadResult {

        private final WorkflowManager m_wfm;

        private final List<String> m_errors = new ArrayList<>();

        WorkflowLoadResult(final WorkflowManager wfm) {
            m_wfm = wfm;
        }

        void addError(final String error) {
            m_errors.add(error);
        }

        /** @return the loaded workflow, possibly partly loaded */
        public WorkflowManager getWorkflowManager() {
            return m_wfm;
        }

        /** @return whether errors occurred */
        public boolean hasErrors() {
            return !m_errors.isEmpty();
        }

        /**
         * @param indent put before each line
         * @param level the least severity to show
         * @return the entries of that severity or worse, one a line
         */
        public String getFilteredError(final String indent, final LoadResultEntry.LoadResultEntryType level) {
            final StringBuilder b = new StringBuilder();
            // the load keeps only errors, the worst severity
            for (String e : m_errors) {
                b.append(b.length() == 0 ? "" : "\n").append(indent).append(e);
            }
            return b.toString();
        }
    }

    static Element readXml(final File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            final DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return f.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (SAXException | ParserConfigurationException ex) {
            throw new IOException("Invalid " + file.getName() + " (" + file.getParent() + "): " + ex.getMessage(), ex);
        }
    }

    static Document newDocument() throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException ex) {
            throw new IOException(ex);
        }
    }

    static void writeXml(final Document doc, final File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            final javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.transform(new DOMSource(doc), new StreamResult(out));
        } catch (TransformerException ex) {
            throw new IOException(ex);
        }
    }

    static Properties readSettings(final File nodeDir) throws IOException {
        final Properties p = new Properties();
        final File f = new File(nodeDir, SETTINGS_FILE);
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.loadFromXML(in);
            }
        }
        return p;
    }

    static void writeSettings(final Properties settings, final File nodeDir) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(nodeDir, SETTINGS_FILE))) {
            settings.storeToXML(out, null);
        }
    }
}
