// Stand-in for the host platform: the editor of a flexible (auxiliary property) field.
package kd.bos.form.field;

public class FlexEdit extends FieldEdit {
}
