// Stand-in for the bubble picker library's BubbleGradient: the fill of a bubble.
package com.igalata.bubblepicker.model;

public class BubbleGradient {
    private final int startColor;
    private final int endColor;

    public BubbleGradient(int startColor, int endColor, int direction) {
        this.startColor = startColor;
        this.endColor = endColor;
    }

    public int getStartColor() {
        return startColor;
    }

    public int getEndColor() {
        return endColor;
    }
}
