// Stand-in for the host platform: a progress bar; while started, each tick asks its listeners for the progress.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;
    private int percent;
    private String text;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        listeners.clear();
    }

    public void start() {
        running = true;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void setPercent(int percent, String text) {
        this.percent = percent;
        this.text = text;
    }

    /** One tick (the shell's progress command): listeners set the progress; at 100 the bar stops. */
    public void tick() {
        if (!running) {
            return;
        }
        ProgressEvent e = new ProgressEvent(this, percent, text);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(e);
        }
        percent = e.getProgress();
        text = e.getText();
        if (percent >= 100) {
            running = false;
        }
        standin.Out.print("progress " + key + ": " + percent + (text == null ? "" : " " + text));
    }
}
