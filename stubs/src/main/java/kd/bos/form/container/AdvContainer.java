// Stand-in for the host platform: a panel that can fold (folding shows nothing here).
package kd.bos.form.container;

public class AdvContainer extends Container {
    public void setCollapse(boolean collapse) {
    }

    public void setCollapseable(boolean collapseable) {
    }
}
