/*
 * Allocates four auxiliary production bills of org 3004 in one session and checks the allocated
 * rows per cost center, where the query aliases c, i and o stand for the sub cost center, its
 * amount allocated in and its amount allocated out. Bills AX-M1 and AX-M2 cover mutual allocation
 * and AX-G1 and AX-G2 algebraic allocation, so both methods are checked against one data set.
 */
package kd.macc.cad.business.feealloc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class MfgFeeAuxProdAllocServiceTest {
    @Test
    void mutualAndAlgebraicBillsShareAmongTheAuxCentersAndThenOut() {
        String out = ShellRun.run("load costing.json", "user 3000", "app sca", "open cad_auxprodalloc list",
                "search org 3004", "select 950110 950111 950112 950113", "item toolbar allocation", "progress",
                "progress", "progress", "query cad_auxprodalloc billno,allocstatus,comentity.comsubentity.subcostcenter c,"
                        + "comentity.comsubentity.subinamt i,comentity.comsubentity.suboutamt o");
        assertTrue(out.contains("success: 分配成功。"), out);
        // 交互分配：A 1000 分给 B 200、分入 100，对外 900；B 500 分给 A 100、分入 200，对外 600
        assertTrue(out.contains("{billno=AX-M1, allocstatus=B, c=950101, i=200, o=0}"), out);
        // With the next line the outside centers take 337.5 + 562.5 = 900, the outward amount of
        // A, split in the ratio 3 to 5.
        assertTrue(out.contains("{billno=AX-M1, allocstatus=B, c=950102, i=0, o=337.5}"), out);
        assertTrue(out.contains("{billno=AX-M1, allocstatus=B, c=950103, i=0, o=562.5}"), out);
        assertTrue(out.contains("{billno=AX-M2, allocstatus=B, c=950100, i=100, o=0}"), out);
        assertTrue(out.contains("{billno=AX-M2, allocstatus=B, c=950102, i=0, o=300}"), out);
        // 代数分配：单位成本 A 1.1458、B 2.9167
        assertTrue(out.contains("{billno=AX-G1, allocstatus=B, c=950101, i=229.17, o=0}"), out);
        // Here the outward share of A to 950102 and 950103 is 343.75 + 572.91 = 916.66, more than
        // the 900 of the mutual method because the algebraic method charges the received amount at
        // unit cost.
        assertTrue(out.contains("{billno=AX-G1, allocstatus=B, c=950102, i=0, o=343.75}"), out);
        assertTrue(out.contains("{billno=AX-G1, allocstatus=B, c=950103, i=0, o=572.91}"), out);
        assertTrue(out.contains("{billno=AX-G2, allocstatus=B, c=950100, i=145.83, o=0}"), out);
        assertTrue(out.contains("{billno=AX-G2, allocstatus=B, c=950103, i=0, o=291.67}"), out);
    }
}
