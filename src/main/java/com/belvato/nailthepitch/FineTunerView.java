/*
 * Draws a horizontal tuning meter that shows the note nearest the current pitch and how far the
 * pitch sits above or below it, within half a key on each side. Callers pass a cursor position and
 * an activity state to update, which schedules a redraw. onDraw then holds MainActivity.readLock
 * while it derives the displayed key from MainActivity's shared pitch lists. It paints the
 * background, the labels, the gutter and a block that grows out from the centre. A key of -1 means
 * there is nothing to show: the label is blank and the block has zero width.
 */
package com.belvato.nailthepitch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

public class FineTunerView extends View {

    /**
     * Index 0 is A, and getKeyText picks entry key % 12, so every multiple of 12 is labelled A.
     */
    public static String[] NOTE_NAMES = { "A", "A#/Bb", "B", "C", "C#/Db", "D", "D#/Eb", "E", "F", "F#/Gb", "G", "G#/Ab"};

    private static String LOWER_BOUND_TEXT = "-50C";
    private static String UPPER_BOUND_TEXT = "+50C";
    /**
     * These sizes are in dp, and every use multiplies them by displayDensity to get pixels.
     */
    private static float TOP_PADDING = 5; // dp
    private static float LEFT_PADDING = 16; // dp
    private static float RIGHT_PADDING = 16; // dp
    private static float BOTTOM_PADDING = 10; // dp
    private static float BLOCK_TOP_PADDING = 8; // dp
    private static float BLOCK_CORNER_RADIUS = 2; // dp
    private static float TEXT_SIZE = 14; // dp

    // Colors & brushes
    private Paint backgroundPaint;
    private Paint backgroundStrokePaint;

    private TextPaint textPaint;
    private Paint fineTunerBlockPaint;
    private Paint fineTunerBlockGutterPaint;

    /**
     * Measured once in initlizeDrawObjects, since neither the label nor the text size changes
     * later.
     */
    private float upperBoundTextWidth;
    /**
     * Both rects are allocated once, and their edges are rewritten on every draw.
     */
    private RectF fineTunerBlockRectF;
    private RectF fineTunnerBlockGutterRectF;


    private float displayDensity;
    private int viewWidth;
    private int viewHeight;

    /**
     * Recomputed at the start of each onDraw, where -1 means no key to show.
     */
    private float key = -1.0f;
    /**
     * Compared against MainActivity.pitchDataTimestamp entries, so it must use the same time
     * scale; it stays -1 until the first update.
     */
    private float cursorX = -1.0f;
    private int currentActivityState = -1;

    public FineTunerView(Context context) {
        super(context);
        init(null);
    }

    public FineTunerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(@Nullable AttributeSet attrs) {
        // Density must be read before initlizeDrawObjects, because the text size and the stroke
        // width there are scaled by it.
        displayDensity = getResources().getDisplayMetrics().density;

        initlizeDrawObjects();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The lock covers only the reads of MainActivity's lists in getSmoothedKey; drawing then
        // uses the cached key.
        MainActivity.readLock.lock();
        key = getSmoothedKey();
        MainActivity.readLock.unlock();

        super.onDraw(canvas);
        // Each step paints over the last, so the block must come after the gutter for the gutter
        // to sit behind it.
        drawBackground(canvas);
        drawText(canvas);
        drawGutter(canvas);
        drawBlock(canvas);
    }

    public void update(float cursorX, int currentActivityState) {
        this.cursorX = cursorX;
        this.currentActivityState = currentActivityState;
        // postInvalidate only schedules the redraw, so it can be called from a thread other than
        // the UI thread.
        postInvalidate();
    }

    private void drawBackground(Canvas canvas) {
        canvas.drawRect(0, 0, viewWidth, viewHeight, backgroundPaint);
        canvas.drawRect(0, 0, viewWidth, viewHeight, backgroundStrokePaint);
    }

    private void drawText(Canvas canvas) {
        String key_text = getKeyText(key);
        float key_text_width = textPaint.measureText(key_text);

        // All three labels share one baseline: the text size plus the top padding, measured from
        // the top edge.
        canvas.drawText(LOWER_BOUND_TEXT, LEFT_PADDING * displayDensity, (TEXT_SIZE + TOP_PADDING) * displayDensity, textPaint);
        canvas.drawText(UPPER_BOUND_TEXT, viewWidth - upperBoundTextWidth - RIGHT_PADDING * displayDensity, (TEXT_SIZE + TOP_PADDING) * displayDensity, textPaint);
        canvas.drawText(key_text, (viewWidth - key_text_width) / 2.0f, (TEXT_SIZE + TOP_PADDING) * displayDensity, textPaint);
    }

    private void drawGutter(Canvas canvas) {
        fineTunnerBlockGutterRectF.left = LEFT_PADDING * displayDensity;
        fineTunnerBlockGutterRectF.right = viewWidth - RIGHT_PADDING * displayDensity;
        // The gutter starts BLOCK_TOP_PADDING below the text baseline, and drawBlock uses the same
        // top and bottom so the block lines up with it.
        fineTunnerBlockGutterRectF.top = (TEXT_SIZE + TOP_PADDING + BLOCK_TOP_PADDING) * displayDensity;
        fineTunnerBlockGutterRectF.bottom = viewHeight - BOTTOM_PADDING * displayDensity;

        canvas.drawRoundRect(fineTunnerBlockGutterRectF, BLOCK_CORNER_RADIUS * displayDensity, BLOCK_CORNER_RADIUS * displayDensity, fineTunerBlockGutterPaint);
    }

    private void drawBlock(Canvas canvas) {
        // Rounding to the nearest whole key keeps diff between -0.5 and 0.5, which the ±50C labels
        // mark at the gutter ends.
        float floor = Math.round(key);

        float diff = key - floor;
        if (diff < 0) {
            // The block spans from the centre leftward by the fraction -diff / 0.5 of the inner
            // half-width. With diff = -0.25, the factor (1 - 0.5) puts its left edge halfway
            // between the left padding and the centre.
            fineTunerBlockRectF.left = LEFT_PADDING * displayDensity + (1 - (-diff / 0.5f)) * ((viewWidth - LEFT_PADDING * displayDensity - RIGHT_PADDING * displayDensity) / 2.0f);
            fineTunerBlockRectF.right = viewWidth / 2;
        } else {
            fineTunerBlockRectF.left = viewWidth / 2;
            // With diff = 0.25, the right edge lands halfway from the centre to the right padding.
            // A key of -1 rounds to -1, so diff is 0 and the block has zero width.
            fineTunerBlockRectF.right = viewWidth / 2 + (diff / 0.5f) * ((viewWidth - LEFT_PADDING * displayDensity - RIGHT_PADDING * displayDensity) / 2.0f);
        }
        fineTunerBlockRectF.top = (TEXT_SIZE + TOP_PADDING + BLOCK_TOP_PADDING) * displayDensity;
        fineTunerBlockRectF.bottom = viewHeight - BOTTOM_PADDING * displayDensity;

        canvas.drawRoundRect(fineTunerBlockRectF, BLOCK_CORNER_RADIUS * displayDensity, BLOCK_CORNER_RADIUS * displayDensity, fineTunerBlockPaint);
    }

    private String getKeyText(float key) {
        int key_int = Math.round(key);
        if (key_int < 0) {
            return " ";
        }
        // With key 3: 3 % 12 = 3 gives "C", and (3 + 9) / 12 = 1 gives "C1". Key 2 gives "B" and
        // 11 / 12 = 0, so the octave number steps up at C.
        int octaveIdx = key_int % 12;
        int octaveNum = (key_int + 9) / 12;
        return NOTE_NAMES[octaveIdx] + octaveNum;
    }

    private void initlizeDrawObjects () {
        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(getResources().getColor(R.color.fineTunerBackgroundColor));

        backgroundStrokePaint = new Paint();
        backgroundStrokePaint.setStyle(Paint.Style.STROKE);
        backgroundStrokePaint.setColor(getResources().getColor(R.color.fineTunerBackgroundStrokeColor));
        backgroundStrokePaint.setStrokeWidth(displayDensity * 3);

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
        fineTunnerBlockGutterRectF = new RectF();
    }

    private float getSmoothedKey() {
        int dataIdx = -1;
        // The scan finds the last sample whose timestamp is at or before cursorX, and the break
        // assumes timestamps ascend.
        for (int i = 0; i < MainActivity.pitchDataTimestamp.size(); i ++) {
            if (MainActivity.pitchDataTimestamp.get(i) <= this.cursorX) {
                dataIdx = i;
            }
            if (MainActivity.pitchDataTimestamp.get(i) > this.cursorX) {
                break;
            }
        }
        if (dataIdx  < 0) {
            // no key presented
            return -1.0f;
        }
        // When paused, the stored pitchData value at the cursor is shown directly, with no history
        // check.
        if (currentActivityState == MainActivity.ACTIVITY_STATE_MONIOTRING_PAUSE || currentActivityState == MainActivity.ACTIVITY_STATE_PLAYBACK_PAUSE) {
            // display the non-smoothed key.
            return MainActivity.pitchData.get(dataIdx);
        }
        int HISTORY_LENGTH = 20;

        // The window is the 20 samples ending at dataIdx. For example, dataIdx 25 covers indexes 6
        // to 25, while dataIdx 10 gives -9, so no key is shown until 20 samples exist.
        int keyHistIdx = dataIdx - HISTORY_LENGTH + 1;

        if (keyHistIdx < 0) {
            return - 1.0f;
        }

        int validPlateauCount = 0;
        float keySum = 0.0f;

        for (int i = keyHistIdx; i <= dataIdx; i++) {
            // Raw values of zero or less count as no pitch, so they are left out of both the sum
            // and the count.
            if (MainActivity.pitchDataRaw.get(i) > 0) {
                keySum += MainActivity.pitchDataRaw.get(i);
                validPlateauCount += 1;
            }
        }

        if (validPlateauCount == 0) {
            return -1.0f;
        }

        float keyAvg = keySum / validPlateauCount;

        while(keyHistIdx <= dataIdx) {
            // Any positive sample more than 0.5 above the average rejects the whole window, and -1
            // is returned instead.
            if (MainActivity.pitchDataRaw.get(keyHistIdx) > 0 && (MainActivity.pitchDataRaw.get(keyHistIdx) - keyAvg) > 0.5) {
                // drop the data whose volitility is higher than 50 cent.
                return -1.0f;
            }
            keyHistIdx += 1;
        }

        return keyAvg;
    }
}
