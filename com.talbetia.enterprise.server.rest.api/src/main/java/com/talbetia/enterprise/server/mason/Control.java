package com.talbetia.enterprise.server.mason;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talbetia.enterprise.server.rest.ContextRootRewriter;

import io.swagger.v3.oas.annotations.media.Schema;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.annotation.NonNull;

/**
 * A representation of a mason control.
 * 
 */
@Schema(description="A hypermedia element associated with this resource.")
public final class Control {

    /**
     * The encoding of the request body that is built from the control's template.
     */
    public enum Encoding {
        /** No encoding **/
        None,
        /** Json content type **/
        Json,
        /** JSON with base64 encoded file attachments **/
        JsonPlusFiles,

        /**
         * Anything but JSON. Must be accompanied by the media type.
         **/
        Raw
    }

    /**
     * Relation of the control. See {@link Relation}.
     */
    private Relation m_relation;

    /** Target of the control. Either a URI or a URI template. */
    private final String m_href;

    /** Optional human-readable title. */
    private String m_title;

    /** Optional HTTP method; GET will be assumed if not provided. */
    private String m_method;

    /** true, if href is a URI template, false otherwise. */
    private boolean m_isHrefTemplate;

    /**
     * Optional template for the target resource that can be used for posting to the resource.
     */
    private Object m_template;

    /** Optional encoding used when constructing a template for the target resource. */
    private Encoding m_encoding;

    /**
     * A list of response media types supported by the target resource.
     */
    private List<String> m_output;

    /**
     * Accepted media-types for content-type "raw".
     */
    private List<String> m_acceptedContentTypes;

    /**
     * Jackson builds the control from "href" alone; every other property arrives afterwards
     * through the annotated setters below, and the relation is set by the owning MasonObject from
     * the map key.
     */
    @JsonCreator
    Control(@JsonProperty("href") final String href) {
        m_href = href;
    }

    /**
     * Leaves href null. All other fields keep their defaults: no method, no encoding and a false
     * template flag.
     */
    Control() {
        m_href = null;
    }

    Control(final ControlBuilder builder) {
        m_href = builder.m_href;
        m_relation = builder.m_relation;
        m_title = builder.m_title;
        m_method = builder.m_method;
        m_isHrefTemplate = builder.m_isHrefTemplate;
        m_template = builder.m_template;
        m_encoding = builder.m_encoding;
        // The builder's accepted types are kept only for Raw encoding. With any other encoding the
        // accept list set on the builder is dropped and the getter returns null.
        if (m_encoding == Encoding.Raw) {
            m_acceptedContentTypes =
                builder.m_acceptedContentTypes != null ? Collections.unmodifiableList(builder.m_acceptedContentTypes)
                    : null;
        }
        // The unmodifiable wrapper is a read-only view over the builder's list, not a copy.
        m_output = builder.m_output != null ? Collections.unmodifiableList(builder.m_output) : null;
        // The builder is reset only after every field has been copied. It keeps its relation, href
        // and template flag, so it can build another control to the same target, starting again
        // from GET and empty options.
        builder.reset();
    }

    /** @return this control's relation. */
    @JsonIgnore
    public Relation getRelation() {
        return m_relation;
    }

    /** @return the control's href. */
    @JsonProperty("href")
    public String getHref() {
        return m_href;
    }

    /** @return the control's optional title; may be null. */
    @JsonProperty("title")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String getTitle() {
        return m_title;
    }

    /** @return the control's http method; null may be interpreted as GET. */
    @JsonProperty("method")
    public String getMethod() {
        return m_method;
    }

    /** @return true, if href is a URI template, false otherwise. */
    @JsonProperty("isHrefTemplate")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public boolean isHrefTemplate() {
        return m_isHrefTemplate;
    }

    /** @return the control's optional template; may be null. */
    @JsonProperty("template")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Object getTemplate() {
        return m_template;
    }

    /** @return the control's optional encoding; may be null. */
    @JsonProperty("encoding")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Encoding getEncoding() {
        return m_encoding;
    }

    /** @return the control's optional accepted types for encoding raw; may be null. */
    @JsonProperty("accept")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<String> getAcceptedContentTypes() {
        return m_acceptedContentTypes;
    }

    /** @return the control's optional response content-types; may be null. */
    @JsonProperty("output")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<String> getOutputTypes() {
        return m_output;
    }

    // ----- Setters ------

    /**
     * @param relation the relation to set
     */
    void setRelation(final Relation relation) {
        m_relation = relation;
    }

    /**
     * Maps the deprecated "type" property onto the current model. "application/json" becomes Json
     * encoding. Any other non-empty type becomes Raw with that type as the only accepted type. A
     * null or empty type leaves the encoding unchanged.
     */
    @JsonProperty("type")
    @Deprecated
    void setMediaType(final String type) {
        if (!StringUtils.isEmpty(type)) {
            if ("application/json".equals(type)) {
                m_encoding = Encoding.Json;
            } else {
                m_encoding = Encoding.Raw;
                m_acceptedContentTypes = Collections.singletonList(type);
            }
        }
    }

    @JsonProperty("encoding")
    void setEncoding(final Encoding encoding) {
        m_encoding = encoding;
    }

    @JsonProperty("accept")
    void setAcceptedContentTypes(final List<String> acceptedContentTypes) {
        m_acceptedContentTypes = Collections.unmodifiableList(acceptedContentTypes);
    }

    @JsonProperty("output")
    void setOutput(final List<String> output) {
        m_output = Collections.unmodifiableList(output);
    }

    @JsonProperty("title")
    void setTitle(final String title) {
        m_title = title;
    }

    @JsonProperty("method")
    void setMethod(final String method) {
        m_method = method;
    }

    @JsonProperty("isHrefTemplate")
    void setIsHrefTemplate(final boolean b) {
        m_isHrefTemplate = b;
    }

    @JsonProperty("template")
    void setTemplate(final Object template) {
        m_template = template;
    }

    @Override
    public @NonNull String toString() {
        // For example "self => POST /jobs". A control read from JSON without a method prints
        // "null" in place of the method.
        return m_relation + " => " + m_method + " " + m_href;
    }

    /**
     * Provides a means to build a control.
     *
     * @param relation this relation's control.
     * @param href
     * @return a control builder.
     */
    public static ControlBuilder builder(final Relation relation, final URI href) {
        // The URI is normalized before the context-root check, so "." and ".." segments are
        // resolved, e.g. "/a/./b/../c" becomes "/a/c". Controls made this way are never marked as
        // templates.
        return new ControlBuilder(relation, ContextRootRewriter.getInstance().checkContextRoot(href.normalize().toString()), false);
    }

    /**
     * Matches runs of slashes that do not directly follow a colon, used to collapse duplicate slashes in href
     * templates.
     */
    private static final Pattern HREF_PATTERN = Pattern.compile("(?<!:)/+");

    /**
     * Provides a means to build a control.
     *
     * @param relation this relation's control.
     * @param hrefTemplate
     * @return a control builder.
     */
    public static ControlBuilder builder(final Relation relation, final String hrefTemplate) {
        return new ControlBuilder(relation, ContextRootRewriter.getInstance().checkContextRoot(HREF_PATTERN.matcher(hrefTemplate).replaceAll("/")), true);
    }

    /**
     * A builder to create a control.
     *
     */
    public static class ControlBuilder {
        /**
         * The relation, href and template flag are final and survive reset(). Every control built
         * from one builder shares them.
         */
        private final Relation m_relation;

        private final String m_href;

        private String m_title;

        /**
         * GET is the default here and is restored by reset(). It is not a fallback in Control
         * itself.
         */
        private String m_method = "GET";

        private Object m_template;

        private Encoding m_encoding;

        private List<String> m_acceptedContentTypes;

        private List<String> m_output;

        private final boolean m_isHrefTemplate;

        ControlBuilder(final Relation relation, final String href, final boolean isTemplate) {
            m_relation = relation;
            m_href = href;
            m_isHrefTemplate = isTemplate;
        }

        /**
         * Sets the control's title.
         *
         * @param title the title to set
         * @return the builder object
         */
        public ControlBuilder title(final String title) {
            m_title = title;
            return this;
        }

        /**
         * Sets the control's HTTP method. Default is GET.
         *
         * @param method the method to set
         * @return the builder object
         */
        public ControlBuilder method(final String method) {
            m_method = method;
            return this;
        }

        /**
         * Set the control's optional template.
         *
         * @param template the template to set
         * @return the builder object
         */
        public ControlBuilder template(final Object template) {
            m_template = template;
            return this;
        }

        /**
         * Sets the template encoding.
         *
         * @param encoding the encoding to set
         * @return the builder object
         */
        public ControlBuilder encoding(final Encoding encoding) {
            m_encoding = encoding;
            return this;
        }

        /**
         * Sets the accepted content-types for encoding raw.
         *
         * @param mediaTypes Accepted encoding for the request content. Wildcards are not allowed.
         * @return the builder object
         */
        public ControlBuilder accept(final String... mediaTypes) {
            // Arrays.asList gives a fixed-size list backed by the varargs array. build() keeps it
            // only when the encoding is Raw.
            m_acceptedContentTypes = Arrays.asList(mediaTypes);
            return this;
        }

        /**
         * Sets the response content-types.
         *
         * @param mediaTypes list of media-types of the response.
         * @return the builder object
         */
        public ControlBuilder output(final String... mediaTypes) {
            m_output = Arrays.asList(mediaTypes);
            return this;
        }


        /**
         * Clears only the per-control options. The target fields stay, so the next build() starts
         * from GET with no title, template, encoding or media types.
         */
        void reset() {
            m_title = null;
            m_method = "GET";
            m_template = null;
            m_output = null;
            m_acceptedContentTypes = null;
            m_encoding = null;
        }

        /**
         * Builds the control.
         *
         * @return the control
         */
        public @NonNull Control build() {
            // Each call copies the current state and then resets this builder. Calling build()
            // twice in a row gives a second control with default options.
            return new Control(this);
        }
    }

}
