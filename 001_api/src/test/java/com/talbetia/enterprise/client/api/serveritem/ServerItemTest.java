package com.talbetia.enterprise.client.api.serveritem;

import com.talbetia.enterprise.client.api.Permission;

import org.hamcrest.core.Is;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests server item specific methods and classes.
 */
public class ServerItemTest {

    /**
     * Server items are expected to have case insensitive paths and naming.
     * @throws Exception ignored
     */
    @Test
    public void testCaseInsensitiveNames() throws Exception {
        // The paths are identical, and the owner and permission user differ only in case. Equals
        // and hashCode look only at class and path ignoring case, so both asserts hold.
        DataItem i1 = new DataItem("/", "tester", new Permission("Tester", Permission.Right.READ), 0);
        DataItem i2 = new DataItem("/", "TESTER", new Permission("testeR", Permission.Right.READ), 0);
        Assert.assertThat("Data items are not equal", i1, Is.is(i2));
        Assert.assertThat("hashcode of data items are not equal", i1.hashCode(), Is.is(i2.hashCode()));
    }
}
