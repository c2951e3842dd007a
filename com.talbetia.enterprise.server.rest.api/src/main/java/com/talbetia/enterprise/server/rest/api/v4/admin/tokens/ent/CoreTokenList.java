/*
 * Immutable Mason response that wraps an ordered list of UsedCoreToken entries. It is built in one
 * of two ways: by repeated addToken calls followed by build(), or by Jackson from JSON carrying
 * "tokens" and "@controls". Equality and hashing use only the token list, not the inherited
 * controls or namespaces.
 */
package com.talbetia.enterprise.server.rest.api.v4.admin.tokens.ent;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talbetia.enterprise.server.mason.Control;
import com.talbetia.enterprise.server.mason.MasonObject;
import com.talbetia.enterprise.server.mason.NamespaceRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A list of {@link UsedCoreToken UsedCoreTokens}.
 */
public class CoreTokenList extends MasonObject {
    
    /**
     * Unmodifiable view; on the builder path it wraps the builder's own list, which the builder
     * then abandons in reset.
     */
    private final List<UsedCoreToken> m_tokens;
    
    /**
     * Builder.
     */
    public static class CoreTokenListBuilder extends MasonObjectBuilder<CoreTokenListBuilder, CoreTokenList> {
        
        /**
         * Package-private so the constructor can read it directly.
         */
        List<UsedCoreToken> m_tokens = new ArrayList<>();
        
        CoreTokenListBuilder(){}
        
        /**
         * @return this builder, for chaining
         */
        public CoreTokenListBuilder addToken(final UsedCoreToken token){
            // Keeps insertion order and accepts duplicates as they are, with no check.
            m_tokens.add(token);
            return this;
        }
        
        @Override
        protected void reset() {
            super.reset();
            // Replaced rather than cleared, since clear() would also empty the list that the built
            // object still views.
            m_tokens = new ArrayList<>();
        }

        @Override
        public @NonNull CoreTokenList build() {
            return new CoreTokenList(this);
        }
        
    }
    
    /**
     * get the builder
     * @return a new {@link CoreTokenListBuilder}
     */
    public static CoreTokenListBuilder builder(){
        return new CoreTokenListBuilder();
    }
    
    /**
     * Resetting after taking the list lets one builder be reused: addToken(a).build() followed by
     * addToken(b).build() yields [a] and then [b].
     */
    protected CoreTokenList(final CoreTokenListBuilder builder) {
        super(builder);
        m_tokens = Collections.unmodifiableList(builder.m_tokens);
        builder.reset();
    }
    
    /**
     * Re-create this object from the serialized JSON representation.
     *
     * @param namespaces namespaces used to seed the message
     * @param controls map of link relations to controls
     */
    @SuppressWarnings("unused")
    @JsonCreator
    private CoreTokenList(@JacksonInject final NamespaceRegistry namespaces,
        @JsonProperty("@controls") final Map<String, Control> controls,
        @JsonProperty("tokens") final List<UsedCoreToken> tokens) {
        super(namespaces, controls);
        // Collections.unmodifiableList throws NullPointerException on null, so JSON without
        // "tokens" fails here.
        m_tokens = Collections.unmodifiableList(tokens);
    }
    
    /**
     * @return the used core tokens
     */
    @JsonProperty("tokens")
    public List<UsedCoreToken> getCoreTokens(){
        return m_tokens;
    }

    @Override
    public boolean equals(@Nullable final Object o) {
        // Comparing getClass() means a subclass instance never equals a CoreTokenList.
        if(o == null || getClass() != o.getClass()) {
            return false;
        }
        return ((CoreTokenList) o).m_tokens.equals(m_tokens);
    }

    @Override
    public int hashCode() {
        return m_tokens.hashCode();
    }
    
    

}
