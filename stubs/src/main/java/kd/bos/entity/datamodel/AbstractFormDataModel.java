// Stand-in for the host platform: the base of a form's data model.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
    /** Creates one entry row per row of the setter, with its values. */
    public int[] batchCreateNewEntryRow(String entry, TableValueSetter setter) {
        int[] rows = new int[setter.getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = createNewEntryRow(entry);
            for (int f = 0; f < setter.getFields().size(); f++) {
                setValue(setter.getFields().get(f), setter.getRow(i)[f], rows[i]);
            }
        }
        return rows;
    }
}
