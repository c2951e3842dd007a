/*
 * Details holds descriptive metadata for an item and is filled only from JSON through the Jackson
 * creators. The JSON "name" becomes the title, and in Link the JSON "text" becomes the title. The
 * author sits one level deeper, in a "workflowMeta" object, and getAuthor unwraps it. Tag and link
 * lists are stored and returned as received, without copying.
 */
package com.talbetia.enterprise.server.rest.api.v4.repository.ent;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Optional;

public class Details {
    private final String m_version;
    private final String m_createdBy;
    private final String m_title;
    private final List<String> m_tags;
    private final List<Link> m_links;
    private final WorkflowMeta m_workflowMeta;

    /**
     * The JSON property is "name", not "title". Any of these values stays null when Jackson gets
     * no value for it.
     */
    @JsonCreator
    Details(@JsonProperty("version") final String version, @JsonProperty("createdBy") final String createdBy,
        @JsonProperty("name") final String title, @JsonProperty("tags") final List<String> tags,
        @JsonProperty("links") final List<Link> links, @JsonProperty("workflowMeta") final WorkflowMeta meta) {
        m_version = version;
        m_createdBy = createdBy;
        m_title = title;
        m_tags = tags;
        m_links = links;
        m_workflowMeta = meta;
    }

    /**
     * @return the version
     */
    public String getVersion() {
        return m_version;
    }

    /**
     * @return the createdBy
     */
    public String getCreatedBy() {
        return m_createdBy;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return m_title;
    }

    /**
     * @return the tags
     */
    public List<String> getTags() {
        return m_tags;
    }

    /**
     * @return the links
     */
    public List<Link> getLinks() {
        return m_links;
    }

    /**
     * The author is empty in two cases: when workflowMeta is null, or when it holds a null author.
     * For example, {"workflowMeta":{"author":"x"}} gives Optional.of("x"), while
     * {"workflowMeta":{}} gives empty.
     */
    public Optional<String> getAuthor() {
        return m_workflowMeta == null ? Optional.empty() : Optional.ofNullable(m_workflowMeta.getAuthor());
    }

    /**
     * A link maps JSON {"url":..,"text":..} so that the text is exposed as the title.
     */
    public static class Link {

        private String m_url;
        private String m_title;

        @JsonCreator
        Link(@JsonProperty("url") final String url, @JsonProperty("text") final String title) {
            m_url = url;
            m_title = title;
        }

        /**
         * @return the url
         */
        public String getUrl() {
            return m_url;
        }

        /**
         * @return the title
         */
        public String getTitle() {
            return m_title;
        }

    }

    /**
     * This type is package-private and exists only to read the nested author that getAuthor
     * exposes.
     */
    static class WorkflowMeta {
        private String m_author;

        /**
         * @param author the author of this workflow
         */
        @JsonCreator
        WorkflowMeta(@JsonProperty("author") final String author) {
            m_author = author;
        }

        /**
         * @return the author
         */
        public String getAuthor() {
            return m_author;
        }
    }

}
