/*
 * Opens the scheme parameter page with form parameters and checks the calscheme picker and the
 * returned JSON. For PCT_ITEM_501 the picker is limited to scheme 160 and OK returns it with its
 * summary. For SCA_X the default parameter presets 161, hideflag hides OK and Cancel, and the
 * picker has no filter.
 */
package kd.macc.cad.formplugin.settle;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.ShellRun;

class SchemeParamPluginTest {
    @Test
    void returnsTheChosenSchemeOfTheItemsWizard() {
        String out = ShellRun.run("open cad_schemeparam form settleitemnumber=PCT_ITEM_501", "f7 calscheme",
                "set calscheme 160", "click btnok");
        assertTrue(out.contains("f7 filter: id in [160]\nf7 rows: [160]"), out);
        assertTrue(out.contains("returned {\"calscheme\":160,\"calcparainfo\":\"Close scheme\"}"), out);
    }

    @Test
    void presetsTheDefaultSchemeAndHidesButtons() {
        String out = ShellRun.run("open cad_schemeparam form settleitemnumber=SCA_X defaultparam={\"calscheme\":161}"
                + " hideflag=true", "show", "f7 calscheme");
        assertTrue(out.contains("calscheme=161}\nhidden: [btncancel, btnok]"), out);
        assertTrue(out.contains("f7 filter: none"), out);
    }
}
