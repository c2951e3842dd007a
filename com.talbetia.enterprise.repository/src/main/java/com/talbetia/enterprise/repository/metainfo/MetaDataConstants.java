/*
 * String constants for the meta info XML: the tag and attribute names, the form values, the labels
 * of the default entries, and the file name shared by the reader and the default-file writer.
 */
package com.talbetia.enterprise.repository.metainfo;

/**
 * Constants used in the meta info file.
 */
public class MetaDataConstants {
    
    public static final String ELEMENT = "element";
    
    public static final String FORM = "form";
    
    public static final String NAME = "name";
    
    public static final String READ_ONLY = "read-only";
    
    /* Forms of the elements. */
    public static final String TEXT = "text";
    
    public static final String DATE = "date";
    
    public static final String MULTILINE = "multiline";
    
    public static final String COMMENTS_VALUE = "Comments";
    
    public static final String AUTHOR_VALUE = "Author";
    
    public static final String CREATION_DATE_VALUE = "Creation Date";
    
    public static final String METAINFO_FILE = "workflowset.meta";

}
