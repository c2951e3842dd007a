package com.talbetia.enterprise.server.mason;

import java.util.Map;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A relation used by controls in a Mason document.
 *
 */
@NonNullByDefault
public abstract class Relation {

    /**
     * The canonical self relation. Used in controls and for providing the link relation in a collection's items.
     */
    public static final Relation SELF = create(Namespace.IANA_NAMESPACE, "self");

    /**
     * The canonical up relation. Used in controls to provide a link relation to the 'parent' object.
     */
    public static final Relation UP = create(Namespace.IANA_NAMESPACE, "up");

    /**
     * The canonical edit relation. Used in controls to provide a reference to the endpoint for editing an object.
     */
    public static final Relation EDIT = create(Namespace.IANA_NAMESPACE, "edit");

    /**
     * The canonical collection.
     */
    public static final Relation COLLECTION = create(Namespace.IANA_NAMESPACE, "collection");

    /**
     * Package-private, so only the nested subclasses in this package can extend Relation.
     */
    Relation() {
        // nothing to do
    }

    /**
     * Creates a new {@link Relation} from the given namespace and relation name.
     *
     * @param namespace the namespace
     * @param relation the relation name (without the namespace prefix)
     * @return the newly created relation
     */
    public static Relation create(final Namespace namespace, final String relation) {
        return new Relation.QualifiedRelation(namespace, relation);
    }

    /**
     * Creates a new {@link Relation} from the given namespaces and relation name.
     *
     * @param namespaces the list of namespaces
     * @param relation the relation name (can include namespace prefix separated with a colon)
     * @return the newly created relation
     */
    public static Relation create(final Map<String, Namespace> namespaces, final String relation) {
        return new Relation.CurieRelation(namespaces, relation);
    }

    /**
     * @return the namespace-qualified relation
     */
    public abstract String getQualifiedRelation();

    protected abstract String getRelationName();

    @Override
    public boolean equals(final @Nullable Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Relation)) {
            return false;
        }
        // Relations compare by resolved name, so a qualified and a CURIE relation resolving to the
        // same string are equal. For example, IANA "self" and CURIE "self" both resolve to "self".
        return getQualifiedRelation().equals(((Relation)obj).getQualifiedRelation());
    }

    @Override
    public int hashCode() {
        // The hash uses only the local name, e.g. "edit" for both "ns:edit" and IANA "edit". The
        // resolved name can change when namespaces are added later, the local name cannot.
        return getRelationName().hashCode();
    }

    private static class QualifiedRelation extends Relation {

        private final Namespace m_namespace;

        private final String m_relation;

        QualifiedRelation(final Namespace namespace, final String relation) {
            m_namespace = namespace;
            m_relation = relation;
        }

        @Override
        public String getQualifiedRelation() {
            return m_namespace.getName() + m_relation;
        }

        @Override
        public String toString() {
            if (m_namespace.getPrefix().isEmpty()) {
                return m_relation;
            } else {
                return m_namespace.getPrefix() + ":" + m_relation;
            }
        }

        @Override
        protected String getRelationName() {
            return m_relation;
        }


    }

    private static class CurieRelation extends Relation {

        private final Map<String, Namespace> m_namespaces;

        private final String m_relation;

        private final String[] m_splitRelation;

        CurieRelation(final Map<String, Namespace> namespaces, final String relation) {
            m_namespaces = namespaces;
            m_relation = relation;
            // The relation is split on every colon. Only the first two parts are ever read.
            m_splitRelation = relation.split(":");
        }


        @Override
        public String getQualifiedRelation() {
            if (m_splitRelation.length == 1) {
                // no namespace prefix (shortcut)
                return m_relation;
            } else if (m_splitRelation[0].isEmpty()) {
                return m_splitRelation[1];
            }
            // A prefix missing from the map leaves the relation unresolved, prefix included.
            Namespace ns = m_namespaces.get(m_splitRelation[0]);
            if (ns != null) {
                // The first colon is used, so later colons stay in the local part. For example,
                // "ns:a:b" resolves to the namespace name followed by "a:b".
                int index = m_relation.indexOf(':');
                return ns.getName() + m_relation.substring(index + 1);
            }
            return m_relation;
        }

        @Override
        public String toString() {
            return m_relation;
        }

        @Override
        protected String getRelationName() {
            // The local name is the part that getQualifiedRelation appends to the namespace name:
            // all after the first colon, so "a:b" for "ns:a:b".
            if (m_splitRelation.length == 1) {
                return m_relation;
            } else if (m_splitRelation[0].isEmpty()) {
                return m_splitRelation[1];
            }
            return m_relation.substring(m_relation.indexOf(':') + 1);
        }
    }
}
