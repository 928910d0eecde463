/*
 * A custom Android view that draws a piano roll: one horizontal band per key, the detected pitch
 * line over time, dashed audio start and end markers, a playback cursor, and a keyboard on the
 * left edge. MainActivity pushes state through update(), which stores it and calls postInvalidate.
 * onDraw then paints layers from back to front, reading the static pitch lists on MainActivity
 * while holding its readLock. Gestures pass through a GestureDetectorCompat and are forwarded to
 * the MainActivity given to registerForCallBack, which must be called before the first tap, scroll
 * or fling. timeToXposition and keyToYPosition map milliseconds and key indices to pixels, and
 * onSingleTapUp inverts the time mapping.
 */
package com.belvato.nailthepitch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 *
 * Draw the pitch data on to the canvas.
 *
 */
public class WavePianoRoll extends View implements
        GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener{

    /**
     * Indexed by key index mod 12, with index 0 being A. The empty entries sit at 1, 4, 6, 9 and
     * 11, the same positions isBlackKey reports, so only white keys get a printed name.
     */
    public static String[] NOTE_NAMES = { "A", "", "B", "C", "", "D", "", "E", "F", "", "G", ""};

    /**
     * drawGrid and drawPiano each draw one band per key, with index 0 at the bottom and higher
     * indices stacked upward.
     */
    public static int TOTAL_NUMBER_OF_NOTES = 88;

    /** Number of ms along the x-axis */
    public static long WINDOW_LENGTH = 10000;

    public static long CURSOR_AUTO_SCROLL_RIGHT_PADDING = 1000; // ms

    /**
     * Raw pixels, not scaled by density. Every y mapping uses KEY_HEIGHT, and the time axis begins
     * KEY_WIDTH pixels from the left so the keyboard never covers the data.
     */
    public static int KEY_HEIGHT = 64;
    public static int KEY_WIDTH = 140;

    public static int KEY_BOARDER_WIDTH = 2;
    public static int CURSOR_PATH_WIDTH = 5;
    public static int AUDIO_BOUNDARY_PATH_WIDTH = 2;
    public static int FREQUNCY_PATH_WIDTH = 3;

    public static int KEY_TEXT_HEIGHT = 12;
    public static int AUDIO_BOUNDARY_TEXT_HEIGHT = 12;




    private MainActivity mainActivity;

    /** Used to detect scroll gesture */
    private GestureDetectorCompat mDetector;

    /** Start time of the view */
    private long windowX = 0;

    /** Which pitch the user is displaying right now*/
    private float windowCenterY = 38;

    /** Position of the cursor */
    private long cursorX = 0;

    /** Indicating whether we are recording or not */
    private boolean recording = false;

    /** Whether we should highlight the note blocks */
    private boolean noteHighlight = true;


    /**
     * Set only in onSizeChanged, so both stay 0 until the first layout, and every coordinate
     * mapping depends on them.
     */
    private int viewWidth;
    private int viewHeight;

    /** Android density*/
    private float displayDensity;

    /** Background color */
    private int backgroundColor;

    private Paint whiteKeyFillPaint;
    private Paint whiteKeyStrokePaint; // border

    private Paint blackKeyFillPaint;
    private Paint blackKeyStrokePaint; // border

    private Paint whiteGridFillPaint;
    private Paint whiteGridStrokePaint; // border

    private Paint blackGridFillPaint;
    private Paint blackGridStrokePaint; // border

    private Paint frequencyPathPaint;
    private Paint frequencyBlockPaint;
    private Path frequencyPath;

    private Paint audioBoundaryPaint;
    private TextPaint audioBoundaryTextPaint;
    private Path audioFileStartPath;
    private Path audioFileEndPath;

    /** White representing the location of the cursor. Showed when not recording */
    private Paint cursorPaintWhite;

    private Path cursorPath;

    /** Red representing the location of the cursor. Showed when recording */
    private Paint cursorPaintRed;

    private TextPaint keyTextPaint;

    /**
     * -1 means no audio length is known. Boundary markers are drawn only when the value is above
     * 0, and the pitch path is clipped to it only in that case.
     */
    private long audioLength = -1;
    String boundaryStartText = "Start";
    private String humanReadableAudioLength = "0s";

    public WavePianoRoll(Context context) {
        super(context);
        init(null);
    }

    public WavePianoRoll(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }


    private void init(@Nullable AttributeSet attrs) {

        displayDensity = getResources().getDisplayMetrics().density;

        // Instantiate the gesture detector with the
        // view's context and this view as
        // GestureDetector.OnGestureListener
        mDetector = new GestureDetectorCompat(getContext(), this);
        mDetector.setOnDoubleTapListener(this);

        initlizeDrawObjects();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
    }

    /**
     * The readable length string is rebuilt only when audioLength changes, not on every frame.
     * postInvalidate lets this be called from a thread other than the UI thread.
     */
    public void update(long windowX, float windowCenterY, long cursorX, boolean recording, long audioLength,
                       Boolean noteHighlight) {
        this.windowCenterY = windowCenterY;
        this.windowX = windowX;
        this.cursorX = cursorX;
        this.recording = recording;
        if (audioLength != this.audioLength) {
            this.audioLength = audioLength;
            this.humanReadableAudioLength = msToHumanReadableTime(audioLength);
        }
        this.noteHighlight = noteHighlight;
        postInvalidate();
    }

    public void registerForCallBack(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    /**
     * Order matters: the grid is the background, and the keyboard is painted last so it covers
     * anything drawn under its left strip. The read lock is held only around drawPitchPath, the
     * one step that reads MainActivity's shared lists.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(backgroundColor);
        drawGrid(canvas);

        MainActivity.readLock.lock();
        drawPitchPath(canvas);
        MainActivity.readLock.unlock();

        drawAudioFileStartAndEnd(canvas);
        drawCursor(canvas);
        drawPiano(canvas);
    }

    /**
     * The starting baseline is the bottom edge of key 0. With viewHeight 1000, windowCenterY 38
     * and KEY_HEIGHT 64 it is 2932; after 38 steps of 64 it reaches 500, so the bottom of key 38
     * sits at the vertical center. All 88 bands are drawn, and the canvas clips those that are off
     * screen.
     */
    private void drawGrid(Canvas c){
        // Starting y-position
        float currentKeyBaseLine = windowCenterY * KEY_HEIGHT + viewHeight / 2;
        for (int i = 0; i < TOTAL_NUMBER_OF_NOTES; i++) {
            if (isBlackKey(i)) {
                c.drawRect(0, currentKeyBaseLine - KEY_HEIGHT, viewWidth, currentKeyBaseLine, blackGridFillPaint);
                c.drawRect(0, currentKeyBaseLine - KEY_HEIGHT, viewWidth, currentKeyBaseLine, blackGridStrokePaint);

            } else {
                c.drawRect(0, currentKeyBaseLine - KEY_HEIGHT, viewWidth, currentKeyBaseLine, whiteGridFillPaint);
                c.drawRect(0, currentKeyBaseLine - KEY_HEIGHT, viewWidth, currentKeyBaseLine, whiteGridStrokePaint);
            }
            currentKeyBaseLine = currentKeyBaseLine - KEY_HEIGHT;
        }
    }


    /**
     * Uses the same band geometry as drawGrid, but only KEY_WIDTH wide, so each key lines up with
     * its grid row. Text size scales with density while key height does not.
     */
    private void drawPiano(Canvas c) {
        // Starting y-position
        float currentKeyBaseLine = windowCenterY * KEY_HEIGHT + viewHeight / 2;
        float keyTextHeight = KEY_TEXT_HEIGHT * displayDensity;

        for (int i = 0; i < TOTAL_NUMBER_OF_NOTES; i++) {
            if (isBlackKey(i)) {
                c.drawRect(0, currentKeyBaseLine - KEY_HEIGHT, KEY_WIDTH, currentKeyBaseLine, blackKeyFillPaint);
                c.drawRect(0, currentKeyBaseLine - KEY_HEIGHT, KEY_WIDTH, currentKeyBaseLine, blackKeyStrokePaint);

            } else {
                c.drawRect(0, currentKeyBaseLine - KEY_HEIGHT, KEY_WIDTH, currentKeyBaseLine, whiteKeyFillPaint);
                c.drawRect(0, currentKeyBaseLine - KEY_HEIGHT, KEY_WIDTH, currentKeyBaseLine, whiteKeyStrokePaint);
                String text = getKeyText(i);
                float textWidth = keyTextPaint.measureText(text);

                // Draw the text with 2 dp padding to the right,
                // vertically centered in the key
                float y = currentKeyBaseLine - (KEY_HEIGHT - keyTextHeight) / 2;
                c.drawText(getKeyText(i), KEY_WIDTH - textWidth - 2 * displayDensity, y, keyTextPaint);
            }
            currentKeyBaseLine = currentKeyBaseLine - KEY_HEIGHT;
        }
    }

    /**
     * Samples are included up to 1000 ms beyond each side of the visible window, so line segments
     * that cross the view edges are still drawn. The first loop scans linearly for the first
     * timestamp past the left margin, which only works if timestamps are in ascending order.
     */
    private void drawPitchPath(Canvas c) {
        ArrayList<Float> pitchData = MainActivity.pitchData;
        ArrayList<Long> pitchDataTimestamps = MainActivity.pitchDataTimestamp;

        long rightEdge = windowX + WINDOW_LENGTH + 1000;
        long leftEdge = windowX - 1000;
        int idx = 0;
        while (idx < pitchDataTimestamps.size()) {
            if (pitchDataTimestamps.get(idx) > leftEdge) {
                break;
            }
            idx ++;
        }

        // Nothing to be drawn, return directly.
        if (idx >= pitchDataTimestamps.size()){
            return;
        }
        // frequencyPath is reused across frames, so it is cleared first. The early return above
        // skips both the reset and the draw.
        frequencyPath.reset();

        boolean moveTo = true;

        // Stops at the first sample at or past the right margin, or past the audio end when a
        // length is known.
        while (idx < pitchDataTimestamps.size() && pitchDataTimestamps.get(idx) < rightEdge
                && (audioLength <= 0 || pitchDataTimestamps.get(idx) <= audioLength)) {

            float x = timeToXposition(pitchDataTimestamps.get(idx));
            float frequency = pitchData.get(idx);
            // Pitch values go straight to keyToYPosition, so they are in key-index units, not
            // hertz.
            float y  = keyToYPosition (frequency);
            // A negative value marks a gap: the next valid sample starts a new subpath with moveTo
            // instead of joining the previous point.
            if (pitchData.get(idx) < 0){ // Do nothing. Move to next pitch data.
                moveTo = true;
            } else if (moveTo == true) {
                frequencyPath.moveTo(x, y);
                moveTo = false;
            } else {
                frequencyPath.lineTo(x, y);

                // High-lighting frequency blocks.
                if (MainActivity.showMidi.get(idx)
                    && (idx - 1 ) >= 0 // Avoid index out of bounds at head.
                        && noteHighlight) {
                    // The block spans horizontally from the previous sample to this one, and
                    // vertically covers the band of the nearest key. For example, pitch 40.3
                    // rounds to 40, so it spans from the y of 40.5 to the y of 39.5, which is
                    // exactly key 40's row. showMidi must be indexed like the timestamp list.
                    c.drawRect(
                            timeToXposition (pitchDataTimestamps.get(idx - 1)), // Left
                            keyToYPosition (Math.round(frequency) + 0.5f), // Top
                            x, // Right
                            keyToYPosition (Math.round(frequency) - 0.5f), // Bottom
                            frequencyBlockPaint);
                }
            }
            idx ++;
        }
        c.drawPath(frequencyPath, frequencyPathPaint);
    }

    /**
     * Draws dashed vertical lines at time 0 and at audioLength. The label "Start" sits 4 dp to the
     * left of the start line, and the readable length sits 4 dp to the right of the end line. Both
     * text baselines are (12 + 2) dp below the top.
     */
    private void drawAudioFileStartAndEnd(Canvas c){
        if (audioLength > 0) {
            // Drawing start and end of the audiofile.
            audioFileStartPath.reset();
            audioFileStartPath.moveTo(timeToXposition(0), 0);
            audioFileStartPath.lineTo(timeToXposition(0), viewHeight);

            audioFileEndPath.reset();
            audioFileEndPath.moveTo(timeToXposition(audioLength), 0);
            audioFileEndPath.lineTo(timeToXposition(audioLength), viewHeight);

            c.drawPath(audioFileStartPath, audioBoundaryPaint);
            c.drawPath(audioFileEndPath, audioBoundaryPaint);

            float startTextLength = audioBoundaryTextPaint.measureText(boundaryStartText);
            c.drawText(boundaryStartText, timeToXposition(0) - startTextLength - 4 * displayDensity,
                    (AUDIO_BOUNDARY_TEXT_HEIGHT + 2) * displayDensity, audioBoundaryTextPaint);

            c.drawText(humanReadableAudioLength, timeToXposition(audioLength) + 4 * displayDensity,
                    (AUDIO_BOUNDARY_TEXT_HEIGHT + 2) * displayDensity, audioBoundaryTextPaint);
        }
    }

    /**
     * The cursor spans the full view height at cursorX. The red paint marks recording and the
     * white paint marks not recording.
     */
    private void drawCursor (Canvas c) {
        cursorPath.reset();
        cursorPath.moveTo(timeToXposition(cursorX), 0);
        cursorPath.lineTo(timeToXposition(cursorX), viewHeight);

        if (recording) {
            c.drawPath(cursorPath, cursorPaintRed);
        } else {
            c.drawPath(cursorPath, cursorPaintWhite);
        }
    }

    /** Convert time to x-position in the canvas. Need to include the keyboard. */
    private float timeToXposition (long time) {
        // The cast to float happens before the division, which avoids integer truncation. Example:
        // windowX 5000, time 10000, viewWidth 1140 gives 5000 / 10000 * 1000 + 140 = 640.
        return  (float) (time - windowX) / WINDOW_LENGTH * (viewWidth - KEY_WIDTH) + KEY_WIDTH;
    }

    /** Convert piano key to y-position in the canvas. */
    private float keyToYPosition (float key) {
        // Returns the vertical center of the key's band, because of the subtraction of
        // KEY_HEIGHT/2 (32). With viewHeight 1000 and windowCenterY 38, key 38 maps to 500 - 0 -
        // 32 = 468, halfway between its edges at 436 and 500. viewHeight/2 is integer division.
        return viewHeight/2 - (key - windowCenterY) * KEY_HEIGHT - KEY_HEIGHT/2;
    }

    private boolean isBlackKey(int index) {
        int key = (index) % 12;
        if (key == 1 || key == 4 || key == 6 || key == 9 || key== 11) {
            return true;
        }
        return false;
    }

    /**
     * The octave number increases at each C, because of the +9 offset. Index 2 gives B0, index 3
     * gives C1 since (3+9)/12 = 1, and index 87 gives C8.
     */
    private String getKeyText(int index) {
        int noteIdx = index % 12;
        int octave = (index + 9) / 12;
        return NOTE_NAMES[noteIdx] + octave;
    }

    /**
     * Negative input, such as the -1 for an unknown length, gives an empty string. Seconds are
     * truncated, not rounded. Example: 3,725,000 ms leaves 125,000 after 1 h, then 5,000 after 2
     * m, giving "1h 2m 5s".
     */
    private String msToHumanReadableTime (long timeMs) {
        if (timeMs < 0){
            return "";
        }
        long tmp = timeMs;
        long hours = tmp / (3600 * 1000);
        tmp = tmp - hours * 3600 * 1000;
        long minutes = tmp / (60 * 1000);
        tmp = tmp - minutes * 60 * 1000;
        long seconds = tmp / 1000;

        if (hours > 0) {
            return hours + "h " + minutes + "m " + seconds + "s";
        } else if (minutes > 0) {
            return minutes + "m " + seconds + "s";
        } else {
            return seconds + "s";
        }
    }

    /**
     * Called from init after displayDensity is set, which matters because both text sizes are
     * multiplied by it. Paints and paths are created once here and reused on every frame. Stroke
     * widths stay in raw pixels.
     */
    private void initlizeDrawObjects () {
        whiteKeyFillPaint = new Paint();
        whiteKeyFillPaint.setStyle(Paint.Style.FILL);
        whiteKeyFillPaint.setColor(getResources().getColor(R.color.whiteKeyFill));

        whiteKeyStrokePaint = new Paint();
        whiteKeyStrokePaint.setStyle(Paint.Style.STROKE);
        whiteKeyStrokePaint.setColor(getResources().getColor(R.color.whiteKeyStrokeColor));
        whiteKeyStrokePaint.setStrokeWidth(KEY_BOARDER_WIDTH);

        blackKeyFillPaint = new Paint();
        blackKeyFillPaint.setStyle(Paint.Style.FILL);
        blackKeyFillPaint.setColor(getResources().getColor(R.color.blackKeyFill));

        blackKeyStrokePaint = new Paint();
        blackKeyStrokePaint.setStyle(Paint.Style.STROKE);
        blackKeyStrokePaint.setColor(getResources().getColor(R.color.blackKeyStrokeColor));
        blackKeyStrokePaint.setStrokeWidth(KEY_BOARDER_WIDTH);

        whiteGridFillPaint = new Paint();
        whiteGridFillPaint.setStyle(Paint.Style.FILL);
        whiteGridFillPaint.setColor(getResources().getColor(R.color.whiteGridFill));

        whiteGridStrokePaint = new Paint();
        whiteGridStrokePaint.setStyle(Paint.Style.STROKE);
        whiteGridStrokePaint.setColor(getResources().getColor(R.color.whiteGridStrokeColor));
        whiteGridStrokePaint.setStrokeWidth(KEY_BOARDER_WIDTH);

        blackGridFillPaint = new Paint();
        blackGridFillPaint.setStyle(Paint.Style.FILL);
        blackGridFillPaint.setColor(getResources().getColor(R.color.blackGridFill));

        blackGridStrokePaint = new Paint();
        blackGridStrokePaint.setStyle(Paint.Style.STROKE);
        blackGridStrokePaint.setColor(getResources().getColor(R.color.blackGridStrokeColor));
        blackGridStrokePaint.setStrokeWidth(KEY_BOARDER_WIDTH);

        frequencyPath = new Path();

        frequencyPathPaint = new Paint();
        frequencyPathPaint.setStyle(Paint.Style.STROKE);
        frequencyPathPaint.setColor(getResources().getColor(R.color.frequencyPathColor));
        frequencyPathPaint.setStrokeWidth(FREQUNCY_PATH_WIDTH);

        frequencyBlockPaint = new Paint();
        frequencyBlockPaint.setStyle(Paint.Style.FILL);
        frequencyBlockPaint.setColor(getResources().getColor(R.color.freqBlock));


        cursorPath = new Path();

        cursorPaintWhite = new Paint();
        cursorPaintWhite.setStyle(Paint.Style.STROKE);
        cursorPaintWhite.setColor(getResources().getColor(R.color.cursorColor));
        cursorPaintWhite.setStrokeWidth(CURSOR_PATH_WIDTH);

        audioFileStartPath = new Path();
        audioFileEndPath = new Path();

        audioBoundaryPaint = new Paint();
        audioBoundaryPaint.setStyle(Paint.Style.STROKE);
        audioBoundaryPaint.setColor(getResources().getColor(R.color.audioBoundaryColor));
        audioBoundaryPaint.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));
        audioBoundaryPaint.setStrokeWidth(AUDIO_BOUNDARY_PATH_WIDTH);

        audioBoundaryTextPaint = new TextPaint();
        audioBoundaryTextPaint.setAntiAlias(true);
        audioBoundaryTextPaint.setTextSize(AUDIO_BOUNDARY_TEXT_HEIGHT * displayDensity);
        audioBoundaryTextPaint.setColor(getResources().getColor(R.color.audioBoundaryColor));

        cursorPaintRed = new Paint();
        cursorPaintRed.setStyle(Paint.Style.STROKE);
        cursorPaintRed.setColor(getResources().getColor(R.color.cursorColorRed));
        cursorPaintRed.setStrokeWidth(CURSOR_PATH_WIDTH);

        keyTextPaint = new TextPaint();
        keyTextPaint.setAntiAlias(true);
        keyTextPaint.setTextSize(KEY_TEXT_HEIGHT * displayDensity);
        keyTextPaint.setColor(getResources().getColor(R.color.keyTextColor));

        // The background shares the white grid fill color.
        backgroundColor = getResources().getColor(R.color.whiteGridFill);
    }



    /**
     * Falls back to the default View handling only when the gesture detector does not consume the
     * event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event){
        boolean result = mDetector.onTouchEvent(event);
        if (result) {
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    /**
     * Returning true here makes the view claim the initial down event. Without that it would not
     * receive the rest of the gesture, and scroll and fling would never fire.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * Inverts timeToXposition. Taps on the keyboard strip clamp to x 0, which maps to windowX.
     * Example: viewWidth 1140, touch x 640, windowX 5000 gives 500 / 1000 * 10000 + 5000 = 10000
     * ms.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        long xBeforeMute = (long) e.getX() - KEY_WIDTH;
        long x = xBeforeMute < 0 ? 0 : xBeforeMute;
        float xInTime = ((float) x / (viewWidth - KEY_WIDTH))* WINDOW_LENGTH + windowX;
        mainActivity.wavePianoRollOnTapUp((long)xInTime);
        return true;
    }

    /**
     * Passes the raw pixel distances unchanged, so MainActivity is responsible for converting them
     * into window movement.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float disX, float disY) {
        mainActivity.wavePianoRollOnScroll(disX, disY);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    /**
     * Passes the fling velocities unchanged to MainActivity.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        mainActivity.wavePianoRollOnFling(velocityX, velocityY);
        return true;
    }

    /**
     * The double-tap callbacks return false, so these events are left unconsumed.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }
}
