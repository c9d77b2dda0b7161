/*
 * Scripts the settlement scheme form to check how scheme rows load, save as copies, get added and
 * get deleted. It also checks how unsaved edits guard a switch of row, and how the step item
 * picker and the parallel flag behave. Each test starts from settle.json under user 1 in app sca.
 */
package kd.macc.cad.formplugin.settle;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class SchemeSettingPluginTest {
    @Test
    void schemeRowLoadsItsStepsAccountAndCurrentPeriod() {
        String out = ShellRun.run("user 1", "load settle.json", "app sca", "open cad_settlescheme form", "rowclick scheme_entry 0",
                "show");
        // Preset row 0 brings one account row and period 3023. The match stops after period, so
        // later fields may differ.
        assertTrue(out.contains("form cad_settlescheme: {id=0, schemename_set=Preset month end, isdefault_set=true,"
                + " preset_set=true, costaccount=1 rows, period=3023,"), out);
    }

    @Test
    void savedCopyBecomesTheDefaultSchemeOfTheFormAndCanBeDeleted() {
        String out = ShellRun.run("user 1", "load settle.json", "app sca", "open cad_settlescheme form", "rowclick scheme_entry 0",
                "set schemename_set Copy", "click saveschemebtn", "query cad_query_scheme name,formid,appnum,creator,isdefault",
                "rowclick scheme_entry 1", "click deleteschemebtn", "rowclick scheme_entry 0", "click deleteschemebtn",
                "query cad_query_scheme name");
        assertTrue(out.contains("success: 保存成功"), out);
        // After saving, the preset scheme loses isdefault, and the copy, created by user 1, holds
        // it.
        assertTrue(out.contains("{name=Preset month end, formid=cad_settlescheme, appnum=sca, creator=0, isdefault=false}\n"
                + "cad_query_scheme {name=Copy, formid=cad_settlescheme, appnum=sca, creator=1, isdefault=true}"), out);
        // Row 1 is now the preset scheme, so its delete is refused with this tip, while the later
        // delete of row 0 removes the copy.
        assertTrue(out.contains("tip: 预置方案不能进行删除。"), out);
        // The copy is gone: the query ends on the preset row and reports 3 rows.
        assertTrue(out.contains("cad_query_scheme {name=Preset month end}\n3 rows"), out);
    }

    @Test
    void addedSchemeStartsEmptyAndIsSavedAsANewOne() {
        String out = ShellRun.run("user 1", "load settle.json", "app sca", "open cad_settlescheme form",
                "rowclick scheme_entry 0", "click addschemebtn", "show", "set schemename_set New", "click saveschemebtn",
                "query cad_query_scheme name,preset");
        // addschemebtn leaves id 0, an empty name, both flags false and no account rows, so the
        // later save writes a new record rather than the preset one.
        assertTrue(out.contains("form cad_settlescheme: {id=0, schemename_set=, isdefault_set=false, preset_set=false,"
                + " costaccount=0 rows,"), out);
        // preset=false on New shows it was stored as an own scheme.
        assertTrue(out.contains("{name=Preset month end, preset=true}\ncad_query_scheme {name=New, preset=false}"), out);
    }

    @Test
    void switchingAwayFromUnsavedChangesAsksFirst() {
        // Setting seqexec after the save marks the form changed, so switching to row 1 asks first.
        // Yes drops the change and loads the preset row, which is no longer the default.
        String out = ShellRun.run("user 1", "load settle.json", "app sca", "open cad_settlescheme form", "rowclick scheme_entry 0",
                "set schemename_set Copy", "click saveschemebtn", "set seqexec true", "rowclick scheme_entry 1",
                "confirm Yes", "show");
        assertTrue(out.contains("confirm: 检测到您有更改内容，是否不保存直接切换？"), out);
        assertTrue(out.contains("schemename_set=Preset month end, isdefault_set=false, preset_set=true"), out);
    }

    @Test
    void itemPickerOffersTheStepsItemsAndParallelNeedsParallelItems() {
        // The settleitem picker of step row 0 is filtered on functype '10' and offers only 200000
        // and 200001. Setting parallel on sub-row 1, item 200003, is refused with a tip that it
        // cannot run in parallel with the step before it.
        String out = ShellRun.run("user 1", "load settle.json", "app sca", "open cad_settlescheme form", "rowclick entryentity 0",
                "f7 settleitem 0", "addrow subentryentity", "set settleitem 200000 0", "addrow subentryentity",
                "set settleitem 200003 1", "rowclick subentryentity 1", "set parallel true 1", "show");
        assertTrue(out.contains("AND functype = '10'\nf7 rows: [200000, 200001]"), out);
        assertTrue(out.contains("tip: 此执行项和上一步不能并行。"), out);
    }

    @Test
    void schemeWithoutNameOrStepsIsNotSaved() {
        // Deleting the five step rows of the new scheme leaves it with no name and no steps. The
        // save stops at the missing-name error, and no nameless row is stored.
        String out = ShellRun.run("user 1", "load settle.json", "app sca", "open cad_settlescheme form",
                "rowclick scheme_entry 0", "click addschemebtn", "delrow entryentity 0 1 2 3 4", "click saveschemebtn",
                "query cad_query_scheme name");
        assertTrue(out.contains("error: 请填写“方案名称”。"), out);
        assertFalse(out.contains("{name=}"), out);
    }
}
