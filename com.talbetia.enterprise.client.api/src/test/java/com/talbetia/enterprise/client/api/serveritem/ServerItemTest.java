package com.talbetia.enterprise.client.api.serveritem;

import com.talbetia.enterprise.client.api.ExecFlowID;
import com.talbetia.enterprise.client.api.Permission;
import com.talbetia.enterprise.utility.WorkflowState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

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

    /**
     * An item put again under its path, here with another type, replaces the earlier one among its parent's
     * children too.
     */
    @Test
    public void testPutReplacesChild() {
        Permission perm = new Permission("tester", Permission.Right.READ);
        WorkflowGroupItem root = new WorkflowGroupItem("/", "tester", perm);
        ServerItems items = new ServerItems(root, new DataItem("/a", "tester", perm, 0));
        WorkflowGroupItem group = new WorkflowGroupItem("/A", "tester", perm);
        items.put(group);
        Assert.assertSame("Child not replaced", group, items.getChildren(root).iterator().next());
    }

    /**
     * A job item with two notification addresses and without a custom name is read back as written.
     * @throws Exception if serialization fails
     */
    @Test
    public void testExecFlowItemSerialization() throws Exception {
        ExecFlowItem item = new ExecFlowItem(new ExecFlowID(UUID.randomUUID(), false),
            new Permission("tester", Permission.Right.READ), "/flow", "tester", WorkflowState.IDLE, false,
            Collections.emptyList(), null, false, Arrays.asList("a@example.com", "b@example.com"));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(item);
        }
        ExecFlowItem copy;
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()))) {
            copy = (ExecFlowItem)ois.readObject();
        }
        Assert.assertThat("Addresses changed", new ArrayList<>(copy.getNotificationMails()),
            Is.is(Arrays.asList("a@example.com", "b@example.com")));
        Assert.assertTrue("Copy not identical", item.isIdentical(copy));
    }
}
