/*
 * Reads and writes the meta info XML of a workflow set. As a SAX handler it collects the text
 * inside each "element" tag into a buffer. When that tag closes, it turns the tag's name and form
 * attributes and the trimmed text into a MetaInfoElement and appends it to the list that
 * getElements returns. The static createDefaultFileFallback writes a new file with Author,
 * Creation Date and Comments entries in the same layout, so this handler can parse it back.
 */
package com.talbetia.enterprise.repository.metainfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Extract the meta information from the workflowset.meta file
 * 
 * 
 */
public class MetaInfoInputHandler extends DefaultHandler {

    /**
     * Used only to report failures in createDefaultFileFallback, which logs them instead of
     * throwing.
     */
    private static final Logger LOGGER = Logger.getLogger(MetaInfoInputHandler.class.getName());

    // buffer to hold the text of the current element.
    private StringBuffer m_buffer = new StringBuffer();

    // the elements read so far
    private final List<MetaInfoElement> m_elements = new ArrayList<MetaInfoElement>();

    /**
     * Name attribute of the most recently opened element tag, kept until its end tag builds the
     * MetaInfoElement; it is null when the tag has no such attribute.
     */
    private String m_currentLabel;

    /**
     * Form attribute of the same open tag, captured and used together with the label.
     */
    private String m_currentForm;

    /**
     * {@inheritDoc}
     */
    @Override
    public void characters(final char[] ch, final int start, 
            final int length) throws SAXException {
        // Every character event is appended, including the whitespace between tags, because the
        // buffer is cleared only when an element tag ends.
        m_buffer.append(ch, start, length);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void startElement(final String uri, final String localName, 
            final String name, final Attributes atts) throws SAXException {
        // This matches the qualified name, so only tags named exactly "element" begin an entry;
        // the root tag and any other tags are ignored.
        if (name.equals(MetaDataConstants.ELEMENT)) {
            m_currentLabel = atts.getValue(MetaDataConstants.NAME);
            m_currentForm = atts.getValue(MetaDataConstants.FORM);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void endElement(final String uri, final String localName, 
            final String name) throws SAXException {
        if (name.equals(MetaDataConstants.ELEMENT)) {
            // Trimming strips the indentation and line breaks gathered around the value, so "\n
            // abc\n" is stored as "abc".
            m_elements.add(new MetaInfoElement(m_currentForm, m_currentLabel, 
                    m_buffer.toString().trim()));
            // A fresh buffer makes the next element's text start empty; without it, the values
            // would run together.
            m_buffer = new StringBuffer();
        }
    }
    
    /**
     * @return The elements of the read meta file.
     */
    public List<MetaInfoElement> getElements() { 
        // The handler's own list is returned, so callers see later additions and can change it.
        return m_elements;
    }
    
    /**
     * Creates the default file and save it in <code>parent</code>.
     * @param parent The directory there the file will be saved.
     */
    public static void createDefaultFileFallback(final File parent) {
        try {
            File meta = new File(parent, MetaDataConstants.METAINFO_FILE);
            // An identity TransformerHandler takes SAX events and serializes them directly to the
            // output stream, so the file is written as the same events the reader consumes.
            SAXTransformerFactory fac = 
                (SAXTransformerFactory) TransformerFactory.newInstance();
            TransformerHandler handler = fac.newTransformerHandler();
            Transformer transformer = handler.getTransformer();
            
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            OutputStream out = new FileOutputStream(
                    meta);
            try {
                handler.setResult(new StreamResult(out));
                handler.startDocument();
                AttributesImpl atts = new AttributesImpl();
                // The count attribute is the fixed value 3, matching the three element entries
                // written below.
                atts.addAttribute(null, null, "nrOfElements", "CDATA", "3");
                handler.startElement(null, null, "KNIMEMetaInfo", atts);
            
                atts = new AttributesImpl();
                atts.addAttribute(null, null, MetaDataConstants.FORM, "CDATA", 
                        MetaDataConstants.TEXT);
                atts.addAttribute(null, null, MetaDataConstants.NAME, "CDATA",
                        MetaDataConstants.AUTHOR_VALUE);
                handler.startElement(null, null, MetaDataConstants.ELEMENT,
                        atts);
                handler.endElement(null, null, MetaDataConstants.ELEMENT);
            
                atts = new AttributesImpl();
                atts.addAttribute(null, null, MetaDataConstants.FORM, "CDATA", 
                        MetaDataConstants.DATE);
                atts.addAttribute(null, null, MetaDataConstants.NAME, "CDATA",
                        MetaDataConstants.CREATION_DATE_VALUE);
                handler.startElement(null, null, MetaDataConstants.ELEMENT,
                        atts);
            
                Calendar current = Calendar.getInstance();
                // Calendar.MONTH is zero-based
                String date = current.get(Calendar.DAY_OF_MONTH) + "/"
                + (current.get(Calendar.MONTH) + 1) + "/"
                + current.get(Calendar.YEAR);
                // Only the Creation Date entry gets text; Author and Comments are closed at once,
                // so reading the file back gives empty values for them.
                char[] dateChars = date.toCharArray();
                handler.characters(dateChars, 0, dateChars.length);
                handler.endElement(null, null, MetaDataConstants.ELEMENT);
            
                atts = new AttributesImpl();
                atts.addAttribute(null, null, MetaDataConstants.FORM, "CDATA", 
                        MetaDataConstants.MULTILINE);
                atts.addAttribute(null, null, MetaDataConstants.NAME, "CDATA",
                        MetaDataConstants.COMMENTS_VALUE);
                handler.startElement(null, null, MetaDataConstants.ELEMENT,
                        atts);
                handler.endElement(null, null, MetaDataConstants.ELEMENT);
                handler.endElement(null, null, "KNIMEMetaInfo");
                handler.endDocument();
            } finally {
                // The stream is closed even if writing fails, and the exception still reaches the
                // outer catch.
                out.close();
            }
        } catch (Exception e) {
            // Any failure, such as a parent directory that cannot be written, is only logged, so
            // the caller is given no signal.
            LOGGER.log(Level.SEVERE,
                    "Error while trying to create default meta info file in " 
                    + parent.getName(), e);
        }
    }
}
