// Stand-in for the host platform: a grid: holds its columns' editors; cell styles (colours) show nothing here.
package kd.bos.form.control;

import java.util.List;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.container.Container;

public class AbstractGrid extends Container {
    public void setCellStyle(List<CellStyle> styles) {
    }
}
