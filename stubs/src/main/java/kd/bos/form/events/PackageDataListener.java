// Stand-in for the host platform: hears grid cells being prepared for display.
package kd.bos.form.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
