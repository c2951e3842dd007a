/*
 * Checks equality and hashing of Relation for three ways of naming one: a namespace object plus a
 * local name, a prefixed string resolved through a prefix map, and strings with an empty prefix or
 * no colon. The mixed tests expect a prefixed string to equal the qualified relation once the map
 * holds that namespace under its own prefix. Its hash code must match too, even when the map gains
 * the entry only after the relation was hashed.
 */
package com.talbetia.enterprise.server.mason;

import com.talbetia.enterprise.server.rest.api.KnimeRelations;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.hamcrest.core.Is;
import org.junit.Assert;
import org.junit.Test;

public class RelationTest {

    @Test
    public void testEqualsQualified() throws Exception {
        Relation rel1 = Relation.create(KnimeRelations.KNIME_SERVER_NAMESPACE, "test");
        Relation rel2 = Relation.create(KnimeRelations.KNIME_SERVER_NAMESPACE, "test");

        Assert.assertThat("Same object is not equal", rel1, Is.is(rel1));
        Assert.assertThat("Qualified relations are not equal", rel1, Is.is(rel2));
    }

    @Test
    public void testEqualsCurie() throws Exception {
        // With an empty map the prefix cannot be resolved; the test only requires that two
        // relations built the same way are equal.
        Relation rel1 = Relation.create(Collections.EMPTY_MAP, "prefix:test");
        Relation rel2 = Relation.create(Collections.EMPTY_MAP, "prefix:test");

        Assert.assertThat("Curie relations are not equal", rel1, Is.is(rel2));

        // An empty prefix before the colon.
        rel1 = Relation.create(Collections.EMPTY_MAP, ":self");
        rel2 = Relation.create(Collections.EMPTY_MAP, ":self");

        Assert.assertThat("Default namespace relations are not equal", rel1, Is.is(rel2));

        // A name with no colon at all.
        rel1 = Relation.create(Collections.EMPTY_MAP, "fully-qualified-test");
        rel2 = Relation.create(Collections.EMPTY_MAP, "fully-qualified-test");

        Assert.assertThat("Fully qualified non-namespace relations are not equal", rel1, Is.is(rel2));
    }

    @Test
    public void testEqualsMixed() throws Exception {
        Relation qualified = Relation.create(KnimeRelations.KNIME_SERVER_NAMESPACE, "test");
        Map<String, Namespace> nsMap = new HashMap<String, Namespace>();

        // The map is keyed by the namespace's own prefix, so the prefix in the string built below
        // finds this entry.
        nsMap.put(KnimeRelations.KNIME_SERVER_NAMESPACE.getPrefix(), KnimeRelations.KNIME_SERVER_NAMESPACE);

        Relation curie = Relation.create(nsMap,
                KnimeRelations.KNIME_SERVER_NAMESPACE.getPrefix() + ":" + "test");

        Assert.assertThat("Curie and qualified relation are not equal", qualified, Is.is(curie));
    }

    @Test
    public void testHashCodeMixed() throws Exception {
        // The local name itself contains a colon, so the string below has two colons; equality
        // then needs only the first colon to separate the prefix, leaving "a:b" as the local name.
        Relation qualified = Relation.create(KnimeRelations.KNIME_SERVER_NAMESPACE, "a:b");
        Map<String, Namespace> nsMap = new HashMap<String, Namespace>();
        Relation curie = Relation.create(nsMap, KnimeRelations.KNIME_SERVER_NAMESPACE.getPrefix() + ":a:b");
        // The set stores the curie's hash code now, while the map is still empty.
        Set<Relation> relations = new HashSet<>(Collections.singleton(curie));

        // The namespace becomes known only after the relation was hashed, as when a Mason document
        // is read: its namespaces are set after its controls.
        nsMap.put(KnimeRelations.KNIME_SERVER_NAMESPACE.getPrefix(), KnimeRelations.KNIME_SERVER_NAMESPACE);

        Assert.assertThat("Curie and qualified relation are not equal", qualified, Is.is(curie));
        Assert.assertThat("Equal relations have different hash codes", qualified.hashCode(), Is.is(curie.hashCode()));
        // The set looks up the bucket by the qualified relation's hash code, so this passes only
        // if the curie's hash code at insertion already matched it.
        Assert.assertTrue("Qualified relation not found in set of curie relations", relations.contains(qualified));
    }
}
