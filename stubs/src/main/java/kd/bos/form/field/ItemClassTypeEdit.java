// Stand-in for the host platform: the editor of a field that names an entity type (a combo of entity ids).
package kd.bos.form.field;

public class ItemClassTypeEdit extends ComboEdit {
}
