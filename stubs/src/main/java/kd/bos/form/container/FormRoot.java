// Stand-in for the host platform: the root control of a form; its items are the form's header field editors.
package kd.bos.form.container;

public class FormRoot extends Container {
}
