package com.wm.distman.install;

import javax.swing.SwingUtilities;

/**
 * The progress of a running step: a value out of a maximum, shown as a percent between two
 * bounds. While its cycle runs it refreshes the progress label and turns the spinner button in the
 * window, or prints each further tenth of progress on the console.
 */
public class ProgressUpdater {

    private static final String SPINNER = "|/-\\";

    private long val;
    private long max = 100L;
    private int fromPercent;
    private int toPercent = 100;
    private String text = "";
    private String subText = "";
    private boolean displayFooterBytes = true;
    private DMLabel label;
    private DMButton spinnerButton;
    private Thread cycle;
    private int printedTenth = -1;

    public void setDisplayFooterBytes(final boolean displayFooterBytes) {
        this.displayFooterBytes = displayFooterBytes;
    }

    /**
     * The label shows the progress in the window; without one (a console run) it is printed.
     */
    public void initUI(final IInstallerAccess installerAccess, final DMLabel label) {
        this.label = label;
    }

    void setSpinnerButton(final DMButton spinnerButton) {
        this.spinnerButton = spinnerButton;
    }

    /**
     * A percent of -1 keeps the current value.
     */
    public synchronized void setProgressText(final String text, final String subText, final int percent) {
        this.text = text;
        this.subText = subText;
        if (percent >= 0) {
            this.val = this.max * percent / 100;
        }
        if (this.label == null) {
            System.out.println(text);
        }
        this.refresh(0);
    }

    public synchronized void setValues(final long val, final long max, final int fromPercent, final int toPercent) {
        this.val = val;
        this.max = max;
        this.fromPercent = fromPercent;
        this.toPercent = toPercent;
    }

    public synchronized void addVal(final long value) {
        this.val += value;
    }

    public synchronized long getVal() {
        return this.val;
    }

    private int getPercent() {
        return (int) (this.fromPercent + (this.toPercent - this.fromPercent) * Math.min(this.val, this.max) / this.max);
    }

    public synchronized void startCycle(final boolean spin) {
        this.cycle = new Thread(() -> {
            for (int tick = 0; !Thread.currentThread().isInterrupted(); tick++) {
                synchronized (this) {
                    this.refresh(spin ? tick : 0);
                }
                DistManUtils.safeSleep(200L);
            }
        }, "ProgressUpdater");
        this.cycle.setDaemon(true);
        this.cycle.start();
    }

    /**
     * With complete the bar ends full.
     */
    public void stopCycle(final boolean complete) {
        final Thread running;
        synchronized (this) {
            running = this.cycle;
            this.cycle = null;
        }
        if (running != null) {
            running.interrupt();
        }
        synchronized (this) {
            if (complete) {
                this.val = Math.max(this.val, this.max);
            }
            this.refresh(0);
        }
    }

    private void refresh(final int tick) {
        final int percent = this.getPercent();
        if (this.label == null) {
            if (percent / 10 != this.printedTenth) {
                this.printedTenth = percent / 10;
                System.out.println("  " + percent + "%");
            }
            return;
        }
        final String footer = this.displayFooterBytes ? " (" + this.val + " of " + this.max + " bytes)" : "";
        final String labelText = this.text + " " + percent + "%" + footer + (this.subText.isEmpty() ? "" : " " + this.subText);
        final DMLabel progressLabel = this.label;
        final DMButton spinner = this.spinnerButton;
        SwingUtilities.invokeLater(() -> {
            progressLabel.setText(labelText);
            if (spinner != null) {
                spinner.setText(String.valueOf(SPINNER.charAt(tick % SPINNER.length())));
            }
        });
    }
}
