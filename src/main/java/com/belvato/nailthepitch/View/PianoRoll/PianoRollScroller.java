/*
 * Keeps a horizontal and a vertical scroll position in dp, with each held in pixels by its own
 * OverScroller that uses only its X axis. Each mutating method first force-finishes the scroller
 * and computes its offset, so a new motion starts from the current position. The move methods jump
 * immediately with zero duration, the scroll methods animate over SCROLL_DURATION, and the fling
 * methods decelerate from a velocity. Targets are clamped to the min/max bounds, and targetYInDp
 * records where vertical motion will end. Every public method is synchronized, so the position,
 * bounds and target are consistent across threads.
 */
package com.belvato.nailthepitch.View.PianoRoll;

import android.content.Context;
import android.widget.OverScroller;

public class PianoRollScroller {


    /**
     * scrollerY also tracks its offset on the X axis, which is why the Y methods read getCurrX and
     * getFinalX.
     */
    private final OverScroller scrollerX,
                               scrollerY;

    private final float displayDensity;
    /**
     * Milliseconds, passed as the startScroll duration for the animated scrollX and scrollY.
     */
    private final int SCROLL_DURATION = 1800;

    /**
     * The bounds in dp start at 0, so every move is clamped to 0 until the setters widen them.
     */
    private float minXInDp,
                  maxXInDp,
                  minYInDp,
                  maxYInDp,
                  targetYInDp;

    public PianoRollScroller(Context context, float displayDensity) {

        this.scrollerX = new OverScroller(context);
        this.scrollerY = new OverScroller(context);
        this.displayDensity = displayDensity;

        this.minXInDp = 0f;
        this.maxXInDp = 0f;
        this.minYInDp = 0f;
        this.maxYInDp = 0f;

    }

    private float getXLimitedWithinBoundaries(float xInDp) {

        if(xInDp < minXInDp)
            return minXInDp;
        else if(xInDp > maxXInDp)
            return maxXInDp;
        else
            return xInDp;
    }

    private float getYLimitedWithinBoundaries(float yInDp) {

        if(yInDp < minYInDp)
            return minYInDp;
        else if(yInDp > maxYInDp)
            return maxYInDp;
        else
            return yInDp;
    }

    public synchronized void flingX(float velocityInDP) {

        // Stopping and computing first makes getCurrX return where any running animation currently
        // is, not its old start.
        scrollerX.forceFinished(true);
        scrollerX.computeScrollOffset();

        int scrollOffsetXInPx = scrollerX.getCurrX();

        scrollerX.fling(scrollOffsetXInPx,
                        0,
                        Math.round(-velocityInDP * displayDensity),
                        0,
                        Math.round(minXInDp * displayDensity),
                        Math.round(maxXInDp * displayDensity),
                        0,
                        0,
                        0,
                        0);
    }

    public synchronized void flingY(float velocityInDP) {

        scrollerY.forceFinished(true);
        scrollerY.computeScrollOffset();

        int scrollOffsetYInPx = scrollerY.getCurrX();

        scrollerY.fling(scrollOffsetYInPx,
                        0,
                        Math.round(-velocityInDP * displayDensity),
                        0,
                        Math.round(minYInDp * displayDensity),
                        Math.round(maxYInDp * displayDensity),
                        0,
                        0,
                        0,
                        0);

        // The fling's resting point, converted back to dp, so callers can read where the vertical
        // motion will stop.
        targetYInDp = scrollerY.getFinalX() / displayDensity;

    }

    public synchronized float getCurrentX() {

        // Advances any running animation to the current time before the pixel offset is read.
        // Dividing by the density quantises the result to steps of 1/density dp.
        scrollerX.computeScrollOffset();

        return scrollerX.getCurrX() / displayDensity;
    }

    public synchronized float getCurrentY() {

        scrollerY.computeScrollOffset();

        return scrollerY.getCurrX() / displayDensity;
    }

    public synchronized float getMaxX() {

        return maxXInDp;
    }

    public synchronized float getMaxY() {

        return maxYInDp;
    }

    public synchronized float getMinX() {

        return minXInDp;
    }

    public synchronized float getMinY() {

        return minYInDp;
    }

    public synchronized float getTargetY() {

        return targetYInDp;
    }

    /**
     * For example, at 300 px with density 2 the offset is 150 dp. Adding 20 dp gives 170, which is
     * clamped to 160 if that is maxX, so the scroll moves 320 - 300 = 20 px.
     */
    public synchronized void moveOffsetX(float displacementInDp) {

        scrollerX.forceFinished(true);
        scrollerX.computeScrollOffset();

        int startX = scrollerX.getCurrX();
        float xInDp = startX / displayDensity;

        xInDp += displacementInDp;
        xInDp = getXLimitedWithinBoundaries(xInDp);

        int scrollDisplacement = Math.round(xInDp * displayDensity) - startX;

        scrollerX.startScroll(startX,
                              0,
                              scrollDisplacement,
                              0,
                              0);

        // With zero duration, this computeScrollOffset call snaps the scroller to its final
        // position, so getCurrentX returns the new value at once.
        scrollerX.computeScrollOffset();
    }

    public synchronized void moveOffsetY(float displacementInDp) {

        scrollerY.forceFinished(true);
        scrollerY.computeScrollOffset();

        int startY = scrollerY.getCurrX();
        float yInDp = startY / displayDensity;

        yInDp += displacementInDp;
        yInDp = getYLimitedWithinBoundaries(yInDp);

        int scrollDisplacement = Math.round(yInDp * displayDensity) - startY;

        scrollerY.startScroll(startY,
                              0,
                              scrollDisplacement,
                              0,
                              0);

        // The target equals the clamped end position, since the jump completes immediately.
        targetYInDp = (startY + scrollDisplacement) / displayDensity;

        scrollerY.computeScrollOffset();
    }

    /**
     * Takes an absolute position in dp, unlike moveOffsetX, which adds a displacement.
     */
    public synchronized void moveX(float xInDp) {

        scrollerX.forceFinished(true);
        scrollerX.computeScrollOffset();

        int displacement = Math.round(getXLimitedWithinBoundaries(xInDp) * displayDensity) - scrollerX.getCurrX();

        scrollerX.startScroll(scrollerX.getCurrX(),
                              0,
                              displacement,
                              0,
                              0);

        scrollerX.computeScrollOffset();

    }

    public synchronized void moveY(float yInDp) {

        scrollerY.forceFinished(true);
        scrollerY.computeScrollOffset();

        int displacement = Math.round(getYLimitedWithinBoundaries(yInDp) * displayDensity) - scrollerY.getCurrX();

        scrollerY.startScroll(scrollerY.getCurrX(),
                              0,
                              displacement,
                              0,
                              0);

        targetYInDp = (scrollerY.getCurrX() + displacement) / displayDensity;

        scrollerY.computeScrollOffset();
    }

    /**
     * No trailing computeScrollOffset here, so the position advances only as getCurrentX is polled
     * during the animation.
     */
    public synchronized void scrollX(float xInDp) {

        scrollerX.forceFinished(true);
        scrollerX.computeScrollOffset();

        int displacement = Math.round(getXLimitedWithinBoundaries(xInDp) * displayDensity) - scrollerX.getCurrX();

        scrollerX.startScroll(scrollerX.getCurrX(),
                              0,
                              displacement,
                              0,
                              SCROLL_DURATION);
    }

    public synchronized void scrollY(float yInDp) {

        scrollerY.forceFinished(true);
        scrollerY.computeScrollOffset();

        int displacement = Math.round(getYLimitedWithinBoundaries(yInDp) * displayDensity) - scrollerY.getCurrX();

        scrollerY.startScroll(scrollerY.getCurrX(),
                              0,
                              displacement,
                              0,
                              SCROLL_DURATION);

        // Records the clamped destination at once, while getCurrentY still reports intermediate
        // values until the animation ends.
        targetYInDp = (scrollerY.getCurrX() + displacement) / displayDensity;
    }

    /**
     * The setters only store a bound; the current position is not re-clamped until the next move,
     * scroll or fling.
     */
    public synchronized void setMaxX(float maxXInDp) {

        this.maxXInDp = maxXInDp;
    }

    public synchronized void setMaxY(float maxYInDp) {

        this.maxYInDp = maxYInDp;
    }

    public synchronized void setMinX(float minXInDp) {

        this.minXInDp = minXInDp;
    }

    public synchronized void setMinY(float minYInDp) {

        this.minYInDp = minYInDp;
    }
}
