// Stand-in for the host platform: a several-values combo field editor.
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
