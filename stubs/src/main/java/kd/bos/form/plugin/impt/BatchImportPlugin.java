// Stand-in for the host platform: a plug-in of the import form; beforeSave may drop bills before they are saved.
package kd.bos.form.plugin.impt;

import java.util.List;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class BatchImportPlugin extends AbstractFormPlugin {
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /** Called by the host's import. */
    public void runBeforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        beforeSave(billdatas, logger);
    }
}
