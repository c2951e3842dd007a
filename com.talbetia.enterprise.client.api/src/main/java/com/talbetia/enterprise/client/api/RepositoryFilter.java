package com.talbetia.enterprise.client.api;

import com.talbetia.enterprise.client.api.serveritem.ServerItemType;
import com.talbetia.enterprise.utility.KnimeServerConstants;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.knime.core.util.Version;

/**
 * Provides the ability to filter the results of a repository listing, i.e. to include only certain types of files in a listing.
 * 
 */
public class RepositoryFilter implements Externalizable {
    /**
     * Still part of the class descriptor check, even though writeExternal and readExternal decide
     * the field layout.
     */
    private static final long serialVersionUID = 1L;
    
    private List<ServerItemType> m_typeList;
    private boolean m_includeOnlyReportFlows;
    private boolean m_includeOnlyWebPortalFlows;
    
    /**
     * Never written to the stream. A deserialized filter gets its version from the no-argument
     * constructor that Externalizable requires, so after reading it is always 3.8.
     */
    private final transient Version m_serverVersion;               

    
    /**
     * Used only to trim the legacy list in writeExternal for servers before 3.8. The 3.7 list is
     * the 3.4 list plus the system item types.
     */
    private static final List<ServerItemType> TYPES_SUPPORTED_BY_37 = new ArrayList<>();
    private static final List<ServerItemType> TYPES_SUPPORTED_BY_34 = new ArrayList<>();
    
    static {
        TYPES_SUPPORTED_BY_34.add(ServerItemType.Data);
        TYPES_SUPPORTED_BY_34.add(ServerItemType.ExecFlow);
        TYPES_SUPPORTED_BY_34.add(ServerItemType.ScheduledExecFlow);
        TYPES_SUPPORTED_BY_34.add(ServerItemType.Workflow);
        TYPES_SUPPORTED_BY_34.add(ServerItemType.WorkflowGroup);
        TYPES_SUPPORTED_BY_34.add(ServerItemType.WorkflowTemplate);
        // The 3.4 list must be complete before this copy, so its entries have to be added first.
        TYPES_SUPPORTED_BY_37.addAll(TYPES_SUPPORTED_BY_34);        
        TYPES_SUPPORTED_BY_37.add(ServerItemType.SystemFlow);
        TYPES_SUPPORTED_BY_37.add(ServerItemType.SystemFolder);         
    }
    
    
    
    /**
     * A filter that includes everything.
     * @param serverVersion used to determine what to allow in the filter
     * @return an all-include filter
     */
    public static RepositoryFilter getAllFilter(final Version serverVersion) {
        RepositoryFilter filter = new RepositoryFilter(serverVersion);
        // Includes every ServerItemType constant, even ones an older server does not know;
        // writeExternal drops those for servers before 3.8.
        filter.setTypeList(ServerItemType.values());
        return filter;
    }
    
    
    /**
     * Creates a filter with no types included, meaning any query will return empty results. 
     * Default settings use server version 3.8.
     */
    public RepositoryFilter() {
        this(KnimeServerConstants.VERSION_38);
    }    
    
    /**
     * Creates a filter with no types included, meaning any query will return empty results. 
     * @param serverVersion used to determine what to allow in the filter
     */
    public RepositoryFilter(final Version serverVersion) {
        m_serverVersion = serverVersion;
        // An immutable list works here because setters replace the field and never modify it;
        // readExternal adds only to a new ArrayList it creates itself.
        m_typeList = Collections.emptyList();  
    }
             
    /**
     * Sets the item types to be retrieved as a list of items.
     * @param types the new type list
     */
    public void setTypeList(final ServerItemType ... types) {
        // Arrays.asList is backed by the array; the List overload copies it, so later changes to
        // the array do not reach the filter.
        setTypeList(Arrays.asList(types));
    }
    
    /**
     * Sets the item types to be retrieved.
     * @param types the new type list
     */
    public void setTypeList(final List<ServerItemType> types) {
        // Null entries are rejected; an empty list is accepted and makes the filter include
        // nothing.
        if (types.contains(null)) {
        throw new IllegalArgumentException("Null argument in list not allowed");
        }        
        
        // Stored as a copy, so later changes to the caller's list do not affect the filter.
        m_typeList = new ArrayList<>(types);
    }

    /**
     * Whether the filter excludes anything that is not a report flow.
     * @return whether only report flows are included
     */
    public final boolean isIncludeOnlyReportFlows() {
        return m_includeOnlyReportFlows;
    }
    /**
     * Sets if the filter should exclude anything that is not a report flow.
     * @param value whether to only report flows are included
     */
    public void setIncludeOnlyReportFlows(final boolean value) {
        m_includeOnlyReportFlows = value;
    }

    /**
     * Whether the filter excludes anything that is not a web portal flow.
     * @return whether to only web portal flows are included
     */
    public final boolean isIncludeOnlyWebPortalFlows() {
        return m_includeOnlyWebPortalFlows;
    }
    /**
     * Sets if the filter should exclude anything that is not a web portal flow.
     * @param value whether to only web portal flows are included
     */
    public void setIncludeOnlyWebPortalFlows(final boolean value) {
        m_includeOnlyWebPortalFlows = value;
    }
    
    
    /**
     * Creates an unmodifiable view of the included types, as per the last set call.
     * @return a list of included types
     */
    public final List<ServerItemType> getTypeList() {
        // Wraps the current list; because setters replace the field, a view taken before a later
        // set keeps showing the old types.
        return Collections.unmodifiableList(m_typeList);
    }
    /**
     * Checks if the given type is included in the filter
     * @param type the type to check for 
     * @return whether it is included
     */
    public final boolean include(final ServerItemType type) {
        return m_typeList.contains(type);
    }
    
    
    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        // Layout tag: legacy list object, two flags, then the type count and the type names.
        // readExternal depends on this order.
        out.writeInt(20131104); // version number        
                        
        // older servers receive only the types they know in the legacy list field
        if (m_serverVersion.isSameOrNewer(KnimeServerConstants.VERSION_38)) {
            // From 3.8 on only the name list at the end carries the types; null keeps the legacy
            // slot so the layout does not change.
            out.writeObject(null);
        } else if (m_serverVersion.isSameOrNewer(KnimeServerConstants.VERSION_37)){
            // Example: a filter with Data and SystemFlow keeps both for a 3.7 server, but only
            // Data for a 3.4 server.
            List<ServerItemType> typeList = new ArrayList<>(m_typeList);
            typeList.retainAll(TYPES_SUPPORTED_BY_37);
            out.writeObject(typeList);                   
        } else {
            List<ServerItemType> typeList = new ArrayList<>(m_typeList);
            typeList.retainAll(TYPES_SUPPORTED_BY_34);
            out.writeObject(typeList);         
        }
        
        out.writeBoolean(m_includeOnlyReportFlows);
        out.writeBoolean(m_includeOnlyWebPortalFlows);
        // Names rather than ordinals, so the reader can skip constants it does not know.
        out.writeInt(m_typeList.size());
        for (ServerItemType t : m_typeList) {
            out.writeUTF(t.name());
        }        
    }
    
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        int version = in.readInt();
        // Older streams are refused; from 20120329 up to 20131104 the list object itself carries
        // the types and no names follow.
        if (version < 20120329) {
            throw new IOException("Unsupported version " + version);
        }
        if (version >= 20131104) {            
            // Read only to move past it; the types come from the name list below.
            in.readObject(); // deprecated type list
            m_typeList = new ArrayList<>();
        } else {            
            @SuppressWarnings("unchecked")
            List<ServerItemType> oldList = (List<ServerItemType>)in.readObject();
            m_typeList = oldList;            
        }
        m_includeOnlyReportFlows = in.readBoolean();
        m_includeOnlyWebPortalFlows = in.readBoolean();
        if (version >= 20131104) {
            final int typeCount = in.readInt();
            for (int i = 0; i < typeCount; i++) {
                String name = in.readUTF();
                // Unknown names are dropped, so extra types from a newer peer shrink the list
                // instead of failing the read.
                try {
                    m_typeList.add(ServerItemType.valueOf(name));
                } catch (IllegalArgumentException e) {
                    // ignore invalid types
                }
            }
        } 
    }
                
    
    /**
     * A static filter that includes all types supported by server version 3.7 and cannot be modified.
     */
    @Deprecated
    private static final class AllIncludeFilter extends RepositoryFilter {        
        
        private static final long serialVersionUID = -8501014743986923206L;
        
        /**
         * Created once; readResolve hands back this same object for every deserialized copy.
         */
        static final AllIncludeFilter INSTANCE = new AllIncludeFilter();
        
        /**
         * Creates the filter with all types supported by server version 3.7.
         */
        public AllIncludeFilter() {               
            // Calls the base setters directly because this class overrides them to throw.
            super.setTypeList(RepositoryFilter.TYPES_SUPPORTED_BY_37);                       
            super.setIncludeOnlyReportFlows(false);
        }                  
                
        /**
         * Nothing is written, so the stream carries only the class, and readResolve supplies the
         * contents.
         */
        @Override
        public void writeExternal(final ObjectOutput out) throws IOException {
            // no implementation necessary as the singleton instance is replaced with the local static constant
            // when deserialized, i.e. there are no additional fields
        }
        
        @Override
        public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
            // no implementation necessary as the singleton instance is replaced with the local static constant
            // when deserialized, i.e. there are no additional fields
        }
    
        /**
         * Replaces each deserialized instance with INSTANCE, so only one unmodifiable filter
         * exists.
         */
        private Object readResolve() throws ObjectStreamException {
            return INSTANCE;                        
        }
        
        /**
         * {@inheritDoc}
         * <p>
         * <strong>Operation not supported</strong> - this static filter cannot be modified
         * @throws UnsupportedOperationException always
         */
        @Override
        public void setIncludeOnlyReportFlows(final boolean value) {
            throw new UnsupportedOperationException("This static filter cannot be modified");
        }        
        
        /**
         * {@inheritDoc}
         * <p>
         * <strong>Operation not supported</strong> - this static filter cannot be modified
         * @throws UnsupportedOperationException always
         */
        @Override
        public void setIncludeOnlyWebPortalFlows(final boolean value) {
            throw new UnsupportedOperationException("This static filter cannot be modified");
        }        
        
        /**
         * {@inheritDoc}
         * <p>
         * <strong>Operation not supported</strong> - this static filter cannot be modified
         * @throws UnsupportedOperationException always
         */
        @Override
        public void setTypeList(final List<ServerItemType> types) {
            throw new UnsupportedOperationException("This static filter cannot be modified");
        }
        /**
         * {@inheritDoc}
         * <p>
         * <strong>Operation not supported</strong> - this static filter cannot be modified
         * @throws UnsupportedOperationException always
         */
        @Override
        public void setTypeList(final ServerItemType ... types) {
            throw new UnsupportedOperationException("This static filter cannot be modified");
        }
    }
}
