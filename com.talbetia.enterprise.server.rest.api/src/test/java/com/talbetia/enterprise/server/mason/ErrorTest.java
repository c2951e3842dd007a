/*
 * Checks that an Error built with an id, a main message, extra messages and an optional code is
 * attached to a SimpleMasonObject by its builder, and that it survives a Jackson write and read.
 * The round-trip helper writes with an ObjectMapper and reads the JSON back into a new
 * SimpleMasonObject, supplying an empty NamespaceRegistry as an injectable value for the read. One
 * test also checks that an object built without an error still has a null error after the round
 * trip.
 */
package com.talbetia.enterprise.server.mason;

import com.fasterxml.jackson.databind.InjectableValues;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.hamcrest.collection.IsIterableContainingInOrder;
import org.hamcrest.core.AllOf;
import org.hamcrest.core.Is;
import org.hamcrest.core.IsNull;
import org.junit.Assert;
import org.junit.Test;

public class ErrorTest {

    @Test
    public void testErrorMason() throws Exception {
        Error error = Error.builder("test", "msg")
                .addMessage("addMsg1")
                .addMessage("addMsg2")
                .build();

        SimpleMasonObject errObj = (SimpleMasonObject) SimpleMasonObject.builder()
            .error(error).build();
        Assert.assertThat(
            "Error object not assigned to MasonObject.",
            errObj.getError(), Is.is(IsNull.notNullValue()));
        Assert.assertThat(
            "Error object has wrong id.",
            errObj.getError().getId(), Is.is("test"));
        Assert.assertThat(
            "Error object has wrong message.",
            errObj.getError().getMessage(), Is.is("msg"));
        Assert.assertThat(
            "Error object has missing additional message.",
            errObj.getError().getMessages(), AllOf.allOf(
                IsIterableContainingInOrder.contains("addMsg1","addMsg2")));

        ObjectMapper mapper = new ObjectMapper();
        // Only checks that writing the object does not throw; the resulting JSON is not inspected.
        mapper.writeValueAsString(errObj);

    }

    @Test
    public void testErrorMasonSerialization() throws Exception {
        Error error = Error.builder("test", "msg")
            .addMessage("addMsg1")
            .addMessage("addMsg2")
            .code("400")
            .build();

        SimpleMasonObject errObj = (SimpleMasonObject) SimpleMasonObject.builder()
            .error(error)
            .addControl(Control.builder(Relation.SELF, "dummy").build())
            .build();

        SimpleMasonObject deserialized = cloneByJsonifying(errObj);

        // Expected values come from the original object rather than from literals, so each field
        // is compared exactly as it was built.
        Assert.assertThat(
                "Deserialized error object has wrong id.",
                deserialized.getError().getId(), Is.is(errObj.getError().getId()));
        Assert.assertThat(
                "Deserialized error object has wrong code.",
                deserialized.getError().getCode(), Is.is(errObj.getError().getCode()));
        Assert.assertThat(
                "Deserialized error object has wrong message.",
                deserialized.getError().getMessage(), Is.is(errObj.getError().getMessage()));
        // List equality compares both the extra messages and their order.
        Assert.assertThat(
                "Deserialized error object has wrong message.",
                deserialized.getError().getMessages(), Is.is(errObj.getError().getMessages()));
    }

    @Test
    public void testNoError() throws Exception {
        SimpleMasonObject errObj = (SimpleMasonObject) SimpleMasonObject.builder()
                .addControl(Control.builder(Relation.SELF, "dummy").build())
                .build();

        SimpleMasonObject deserialized = cloneByJsonifying(errObj);

        // A builder given no error must read back as null, not as an empty Error.
        Assert.assertThat(
                "Deserialized object has an error value.",
                deserialized.getError(), Is.is(IsNull.nullValue()));
    }

    /**
     * Writes the object to a JSON string and reads it back, so every field checked afterwards has
     * passed through both directions of the mapping.
     */
    private SimpleMasonObject cloneByJsonifying(SimpleMasonObject smo) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // The registry class is the injection key, and each call builds a fresh, empty registry,
        // so no namespaces carry over between tests.
        InjectableValues inject = new InjectableValues.Std()
            .addValue(NamespaceRegistry.class, new NamespaceRegistry());
        mapper.setInjectableValues(inject);

        String json = mapper.writeValueAsString(smo);
        return mapper.readValue(json, SimpleMasonObject.class);
    }
}
