/*
 * Checks the track number setting bill. It covers the defaults of a new setting and a material
 * group picker that leaves out groups already used. It also checks that material first stays first
 * in the track priority, that the attached org picker differs by org, and that the stored data
 * range filter survives reopen and save.
 */
package kd.macc.cad.formplugin.syssetting;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class TrackNumberSettingEditTest {
    @Test
    void newSettingDefaultsAndGroupPicker() {
        String out = ShellRun.run("load calc.json", "user 3000", "app sca", "open cad_tracknumber_setting bill org=3004",
                "show", "f7 costaccount", "f7 matgrp", "addrow entryentityupdate", "set matgrp 230020 0", "f7 matgrp",
                "set number T1", "set name T1", "op save",
                "query cad_tracknumber_setting org,costaccount,matgrpstd,entryentityupdate.defaultorg d");
        // Org 3004 gives book 3031 and standard group 230010, and the book picker is limited to
        // 3031.
        assertTrue(out.contains("org=3004, costaccount=3031, matgrpstd=230010"), out);
        assertTrue(out.contains("hidden: [trackpriority]"), out);
        assertTrue(out.contains("f7 filter: id in [3031]"), out);
        assertTrue(out.contains("f7 filter: id in [230020, 230021]\nf7 rows: [230020, 230021]"), out);
        // Once row 0 holds 230020, the next pick excludes it, so only 230021 remains.
        assertTrue(out.contains("f7 filter: id in [230020, 230021] AND id not in [230020]\nf7 rows: [230021]"), out);
        // The query names entryentityupdate.defaultorg as d, and the new row carries 供应组织 there.
        assertTrue(out.contains("{org=3004, costaccount=3031, matgrpstd=230010, d=供应组织}"), out);
    }

    @Test
    void trackPriorityKeepsMaterialFirst() {
        String out = ShellRun.run("load calc.json", "user 3000", "app sca", "open cad_tracknumber_setting bill org=3004",
                "set trackpriority ,B,C,", "show", "set trackpriority ,B,A,C,", "show");
        // A priority without A is refused with a tip and cleared to empty, while ,B,A,C, is stored
        // in the order ,A,B,C,.
        assertTrue(out.contains("tip: 取物料+配置号+跟踪号成本需默认勾选。"), out);
        assertTrue(out.contains("trackpriority=, "), out);
        assertTrue(out.contains("trackpriority=,A,B,C,"), out);
    }

    @Test
    void attachedOrgsFollowTheOrgKind() {
        String out = ShellRun.run("load calc.json", "user 3000", "app sca", "open cad_tracknumber_setting bill org=3004",
                "f7 attachorg", "open cad_tracknumber_setting bill org=3001", "f7 attachorg");
        // Org 3004 gets the attached org filter id = -1, and org 3001 gets an empty id list.
        assertTrue(out.contains("f7 filter: id = -1"), out);
        assertTrue(out.contains("f7 filter: id in []"), out);
    }

    @Test
    void dataRangeSurvivesReopenAndSave() {
        // Bill 1049010 from trackcost.json is saved, reopened and saved again, then a new setting
        // TN2 is saved.
        String out = ShellRun.run("load calc.json", "load trackcost.json", "user 3000", "app sca",
                "open cad_tracknumber_setting bill 1049010", "op save", "open cad_tracknumber_setting bill 1049010",
                "op save", "open cad_tracknumber_setting bill org=3004", "set number TN2", "set name TN2", "op save",
                "query cad_tracknumber_setting number,filter_tag");
        // TN1 keeps its single billstatus filter row after both rounds of reopening and saving.
        assertTrue(out.contains("{number=TN1, filter_tag={\"filterRow\":[{\"baseDataIds\":[],\"compareType\":\"105\","
                + "\"fieldName\":\"billstatus\",\"leftBracket\":\"\",\"rightBracket\":\"\",\"value\":[{\"value\":\"B\"}]}]"), out);
        // The new TN2 gets a default billstatus filter row that carries a row id.
        assertTrue(out.contains("{number=TN2, filter_tag={\"filterRow\":[{\"baseDataIds\":[],\"compareType\":\"105\","
                + "\"fieldName\":\"billstatus\",\"id\":\"37TGY2EUXI5T\""), out);
    }
}
