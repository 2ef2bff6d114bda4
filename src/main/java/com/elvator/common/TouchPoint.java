/*
 * Immutable sample of one finger position with its timestamp, kept in lists that Util.getGesture
 * reads from first to last.
 */
package com.elvator.common;

/**
 * 手势轨迹上的一个触摸点（坐标与时间）。
 */
public class TouchPoint {
    private final int x;
    private final int y;
    private final long time;

    public TouchPoint(int x, int y, long time) {
        this.x = x;
        this.y = y;
        this.time = time;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public long getTime() {
        return time;
    }
}
