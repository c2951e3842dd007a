/*
 * Unit tests check that Permission and WorkflowPermission compare names regardless of case in
 * equals and hashCode, that group permissions differing only by name case collapse to one entry,
 * and that passing a WorkflowPermission's own getter results back into its setters keeps them.
 */
package com.talbetia.enterprise.client.api;

import java.util.Arrays;

import org.hamcrest.collection.IsCollectionWithSize;
import org.hamcrest.core.Is;
import org.junit.Assert;
import org.junit.Test;

/** TODO improve unit test coverage for this class.
 */
public class WorkflowPermissionTest {

    /**
     * Test to check that users and group are treated case insensitive before they are stored.
     * @throws Exception if an error occurs
     */
    @Test
    public void testCaseInsensitiveNames() throws Exception {
        // "u1" and "U1" differ only in case and share the READ right, so they must be equal and
        // also share a hash code to behave alike in sets and maps.
        Permission p1 = new Permission("u1", Permission.Right.READ);
        Permission p2 = new Permission("U1", Permission.Right.READ);
        Assert.assertThat("Permissions are not equal", p1, Is.is(p2));
        Assert.assertThat("hashcodes for permissions are not equal",
            p1.hashCode(), Is.is(p2.hashCode()));

        WorkflowPermission wfp1 = new WorkflowPermission("u1");
        WorkflowPermission wfp2 = new WorkflowPermission("U1");
        Assert.assertThat("Workflow permissions are not equal",
            wfp1, Is.is(wfp2));
        Assert.assertThat("hashcodes for workflow permissions are not equal",
                wfp1.hashCode(), Is.is(wfp2.hashCode()));

        // p1 and p2 are equal, so the stored group permissions must hold one entry, not two.
        wfp1.setGroupPermissions(Arrays.asList(p1, p2));
        Assert.assertThat("Group names are not treated case insensitive",
                wfp1.getGroupPermissions(), IsCollectionWithSize.hasSize(1));
        wfp1.setGroupPermissions(Arrays.asList(p1));
        wfp2.setGroupPermissions(Arrays.asList(p2));
        Assert.assertThat("Group names are not treated case insensitive", wfp1, Is.is(wfp2));
        Assert.assertThat("hashcodes for workflow permissions are not equal",
                wfp1.hashCode(), Is.is(wfp2.hashCode()));

    }

    /**
     * Setting the group and user permissions a permission returns keeps them.
     */
    @Test
    public void testSetOwnPermissions() {
        WorkflowPermission wfp = new WorkflowPermission("u1");
        wfp.setGroupPermissions(Arrays.asList(new Permission("g1", Permission.Right.READ)));
        wfp.setUserPermissions(Arrays.asList(new Permission("u2", Permission.Right.READ)));
        // Handing the returned collections back to the setters must not empty them; each must
        // still hold its single entry afterwards.
        wfp.setGroupPermissions(wfp.getGroupPermissions());
        wfp.setUserPermissions(wfp.getUserPermissions());
        Assert.assertThat("Group permissions lost", wfp.getGroupPermissions(), IsCollectionWithSize.hasSize(1));
        Assert.assertThat("User permissions lost", wfp.getUserPermissions(), IsCollectionWithSize.hasSize(1));
    }

}
