package com.zenmerel.ziplib.common;

/**
 * One progress report: how far of max, with a text for the step.
 */
public class Info {
    private float max;
    private float progress;
    private String text;

    public Info(float max, float progress, String text) {
        this.max = max;
        this.progress = progress;
        this.text = text;
    }

    public float getMax() {
        return max;
    }

    public float getProgress() {
        return progress;
    }

    public String getText() {
        return text;
    }
}
