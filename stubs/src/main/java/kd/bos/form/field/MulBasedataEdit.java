// Stand-in for the host platform: a several-references field editor.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
