// Stand-in for the host platform: a countdown control; when a started countdown runs out its listeners hear it.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.control.Control;

public class CountDown extends Control {
    private final List<CountDownListener> listeners = new ArrayList<>();
    private int duration;
    private boolean running;

    public void addCountDownListener(CountDownListener listener) {
        listeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        listeners.clear();
    }

    public void setDuration(int seconds) {
        this.duration = seconds;
    }

    public void start() {
        running = true;
    }

    public void pause() {
        running = false;
    }

    /** Time passes (the shell's progress command): a running countdown ends and tells its listeners. */
    public void elapse() {
        if (!running) {
            return;
        }
        running = false;
        standin.Out.print("countdown end: " + key + " (" + duration + "s)");
        CountDownEvent e = new CountDownEvent(this);
        for (CountDownListener l : new ArrayList<>(listeners)) {
            l.onCountDownEnd(e);
        }
    }
}
