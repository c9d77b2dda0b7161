// Stand-in for the host platform: a text field editor.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
