/*
 * Draws a scrollable, zoomable piano roll of sung or played pitch: one background row per key, the
 * pitch curve from the shared session model with optional note blocks, audio start and end
 * markers, the cursor, and a keyboard column on the left or right edge. Horizontally, scroller
 * space measures time in dp from 0 ms; vertically, it measures key rows from the top, and the
 * scroller's Y is the viewport centre. All sizes are dp and are multiplied by displayDensity only
 * when drawn. update() snapshots AppStates, recomputes scroll limits and auto-scroll, then posts a
 * redraw, and onDraw copies that snapshot under the read lock before drawing. Locks are always
 * taken AppStates first, then this view's lock.
 */
package com.belvato.nailthepitch.View.PianoRoll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import com.belvato.nailthepitch.Model.AppStates;
import com.belvato.nailthepitch.Model.AppStatesListener;
import com.belvato.nailthepitch.Model.SessionModel;
import com.belvato.nailthepitch.R;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class PianoRollView extends View implements AppStatesListener {
    /**
     * Physical pixels per dp; every dp coordinate is multiplied by this just before a Canvas call,
     * and touch coordinates are divided by it on the way in.
     */
    private final float displayDensity;

    /**
     * View size in dp, written by onSizeChanged; both stay 0 until the first layout.
     */
    private float viewWidth = 0;
    private float viewHeight = 0;


    /**
     * Zoom levels in dp (not physical pixels): row height per key and width per second of audio,
     * changed by pinching within the MIN/MAX bounds below.
     */
    private float semitoneInPx = 22;  // (px/semitone)
    private float secondInPx = 70; // (px/s)

    // Constant for drawing
    private final static float CURSOR_PATH_WIDTH = 1.5f;
    /**
     * Stroke widths and text height below are in dp and are scaled by displayDensity in
     * initializeDrawObjects.
     */
    private final static float FREQUENCY_PATH_WIDTH = 1.0f;
    private final static float KEY_BORDER_WIDTH = 1.0f;
    private final static float AUDIO_BOUNDARY_PATH_WIDTH = 1.0f;
    private final static float AUDIO_BOUNDARY_TEXT_HEIGHT = 16.0f;


    private final static String BOUNDARY_START_TEXT = "Start";

    // Scroller settings
    private final static float MAX_SECOND_IN_PX = 160f;
    /**
     * Bounds for secondInPx when pinching horizontally; MIN_SECOND_IN_PX also fixes how far back
     * the paused-monitoring limit lets the user scroll.
     */
    private final static float MIN_SECOND_IN_PX = 40f;

    /**
     * Bounds for semitoneInPx when pinching vertically.
     */
    private final static float MAX_SEMITONE_IN_PX = 80f;
    private final static float MIN_SEMITONE_IN_PX = 18f;
    /**
     * Lets the timeline scroll 80 dp past time 0, so the start marker and its label sit inside the
     * viewport rather than on its edge.
     */
    private final static float DEFAULT_MIN_X = -80f;

    /**
     * Keys are indexed 0..87; index 0 is the lowest row, labelled A0 by getKeyText.
     */
    private final static int TOTAL_NUMBER_OF_NOTES = 88;

    /**
     * Holds the current and target scroll position and its limits in dp of scroller space; guarded
     * by readLock/writeLock like the fields below.
     */
    private final PianoRollScroller pianoRollScroller;
    private final GestureDetectorCompat generalGestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;

    /**
     * Copies of cursor position and session length taken in update(), so onDraw never has to read
     * AppStates for them.
     */
    private long cursorXInMs = 0;
    private long sessionLength = 0;

    /**
     * User options set from outside via setNoteHighlight and setKeyboardOnRight.
     */
    private boolean noteHighlight = true;
    private boolean keyboardOnRight = false;

    // local copy of app state : keep thread safe
    private int operatingState;

    // Boolean Controls
    private boolean disablePlaybackAutoscroll = false;

    // Scroller synchronization
    private final Lock readLock;
    /**
     * One ReentrantReadWriteLock shared by onDraw (read) and by update, gestures and setters
     * (write); it guards the snapshot fields, zoom levels and scroller.
     */
    private final Lock writeLock;

    /**
     * Shared app-wide state; the listener is registered at the end of construction so callbacks
     * never see a half-built view.
     */
    private final AppStates appStates;

    /**
     * Both constructors run the same sequence: locks and scroller first, because
     * initializeDrawObjects and resetViewPort use them.
     */
    public PianoRollView(Context context) {
        super(context);

        displayDensity = getResources().getDisplayMetrics().density;

        ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
        readLock = readWriteLock.readLock();
        writeLock = readWriteLock.writeLock();

        appStates = AppStates.getSharedInstance(context);

        pianoRollScroller = new PianoRollScroller(context,displayDensity);
        PianoRollGestureListener pianoRollGestureListener = new PianoRollGestureListener();
        generalGestureDetector = new GestureDetectorCompat(getContext(),pianoRollGestureListener);
        generalGestureDetector.setOnDoubleTapListener(pianoRollGestureListener);
        scaleGestureDetector= new ScaleGestureDetector(getContext(), new PianoRollScaleGestureListener());

        initializeDrawObjects();

        // X limits stay 0..0 until update() supplies a cursor or session length; Y spans all 88
        // rows, e.g. 22 * 88 = 1936 dp at the default zoom.
        pianoRollScroller.setMinX(0);
        pianoRollScroller.setMaxX(0);
        pianoRollScroller.setMinY(0);
        pianoRollScroller.setMaxY(semitoneInPx * TOTAL_NUMBER_OF_NOTES);

        // Centres pitch 39 vertically with the keyboard assumed on the left; update() later
        // adjusts X to the real state.
        resetViewPort(false, false);

        appStates.addListener(this);
    }

    /**
     * Layout-inflation constructor; it mirrors the single-argument one step for step, so any
     * change must be made in both.
     */
    public PianoRollView (Context context, AttributeSet attrs) {
        super(context,attrs);

        displayDensity = getResources().getDisplayMetrics().density;

        ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
        readLock = readWriteLock.readLock();
        writeLock = readWriteLock.writeLock();

        appStates = AppStates.getSharedInstance(context);

        pianoRollScroller = new PianoRollScroller(context,displayDensity);
        PianoRollGestureListener pianoRollGestureListener = new PianoRollGestureListener();
        generalGestureDetector = new GestureDetectorCompat(getContext(),pianoRollGestureListener);
        generalGestureDetector.setOnDoubleTapListener(pianoRollGestureListener);
        scaleGestureDetector= new ScaleGestureDetector(getContext(), new PianoRollScaleGestureListener());

        initializeDrawObjects();

        pianoRollScroller.setMinX(0);
        pianoRollScroller.setMaxX(0);
        pianoRollScroller.setMinY(0);
        pianoRollScroller.setMaxY(semitoneInPx * TOTAL_NUMBER_OF_NOTES);

        resetViewPort(false, false);

        appStates.addListener(this);
    }

    // Drawing Objects
    private Paint whiteGridFillPaint;
    private Paint whiteGridStrokePaint;
    private Paint blackGridFillPaint;
    private Paint blackGridStrokePaint;
    private Paint whiteKeyFillPaint;
    private Paint whiteKeyStrokePaint;
    private Paint blackKeyFillPaint;
    private Paint blackKeyStrokePaint;

    private Path cursorPath;
    private Paint cursorPaintWhite;
    private Paint cursorPaintRed;

    private TextPaint keyTextPaint;

    private Path frequencyPath;
    private Paint frequencyPathPaint;
    private Paint frequencyBlockPaint;

    private Path audioFileStartPath;
    private Path audioFileEndPath;
    private Paint audioBoundaryPaint;
    private TextPaint audioBoundaryTextPaint;

    private int backgroundColor;

    /**
     * Builds every Paint and Path once, so onDraw allocates nothing per frame; stroke widths and
     * text size are converted from dp here.
     */
    private void initializeDrawObjects() {
        backgroundColor = getResources().getColor(R.color.whiteGridFill);

        whiteGridFillPaint = new Paint();
        whiteGridFillPaint.setStyle(Paint.Style.FILL);
        whiteGridFillPaint.setColor(getResources().getColor(R.color.whiteGridFill));

        whiteGridStrokePaint = new Paint();
        whiteGridStrokePaint.setStyle(Paint.Style.STROKE);
        whiteGridStrokePaint.setColor(getResources().getColor(R.color.whiteGridStrokeColor));
        whiteGridStrokePaint.setStrokeWidth(displayDensity * PianoRollView.KEY_BORDER_WIDTH);

        blackGridFillPaint = new Paint();
        blackGridFillPaint.setStyle(Paint.Style.FILL);
        blackGridFillPaint.setColor(getResources().getColor(R.color.blackGridFill));

        blackGridStrokePaint = new Paint();
        blackGridStrokePaint.setStyle(Paint.Style.STROKE);
        blackGridStrokePaint.setColor(getResources().getColor(R.color.blackGridStrokeColor));
        blackGridStrokePaint.setStrokeWidth(displayDensity * PianoRollView.KEY_BORDER_WIDTH);

        whiteKeyFillPaint = new Paint();
        whiteKeyFillPaint.setStyle(Paint.Style.FILL);
        whiteKeyFillPaint.setColor(getResources().getColor(R.color.whiteKeyFill));

        whiteKeyStrokePaint = new Paint();
        whiteKeyStrokePaint.setStyle(Paint.Style.STROKE);
        whiteKeyStrokePaint.setColor(getResources().getColor(R.color.whiteKeyStrokeColor));
        whiteKeyStrokePaint.setStrokeWidth(displayDensity * PianoRollView.KEY_BORDER_WIDTH);

        blackKeyFillPaint = new Paint();
        blackKeyFillPaint.setStyle(Paint.Style.FILL);
        blackKeyFillPaint.setColor(getResources().getColor(R.color.blackKeyFill));

        blackKeyStrokePaint = new Paint();
        blackKeyStrokePaint.setStyle(Paint.Style.STROKE);
        blackKeyStrokePaint.setColor(getResources().getColor(R.color.blackKeyStrokeColor));
        blackKeyStrokePaint.setStrokeWidth(displayDensity * PianoRollView.KEY_BORDER_WIDTH);

        keyTextPaint = new TextPaint();
        keyTextPaint.setAntiAlias(true);
        keyTextPaint.setTextAlign(Paint.Align.CENTER);
        keyTextPaint.setTextSize(displayDensity * 12);
        keyTextPaint.setColor(getResources().getColor(R.color.keyTextColor));

        frequencyPath = new Path();

        frequencyPathPaint = new Paint();
        frequencyPathPaint.setStyle(Paint.Style.STROKE);
        frequencyPathPaint.setColor(getResources().getColor(R.color.frequencyPathColor));
        frequencyPathPaint.setStrokeWidth(displayDensity * FREQUENCY_PATH_WIDTH);

        frequencyBlockPaint = new Paint();
        frequencyBlockPaint.setStyle(Paint.Style.FILL);
        frequencyBlockPaint.setColor(getResources().getColor(R.color.freqBlock));

        audioFileStartPath = new Path();
        audioFileEndPath = new Path();

        audioBoundaryPaint = new Paint();
        audioBoundaryPaint.setStyle(Paint.Style.STROKE);
        audioBoundaryPaint.setColor(getResources().getColor(R.color.audioBoundaryColor));
        // Dash and gap lengths are passed as raw pixels, unlike the stroke width, so the dash
        // pattern does not scale with density.
        audioBoundaryPaint.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));
        audioBoundaryPaint.setStrokeWidth(displayDensity * AUDIO_BOUNDARY_PATH_WIDTH);

        audioBoundaryTextPaint = new TextPaint();
        audioBoundaryTextPaint.setAntiAlias(true);
        audioBoundaryTextPaint.setTextSize((displayDensity * AUDIO_BOUNDARY_TEXT_HEIGHT));
        audioBoundaryTextPaint.setColor(getResources().getColor(R.color.audioBoundaryColor));

        cursorPath = new Path();

        cursorPaintWhite = new Paint();
        cursorPaintWhite.setStyle(Paint.Style.STROKE);
        cursorPaintWhite.setColor(getResources().getColor(R.color.cursorColor));
        cursorPaintWhite.setStrokeWidth(displayDensity * CURSOR_PATH_WIDTH);

        cursorPaintRed = new Paint();
        cursorPaintRed.setStyle(Paint.Style.STROKE);
        cursorPaintRed.setColor(getResources().getColor(R.color.cursorColorRed));
        cursorPaintRed.setStrokeWidth(displayDensity * CURSOR_PATH_WIDTH);
    }

    // Helper Functions
    private float pitchToScrollerY(float pitch, float semitoneInPx) {
        // Maps a pitch to the centre of its row in scroller Y, with higher pitches at smaller Y;
        // e.g. pitch 87 gives 0.5 rows and pitch 0 gives 87.5 rows, times semitoneInPx.
        return ((TOTAL_NUMBER_OF_NOTES - pitch) - 0.5f) * semitoneInPx;
    }

    /**
     * Formats a duration as m:ss, or h:mm:ss from one hour up; e.g. 65000 gives "1:05" and 3723000
     * gives "1:02:03". Negative input yields an empty string, so no label is drawn.
     */
    private String msToHumanReadableTime(long ms) {
        if (ms < 0) {
            return "";
        }

        long ms_hour = ms / 3600000;
        long ms_minute = (ms % 3600000) / 60000;
        long ms_second = (ms % 60000) / 1000;

        StringBuilder readableTime = new StringBuilder();

        if (ms_hour > 0) {
            readableTime.append(ms_hour).append(":");
        }

        if (ms_hour > 0 && ms_minute < 10) {
            readableTime.append("0");
        }

        readableTime.append(ms_minute).append(":");

        if (ms_second < 10) {
            readableTime.append("0");
        }

        readableTime.append(ms_second);

        return readableTime.toString();
    }

    /**
     * With the keyboard on the left, the viewport starts KEY_WIDTH dp into the view; with it on
     * the right, viewport and screen X coincide and the keys cover the right edge.
     */
    private float viewportXToOnScreenX(float viewportX, boolean keyboardOnRight) {
        if (keyboardOnRight) {
            return  viewportX;
        }
        else {
            return viewportX + KEY_WIDTH;
        }
    }

    /**
     * The vertical axis has no offset, so the Y conversions are identities; they are kept so both
     * axes read the same way.
     */
    private float viewportYToOnScreenY(float viewportY) {
        return viewportY;
    }

    /**
     * Inverse of viewportXToOnScreenX; used to turn touch and edge positions back into scroller
     * time.
     */
    private float onScreenXToViewportX(float onScreenX, boolean keyboardOnRight) {
        if (keyboardOnRight) {
            return onScreenX;
        }
        else {
            return onScreenX - KEY_WIDTH;
        }
    }

    private float onScreenYToViewY(float screenY) {
        return screenY;
    }

    /**
     * Subtracts the keyboard column, whichever side it is on.
     */
    private float getViewportWidth(float viewWidth) {
        return viewWidth - KEY_WIDTH;
    }

    private float getViewportHeight(float viewHeight) {
        return viewHeight;
    }

    /**
     * The viewport centre shows the pitch at scrollerY, so a pitch is placed (pitch - centrePitch)
     * rows above the middle; screen Y grows downward, hence the subtraction from half the height.
     */
    private float pitchToOnScreenY(float pitch, float scrollerY, float semitoneInPx, float viewHeight) {
        float viewportY = (pitch - scrollerYToPitch(scrollerY, semitoneInPx)) * semitoneInPx;
        return viewportYToOnScreenY(getViewportHeight(viewHeight) / 2.0f - viewportY);
    }

    /**
     * Inverse of pitchToScrollerY: it gives the fractional pitch whose row centre lies at the
     * given scroller Y.
     */
    private float scrollerYToPitch(float scrollerY, float semitoneInPx) {
        return  (TOTAL_NUMBER_OF_NOTES - scrollerY / semitoneInPx) - 0.5f;
    }

    /**
     * Rounds to the nearest millisecond; e.g. 140 dp at 70 dp/s gives 2000 ms.
     */
    private long scrollerXToMs(float scrollerX, float secondInPx) {
        double milliseconds = scrollerX / secondInPx * 1000;
        return Math.round(milliseconds);
    }

    /**
     * Inverse of pitchToOnScreenY: every dp below the viewport centre lowers the pitch by
     * 1/semitoneInPx.
     */
    private float onScreenYToPitch(float onScreenY, float scrollerY, float semitoneInPx, float viewHeight) {
        return scrollerYToPitch(scrollerY, semitoneInPx)
                - (onScreenYToViewY(onScreenY) - getViewportHeight(viewHeight) / 2.0f) / semitoneInPx;
    }

    private float msToScrollerX(long ms, float pxPerSecond) {
        return  ms / 1000.0f * pxPerSecond;
    }

    private float msToOnScreenX(long ms, float scrollerX, float pxPerSecond, boolean keyboardOnRight) {
        float viewportX = msToScrollerX(ms, pxPerSecond) - scrollerX;
        return viewportXToOnScreenX(viewportX, keyboardOnRight);
    }

    /**
     * Adds the scroll offset to the viewport X under the finger before converting, so the result
     * is absolute session time.
     */
    private long onScreenXToMs(float onScreenX, float scrollerX, float pxPerSecond, boolean keyboardOnRight) {
        float scrollerXInPx = scrollerX + onScreenXToViewportX(onScreenX, keyboardOnRight);
        return scrollerXToMs(scrollerXInPx, pxPerSecond);
    }

    /**
     * Sets the horizontal scroll range for each state. While live, the user can scroll no further
     * right than the cursor; stopped or playing, the range is the whole session. Any other state
     * leaves the previous limits untouched.
     */
    private void updateScrollerLimits(int appState, long cursorXInMs, long sessionLength) {
        float minX;

        switch (appState) {
            case AppStates.STATE_MONITORING:
            case AppStates.STATE_RECORDING:
                pianoRollScroller.setMinX(DEFAULT_MIN_X);
                pianoRollScroller.setMaxX(msToScrollerX(cursorXInMs, secondInPx));
                break;
            case AppStates.STATE_MONITORING_PAUSED:
                // Limits backward scrolling to 1.2 viewport widths measured at the most zoomed-out
                // scale. E.g. a 350 dp viewport at 40 dp/s is 8750 ms; at 70 dp/s that is 612.5
                // dp, times 1.2 gives 735 dp. A 60 s session (4200 dp) then gets minX 3465.
                minX = msToScrollerX(sessionLength, secondInPx)
                        - msToScrollerX(scrollerXToMs(getViewportWidth(viewWidth), MIN_SECOND_IN_PX), secondInPx) * 1.2f;

                // Short sessions would give a minX below the default; clamping keeps the usual 80
                // dp margin before time 0.
                if (minX < DEFAULT_MIN_X) {
                    minX = DEFAULT_MIN_X;
                }

                pianoRollScroller.setMinX(minX);
                pianoRollScroller.setMaxX(msToScrollerX(sessionLength, secondInPx));
                break;
            case AppStates.STATE_STOPPED:
            case AppStates.STATE_PLAYING:
                pianoRollScroller.setMinX(DEFAULT_MIN_X);
                pianoRollScroller.setMaxX(msToScrollerX(sessionLength, secondInPx));
                break;
        }
    }

    /**
     * pitch % 12 has 0 at A, so 1, 4, 6, 9 and 11 are the sharps after A, C, D, F and G; pitch
     * must be non-negative.
     */
    private boolean isBlackKey(int pitch) {
        int keyNumber = pitch % 12;
        return (keyNumber == 1 || keyNumber == 4 || keyNumber == 6 || keyNumber == 9 || keyNumber == 11);
    }

    // Drawing functions
    private void drawGrid(Canvas canvas, float viewWidth, float viewHeight, float scrollerY, float semitoneInPx, int maxActiveKey, int minActiveKey) {
        // Draws the grid across the full view width, keyboard area included, since drawPiano
        // paints the keys over it later.
        canvas.drawColor(backgroundColor);
        // Starts at the lower screen edge of the lowest visible row (its centre plus half a row)
        // and steps upward one row per key, so each rectangle's edges share a running value with
        // no gaps.
        float pitchTopOnScreenYInPx = pitchToOnScreenY(
                minActiveKey,scrollerY,semitoneInPx, viewHeight) + semitoneInPx / 2.0f;

        float width = (viewWidth) * displayDensity;

        for (int pitch = minActiveKey; pitch <= maxActiveKey; pitch++) {
            float pitchBottomOnScreenYInPx = pitchTopOnScreenYInPx - semitoneInPx;
            if (this.isBlackKey(pitch)) {
                // Each row is filled and then outlined, so adjacent rows share a visible border
                // line.
                canvas.drawRect(0, pitchBottomOnScreenYInPx * displayDensity, width, pitchTopOnScreenYInPx * displayDensity, blackGridFillPaint);
                canvas.drawRect(0, pitchBottomOnScreenYInPx * displayDensity, width, pitchTopOnScreenYInPx * displayDensity,blackGridStrokePaint);
            } else {
                canvas.drawRect(0, pitchBottomOnScreenYInPx * displayDensity, width, pitchTopOnScreenYInPx * displayDensity,whiteGridFillPaint);
                canvas.drawRect(0, pitchBottomOnScreenYInPx * displayDensity, width, pitchTopOnScreenYInPx * displayDensity, whiteGridStrokePaint);
            }
            pitchTopOnScreenYInPx = pitchBottomOnScreenYInPx;
        }
    }

    /**
     * Indexed by pitch % 12, starting at A; black keys have empty names because only white keys
     * are labelled.
     */
    private static final String[] NOTE_NAMES = {"A", "", "B", "C", "", "D", "", "E", "F", "", "G", ""};
    /**
     * Labels with the octave number changing at C, not A: e.g. pitch 0 gives "A0", pitch 2 gives
     * "B0", pitch 3 gives "C1" and pitch 39 gives "C4".
     */
    private String getKeyText(int pitch) {
        int key = pitch % 12;
        int octave = (pitch + 9) / 12; // Adding 9 makes the octave number change at C

        return NOTE_NAMES[key] + octave;
    }

    /**
     * Keyboard column width in dp; it is also the horizontal offset between screen and viewport
     * when the keys are on the left.
     */
    private static final float KEY_WIDTH = 50.0f;
    /**
     * Draws after everything else, so the keys cover any part of the grid, curve or cursor that
     * falls under them.
     */
    private void drawPiano(Canvas canvas, float viewWidth, float viewHeight, float scrollerY, float semitoneInPx, int maxActiveKey, int minActiveKey, boolean keyboardOnRight) {
        float keyTextHeight;
        // Label height is 85% of a row, clamped to 12..30 dp; e.g. at 22 dp per row it is 18.7 dp,
        // and at 80 dp per row it stops at 30 dp.
        if (0.85f * semitoneInPx > 30.0f) {
            keyTextHeight = 30.0f;
        }
        else if (0.85f * semitoneInPx < 12.0f) {
            keyTextHeight = 12.0f;
        }
        else {
            keyTextHeight = 0.85f * semitoneInPx;
        }
        // Mutates the shared keyTextPaint on every frame, because the label size follows the
        // vertical zoom.
        keyTextPaint.setTextSize(displayDensity * keyTextHeight);

        float keyMarginXInPx;
        if (keyboardOnRight) {
            // With the keyboard on the right, it occupies the last KEY_WIDTH dp of the view.
            keyMarginXInPx = (viewWidth - KEY_WIDTH) * displayDensity;
        }
        else {
            keyMarginXInPx = 0.0f;
        }

        float pitchTopOnScreenYInPx = pitchToOnScreenY(
                minActiveKey,scrollerY,semitoneInPx, viewHeight) + semitoneInPx / 2.0f;

        float keyWidthInPx = KEY_WIDTH * displayDensity;
        for (int pitch = minActiveKey; pitch <= maxActiveKey; pitch++) {
            float pitchBottomOnScreenYInPx = pitchTopOnScreenYInPx - semitoneInPx;

            if (this.isBlackKey(pitch)) {
                canvas.drawRect(keyMarginXInPx, pitchBottomOnScreenYInPx * displayDensity,
                        keyMarginXInPx + keyWidthInPx, pitchTopOnScreenYInPx * displayDensity, blackKeyFillPaint);
                canvas.drawRect(keyMarginXInPx, pitchBottomOnScreenYInPx * displayDensity,
                        keyMarginXInPx + keyWidthInPx, pitchTopOnScreenYInPx * displayDensity, blackKeyStrokePaint);
            } else {
                canvas.drawRect(keyMarginXInPx, pitchBottomOnScreenYInPx * displayDensity,
                        keyMarginXInPx + keyWidthInPx, pitchTopOnScreenYInPx * displayDensity, whiteKeyFillPaint);
                canvas.drawRect(keyMarginXInPx, pitchBottomOnScreenYInPx * displayDensity,
                        keyMarginXInPx + keyWidthInPx, pitchTopOnScreenYInPx * displayDensity, whiteKeyStrokePaint);
                String keyText = this.getKeyText(pitch);
                // X is the key's horizontal centre (half of the 50 dp width), which works because
                // the paint centres text. The baseline sits half the spare row height above the
                // row's lower edge, then another 13% of the text height higher, which roughly
                // centres the glyphs in the row.
                canvas.drawText(keyText,
                        keyMarginXInPx + 25.0f * displayDensity,
                        pitchTopOnScreenYInPx * displayDensity - ((semitoneInPx - keyTextHeight) / 2.0f) * displayDensity - (0.13f * keyTextHeight) * displayDensity,
                        keyTextPaint);
            }

            pitchTopOnScreenYInPx = pitchBottomOnScreenYInPx;
        }
    }

    /**
     * Markers appear only when there is audio to bound: playing, stopped or recording. During
     * recording, the end is taken from the cursor.
     */
    private void drawAudioFileStartAndEnd(Canvas canvas, float viewHeight, float scrollerX, float secondInPx, long cursorXInMs, long sessionLength, boolean keyboardOnRight, int appState) {
        if (appState != AppStates.STATE_PLAYING &&
            appState != AppStates.STATE_STOPPED &&
            appState != AppStates.STATE_RECORDING) {
            return;
        }

        float audioStartOnScreenXInPx = msToOnScreenX(0, scrollerX, secondInPx, keyboardOnRight) * displayDensity;
        float audioEndOnScreenXInPx;
        if (appState == AppStates.STATE_RECORDING) {
            audioEndOnScreenXInPx = msToOnScreenX(cursorXInMs, scrollerX, secondInPx, keyboardOnRight) * displayDensity;
        }
        else {
            audioEndOnScreenXInPx = msToOnScreenX(sessionLength, scrollerX, secondInPx, keyboardOnRight) * displayDensity;
        }
        float audioBoundaryYInPx = viewHeight * displayDensity;

        audioFileStartPath.reset();
        audioFileStartPath.moveTo(audioStartOnScreenXInPx, 0);
        audioFileStartPath.lineTo(audioStartOnScreenXInPx, audioBoundaryYInPx);
        canvas.drawPath(audioFileStartPath, audioBoundaryPaint);

        // While recording, the moving cursor already marks the end, so only the start line is
        // drawn.
        if (appState != AppStates.STATE_RECORDING) {
            audioFileEndPath.reset();
            audioFileEndPath.moveTo(audioEndOnScreenXInPx, 0);
            audioFileEndPath.lineTo(audioEndOnScreenXInPx, audioBoundaryYInPx);
            canvas.drawPath(audioFileEndPath, audioBoundaryPaint);
        }

        float audioBoundaryTextWidth = audioBoundaryTextPaint.measureText(BOUNDARY_START_TEXT);
        // Both labels share a baseline 66 dp from the top of the view.
        float audioBoundaryTextHeight = (AUDIO_BOUNDARY_TEXT_HEIGHT + 50) * displayDensity;
        // The text goes on the left of start line
        canvas.drawText(BOUNDARY_START_TEXT, audioStartOnScreenXInPx - audioBoundaryTextWidth - 6 * displayDensity, audioBoundaryTextHeight, audioBoundaryTextPaint);

        // The text goes on the left of end line when keyboard is on right
        // Otherwise it goes on the right
        float audioEndReadableTimeOnScreenXInPx;
        if (keyboardOnRight) {
            // The label always shows sessionLength; with the keyboard on the right, it is measured
            // so it can be right-aligned 6 dp before the end line, clear of the keys.
            String readableTime = msToHumanReadableTime(sessionLength);
            float audioEndTextWidth = audioBoundaryTextPaint.measureText(readableTime);
            audioEndReadableTimeOnScreenXInPx = audioEndOnScreenXInPx - audioEndTextWidth - 6 * displayDensity;
        }
        else {
            audioEndReadableTimeOnScreenXInPx = audioEndOnScreenXInPx + 6 * displayDensity;
        }

        canvas.drawText(msToHumanReadableTime(sessionLength), audioEndReadableTimeOnScreenXInPx, audioBoundaryTextHeight, audioBoundaryTextPaint);
    }

    /**
     * Full-height vertical line at the cursor time; red while recording, otherwise the normal
     * cursor colour.
     */
    private void drawCursor(Canvas canvas, float viewHeight, float scrollerX, float secondInPx, long cursorXInMs, boolean keyboardOnRight, int appState) {
        cursorPath.reset();

        float cursorOnScreenXInPx = msToOnScreenX(cursorXInMs, scrollerX, secondInPx, keyboardOnRight) * displayDensity;

        cursorPath.moveTo(cursorOnScreenXInPx, 0);
        cursorPath.lineTo(cursorOnScreenXInPx, viewHeight * displayDensity);

        if (appState == AppStates.STATE_RECORDING) {
            canvas.drawPath(cursorPath, cursorPaintRed);
        }
        else {
            canvas.drawPath(cursorPath, cursorPaintWhite);
        }
    }

    /**
     * Walks only the samples near the visible time window and joins consecutive valid ones into
     * one Path. Samples with negative pitch, or far off screen, break the line so no segment
     * bridges a gap. Timestamps must be ascending for the binary searches to bound the range
     * correctly.
     */
    private void drawPitchPath(Canvas canvas,
                               float viewWidth,
                               float viewHeight,
                               float scrollerX,
                               float scrollerY,
                               long scrollerXInMs,
                               float secondInPx,
                               float semitoneInPx,
                               boolean noteHighlight,
                               boolean keyboardOnRight,
                               int appState,
                               long cursorXInMs,
                               SessionModel sessionModel) {

        // Get Pitch Data
        ArrayList<Float> pitchArray = sessionModel.pitchData;
        ArrayList<Long> pitchArrayTimestamp = sessionModel.pitchDataTimestamp;

        // Get Index Range
        int startingIndex = findInsertIndex(pitchArrayTimestamp, scrollerXInMs) - 1;
        startingIndex = (startingIndex < 0) ? 0 : startingIndex;
        // Time at the right edge of the view; during live input it is capped at the cursor,
        // because nothing later has been recorded.
        long viewportEndXInMs = onScreenXToMs(viewWidth, scrollerX, secondInPx, keyboardOnRight);
        if ((appState == AppStates.STATE_RECORDING || appState == AppStates.STATE_MONITORING) && viewportEndXInMs > cursorXInMs) {
            viewportEndXInMs = cursorXInMs;
        }
        // Extends one sample past the right edge, then clamps to the last index. An empty list
        // gives start 0 and end -1, and the method returns before drawing.
        int endingIndex = findInsertIndex(pitchArrayTimestamp,viewportEndXInMs)+1;
        endingIndex = (endingIndex > pitchArrayTimestamp.size() - 1) ? pitchArrayTimestamp.size() - 1 : endingIndex;

        if (startingIndex > endingIndex) {
            return;
        }

        frequencyPath.reset();
        boolean needMoveTo = true;

        // The loop stops before endingIndex, so the sample at that index is never plotted.
        for (int index = startingIndex; index < endingIndex; index++) {
            float pitch = pitchArray.get(index);

            if (pitch < 0) {
                needMoveTo = true;
                continue;
            }

            float currentOnScreenX = msToOnScreenX(pitchArrayTimestamp.get(index), scrollerX, secondInPx, keyboardOnRight);
            float currentOnScreenY = pitchToOnScreenY(pitch, scrollerY, semitoneInPx, viewHeight);

            // Margins of 100 dp horizontally and 400 dp vertically keep lines that cross the edge,
            // while dropping far-away points so the Path stays small.
            if (currentOnScreenX < -100 || currentOnScreenX > viewWidth + 100 || currentOnScreenY < -400 || currentOnScreenY > viewHeight + 400) {
                needMoveTo = true;
                continue;
            }

            if (needMoveTo) {
                frequencyPath.moveTo(currentOnScreenX * displayDensity, currentOnScreenY * displayDensity);
                needMoveTo = false;
            }
            else {
                frequencyPath.lineTo(currentOnScreenX * displayDensity, currentOnScreenY * displayDensity);

                // Note blocks are drawn only on segments, i.e. when the previous kept sample is
                // joined to this one, and they are painted straight onto the canvas before the
                // Path is stroked, so the curve appears on top.
                if (noteHighlight) {
                    drawNoteBlock(canvas,
                            pitchArray,
                            pitchArrayTimestamp,
                            index,
                            scrollerX,
                            scrollerY,
                            currentOnScreenX);
                }

            }
        }

        canvas.drawPath(frequencyPath, frequencyPathPaint);
    }

    /**
     * Shades one row for the span between the previous sample and this one when the last three
     * samples all round to the same key. Unlike drawPitchPath, it reads secondInPx,
     * keyboardOnRight, semitoneInPx and viewHeight from the fields, not from the onDraw snapshot.
     */
    private void drawNoteBlock(Canvas canvas,
                               ArrayList<Float> pitchArray,
                               ArrayList<Long> pitchArrayTimestamp,
                               int index,
                               float scrollerX,
                               float scrollerY,
                               float lastOnScreenX) {
        final int neighbourHalfRange = 1;

        float p = pitchArray.get(index);

        // A block needs this sample and the previous ones to round to the same pitch
        if (p < 0 || index < neighbourHalfRange * 2) {
            return;
        }

        int nearestPitch = Math.round(p);
        boolean isValidBlock = true;

        // Checks index, index-1 and index-2. A negative pitch rounds to a negative key and never
        // matches, so gaps also end a block; e.g. 40.2, 39.8, 40.4 all give 40 and qualify.
        for (int i = 0; i <= neighbourHalfRange * 2; i++) {
            if (Float.compare(nearestPitch, Math.round(pitchArray.get(index - i))) != 0) {
                isValidBlock = false;
                break;
            }
        }

        if (!isValidBlock) {
            return;
        }

        // The block spans from the previous sample's X, widened by 1 dp to the left so consecutive
        // blocks overlap without seams, to the current sample's X.
        long timestamp = pitchArrayTimestamp.get(index-1);

        float onScreenX = msToOnScreenX(timestamp, scrollerX,secondInPx, keyboardOnRight);
        // Half a key above the rounded pitch is the upper edge of its row, so the rectangle runs
        // from there down one semitoneInPx.
        float blockTopPitch = nearestPitch + 0.5f;

        float yInPx = pitchToOnScreenY(blockTopPitch, scrollerY, semitoneInPx, viewHeight);

        canvas.drawRect((onScreenX -1) * displayDensity, yInPx * displayDensity,
                lastOnScreenX * displayDensity, (yInPx + semitoneInPx) * displayDensity,frequencyBlockPaint);
    }

    /**
     * Binary search over ascending timestamps. It returns the index of an equal timestamp if one
     * is found, otherwise the insertion point (count of smaller values); e.g. [0, 10, 20] with 15
     * gives 2, and an empty list gives 0.
     */
    private int findInsertIndex(ArrayList<Long> timestamps, long insertXInMs) {
        int start = 0;
        int end = timestamps.size() - 1;

        while (start <= end) {
            int middle = (start + end) / 2;

            if (timestamps.get(middle) == insertXInMs) {
                return  middle;
            }
            else if (timestamps.get(middle) < insertXInMs) {
                start = middle + 1;
            }
            else {
                end = middle - 1;
            }
        }
        return start;
    }

    /**
     * Keeps the cursor and the current singing in view during live input and playback, unless the
     * user has taken over during playback.
     */
    private void applyAutoScroll(int appState, long cursorXInMs, float averagePitch) {
        if (appState == AppStates.STATE_MONITORING || appState == AppStates.STATE_RECORDING || appState == AppStates.STATE_PLAYING) {
            if (disablePlaybackAutoscroll && appState == AppStates.STATE_PLAYING) {
                return;
            }


            float cursorXInPx = msToScrollerX(cursorXInMs, secondInPx);

            float pianoRollCurrentX = pianoRollScroller.getCurrentX();
            float onScreenRightSideX;

            // During playback the cursor is held at the horizontal middle of the view. During live
            // input, it may travel to near the right end of the viewport (1.5 dp short when keys
            // are on the right, one extra KEY_WIDTH short when they are on the left) before the
            // view follows.
            if (appState == AppStates.STATE_PLAYING) {
                onScreenRightSideX = onScreenXToViewportX(viewWidth / 2.0f, keyboardOnRight);
            }
            else {
                if (keyboardOnRight) {
                    onScreenRightSideX = getViewportWidth(viewWidth) - 1.5f;
                }
                else {
                    onScreenRightSideX = getViewportWidth(viewWidth) - KEY_WIDTH;
                }
            }

            // Past the threshold, the view jumps so the cursor sits exactly at it; if the cursor
            // is left of the viewport, e.g. after a tap or a reset, the view jumps so the cursor
            // is at the left edge.
            if (cursorXInPx > pianoRollCurrentX + onScreenRightSideX) {
                pianoRollScroller.moveX(cursorXInPx - onScreenRightSideX);
            }
            else if (cursorXInPx < pianoRollCurrentX) {
                pianoRollScroller.moveX(cursorXInPx);
            }

            // Negative average pitch means no usable pitch in the recent window, so the vertical
            // position is left alone.
            if (averagePitch < 0) {
                return;
            }

            // Compares against the target Y rather than the current one, so a vertical scroll
            // already under way is not restarted every update.
            float pianoRollCurrentY = pianoRollScroller.getTargetY();
            float pianoRollDisplayYSize = viewHeight;

            float pianoRollMaxY = pianoRollCurrentY + pianoRollDisplayYSize / 2;

            float averagePitchYInPx = pitchToScrollerY(averagePitch, semitoneInPx);

            // Triggers when the pitch comes within KEY_WIDTH dp of the top edge or goes below the
            // bottom edge, then recentres it a sixth of the height off centre. E.g. height 600,
            // target 1000: the upper trigger is 750 and the lower 1300; a pitch at 700 scrolls to
            // 800.
            if (averagePitchYInPx < pianoRollCurrentY - pianoRollDisplayYSize / 2 + KEY_WIDTH) {
                pianoRollScroller.scrollY(averagePitchYInPx + pianoRollDisplayYSize / 6);
            }
            else if (averagePitchYInPx > pianoRollMaxY) {
                pianoRollScroller.scrollY(averagePitchYInPx - pianoRollDisplayYSize / 6);
            }
        }
    }

    // Overridden Functions
    @Override
    protected void onDraw (Canvas canvas) {

        /* Store Values */
        readLock.lock();
        // Copies every shared value once under the read lock, so the whole frame uses one
        // consistent state even while update or gestures change the fields.
        float viewWidth = this.viewWidth;
        float viewHeight = this.viewHeight;
        float secondInPx = this.secondInPx;
        float semitoneInPx = this.semitoneInPx;
        float currentScrollerX = pianoRollScroller.getCurrentX();
        float currentScrollerY = pianoRollScroller.getCurrentY();
        // Uses this.secondInPx, the field, rather than the local copy; both were read under the
        // same lock, so they hold the same value.
        long currentScrollerXInMs = scrollerXToMs(currentScrollerX,this.secondInPx);
        long cursorXInMs = this.cursorXInMs;
        boolean noteHighlight = this.noteHighlight;
        boolean keyboardOnRight = this.keyboardOnRight;
        int appState = this.operatingState;
        long sessionLength = this.sessionLength;
        readLock.unlock();

        /* Calculating Key Range */
        float scrollerYTop = currentScrollerY - getViewportHeight(viewHeight) / 2.0f;
        float scrollerYBottom = currentScrollerY + getViewportHeight(viewHeight) / 2.0f;

        float topPitch = scrollerYToPitch(scrollerYTop,semitoneInPx);
        float bottomPitch = scrollerYToPitch(scrollerYBottom,semitoneInPx);

        int maxActiveKey = (int) Math.ceil(topPitch);
        int minActiveKey = (int) Math.floor(bottomPitch);

        if (maxActiveKey > TOTAL_NUMBER_OF_NOTES - 1) {
            maxActiveKey = TOTAL_NUMBER_OF_NOTES - 1;
        }
        if (minActiveKey < 0) {
            minActiveKey = 0;
        }

        /* Draw Grid */
        super.onDraw(canvas);

        this.drawGrid(canvas,viewWidth,viewHeight, currentScrollerY, semitoneInPx, maxActiveKey, minActiveKey);









        // Frequency Path + Frequency Block
        appStates.getReadLock();
        // The session model is read only between appStates.getReadLock and releaseReadLock, and
        // this view's read lock is already released, which keeps the AppStates-then-view lock
        // order.
        SessionModel sessionModel = appStates.sessionModel;
        this.drawPitchPath(canvas,

                viewWidth,
                viewHeight,

                currentScrollerX,
                currentScrollerY,
                currentScrollerXInMs,

                secondInPx,
                semitoneInPx,

                noteHighlight,
                keyboardOnRight,

                appState,
                cursorXInMs,
                sessionModel

                );





        appStates.releaseReadLock();


        // Audio File Start and End Border
        this.drawAudioFileStartAndEnd(canvas,viewHeight,currentScrollerX, secondInPx, cursorXInMs, sessionLength, keyboardOnRight, appState);

        // Cursor
        this.drawCursor(canvas,viewHeight,currentScrollerX, secondInPx, cursorXInMs, keyboardOnRight, appState);

        // Draw piano keys
        this.drawPiano(canvas,viewWidth,viewHeight, currentScrollerY, semitoneInPx, maxActiveKey, minActiveKey,keyboardOnRight);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Stores the new size in dp; the next update() uses it for limits and auto-scroll.
        super.onSizeChanged(w,h,oldw,oldh);
        writeLock.lock();
        this.viewWidth = w / displayDensity;
        this.viewHeight = h / displayDensity;
        writeLock.unlock();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, so pinches and one-finger gestures can be told apart;
        // returning true keeps the rest of the gesture coming to this view.
        scaleGestureDetector.onTouchEvent(event);
        generalGestureDetector.onTouchEvent(event);
        return true;
    }

    private class PianoRollGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            writeLock.lock();
            pianoRollScroller.moveOffsetX(0);
            pianoRollScroller.moveOffsetY(0);
            writeLock.unlock();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // Takes AppStates' write lock before this view's, the same order update() uses. A tap
            // moves the cursor only when stopped or playing; during playback it also switches off
            // auto-scroll.
            appStates.getWriteLock();
            writeLock.lock();
            try {
                int appState = appStates.getOperatingState();
                if (appState == AppStates.STATE_STOPPED || appState == AppStates.STATE_PLAYING) {
                    if (appState == AppStates.STATE_PLAYING) {
                        disablePlaybackAutoscroll = true;
                    }
                    // Touch X is in physical pixels and is converted to dp before mapping to
                    // session time.
                    long tappedXInMs = onScreenXToMs(event.getX() / displayDensity, pianoRollScroller.getCurrentX(), secondInPx, keyboardOnRight);
                    appStates.setCursor(tappedXInMs);
                }
            }
            finally {
                writeLock.unlock();
                appStates.releaseWriteLock();
            }

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Ignores scroll deltas while a pinch is active, so zooming does not also pan.
            if (scaleGestureDetector.isInProgress()) {
                return true;
            }

            // The state is read before taking the view lock, so it is not taken under this view's
            // lock. Horizontal panning is allowed only when time is not being driven live; during
            // monitoring and recording, only vertical movement is applied.
            int appState = appStates.getOperatingState();
            writeLock.lock();

            if (appState == AppStates.STATE_MONITORING_PAUSED || appState == AppStates.STATE_STOPPED || appState == AppStates.STATE_PLAYING) {
                if (appState == AppStates.STATE_PLAYING) {
                    disablePlaybackAutoscroll = true;
                }
                pianoRollScroller.moveOffsetX(distanceX / displayDensity);
                pianoRollScroller.moveOffsetY(distanceY / displayDensity);
            }
            else {
                pianoRollScroller.moveOffsetY(distanceY / displayDensity);
            }

            writeLock.unlock();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Same state rules as onScroll, with velocities converted from pixels to dp per
            // second.
            int appState = appStates.getOperatingState();
            writeLock.lock();

            if (appState == AppStates.STATE_MONITORING_PAUSED || appState == AppStates.STATE_STOPPED || appState == AppStates.STATE_PLAYING) {
                if (appState == AppStates.STATE_PLAYING) {
                    disablePlaybackAutoscroll = true;
                }
                pianoRollScroller.flingX(velocityX / displayDensity);
                pianoRollScroller.flingY(velocityY / displayDensity);
            }
            else {
                pianoRollScroller.flingY(velocityY / displayDensity);
            }

            writeLock.unlock();
            return true;
        }

    }

    /**
     * Zooms one axis per pinch: the axis with the larger finger span when the first scale event
     * arrives. It is kept until onScaleEnd resets it.
     */
    private class PianoRollScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private static final int SCALE_DIRECTION_UNSET = 0;
        private static final int SCALE_DIRECTION_Y = 2;
        private static final int SCALE_DIRECTION_X = 1;
        int scaleDirection = SCALE_DIRECTION_UNSET;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (scaleDirection == SCALE_DIRECTION_UNSET) {
                if (detector.getCurrentSpanX() > detector.getCurrentSpanY()) {
                    scaleDirection = SCALE_DIRECTION_X;
                }
                else {
                    scaleDirection = SCALE_DIRECTION_Y;
                }
            }

            int appState = appStates.getOperatingState();
            writeLock.lock();

            if (appState == AppStates.STATE_PLAYING) {
                disablePlaybackAutoscroll = true;
            }

            if (scaleDirection == SCALE_DIRECTION_X) {
                // Keeps the time under the pinch focus fixed on screen. The old limits are saved
                // in seconds so they can be rescaled to the new zoom.
                float pivotScreenX = detector.getFocusX() / displayDensity;
                float scaleFactorX = detector.getCurrentSpanX() / detector.getPreviousSpanX();
                long pivotTimeInMs = onScreenXToMs(pivotScreenX, pianoRollScroller.getCurrentX(), secondInPx, keyboardOnRight);
                float minXInS = pianoRollScroller.getMinX() / secondInPx;
                float maxXInS = pianoRollScroller.getMaxX() / secondInPx;

                secondInPx *= scaleFactorX;
                if (secondInPx < MIN_SECOND_IN_PX) {
                    secondInPx = MIN_SECOND_IN_PX;
                }
                else if (secondInPx > MAX_SECOND_IN_PX) {
                    secondInPx = MAX_SECOND_IN_PX;
                }

                pianoRollScroller.setMinX(minXInS * secondInPx);
                pianoRollScroller.setMaxX(maxXInS * secondInPx);

                // The time offset of the focus from the viewport's left edge at the new scale;
                // subtracting it from the pivot time gives the new left-edge time. E.g. pivot
                // 12857 ms at 70 dp/s, focus 200 dp into the viewport, zoom to 140: the offset is
                // 1429 ms, so the left edge moves to 11428 ms (about 1600 dp).
                long pivotTimeInMsAfterRescale = onScreenXToMs(pivotScreenX, 0.0f, secondInPx, keyboardOnRight);

                pianoRollScroller.moveX(msToScrollerX(pivotTimeInMs - pivotTimeInMsAfterRescale, secondInPx));

            }
            else if (scaleDirection == SCALE_DIRECTION_Y) {

                // Keeps the pitch under the pinch focus fixed on screen by recentring.
                float pivotScreenY = detector.getFocusY() / displayDensity;
                float pivotKeyBeforeRescale = onScreenYToPitch(pivotScreenY, pianoRollScroller.getCurrentY(), semitoneInPx, viewHeight);
                float scaleFactorY = detector.getCurrentSpanY() / detector.getPreviousSpanY();
                semitoneInPx *= scaleFactorY;
                if (semitoneInPx < MIN_SEMITONE_IN_PX) {
                    semitoneInPx = MIN_SEMITONE_IN_PX;
                }
                else if (semitoneInPx > MAX_SEMITONE_IN_PX) {
                    semitoneInPx = MAX_SEMITONE_IN_PX;
                }
                // Y limits grow with the row height so all 88 rows stay reachable; the minimum
                // stays 0.
                pianoRollScroller.setMaxY(semitoneInPx * TOTAL_NUMBER_OF_NOTES);

                // Turns the focus pitch into the pitch that must sit at the viewport centre: the
                // focus lies (h/2 - y) dp above the centre, which is that many new-size rows of
                // pitch. E.g. 150 dp at 44 dp per row is 3.41 rows, so focus pitch 50 gives centre
                // 46.59.
                pivotKeyBeforeRescale -= (viewHeight / 2.0f - pivotScreenY) / semitoneInPx;

                pianoRollScroller.moveY(pitchToScrollerY(pivotKeyBeforeRescale, semitoneInPx));
            }

            writeLock.unlock();

            // During live input, the X limits and auto-scroll depend on the zoom, so update() runs
            // at once, after the view lock is released so it can take AppStates' lock first.
            if (scaleDirection == SCALE_DIRECTION_X &&(appState == AppStates.STATE_MONITORING || appState == AppStates.STATE_RECORDING)) {
                update();
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            scaleDirection = SCALE_DIRECTION_UNSET;
        }

    }

    @Override
    public void operatingStateOnChange(int prevState, int newState) {
        if (prevState == AppStates.STATE_PLAYING) {
            writeLock.lock();
            disablePlaybackAutoscroll = false;
            writeLock.unlock();
        }
    }

    @Override
    public void proVersionStatusChanged() {

    }


    /**
     * Recomputes using the last stored cursor position; it reads the field without taking the
     * lock.
     */
    public void update() {
        update(cursorXInMs);
    }

    /*
    Input: Cursor's position in milliseconds
    Updates the local app state, cursor position and session length,
    then the scroller limits and the auto scroll
     */

    public void update(long cursorXInMs) {
        // AppStates' read lock first, then this view's write lock, matching the order used by the
        // tap handler.
        appStates.getReadLock();
        writeLock.lock();

        int appState = appStates.getOperatingState();
        long sessionLength = appStates.sessionModel.getSessionLengthInMS();
        // Averages pitch over the 100 ms leading up to the cursor; the vertical auto-scroll
        // follows this value.
        float averagePitch = appStates.sessionModel.getAveragePitch(cursorXInMs - 100,cursorXInMs,5,true);

        this.operatingState = appState;
        this.cursorXInMs = cursorXInMs;
        this.sessionLength = sessionLength;

        updateScrollerLimits(appState, cursorXInMs, sessionLength);
        applyAutoScroll(appState, cursorXInMs, averagePitch);
        // postInvalidate only requests a redraw, so update() may be called from a thread other
        // than the UI thread.
        postInvalidate();

        writeLock.unlock();
        appStates.releaseReadLock();
    }

    public void setNoteHighlight(boolean enable) {
        writeLock.lock();
        noteHighlight = enable;
        writeLock.unlock();
    }

    public void setKeyboardOnRight(boolean enable) {
        writeLock.lock();
        keyboardOnRight = enable;
        writeLock.unlock();
    }

    /**
     * Moves the view to time 0 with pitch 39 (labelled C4 by getKeyText) at the vertical centre.
     * With the keyboard on the right, X is set to -KEY_WIDTH so time 0 appears 50 dp in from the
     * left edge. isFling selects the scroller's scrollX/scrollY calls, otherwise moveX/moveY.
     */
    public void resetViewPort(boolean isFling, boolean keyboardOnRight) {
        writeLock.lock();

        float keyWidth = (keyboardOnRight ? -KEY_WIDTH : 0.0f);

        if (isFling) {
            pianoRollScroller.scrollX(keyWidth);
            pianoRollScroller.scrollY(pitchToScrollerY(39.0f, semitoneInPx));
        }
        else {
            pianoRollScroller.moveX(keyWidth);
            pianoRollScroller.moveY(pitchToScrollerY(39.0f, semitoneInPx));
        }

        writeLock.unlock();
    }
}
