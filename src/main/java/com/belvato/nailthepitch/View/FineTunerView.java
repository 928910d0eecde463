/*
 * Draws a horizontal tuning meter with a background box, the labels "-50C" and "+50C" at the
 * edges, the nearest note name in the middle, and a gutter bar. A block inside the gutter grows
 * left or right from the centre according to how far the pitch lies from the nearest semitone. Any
 * thread can set the pitch through update, which stores it under a write lock and requests a
 * redraw. onDraw copies the pitch under the read lock and then draws. All sizes are dp constants
 * scaled by the display density, and the view's pixel size comes from onSizeChanged.
 */
package com.belvato.nailthepitch.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.belvato.nailthepitch.R;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FineTunerView extends View {

    /**
     * Class Constants
     */
    private static final String LOWER_BOUND_TEXT = "-50C",
            UPPER_BOUND_TEXT = "+50C";
    /**
     * Index 0 is A, so getKeyText can use the rounded pitch modulo 12 directly as the index into
     * these twelve semitone names.
     */
    public static final String[] NOTE_NAMES = {"A", "A#/Bb", "B", "C", "C#/Db", "D", "D#/Eb", "E", "F", "F#/Gb", "G",
            "G#/Ab"};


    /**
     * All values are in dp and are multiplied by displayDensity at each use. TOP_PADDING +
     * TEXT_SIZE is the text baseline, and the gutter and block start BLOCK_TOP_PADDING below it.
     */
    private static final float LEFT_PADDING = 16f,
        RIGHT_PADDING = 16f,
        TOP_PADDING = 5f,
        BOTTOM_PADDING = 10f,
        TEXT_SIZE = 14f,
        BLOCK_TOP_PADDING = 8f,
        BLOCK_CORNER_RADIUS = 2f;

    private Paint backgroundPaint,
            backgroundStrokePaint,
            fineTunerBlockPaint,
            fineTunerBlockGutterPaint;
    private TextPaint textPaint;

    private RectF fineTunerBlockRectF,
               fineTunerBlockGutterRectF;

    private int viewWidth;
    private int viewHeight;

    /**
     * Measured once in initDrawObjects so drawText can right-align the upper label against
     * RIGHT_PADDING.
     */
    private float upperBoundTextWidth;

    /**
     * Pitch in semitones, shared between the caller of update and the UI thread, so it is only
     * accessed under readLock or writeLock.
     */
    private float pitch;

    /* Read and write locks */
    private Lock readLock,
                 writeLock;

    private float displayDensity;

    public FineTunerView(Context context) {
        super(context);
        // Starts negative so a draw before the first update shows a blank label and a zero-width
        // block, because -1 rounds to itself with no fraction.
        pitch = -1f;
        init();
    }

    public FineTunerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        pitch = -1f;
        init();
    }

    private void drawBackground(Canvas canvas) {

        canvas.drawRect(0, 0, viewWidth, viewHeight, backgroundPaint);
        canvas.drawRect(0, 0, viewWidth, viewHeight, backgroundStrokePaint);
    }

    private void drawBlock(Canvas canvas, float pitch) {

        float deltaCents,
              pitchFraction;

        // With Math.round, the fraction falls between -0.5 and 0.5, and its sign tells whether the
        // pitch is below or above the nearest semitone.
        pitchFraction = pitch - Math.round(pitch);

        if(pitchFraction < 0f) {

           // deltaCents is the fraction of the half-gutter to fill, from 0 to 1. For example,
           // pitch 2.75 rounds to 3, the fraction is -0.25, and deltaCents is 0.5.
           deltaCents = -pitchFraction / 0.5f;
           // Because the left and right paddings are equal, this equals centre minus deltaCents
           // times the half inner width, so the block ends at the centre line.
           fineTunerBlockRectF.left = LEFT_PADDING * displayDensity + (1 - deltaCents) * ((viewWidth - LEFT_PADDING * displayDensity - RIGHT_PADDING * displayDensity) / 2f);
           fineTunerBlockRectF.right = viewWidth / 2f;
        } else {

           deltaCents = pitchFraction / 0.5f;
           fineTunerBlockRectF.left = viewWidth / 2f;
           // For example, pitch 3.25 gives deltaCents 0.5, so the block spans from the centre to
           // halfway toward the right padding.
           fineTunerBlockRectF.right = (viewWidth - LEFT_PADDING * displayDensity - RIGHT_PADDING * displayDensity) / 2f * deltaCents + viewWidth / 2f;
        }

        // Same top and bottom as the gutter, so the block exactly overlays part of it.
        fineTunerBlockRectF.top = TOP_PADDING * displayDensity + TEXT_SIZE * displayDensity + BLOCK_TOP_PADDING * displayDensity;
        fineTunerBlockRectF.bottom = viewHeight - BOTTOM_PADDING * displayDensity;

        canvas.drawRoundRect(fineTunerBlockRectF, BLOCK_CORNER_RADIUS * displayDensity, BLOCK_CORNER_RADIUS * displayDensity, fineTunerBlockPaint);
    }

    private void drawGutter(Canvas canvas) {

        fineTunerBlockGutterRectF.left = LEFT_PADDING * displayDensity;
        fineTunerBlockGutterRectF.right = viewWidth - RIGHT_PADDING * displayDensity;
        fineTunerBlockGutterRectF.top = TOP_PADDING * displayDensity + TEXT_SIZE * displayDensity + BLOCK_TOP_PADDING * displayDensity;
        fineTunerBlockGutterRectF.bottom = viewHeight - BOTTOM_PADDING * displayDensity;

        canvas.drawRoundRect(fineTunerBlockGutterRectF, BLOCK_CORNER_RADIUS * displayDensity, BLOCK_CORNER_RADIUS * displayDensity, fineTunerBlockGutterPaint);
    }

    private void drawText(Canvas canvas, float pitch) {

        String keyText = getKeyText(pitch);
        float keyTextWidth = textPaint.measureText(keyText);
        /* Draw lower bound text */
        canvas.drawText(LOWER_BOUND_TEXT, LEFT_PADDING * displayDensity, TOP_PADDING * displayDensity + TEXT_SIZE * displayDensity, textPaint);
        // x is chosen so the label's right edge sits RIGHT_PADDING from the view's right edge.
        canvas.drawText(UPPER_BOUND_TEXT, viewWidth - upperBoundTextWidth - RIGHT_PADDING * displayDensity, TOP_PADDING * displayDensity + TEXT_SIZE * displayDensity, textPaint);
        canvas.drawText(keyText, (viewWidth - keyTextWidth) / 2, TOP_PADDING * displayDensity + TEXT_SIZE * displayDensity, textPaint);
    }

    private String getKeyText(float pitch) {

        // For example, pitch 0 gives A0. Pitch 2 gives B0, and pitch 3 gives C1 because (3 + 9) /
        // 12 = 1, so the octave number rises at each C.
        int roundedPitch = Math.round(pitch);

        // A negative rounded pitch would yield a negative array index, so a single space is shown
        // instead.
        if(roundedPitch < 0)
            return " ";

        int keyIndex = roundedPitch % 12;
        int octave = (roundedPitch + 9) / 12;
        return NOTE_NAMES[keyIndex] + octave;
    }

    private void init() {

        ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
        readLock = readWriteLock.readLock();
        writeLock = readWriteLock.writeLock();

        // The density must be read before initDrawObjects, which uses it for the text size and
        // stroke width.
        displayDensity = getResources().getDisplayMetrics().density;
        initDrawObjects();
    }

    private void initDrawObjects() {

        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(getResources().getColor(R.color.fineTunerBackgroundColor));

        backgroundStrokePaint = new Paint();
        backgroundStrokePaint.setStyle(Paint.Style.STROKE);
        backgroundStrokePaint.setColor(getResources().getColor(R.color.fineTunerBackgroundStrokeColor));
        backgroundStrokePaint.setStrokeWidth(3 * displayDensity);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(TEXT_SIZE * displayDensity);
        textPaint.setColor(getResources().getColor(R.color.fineTunerTextColor));

        fineTunerBlockPaint = new Paint();
        fineTunerBlockPaint.setStyle(Paint.Style.FILL);
        fineTunerBlockPaint.setColor(getResources().getColor(R.color.fineTunerBlockColor));

        fineTunerBlockGutterPaint = new Paint();
        fineTunerBlockGutterPaint.setStyle(Paint.Style.FILL);
        fineTunerBlockGutterPaint.setColor(getResources().getColor(R.color.fineTunerBlockGutterColor));

        upperBoundTextWidth = textPaint.measureText(UPPER_BOUND_TEXT);

        fineTunerBlockRectF = new RectF();
        fineTunerBlockGutterRectF = new RectF();
    }

    /**
     * Overridden methods
     */
    @Override
    protected void onDraw(Canvas canvas) {

        // The pitch is copied into a local so the lock is held only briefly and every draw step
        // sees the same value.
        readLock.lock();
            float pitch = this.pitch;
        readLock.unlock();

        super.onDraw(canvas);
        drawBackground(canvas);
        drawText(canvas, pitch);
        drawGutter(canvas);
        // The block is drawn after the gutter so it appears on top of it.
        drawBlock(canvas, pitch);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // These fields stay 0 until the first layout, and every draw method computes its positions
        // from them.
        viewWidth = w;
        viewHeight = h;
    }

    /**
     * Public field mutators
     */

    /**
     * Stores the pitch and redraws the view
     * @param pitch pitch in semitones, negative when there is none
     */
    public void update(float pitch) {

        writeLock.lock();
            this.pitch = pitch;
        writeLock.unlock();

        // postInvalidate, unlike invalidate, may be called from a non-UI thread, which matches the
        // locking around pitch.
        postInvalidate();
    }
}
