/*
 * Checks that deleting relation 3073 from the list is cancelled when user 3001 lacks the org's
 * delete permission, and that the row is still there afterward.
 */
package kd.macc.cad.formplugin.base;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class PermissionListPluginTest {
    @Test
    void listOperationNeedsTheOrgsPermissionItem() {
        String out = ShellRun.run("user 3001", "app sca", "open cad_centermanuorg list org=3001", "select 3073",
                "op delete", "query cad_centermanuorg id");
        assertTrue(out.contains("error: 该核算组织无“成本中心工厂关系”的“删除”权限。\nop delete: cancelled"), out);
        assertTrue(out.contains("{id=3073}"), out);
    }
}
