package com.talbetia.enterprise.client.filesystem;

import java.io.InputStream;
import java.util.List;

public abstract class AKnimeDownloadStream extends InputStream {
    
    /** 
     * Returns <code>true</code> if the data are already packaged for download.
     * Otherwise this method may return <code>false</code> even when the source is available, 
     * as the stream might require a conversion.  
     * In that case reading to that stream may be blocked until the transformation is done. 
     */
    public abstract boolean readyForDownload();
    
    /**
     * The length of the stream, or <code>-1</code> if the source of the stream is not 
     * available anymore or if a converting is needed, see. {@link #readyForDownload()}.
     */
    public abstract long length();
    
    /**
     * Messages collected for this download. An implementation may return an empty list, as
     * FileDownloadStream always does.
     */
    public abstract List<String> getMessages();
}
