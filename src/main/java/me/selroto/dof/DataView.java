/*
 * Draws a four-column photographic calculator on one Android view and turns touches on those
 * columns into changes of the shared static Data model. From left to right the columns show the
 * lens focal length (field of view in macro mode), the aperture, a depth-of-field strip with a
 * colored blur image and distance scale, and the blur threshold. Each column draws a readout at
 * the top and, unless Data.showDetails is set, a scale with a marker. onSizeChanged must run
 * before any drawing or touch handling, because it picks the font size and builds every column
 * rectangle. Touch handlers write new values into Data and call Data.compute, onDraw reads Data
 * back, and drawDof stores line rows in Data.yn, Data.yf and Data.ya that drawBlurLabels and
 * dofEvent read later.
 */
package me.selroto.dof;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.nio.ByteBuffer;

/**
 * Apart from layout rectangles, the blur row buffer and gesture bookkeeping, the values it shows
 * and changes come from static fields of Data.
 */
public class DataView extends View {

    /**
     * Three separate code sets share these integers: actionMode uses NONE, DRAG and ZOOM,
     * dragInProgress uses the DRAG_ values, and track uses the TRACK_ values, so DRAG and DRAG_FL
     * both being 1 causes no clash because they are never compared in the same field.
     */
    private static final int DRAG = 1;
    private static final int DRAG_BLUR = 4;
    private static final int DRAG_DOF = 3;
    private static final int DRAG_FL = 1;
    private static final int DRAG_F_STOP = 2;
    private static final int DRAG_NOTHING = 0;
    private static final int NONE = 0;
    private static final int TRACK_AT = 3;
    private static final int TRACK_FAR = 2;
    private static final int TRACK_NEAR = 1;
    private static final int TRACK_NOTHING = 0;
    private static final int ZOOM = 2;

    /**
     * Which line a drag in the depth-of-field column moves; chosen on ACTION_DOWN in dofEvent,
     * cleared on ACTION_UP, and read only there.
     */
    private int track = TRACK_NOTHING;
    /**
     * Column that received the current finger-down; while it is not DRAG_NOTHING, onTouchEvent
     * sends every event to that column's handler even after the finger leaves its rectangle, and
     * the handler resets it on ACTION_UP.
     */
    private int dragInProgress = DRAG_NOTHING;

    /**
     * Fed every touch event by onTouchEvent; its listener writes each pinch step into scaleFactor.
     */
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * DRAG after the first finger goes down, ZOOM once a second one does, NONE after the last
     * finger lifts; ACTION_POINTER_UP does not change it, so ZOOM lasts until the final ACTION_UP.
     */
    private int actionMode;
    private double scaleFactor;

    /**
     * Layout built in onSizeChanged for each column: the plain Rect is the scale area,
     * ReadoutRect1 the heading row, ReadoutRect2 the value row below it, and RectPlus the scale
     * area grown by one font height above and below, used only for hit testing.
     */
    private RectF flRect, flReadoutRect1, flReadoutRect2, flRectPlus;
    private RectF fStopRect, fStopReadoutRect1, fStopReadoutRect2, fStopRectPlus;
    private RectF dofRect, dofReadoutRect1, dofReadoutRect2, dofRectPlus;
    private RectF blurRect, blurReadoutRect1, blurReadoutRect2, blurRectPlus;

    /**
     * One Paint shared by every drawing method; color, text size, alignment and style set by one
     * call carry into the next unless that call sets them again.
     */
    private Paint paint;
    /**
     * Scratch rectangle for measuring the digit 9 in onDraw.
     */
    private Rect bounds;

    /**
     * Finger y at ACTION_DOWN for the focal-length and blur drags, which move their value by the
     * finger's offset from this point rather than by its absolute position.
     */
    private float y0;
    /**
     * Pixel offset of the near line below the focus line, captured on ACTION_DOWN in DoF mode.
     */
    private float delta;

    /**
     * Scale ranges copied at ACTION_DOWN; drags map pixels against these copies rather than the
     * live Data ranges, so the pixel-to-value mapping stays fixed for the whole drag even if
     * Data.compute changes the live ones.
     */
    private double oldFovMin, oldFovMax;
    private double oldFlMin, oldFlMax;
    private double oldBlurMin, oldBlurMax;

    /**
     * Blur per pixel row of the depth-of-field strip, in units of the circle of confusion; drawDof
     * reallocates it each draw, drawBlurImage fills it and drawBlurLabels reads it.
     */
    private double[] blur;

    /**
     * Tick values for wide or open-ended scales: each decade from 0.01 up to 9000 holds eleven
     * entries in the pattern 1, 1.2, 1.5, 2, 3 … 9, so an index modulo 11 tells which gap of the
     * decade a pair of neighbours spans, which the subdivision switch in drawHarmonicScale relies
     * on.
     */
    final private double[] harmonicValues = {
            0.01,0.012,0.015,0.02,0.03,0.04,0.05,0.06,0.07,0.08,0.09,0.1,0.12,0.15,0.2,0.3,0.4,0.5,0.6,0.7,0.8,0.9,1.0,1.2,1.5,2.0,3.0,4.0,5.0,6.0,7.0,8.0,9.0,10.0,12.0,15.0,20.0,30.0,40.0,50.0,60.0,70.0,80.0,90.0,100.0,120.0,150.0,200.0,300.0,400.0,500.0,600.0,700.0,800.0,900.0,1000.0,1200.0,1500.0,2000.0,3000.0,4000.0,5000.0,6000.0,7000.0,8000.0,9000.0,
    };

    /**
     * 66 entries: six decades of eleven.
     */
    final private int NHARMONIC=harmonicValues.length;

    /**
     * Returning true tells the detector the step was used, so each getScaleFactor is the ratio
     * since the previous scale event rather than since the pinch began; onTouchEvent divides zoom
     * values by it, so spreading the fingers (factor above 1) lowers them.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaleFactor = detector.getScaleFactor();
            return true;
        }
    }

    /**
     * Both constructors do the same setup; the layout rectangles stay null until onSizeChanged
     * runs.
     */
    public DataView(Context context) {
        super(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bounds = new Rect();
        scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    public DataView(Context context, AttributeSet attrs) {
        super(context,attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bounds = new Rect();
        scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    /**
     * Converts millimetres to the unit chosen for the current mode (macro_units in macro mode,
     * units otherwise); an unknown unit code falls back to millimetres unchanged.
     */
    private double convertToUnits(double x) {
        final int units=Data.mode==Data.MODE_MACRO ? Data.macro_units : Data.units;
        switch (units) {
            default: case Data.UNITS_MM:
                return x;
            case Data.UNITS_CM:
                return x/Data.MMPERCM;
            case Data.UNITS_IN:
                return x/Data.MMPERIN;
            case Data.UNITS_FT:
                return x/Data.MMPERFT;
            case Data.UNITS_YD:
                return x/Data.MMPERYD;
            case Data.UNITS_M:
                return x/Data.MMPERM;
        }
    }

    /**
     * Unit suffix for the same mode-dependent unit as convertToUnits; an unknown code gives an
     * empty suffix while convertToUnits leaves the value in millimetres.
     */
    private String formatUnits() {
        final int units=Data.mode==Data.MODE_MACRO ? Data.macro_units : Data.units;
        switch (units) {
            case Data.UNITS_MM:
                return "mm";
            case Data.UNITS_CM:
                return "cm";
            case Data.UNITS_M:
                return "m";
            case Data.UNITS_IN:
                return "in";
            case Data.UNITS_FT:
                return "ft";
            case Data.UNITS_YD:
                return "yd";
            default:
                return "";
        }
    }

    /**
     * Negative distances mean infinity and print as the infinity sign without units. Otherwise the
     * converted value gets fewer decimals as it grows: 0.123 keeps three places, 1.5 two, 12.3
     * one, 150 none; values above 9999.99 print as >9999 and those below 0.001 as <0.001. The
     * string then goes through Data.removeTrailingZeros before the suffix is added.
     */
    private String formatDistance(double x, boolean showUnits) {
        if (x < 0) return "\u221e";
        String xstr;
        x=convertToUnits(x);
        // Exact zero is tested before the <0.001 branch, which would otherwise catch it.
        if (x == 0) xstr="0.0";
        else if (x>9999.99) xstr=">9999";
        else if (x<0.001) xstr="<0.001";
        else if (x>=100.0) xstr=String.format("%.0f",x);
        else if (x>=10.0) xstr=String.format("%.1f",x);
        else if (x>=1.0) xstr=String.format("%.2f",x);
        else xstr=String.format("%.3f",x);
        xstr=Data.removeTrailingZeros(xstr);
        if (showUnits) xstr+=formatUnits();
        return xstr;
    }

    /**
     * Result of scale(): round first and last tick values and the number of steps between them.
     */
    private class StartStopSteps {
        double start;
        double stop;
        int nSteps;
    }

    /**
     * Picks round tick positions for a linear axis. The raw step (range divided by the hint) is
     * reduced to a power of ten, raised to 1, 2, 5 or 10 times that power, and start and stop are
     * pushed outward to whole multiples of the increment. Example: 0 to 37 with hint 10 gives step
     * 3.7, power 1, micro 3.7, increment 5, start 0, stop 40 and 8 steps. The result can reach
     * past the input range, so callers clip.
     */
    private StartStopSteps scale(double start, double stop, int nStepsHint) {

        final StartStopSteps returnval = new StartStopSteps();

        // Reversed input is swapped so the range is always ascending.
        if (start > stop) {
            double temp=start;
            start=stop;
            stop=temp;
        }

        // A zero-width range would give a zero step and log10 of zero, so it is widened to one
        // unit centred on the value.
        if (stop-start < 1.0E-10) {
            start-=0.5;
            stop+=0.5;
        }

        final double step=(stop-start)/(double)nStepsHint;
        // (int) truncates toward zero; for steps below 1 the log is negative, so one is subtracted
        // to round down instead. Example: step 0.37 has log10 −0.43, truncated to 0, then −1,
        // giving increment 0.1.
        int exponent=(int)Math.log10(step);
        if (step<1.0) exponent-=1;
        double increment=Math.pow(10.0, exponent);

        final double micro=step / increment;

        // sqrt(2), sqrt(10) and sqrt(50) are the geometric midpoints between 1, 2, 5 and 10, so
        // micro picks the nearest multiplier on a log scale; micro 3.7 lies between sqrt(10) and
        // sqrt(50) and chooses 5.
        if (micro < Math.sqrt(2.0)) ;       // keep the power of ten
        else if (micro < Math.sqrt(10.0)) {
            increment*=2.0;
        } else if (micro < Math.sqrt(50.0)) {
            increment*=5.0;
        } else increment*=10.0;

        // Rounds start down to a multiple of increment; the extra −1 floors negative values, and a
        // start within 0.00002 below the next multiple rounds up to it. Example: start 10 with
        // increment 5 gives startStep 2, startinv 3, then back to 2.
        double startStep=start/increment;
        int startinv= (int) startStep;
        if (startStep < 0.0) startinv-=1;
        startinv+=1;
        if (!(Math.abs(startinv - startStep) < 0.00002)) startinv-=1;

        // Rounds stop up to a multiple: adding 1 and truncating gives the ceiling, and an exact
        // multiple is caught by the tolerance and stepped back. Example with increment 5: stop 37
        // gives endStepPlus 8.4 and stopinv 8; stop 40 gives 9, then 8.
        double endStep=stop/increment;
        double endStepPlus=endStep+1.0;
        int stopinv = (int) endStepPlus;
        if (endStep < -1.0) stopinv-=1;
        if (Math.abs(endStepPlus-stopinv) < 0.00002) stopinv-=1;

        returnval.start=startinv*increment;
        returnval.stop=stopinv*increment;
        returnval.nSteps=stopinv-startinv;

        return returnval;
    }

    /**
     * Draws one vertical scale at xpos with start at the bottom and stop at the top, using either
     * round linear steps or the harmonicValues table. The table branch works in two passes:
     * labelled ticks from the top down, then subdivision of gaps between neighbours that passed.
     * In that branch a negative stop puts an infinity label at the top. With colorBlur set,
     * table-branch ticks take the ramp color of the value they mark, and the paint keeps the last
     * such color afterwards.
     */
    private void drawHarmonicScale(Canvas canvas, float xpos, double start, double stop, float miny, float maxy, boolean colorBlur) {
        float y0, y1;
        double value0, value1;
        final boolean[] labelsDrawn = new boolean[NHARMONIC];

        paint.setColor(Color.WHITE);
        paint.setTextSize(Data.fontHeight);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStrokeWidth(Data.fontHeight * .075f);
        // Tick lengths and the label indent are fractions of the font height chosen in
        // onSizeChanged.
        final float majortickwidth=Data.fontHeight * .5f;
        final float halfticklength=Data.fontHeight * .33f;
        final float fifthticklength=Data.fontHeight * .25f;
        final float indent = 1.25f * majortickwidth;
        // Both trackers start two font heights above the top so the first tick and label are never
        // blocked; in the table branch lastlabeled is the baseline of the lowest label so far and
        // lasttick the row of the last tick drawn.
        float lastlabeled=miny-(2.0f*Data.fontHeight);
        float lasttick=lastlabeled;

        canvas.drawLine(xpos, miny, xpos, maxy, paint);

        // linear steps unless the range is open-ended or spans at least a factor of two
        if (!((start > 0) && (stop<0 || stop / start>=2))) {
            // Uses round linear steps from scale() unless start is above zero and the range is
            // open-ended or spans at least a factor of two. Macro mode also places these steps
            // linearly; other modes still place them on the 1/d layout.
            StartStopSteps returnval = scale(start, stop, 10);
            double step = (returnval.stop - returnval.start) / (double) returnval.nSteps;

            // The linear branch walks upward (larger values sit higher), so the tracker restarts
            // below the bottom and a label is drawn only if its baseline lies at or above the top
            // of the previous label.
            lastlabeled=maxy+(2.0f*Data.fontHeight);

            // Steps accumulate in floating point from the rounded start; four-decimal formatting
            // absorbs the small drift of repeated addition, and points outside the range are
            // computed but skipped by the bounds test.
            for (double d=returnval.start; d<=returnval.stop; d+=step) {
                if (Data.mode==Data.MODE_MACRO) {
                    y0 = (float) (miny + (maxy - miny) * (d - stop) / (start - stop));
                } else y0=harmonicScale(d,start,stop,miny,maxy);
                if (y0 >= miny && y0 < maxy) {
                    canvas.drawLine(xpos, y0, xpos+majortickwidth, y0, paint);
                    String str = Data.removeTrailingZeros(String.format("%.4f", d));
                    if (y0 + Data.fontOffset <= lastlabeled) {
                        canvas.drawText(str, xpos+indent, y0 + Data.fontOffset, paint);
                        lastlabeled=y0 - Data.fontOffset;
                    }
                }
                // Nine minor ticks split each step into tenths; the fifth, at the half step, gets
                // the full major length. Ticks past either end fall outside miny..maxy and are
                // skipped.
                for (int i = 1; i < 10; i++) {
                    double d1 = d + i * step /10;
                    if (Data.mode==Data.MODE_MACRO) y1 = (float) (miny + (maxy - miny) * (d1 - stop) / (start - stop));
                    else y1=harmonicScale(d1,start,stop,miny,maxy);
                    if (y1<miny) continue;
                    if (y1 >= maxy) continue;
                    float ticklen=(i==5) ? majortickwidth : halfticklength;
                    canvas.drawLine(xpos, y1, xpos+ticklen, y1, paint);
                }
            }
        }


        else {
            // An open-ended range marks infinity at the very top and counts that label as drawn,
            // so table labels start below it.
            if (stop<0) {
                canvas.drawLine(xpos, miny, xpos+majortickwidth, miny, paint);
                canvas.drawText("\u221e", xpos+indent, miny+Data.fontOffset, paint);
                lastlabeled=miny+Data.fontOffset;
            }

            // Walks the table from largest to smallest value, which is top to bottom on screen.
            // labelsDrawn ends true for entries outside the range and for ticks drawn, and false
            // only for in-range entries dropped for crowding, which tells the second pass which
            // gaps it may subdivide.
            for (int i=NHARMONIC-1; i>=0; i--) {

                labelsDrawn[i]=false;

                value0=harmonicValues[i];

                // With a finite stop, entries above it are out of range; entries below start
                // always are.
                if (((stop>0)&&(value0>stop)) || (value0<start))  {
                    labelsDrawn[i]=true;
                    continue;
                }

                y0=harmonicScale(value0,start,stop,miny,maxy);

                if (colorBlur) setBlurColor(value0);

                // Ticks within 4 pixels below the previous drawn tick are dropped and their entry
                // left unmarked.
                if (y0-lasttick < 4) continue;

                labelsDrawn[i]=true;

                canvas.drawLine(xpos, y0, xpos+majortickwidth, y0, paint);

                // A label is added only when its top (y0 minus fontOffset) lies below the previous
                // label's baseline; otherwise the tick stands alone.
                if (y0 - Data.fontOffset >= lastlabeled) {
                    String str = Data.removeTrailingZeros(String.format("%.2f", value0));
                    canvas.drawText(str, xpos+indent, y0+Data.fontOffset, paint);
                    lastlabeled=y0+Data.fontOffset;
                }

                lasttick=y0;

            }

            // Second pass: fills each gap between consecutive entries that both passed the first
            // pass. Out-of-range neighbours count as passed, so a gap straddling the range edge is
            // still subdivided and its points clipped one by one.
            for (int i=0; i<NHARMONIC-1; i++) {

                if ((!labelsDrawn[i]) || (!labelsDrawn[i+1])) continue;

                value0=harmonicValues[i];
                value1=harmonicValues[i+1];

                if ((stop>0)&&(value0>stop)) continue;
                if (value1<start) continue;

                y0=harmonicScale(value0,start,stop,miny,maxy);
                y1=harmonicScale(value1,start,stop,miny,maxy);

                // Position within the decade: 0 is the 1→1.2 gap, 1 is 1.2→1.5, 2 is 1.5→2, and
                // every other index is a one-unit gap such as 2→3 or 9→10.
                int index = i % 11;

                // Pixel height of the gap; value0 is smaller and so sits lower, making dy
                // positive. Wider gaps get finer subdivisions at thresholds of 32, 16 and 8
                // pixels.
                float dy=y0-y1;

                switch (index) {
                    default:
                        // One-unit gaps such as 4→5: tenths with a longer tick at 4.5 above 32
                        // pixels, quarters with 4.5 longer above 16, a single midpoint above 8. In
                        // the midpoint branch continue moves straight to the next pair.
                        if (dy > 32) for (int j=1; j<10; j++) {
                            double value2=value0+(j*0.1*(value1-value0));
                            if (colorBlur) setBlurColor(value2);
                            float y2 = harmonicScale(value2, start, stop, miny, maxy);
                            if (y2 < miny) continue;
                            if (y2 > maxy) continue;
                            float tw=(j==5) ? halfticklength : fifthticklength;
                            canvas.drawLine(xpos, y2, xpos+tw, y2, paint);
                        } else if (dy > 16) for (int j=1; j<4; j++) {
                            double value2=value0+(j*0.25*(value1-value0));
                            if (colorBlur) setBlurColor(value2);
                            float y2 = harmonicScale(value2, start, stop, miny, maxy);
                            if (y2 < miny) continue;
                            if (y2 > maxy) continue;
                            float tw=(j==2) ? halfticklength : fifthticklength;
                            canvas.drawLine(xpos, y2, xpos+tw, y2, paint);
                        } else if (dy > 8) {
                            double value2=0.5*(value0+value1);
                            if (colorBlur) setBlurColor(value2);
                            float y2 = harmonicScale(value2, start, stop, miny, maxy);
                            if (y2 < miny) continue;
                            if (y2 > maxy) continue;
                            canvas.drawLine(xpos, y2, xpos+halfticklength, y2, paint);
                        }
                        break;
                    // 1→1.2 gaps: eighths (steps of 0.025) with 1.1 longer above 32 pixels,
                    // quarters (1.05, 1.1, 1.15) above 16, or only 1.1 above 8.
                    case 0:
                        if (dy > 32) for (int j=1; j<8; j++) {
                            double value2=value0+(j*0.125*(value1-value0));
                            if (colorBlur) setBlurColor(value2);
                            float y2 = harmonicScale(value2, start, stop, miny, maxy);
                            if (y2 < miny) continue;
                            if (y2 > maxy) continue;
                            float tw=(j==4) ? halfticklength : fifthticklength;
                            canvas.drawLine(xpos, y2, xpos+tw, y2, paint);
                        } else if (dy > 16) for (int j=1; j<4; j++) {
                            double value2=value0+(j*0.25*(value1-value0));
                            if (colorBlur) setBlurColor(value2);
                            float y2 = harmonicScale(value2, start, stop, miny, maxy);
                            if (y2 < miny) continue;
                            if (y2 > maxy) continue;
                            float tw=(j==2) ? halfticklength : fifthticklength;
                            canvas.drawLine(xpos, y2, xpos+tw, y2, paint);
                        } else if (dy > 8) {
                            double value2=0.5*(value0+value1);
                            if (colorBlur) setBlurColor(value2);
                            float y2 = harmonicScale(value2, start, stop, miny, maxy);
                            if (y2 < miny) continue;
                            if (y2 > maxy) continue;
                            canvas.drawLine(xpos, y2, xpos+halfticklength, y2, paint);
                        }
                        break;
                    // 1.2→1.5 gaps: twelfths (0.025) with 1.3 and 1.4 longer, sixths (0.05) with
                    // the same two longer, or thirds that mark only 1.3 and 1.4.
                    case 1:
                        if (dy > 32) for (int j=1; j<12; j++) {
                            double value2=value0+(j*(1.0/12.0)*(value1-value0));
                            if (colorBlur) setBlurColor(value2);
                            float y2 = harmonicScale(value2, start, stop, miny, maxy);
                            if (y2 < miny) continue;
                            if (y2 > maxy) continue;
                            float tw=(j==4||j==8) ? halfticklength : fifthticklength;
                            canvas.drawLine(xpos, y2, xpos+tw, y2, paint);
                        } else if (dy > 16) for (int j=1; j<6; j++) {
                            double value2=value0+(j*(1.0/6.0)*(value1-value0));
                            if (colorBlur) setBlurColor(value2);
                            float y2 = harmonicScale(value2, start, stop, miny, maxy);
                            if (y2 < miny) continue;
                            if (y2 > maxy) continue;
                            float tw=(j==2||j==4) ? halfticklength : fifthticklength;
                            canvas.drawLine(xpos, y2, xpos+tw, y2, paint);
                        } else if (dy > 8) for (int j=1; j<3; j++) {
                            double value2=value0+(j*(1.0/3.0)*(value1-value0));
                            if (colorBlur) setBlurColor(value2);
                            float y2 = harmonicScale(value2, start, stop, miny, maxy);
                            if (y2 < miny) continue;
                            if (y2 > maxy) continue;
                            canvas.drawLine(xpos, y2, xpos+halfticklength, y2, paint);
                        }
                        break;
                    // 1.5→2 gaps: tenths (0.05) with 1.6 to 1.9 longer above 32 pixels, or fifths
                    // marking 1.6 to 1.9 above 10 pixels; narrower gaps get nothing.
                    case 2:
                        if (dy > 32) for (int j=1; j<10; j++) {
                            double value2=value0+(j*0.1*(value1-value0));
                            if (colorBlur) setBlurColor(value2);
                            float y2 = harmonicScale(value2, start, stop, miny, maxy);
                            if (y2 < miny) continue;
                            if (y2 > maxy) continue;
                            float tw=(j==2||j==4||j==6||j==8) ? halfticklength : fifthticklength;
                            canvas.drawLine(xpos, y2, xpos+tw, y2, paint);
                        } else if (dy > 10) for (int j=1; j<5; j++) {
                            double value2=value0+(j*0.2*(value1-value0));
                            if (colorBlur) setBlurColor(value2);
                            float y2 = harmonicScale(value2, start, stop, miny, maxy);
                            if (y2 < miny) continue;
                            if (y2 > maxy) continue;
                            canvas.drawLine(xpos, y2, xpos+halfticklength, y2, paint);
                        }
                        break;

                }

            }

        }

    }

    /**
     * Puts ticks on the left edge of the blur image wherever the integer part of blur changes
     * between adjacent rows, plus a label at the smallest blur. It needs blur[] filled by
     * drawBlurImage and, in focus stacking mode, Data.yn and Data.yf set earlier by drawDof.
     */
    private void drawBlurLabels(Canvas canvas, float xpos) {
        int i;
        double blurval;

        paint.setColor(Color.WHITE);
        canvas.drawLine(xpos, dofRect.top, xpos, dofRect.bottom, paint);

        // find minimum

        float ymin=dofRect.top;
        // blurmin, ymin and imin end up holding the smallest blur, its y pixel and its row index.
        double blurmin=blur[0];
        int imin=0;
        // Only a strictly smaller value replaces the minimum, so on ties the first (highest) row
        // wins.
        for (i=1; i<dofRect.bottom-dofRect.top; i++) {
            float y=i+dofRect.top;
            if (blur[i] < blurmin) {
                blurmin=blur[i];
                ymin=y;
                imin=i;
            }
        }

        int length = (int) (dofRect.bottom - dofRect.top);
        // k, the larger of the blur at the top and bottom rows, sets label density below: above 32
        // only multiples of 4 get a label, above 16 multiples of 2, otherwise every integer; other
        // crossings get a short unlabeled tick. Example: with k 40, crossing 12 is labelled and 13
        // is not.
        double k = (blur[0] > blur[length-1] ? blur[0] : blur[length-1]);
        // Negative x offsets make ticks and labels point left from the strip's left edge; the same
        // magnitudes are reused as the vertical slant of each tick.
        final float rightXStart = Data.fontHeight * -0.5f;
        final float rightXEnd = Data.fontHeight * -0.25f;

        // Stops one short of the last row because each step compares row i with row i+1.
        for (i=0; i<dofRect.bottom-dofRect.top-1; i++) {
            // ticks slant up above the minimum and down below it
            float rightY, rightYHalf;
            if (i < imin) {
                rightY = rightXStart;
                rightYHalf = rightXEnd;
            }
            else if (i > imin) {
                rightY = -rightXStart;
                rightYHalf = -rightXEnd;
            }
            else {
                rightY = 0;
                rightYHalf = 0;
            }

            // A tick is due wherever rows i and i+1 have different integer parts, that is, the
            // blur crosses a whole number between them.
            blurval=Math.floor(blur[i]);
            if (blurval != Math.floor(blur[i+1])) {
                float y0=i+dofRect.top;

                // In focus stacking mode, rows between the far and near lines get no ticks; the
                // minimum label is drawn at both lines instead.
                if ((Data.mode!=Data.MODE_FOCUS_STACKING) || (y0>Data.yn) || (y0<Data.yf)) {

                    // iround is the whole number lying between the two rows: blur falling from 3.7
                    // to 2.9 gives floor 2 plus 1 = 3, and rising from 2.9 to 3.2 gives floor 3. A
                    // jump across several integers still yields one label.
                    int iround = Math.floor(blur[i]) > Math.floor(blur[i+1]) ? (int) (Math.floor(blur[i + 1])) + 1 : (int) (Math.floor(blur[i + 1]));

                    setBlurColor(blur[i]);

                    // && binds tighter than ||, so this is three alternatives: k over 32 with
                    // iround a multiple of 4, k in (16, 32] with iround even, or k at most 16.
                    if ((k>32.0) && (iround%4)==0 || (k<=32.0) && (k>16.0) && (iround%2)==0 || (k<=16.0)) {
                        float xend = xpos + rightXStart;
                        float yend = y0 + rightY;
                        canvas.drawLine(xpos, y0, xend, yend, paint);

                        String unitStr = String.format("%d", iround);
                        float textWidth = paint.measureText(unitStr);
                        // Text is right-aligned by hand, since the paint alignment is LEFT here,
                        // so it ends half a font offset left of the tick end.
                        canvas.drawText(unitStr, xend - Data.fontOffset / 2.0f - textWidth, yend + Data.fontOffset, paint);
                    }
                    else {
                        canvas.drawLine(xpos, y0, xpos + rightXEnd, y0 + rightYHalf, paint);
                    }
                }
            }
        }

        // The minimum blur always gets a two-decimal label, separate from the integer crossing
        // labels.
        String blurLabel = String.format("%.2f",blurmin);
        blurLabel=Data.removeTrailingZeros(blurLabel);

        setBlurColor(blurmin);

        if (Data.mode == Data.MODE_FOCUS_STACKING) {
            float xend = xpos - (0.5f * Data.fontHeight);
            canvas.drawLine(xpos, Data.yf, xend, Data.yf, paint);
            float textWidth=paint.measureText(blurLabel);
            canvas.drawText(blurLabel, xend - Data.fontOffset/2.0f - textWidth, Data.yf + Data.fontOffset, paint);
            canvas.drawLine(xpos, Data.yn, xend, Data.yn, paint);
            canvas.drawText(blurLabel, xend - Data.fontOffset/2.0f - textWidth, Data.yn + Data.fontOffset, paint);
        }
        else {
            float xend = xpos - (0.5f * Data.fontHeight);
            canvas.drawLine(xpos, ymin, xend, ymin, paint);
            float textWidth=paint.measureText(blurLabel);
            canvas.drawText(blurLabel, xend - Data.fontOffset/2.0f - textWidth, ymin + Data.fontOffset, paint);
        }

        // Restores white for later drawing, since setBlurColor left the last blur color on the
        // paint.
        paint.setColor(Color.WHITE);

    }

    /**
     * Maps blur (in circles of confusion) onto a color ramp: up to 1 white, 1–2 white to yellow as
     * blue fades, 2–10 yellow to red as green fades, 10–20 red to magenta as blue returns, 20–40
     * magenta to blue as red fades, and solid blue beyond. Example: blur 6 gives green 255 −
     * 4·255/8 = 127.5 before Data.roundtoint, with red 255 and blue 0. The packed result is fully
     * opaque ARGB.
     */
    private int blurColor(double blurval) {
        int red=0xff;
        int green=0x00;
        int blue=0xff;
        if (blurval <= 1.0) { blue=0xff; green=0xff; }
        else if (blurval <= 2.0) {
            blue = Data.roundtoint(0xff - (blurval - 1.0) * 0xff / 1.0);
            green=0xff;
        }
        else if (blurval <= 10.0) {
            green = Data.roundtoint(0xff - (blurval - 2.0) * 0xff / 8.0);
            blue = 0x00;
        }
        else if (blurval <= 20.0) blue = Data.roundtoint((blurval - 10.0) * 0xff / 10.0);
        else if (blurval <= 40.0) {
            red = Data.roundtoint(0xff - (blurval - 20.0) * 0xff / 20.0);
            blue=0xff;
        }
        else {
            red=0x00;
            blue=0xff;
        }
        return 0xff000000 | (red << 16) | (green<<8) | blue;
    }

    /**
     * Applies the blurColor ramp to the shared paint, where it stays until the next setColor.
     */
    private void setBlurColor(double blurval) {
        int argb=blurColor(blurval);
        paint.setColor(argb);
    }

    /**
     * Draws the aperture column: heading and current f-number always, then outside details view a
     * scale of the third-stop or half-stop table with a tick per entry, labels on full stops and a
     * marker at the current value. Best-f-stop and focus-stacking modes show Data.best_f_stop
     * instead of Data.f_stop.
     */
    private void drawFStopScale(Canvas canvas) {
        double[] values;
        int nValues, skip;
        float indent;
        // 46 third-stop or 31 half-stop entries both span fifteen full stops (15·3+1 and 15·2+1),
        // so every skip-th entry is a full stop and Data.f_stop_labels is read at indices 0 to 15.
        if (Data.f_stop_increment !=0) {
            values=Data.values_third;
            nValues=46;
            skip=3;
        }
        else {
            values=Data.values_half;
            nValues=31;
            skip=2;
        }

        int j;

        paint.setColor(Color.WHITE);
        paint.setTextSize(Data.fontHeight);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStrokeWidth(Data.fontHeight*.075f);
        float majortickwidth = Data.fontHeight*.5f;
        float minortickwidth = Data.fontHeight*.33f;

        float labelwidth, xpos, value;

        labelwidth = paint.measureText("aperture");
        canvas.drawText("aperture", (fStopReadoutRect1.left+fStopReadoutRect1.right-labelwidth) / 2.0f, fStopReadoutRect1.top+Data.fontHeight, paint);

        String str = (Data.mode==Data.MODE_BEST_F_STOP || Data.mode==Data.MODE_FOCUS_STACKING) ? String.format("f/%.2f", Data.best_f_stop) : String.format("f/%.2f", Data.f_stop);
        str = Data.removeTrailingZeros(str);
        labelwidth = paint.measureText(str);
        canvas.drawText(str, (fStopReadoutRect2.left+fStopReadoutRect2.right- labelwidth) / 2.0f, fStopReadoutRect2.top+(Data.fontHeight / 2.0f), paint);

        if (Data.showDetails) return;

        xpos = fStopRect.left+Data.fontHeight;
        canvas.drawLine(xpos, fStopRect.top, xpos, fStopRect.bottom, paint);

        indent=1.25f*majortickwidth;

        for (j=0; j<nValues; j++) {
            // Entries are spaced evenly by index from the bottom (j 0) to the top (last entry).
            value=fStopRect.bottom+(fStopRect.top-fStopRect.bottom)*j/(nValues-1);
            // diffraction blur of this f-number in units of the circle of confusion
            setBlurColor(values[j]/(500000.0/(Data.cameras[Data.camera].wavelength*1.22))/Data.cameras[Data.camera].coc);
            // Full-stop entries get a long tick and a label, the rest short ticks; both take the
            // diffraction color set just above.
            if (j%skip==0) {
                canvas.drawLine(xpos, value, xpos+majortickwidth, value, paint);
                canvas.drawText(Data.f_stop_labels[j/skip], xpos+indent, value + Data.fontOffset, paint);
            }
            else canvas.drawLine(xpos, value, xpos+minortickwidth, value, paint);
            // Each entry sets its own color first, so this reset only matters after the loop,
            // leaving the paint white.
            paint.setColor(Color.WHITE);
        }

        double scale;
        // The marker position is the log of the f-number interpolated between the logs of the
        // table's end values, which lines up with the evenly spaced ticks when the table grows
        // geometrically; a value whose log lies halfway between the two ends sits halfway up.
        if (Data.mode==Data.MODE_BEST_F_STOP || Data.mode==Data.MODE_FOCUS_STACKING) scale=(Math.log(Data.best_f_stop)-Math.log(values[0]))/(Math.log(values[nValues-1])-Math.log(values[0]));
        else scale=(Math.log(Data.f_stop)-Math.log(values[0]))/(Math.log(values[nValues-1])-Math.log(values[0]));
        value = (float) (fStopRect.bottom+scale*(fStopRect.top-fStopRect.bottom));

        // A red marker means the f-stop can be dragged; in best f-stop and focus stacking modes it
        // is computed, and the marker is white.
        drawMarker(canvas,xpos,value,Data.fontHeight,(Data.mode==Data.MODE_BEST_F_STOP || Data.mode==Data.MODE_FOCUS_STACKING) ? Color.WHITE : Color.RED);

    }

    /**
     * Blur of a point at distance p when focused at x_0, for focal length f and f-number fno, in
     * units of the camera's circle of confusion; negative distances mean infinity. Geometric
     * defocus f²·|x_0−p| / (p·fno·(x_0−f)) is combined in quadrature with the diffraction term
     * fno·1.22·wavelength/500000. Example: f 50, fno 2, x_0 2000, p 1000 gives
     * 2500·1000/(1000·2·1950) ≈ 0.64 before diffraction and the division by coc.
     */
    private double computeBlur( double p, double x_0, double f, double fno ) {
        double temp;

        // Focus at or inside the focal length has no real image and returns −1; the focus-stacking
        // loop in blurValue ignores non-positive results for later focus points.
        if ((x_0>=0) && (x_0<=f))  return -1.0;

        // Each branch is the finite form of the general formula: subject at infinity leaves
        // f²/((x_0−f)·fno), focus at infinity leaves f²/(p·fno), and with both at infinity the
        // geometric part is zero, leaving diffraction alone.
        if ((x_0>=0) || (p>=0)) {
            if (p<0) temp=f*f/((x_0-f)*fno);
            else if (x_0<0) temp=f*f/(p*fno);
            else if (p < x_0) temp=(f*f*(x_0-p))/(p*fno*(x_0-f));
            else temp=(f*f*(p-x_0))/(p*fno*(x_0-f));
        }
        else temp=0.0;

        return Math.hypot(temp, fno/(500000.0/(Data.cameras[Data.camera].wavelength*1.22)))/Data.cameras[Data.camera].coc;
    }

    /**
     * ymid 0.5 is the focus plane; the geometric part grows linearly to
     * Data.dofMax·Data.macro_blur_per_mm at either end (ymid 0 or 1) and is combined with the same
     * diffraction term using Data.f_stop_tc.
     */
    private double computeMacroBlur(double ymid) {
        return Math.hypot(Math.abs((ymid-0.5)*2.0*Data.dofMax*Data.macro_blur_per_mm),Data.f_stop_tc/(500000.0/(Data.cameras[Data.camera].wavelength*1.22)))/Data.cameras[Data.camera].coc;
    }

    /**
     * Blur for pixel row scan of a strip height rows tall; ymid runs from 1 at the top row to 0 at
     * the bottom, so with height 101 row 50 gives 0.5.
     */
    private double blurValue(int scan, int height) {
        double blurval;
        double ymid=1-(scan / (double)(height-1));
        if (Data.mode==Data.MODE_MACRO) {
            blurval=computeMacroBlur(ymid);
        }
        else {
            // Inverts the harmonicScale layout so 1/p is linear in ymid: ymid 0 gives dofMin and 1
            // gives dofMax, or infinity (−1) at the top when dofMax is negative. Example: dofMin
            // 1000, dofMax 4000, ymid 0.5 gives 1000/(1−0.75·0.5) = 1600.
            double p = Data.dofMax<0 ? (ymid<1.0 ? Data.dofMin/(1.0-ymid) : -1.0) : Data.dofMin/(1-(1-Data.dofMin/Data.dofMax)*ymid);
            // Focus stacking keeps, at each distance, the smallest positive blur over the focus
            // points f_a[0..n_i−1] at Data.best_f_stop_tc. DoF and blur modes use Data.focus_at
            // with Data.f_stop_tc, and the remaining modes use the computed best_focus and
            // best_f_stop_tc.
            if (Data.mode==Data.MODE_FOCUS_STACKING) {
                blurval = computeBlur(p, Data.f_a[0], Data.focal_length_tc, Data.best_f_stop_tc);

                for (int i=1; i<Data.n_i; i++) {
                    double temp = computeBlur(p, Data.f_a[i], Data.focal_length_tc, Data.best_f_stop_tc);
                    if ((temp > 0.0) && (temp < blurval)) blurval = temp;
                }
            }
            else if ((Data.mode==Data.MODE_DOF) || (Data.mode==Data.MODE_BLUR)) blurval=computeBlur(p, Data.focus_at, Data.focal_length_tc, Data.f_stop_tc);
            else blurval=computeBlur(p, Data.best_focus, Data.focal_length_tc, Data.best_f_stop_tc);
        }
        return blurval;
    }

    /**
     * Builds the strip as a bitmap: each row gets its blur from blurValue (kept in blur[] for
     * drawBlurLabels), the ramp color, and a horizontal Gaussian whose width grows with blur, so
     * sharp rows form a thin bright line and blurred rows spread out. An odd imagewidth puts
     * column imagewidth/2 at the exact centre.
     */
    private void drawBlurImage(Canvas canvas, float dofleft, float doftop, int imagewidth, int imageheight) {
        int scan, i, intensity;
        double profile[] = new double [imagewidth];
        // Filled row by row in R, G, B, A byte order, with i running straight through all rows.
        byte rgba[] = new byte[imagewidth * imageheight * 4];
        int alphamax = 255;

        for (scan=0, i=0; scan<imageheight; scan++) {
            blur[scan] = blurValue(scan,imageheight);
            int color = blurColor(blur[scan]);
            int blue = (color & 0xff);
            int green = (color>>8 & 0xff);
            int red = (color>>16 & 0xff);

            // sigma makes the profile reach spread 32/blur at the edges, offset (imagewidth−1)/2
            // from centre: blur 32 leaves exp(−1) ≈ 0.37 of full brightness at the edge, while
            // blur 4 leaves exp(−64), effectively dark.
            double sigma = 64.0/(double)(imagewidth-1);

            // Zero blur would divide by zero, so it lights only the centre pixel.
            if (blur[scan]==0.0) {
                for (int j=0; j<imagewidth; j++) profile[j]=0.0;
                profile[imagewidth/2]=1.0;
            }
            else {
                for (int j=0; j<imagewidth; j++) {
                    // A negative blur, the −1 no-image value, squares to the same profile as blur
                    // 1.
                    double spread=(j-(imagewidth/2))*sigma/blur[scan];
                    profile[j]=Math.exp(-(spread*spread));
                }
            }

            for (int j=0; j<imagewidth; j++) {

                // The profile scales the row color while alpha stays 255, so dim pixels come out
                // dark rather than transparent.
                intensity = Data.roundtoint(profile[j]*alphamax);

                rgba[i++]=(byte)(red * intensity / 255);
                rgba[i++]=(byte)(green * intensity / 255);
                rgba[i++]=(byte)(blue * intensity / 255);
                rgba[i++]=(byte)255;

            }

        }

        // A new bitmap is created on every draw.
        Bitmap image = Bitmap.createBitmap(imagewidth, imageheight, Bitmap.Config.ARGB_8888);
        image.copyPixelsFromBuffer(ByteBuffer.wrap(rgba));
        canvas.drawBitmap(image, dofleft, doftop, paint);
    }

    /**
     * Takes the full size offered by the parent, whatever the measure mode.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width,height);
    }

    /**
     * Sizes the font and lays out every column whenever the view size changes.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int i;
        // Picks the largest font size from 100 down to 15 at which nine digits fit in a sixth of
        // the width. If even 15 is too wide the loop ends with i at 14 and the font height becomes
        // 14, while the paint keeps size 15 for the digit measurement below.
        for (i=100; i>=15; i--) {
            Data.fontHeight=i;
            paint.setTextSize(Data.fontHeight);
            float labelwidth=paint.measureText("999999999");
            if (labelwidth > w/6.0f) continue;
            break;
        }
        if (i<15) Data.fontHeight=i;

        // One digit's width serves as the margin: the width splits into six column widths and five
        // margins (left edge, three gaps, right edge), with the DoF column taking three column
        // widths.
        float valuewidth = paint.measureText("9");
        float columnwidth = (w - 5.0f * valuewidth)/6.0f;

        // Each column stacks the heading row, the value row and the scale, which ends one font
        // height plus a margin above the bottom; the focal-length scale starts one font height
        // lower than the others.
        flRect = new RectF(valuewidth, 3.0f*valuewidth + 3.0f*Data.fontHeight, valuewidth + columnwidth, h - valuewidth - Data.fontHeight);
        flReadoutRect1 = new RectF(valuewidth, valuewidth, valuewidth + columnwidth, valuewidth + Data.fontHeight);
        flReadoutRect2 = new RectF(valuewidth, 2.0f*valuewidth + Data.fontHeight, valuewidth + columnwidth, 3.0f*valuewidth + 2.0f*Data.fontHeight);
        // Touch area is the scale stretched by one font height at both ends, so touches just past
        // either end still hit the column.
        flRectPlus = new RectF(flRect.left, flRect.top-Data.fontHeight, flRect.right, flRect.bottom+Data.fontHeight);

        fStopRect = new RectF(flRect.right+valuewidth, 3.0f*valuewidth + 2.0f*Data.fontHeight, flRect.right+valuewidth+columnwidth, h - valuewidth - Data.fontHeight);
        fStopReadoutRect1 = new RectF(flRect.right+valuewidth, valuewidth, flRect.right+valuewidth+columnwidth, valuewidth + Data.fontHeight);
        fStopReadoutRect2 = new RectF(flRect.right+valuewidth, 2.0f*valuewidth + Data.fontHeight, flRect.right+valuewidth+columnwidth, 3.0f*valuewidth + 2.0f*Data.fontHeight);
        fStopRectPlus = new RectF(fStopRect.left, fStopRect.top-Data.fontHeight, fStopRect.right, fStopRect.bottom+Data.fontHeight);

        dofRect = new RectF(fStopRect.right+valuewidth, 3.0f*valuewidth + 2.0f*Data.fontHeight, fStopRect.right+valuewidth+3.0f*columnwidth, h - valuewidth - Data.fontHeight);
        dofReadoutRect1 = new RectF(fStopRect.right+valuewidth, valuewidth, fStopRect.right+valuewidth+3.0f*columnwidth, valuewidth + Data.fontHeight);
        dofReadoutRect2 = new RectF(fStopRect.right+valuewidth, 2.0f*valuewidth + Data.fontHeight, fStopRect.right+valuewidth+3.0f*columnwidth, 3.0f*valuewidth + 2.0f*Data.fontHeight);
        dofRectPlus = new RectF(dofRect.left, dofRect.top-Data.fontHeight, dofRect.right, dofRect.bottom+Data.fontHeight);

        blurRect = new RectF(dofRect.right+valuewidth, 3.0f*valuewidth + 2.0f*Data.fontHeight, dofRect.right+valuewidth+columnwidth, h - valuewidth - Data.fontHeight);
        blurReadoutRect1 = new RectF(dofRect.right+valuewidth, valuewidth, dofRect.right+valuewidth+columnwidth, valuewidth + Data.fontHeight);
        blurReadoutRect2 = new RectF(dofRect.right+valuewidth, 2.0f*valuewidth + Data.fontHeight, dofRect.right+valuewidth+columnwidth, 3.0f*valuewidth + 2.0f*Data.fontHeight);
        blurRectPlus = new RectF(blurRect.left, blurRect.top-Data.fontHeight, blurRect.right, blurRect.bottom+Data.fontHeight);

    }

    /**
     * Filled triangle pointing right with its tip at (x, y), thickness wide and thickness tall;
     * the paint stays in FILL style afterwards.
     */
    private void drawMarker(Canvas canvas, float x, float y, float thickness, int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        final Path path = new Path();
        path.moveTo(x-thickness,y-thickness/2);
        path.lineTo(x-thickness,y+thickness/2);
        path.lineTo(x,y);
        path.lineTo(x-thickness,y-thickness/2);
        canvas.drawPath(path, paint);
    }

    /**
     * Draws the left column: field of view in macro mode, focal length otherwise, with a red
     * marker since flEvent lets both be dragged. The black fill that clears the column is skipped
     * in details view so the details text drawn earlier stays visible.
     */
    private void drawFL(Canvas canvas) {
        String str;
        float labelwidth;

        if (!Data.showDetails) {
            RectF graphRect = new RectF(flRect.left, flReadoutRect1.top, flRect.right, flRect.bottom+Data.fontHeight);
            paint.setColor(Color.BLACK);
            canvas.drawRect(graphRect, paint);
        }

        paint.setColor(Color.WHITE);

        if (Data.mode==Data.MODE_MACRO) {
            labelwidth = paint.measureText("fov");
            canvas.drawText("fov", (flReadoutRect1.left+flReadoutRect1.right-labelwidth) / 2.0f, flReadoutRect1.top+Data.fontHeight, paint);
            labelwidth = paint.measureText(formatDistance(Data.fov,true));
            canvas.drawText(formatDistance(Data.fov,true), (flReadoutRect2.left+flReadoutRect2.right-labelwidth) / 2.0f, flReadoutRect2.top+(Data.fontHeight / 2.0f), paint);
        }
        else {
            labelwidth = paint.measureText("lens");
            canvas.drawText("lens", (flReadoutRect1.left+flReadoutRect1.right-labelwidth) / 2.0f, flReadoutRect1.top+Data.fontHeight, paint);

            str = String.format("%.2f", Data.focal_length);
            str = Data.removeTrailingZeros(str);
            labelwidth = paint.measureText(str+"mm");
            canvas.drawText(str+"mm", (flReadoutRect2.left+flReadoutRect2.right-labelwidth) / 2.0f, flReadoutRect2.top+(Data.fontHeight / 2.0f), paint);
        }

        if (Data.showDetails) return;

        if (Data.mode==Data.MODE_MACRO) {
            // Macro scale values are converted to macro units, and the marker uses the same
            // converted value so it lines up with the labels.
            double fovmin=mmToUnits(Data.fovMin, Data.macro_units);
            double fovmax=mmToUnits(Data.fovMax, Data.macro_units);
            drawHarmonicScale(canvas, flRect.left + Data.fontHeight, fovmin, fovmax, flRect.top, flRect.bottom, false);
            float fov_y= harmonicScale(mmToUnits(Data.fov, Data.macro_units), fovmin, fovmax, flRect.top, flRect.bottom);
            // Markers are drawn only when the value falls on the scale.
            if (fov_y>=flRect.top && fov_y<=flRect.bottom) drawMarker(canvas, flRect.left+Data.fontHeight, fov_y, Data.fontHeight, Color.RED);
        }
        else {
            drawHarmonicScale(canvas, flRect.left + Data.fontHeight, Data.flMin, Data.flMax, flRect.top, flRect.bottom, false);
            float fl_y= harmonicScale(Data.focal_length, Data.flMin, Data.flMax, flRect.top, flRect.bottom);
            if (fl_y>=flRect.top && fl_y<=flRect.bottom) drawMarker(canvas, flRect.left+Data.fontHeight, fl_y, Data.fontHeight, Color.RED);
        }

    }

    private void drawFStop(Canvas canvas) {

        if (!Data.showDetails) {
            RectF graphRect = new RectF(fStopRect.left, fStopReadoutRect1.top, fStopRect.right, fStopRect.bottom+Data.fontHeight);
            paint.setColor(Color.BLACK);
            canvas.drawRect(graphRect, paint);
        }

        drawFStopScale(canvas);

    }

    /**
     * Draws the main column: mode-dependent readouts at three text anchors (left, centre, right),
     * then outside details view the blur strip, its distance scale on the right edge, colored
     * lines for the key distances and blur labels on the left edge. It stores the rows of those
     * lines in Data.yn, Data.yf and Data.ya for drawBlurLabels and the touch handlers.
     */
    private void drawDof(Canvas canvas) {
        float dofleft, dofright;

        float c1,c2,c3;
        float r1,r2;
        String str;

        c1=dofReadoutRect1.left+Data.fontHeight/2.0f;
        c3=dofReadoutRect1.right-Data.fontHeight/2.0f;
        c2=(c1+c3) / 2.0f;
        r1=dofReadoutRect1.top;
        r2=dofReadoutRect2.top;

        if (!Data.showDetails) {
            RectF graphRect = new RectF(dofRect.left, dofReadoutRect1.top, dofRect.right, dofRect.bottom + Data.fontHeight);
            paint.setColor(Color.BLACK);
            canvas.drawRect(graphRect, paint);
        }

        paint.setColor(Color.WHITE);

        if (Data.mode==Data.MODE_MACRO) {
            str="magnification";
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(str, c1, r1+Data.fontHeight, paint);
            // Magnification up to 1 prints as a ratio such as 1 : 2 for 0.5; above 1 as 2 : 1 for
            // 2.
            str = Data.magnification<=1 ? Data.removeTrailingZeros(String.format("1 : %.2f",1.0/Data.magnification)) : Data.removeTrailingZeros(String.format("%.2f",Data.magnification))+" : 1";
            canvas.drawText(str, c1, r2+Data.fontHeight/2, paint);
            str = "dof";
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(str, c3, r1+Data.fontHeight, paint);
            // Macro depth of field is shown as a half-range either side of focus.
            str = "\u00B1"+formatDistance(Data.macro_dof/2,true);
            canvas.drawText(str,c3, r2+Data.fontHeight/2, paint);
        }
        else if (Data.mode==Data.MODE_BLUR) {
            str="focus at";
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(str, c1, r1+Data.fontHeight, paint);
            canvas.drawText(formatDistance(Data.focus_at,true),c1, r2+Data.fontHeight/2, paint);
            str = "distance";
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(str, c3, r1+Data.fontHeight, paint);
            canvas.drawText(formatDistance(Data.blur_distance,true), c3,r2+Data.fontHeight/2, paint);
        }
        else {
            str="near";
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(str, c1, r1+Data.fontHeight, paint);
            // DoF mode shows Data.near_focus and far_focus; the other modes in this branch show
            // near_limit and far_limit, which dofEvent lets the user drag.
            canvas.drawText(Data.mode==Data.MODE_DOF ? formatDistance(Data.near_focus,true) : formatDistance(Data.near_limit,true),c1, r2+Data.fontHeight/2, paint);
            str = "far";
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(str, c3, r1+Data.fontHeight, paint);
            canvas.drawText(Data.mode==Data.MODE_DOF ? formatDistance(Data.far_focus,true) : formatDistance(Data.far_limit,true),c3, r2+Data.fontHeight/2, paint);
            if (Data.mode!=Data.MODE_FOCUS_STACKING) {
                str = "distance";
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(str, c2, r1+Data.fontHeight, paint);
                canvas.drawText(Data.mode==Data.MODE_DOF ? formatDistance(Data.focus_at,true) : formatDistance(Data.best_focus,true), c2, r2+Data.fontHeight / 2, paint);
            }
            else {
                str = "images";
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(str, c2, r1+Data.fontHeight, paint);
                canvas.drawText(Integer.toString(Data.n_i),c2, r2+Data.fontHeight/2, paint);
            }

        }

        if (Data.showDetails) return;

        paint.setTextAlign(Paint.Align.LEFT);

        // Only the scale labels use display units; the markers below still position with
        // Data.dofMin and Data.dofMax in millimetres. A negative dofMax stays negative after
        // division, so the scale still treats it as infinity.
        double dofmin=Data.dofMin, dofmax=Data.dofMax;
        int real_units = (Data.mode==Data.MODE_MACRO) ? Data.macro_units : Data.units;
        switch (real_units) {
            case Data.UNITS_M:
                dofmin/=Data.MMPERM;
                dofmax/=Data.MMPERM;
                break;
            case Data.UNITS_CM:
                dofmin/=Data.MMPERCM;
                dofmax/=Data.MMPERCM;
                break;
            case Data.UNITS_IN:
                dofmin/=Data.MMPERIN;
                dofmax/=Data.MMPERIN;
                break;
            case Data.UNITS_FT:
                dofmin/=Data.MMPERFT;
                dofmax/=Data.MMPERFT;
                break;
            case Data.UNITS_YD:
                dofmin/=Data.MMPERYD;
                dofmax/=Data.MMPERYD;
                break;
            default:
            case Data.UNITS_MM:
                break;
        }

        int imageheight=(int)(dofRect.bottom-dofRect.top);
        // The strip is a third of the column wide and made odd so drawBlurImage has a centre
        // pixel.
        int imagewidth=(int)((dofRect.right-dofRect.left)/3);
        if ((imagewidth & 1) == 0) {
            imagewidth++;
        }

        // One blur slot per pixel row, matching imageheight.
        blur = new double[(int)(dofRect.bottom-dofRect.top)];

        // The strip is centred in the column; dofright, one pixel past its right edge, carries the
        // distance scale and the marker tips. Example: centre 300 and width 101 give 250 and 351.
        dofleft=(dofRect.left+dofRect.right) / 2.0f -imagewidth/2;
        dofright=(dofRect.left+dofRect.right) / 2.0f +imagewidth/2 +1;
        drawBlurImage(canvas,dofleft,dofRect.top,imagewidth, imageheight);

        drawHarmonicScale(canvas, dofright, dofmin, dofmax, dofRect.top, dofRect.bottom,false);

        // Line rows are saved in Data even when they fall off the strip; only the drawing is
        // guarded by the bounds test.
        switch (Data.mode) {

            case Data.MODE_FOCUS_STACKING:

                // One line per focus image, spaced evenly in 1/distance from near_limit (i 0) to
                // far_limit (last), with the two end lines red and marked. Example: near 1000, far
                // 4000 and four images put lines at 1000, 1333, 2000 and 4000.
                for (int i=0; i<Data.n_i; i++) {
                    if (i==0 || i==Data.n_i-1) paint.setColor(Color.RED);
                    else paint.setColor(Color.WHITE);

                    double uvx=(double)i/(double)(Data.n_i-1);
                    double x_f = Data.far_limit<0 ? (uvx<1.0 ? Data.near_limit/(1.0-uvx) : -1.0) : Data.near_limit/(1-(1-Data.near_limit/Data.far_limit)*uvx);
                    float y_f = harmonicScale(x_f, Data.dofMin, Data.dofMax, dofRect.top, dofRect.bottom);
                    if (i==0) Data.yn=y_f;
                    else if (i==Data.n_i-1) Data.yf=y_f;
                    if ((y_f >= dofRect.top) && (y_f <= dofRect.bottom)) {
                        canvas.drawLine(dofleft, y_f, dofright, y_f, paint);
                        if ((i==0 || i==Data.n_i-1) && (y_f >= dofRect.top) && (y_f <= dofRect.bottom))
                            drawMarker(canvas, dofright, y_f, Data.fontHeight/2, Color.RED);
                    }
                }

                break;

            case Data.MODE_BLUR:

                // Blur mode reuses yf for the blur-distance line (red) and ya for the focus line
                // (green); both get markers since dofEvent can drag either.
                Data.yf = harmonicScale(Data.blur_distance, Data.dofMin, Data.dofMax, dofRect.top, dofRect.bottom);
                if ((Data.yf>=dofRect.top) && (Data.yf<=dofRect.bottom)) {
                    paint.setColor(Color.RED);
                    canvas.drawLine(dofleft, Data.yf, dofright, Data.yf, paint);
                    drawMarker(canvas,dofright,Data.yf,Data.fontHeight/2,Color.RED);
                }
                Data.ya = harmonicScale(Data.focus_at, Data.dofMin, Data.dofMax, dofRect.top, dofRect.bottom);
                if ((Data.ya>=dofRect.top) && (Data.ya<=dofRect.bottom)) {
                    paint.setColor(Color.GREEN);
                    canvas.drawLine(dofleft, Data.ya, dofright, Data.ya, paint);
                    drawMarker(canvas,dofright,Data.ya,Data.fontHeight/2,Color.GREEN);
                }
                break;

            case Data.MODE_DOF:
            case Data.MODE_BEST_F_STOP:

                // Teal line at the hyperfocal distance, drawn without a marker.
                float f2 = harmonicScale(Data.hyperfocal_distance, Data.dofMin, Data.dofMax, dofRect.top, dofRect.bottom);
                if ((f2>=dofRect.top) && (f2<=dofRect.bottom)) {
                    paint.setColor(0xff008080);
                    canvas.drawLine(dofleft, f2, dofright, f2, paint);
                }

                // Near and far lines are red and carry markers only in best-f-stop mode, where
                // dofEvent drags the limits; DoF mode marks only the green focus line.
                if (Data.mode==Data.MODE_DOF)
                    Data.yn = harmonicScale(Data.near_focus, Data.dofMin, Data.dofMax, dofRect.top, dofRect.bottom);
                else Data.yn = harmonicScale(Data.near_limit, Data.dofMin, Data.dofMax, dofRect.top, dofRect.bottom);
                if ((Data.yn>=dofRect.top) && (Data.yn<=dofRect.bottom)) {
                    paint.setColor(Color.RED);
                    canvas.drawLine(dofleft, Data.yn, dofright, Data.yn, paint);
                    if (Data.mode==Data.MODE_BEST_F_STOP) drawMarker(canvas, dofright, Data.yn, Data.fontHeight / 2, Color.RED);
                }

                if (Data.mode==Data.MODE_DOF)
                    Data.yf = harmonicScale(Data.far_focus, Data.dofMin, Data.dofMax, dofRect.top, dofRect.bottom);
                else Data.yf = harmonicScale(Data.far_limit, Data.dofMin, Data.dofMax, dofRect.top, dofRect.bottom);
                if ((Data.yf>=dofRect.top) && (Data.yf<=dofRect.bottom)) {
                    paint.setColor(Color.RED);
                    canvas.drawLine(dofleft, Data.yf, dofright, Data.yf, paint);
                    if (Data.mode==Data.MODE_BEST_F_STOP) drawMarker(canvas, dofright, Data.yf, Data.fontHeight / 2, Color.RED);
                }

                if (Data.mode==Data.MODE_DOF)
                    Data.ya = harmonicScale(Data.focus_at, Data.dofMin, Data.dofMax, dofRect.top, dofRect.bottom);
                else Data.ya = harmonicScale(Data.best_focus, Data.dofMin, Data.dofMax, dofRect.top, dofRect.bottom);
                if ((Data.ya>=dofRect.top) && (Data.ya<=dofRect.bottom)) {
                    paint.setColor(Color.GREEN);
                    canvas.drawLine(dofleft, Data.ya, dofright, Data.ya, paint);
                    if (Data.mode==Data.MODE_DOF) drawMarker(canvas, dofright, Data.ya, Data.fontHeight / 2, Color.GREEN);
                }

                break;

            case Data.MODE_MACRO:

                // macro scale is linear around the focus point in the middle
                paint.setColor(Color.RED);
                // Macro lines are placed linearly around the middle: near_focus equal to dofMin
                // would reach the top and 0 the middle, while far_focus equal to dofMax would
                // reach the bottom.
                float nearRatio = (float) (Data.near_focus * 0.5 / Data.dofMin + 0.5);
                Data.yn = dofRect.bottom + nearRatio * (dofRect.top - dofRect.bottom);
                if ((Data.yn>=dofRect.top) && (Data.yn<=dofRect.bottom)) {
                    canvas.drawLine(dofleft, Data.yn, dofright, Data.yn, paint);
                }
                float farRatio = (float) (0.5 - Data.far_focus * 0.5 / Data.dofMax);
                Data.yf = dofRect.bottom + farRatio * (dofRect.top - dofRect.bottom);
                if ((Data.yf>=dofRect.top) && (Data.yf<=dofRect.bottom)) {
                    canvas.drawLine(dofleft, Data.yf, dofright, Data.yf, paint);
                }
                paint.setColor(Color.GREEN);
                // The focus line always sits at the middle in macro mode.
                Data.ya = dofRect.bottom + (dofRect.top - dofRect.bottom) * 0.5f;
                if ((Data.ya>=dofRect.top) && (Data.ya<=dofRect.bottom)) {
                    canvas.drawLine(dofleft, Data.ya, dofright, Data.ya, paint);
                }
                break;
        }

        drawBlurLabels(canvas, dofleft);

    }

    /**
     * Draws the right column: the blur readout and a scale whose ticks take the blur ramp colors.
     * DoF and macro modes show Data.blur_threshold, blur mode Data.blur_value, and the other modes
     * Data.best_blur.
     */
    private void drawBlur(Canvas canvas) {
        if (!Data.showDetails) {
            RectF graphRect = new RectF(blurRect.left, blurReadoutRect1.top, blurRect.right, blurRect.bottom+Data.fontHeight);
            paint.setColor(Color.BLACK);
            canvas.drawRect(graphRect, paint);
        }

        paint.setColor(Color.WHITE);

        String str;
        float labelwidth;

        str="blur";

        labelwidth = paint.measureText(str);
        canvas.drawText(str, (blurReadoutRect1.left+blurReadoutRect1.right-labelwidth) / 2.0f, blurReadoutRect1.top+Data.fontHeight, paint);

        str = (Data.mode==Data.MODE_DOF || Data.mode==Data.MODE_MACRO) ? String.format("%.2f", Data.blur_threshold) : ((Data.mode==Data.MODE_BLUR) ? String.format("%.2f", Data.blur_value) : String.format("%.2f", Data.best_blur));
        str = Data.removeTrailingZeros(str);

        labelwidth = paint.measureText(str);
        canvas.drawText(str, (blurReadoutRect2.left+blurReadoutRect2.right-labelwidth) / 2.0f, blurReadoutRect2.top+(Data.fontHeight / 2.0f), paint);

        if (Data.showDetails) return;

        float xpos = blurRect.left+Data.fontHeight;
        drawHarmonicScale(canvas, xpos, Data.blurMin, Data.blurMax, blurRect.top, blurRect.bottom, true);

        float y_marker;

        if ((Data.mode==Data.MODE_DOF) || (Data.mode==Data.MODE_MACRO)) y_marker = harmonicScale(Data.blur_threshold, Data.blurMin, Data.blurMax, blurRect.top, blurRect.bottom);
        else if (Data.mode==Data.MODE_BLUR) y_marker = harmonicScale(Data.blur_value, Data.blurMin, Data.blurMax, blurRect.top, blurRect.bottom);
        else y_marker= harmonicScale(Data.best_blur, Data.blurMin, Data.blurMax, blurRect.top, blurRect.bottom);

        // The marker is red only where the blur value can be dragged (DoF and macro modes).
        if ((y_marker>=blurRect.top && y_marker<=blurRect.bottom)) drawMarker(canvas, xpos, y_marker, Data.fontHeight, Data.mode==Data.MODE_BEST_F_STOP || Data.mode==Data.MODE_FOCUS_STACKING || Data.mode==Data.MODE_BLUR ? Color.WHITE : Color.RED);


    }

    /**
     * Text page shown over the columns: runs Data.compute(true) first, then writes one line per
     * figure, 1.5 font heights apart, starting just below the top of the scale area.
     */
    private void drawDetails(Canvas canvas) {
        float x,y;
        String str;
        float increment;

        paint.setColor(Color.WHITE);
        paint.setTextSize(Data.fontHeight);
        paint.setTextAlign(Paint.Align.LEFT);
        x=Data.fontHeight;
        y=dofRect.top+Data.fontHeight*1.5f;
        increment=Data.fontHeight*1.5f;

        Data.compute(true);

        switch(Data.mode) {
            case Data.MODE_BEST_F_STOP:
                str="Hyperfocal: "+formatDistance(Data.hyperfocal_distance,true);
                canvas.drawText(str, x, y, paint);
                y+=increment;
                str="Front: "+formatDistance(Data.front_focus,true);
                canvas.drawText(str, x, y, paint);
                y+=increment;
                str="Back: "+formatDistance(Data.back_focus,true);
                canvas.drawText(str, x, y, paint);
                y+=increment;
                str="Range: "+formatDistance(Data.focus_range,true);
                canvas.drawText(str, x, y, paint);
                y+=increment;
                if (Data.back_focus>0) {
                    // front_focus as a percentage of focus_range, so 300 over 900 prints 33%; the
                    // line is left out when back_focus is not positive.
                    double focusratio = 100 * Data.front_focus / Data.focus_range;
                    str = "Focus: " + String.format("%.0f%% behind front", focusratio);
                    canvas.drawText(str, x, y, paint);
                    y+=increment;
                }
                // A negative best focus (infinity) prints magnification 0.00 instead of dividing
                // by it.
                str = Data.magnification<=1 ? (Data.best_focus<0 ? "Magnification: 0.00" : "Magnification: 1 : " + Data.removeTrailingZeros(String.format("%.2f", 1.0 / Data.magnification))) : Data.removeTrailingZeros("Magnification: " + String.format("%.2f", Data.magnification)) + " : 1";
                canvas.drawText(str, x, y, paint);
                y+=increment;
                str="Field of View @ "+formatDistance(Data.best_focus,true);
                canvas.drawText(str, x, y, paint);
                y+=increment;
                str=Data.best_focus<0 ? "  Width: \u221e" : "  Width: "+formatDistance(Data.fov_width,true)+" ("+String.format("%.1f",Data.fov_width_degrees)+"\u00b0)";
                canvas.drawText(str, x, y, paint);
                y+=increment;
                str=Data.best_focus<0 ? "  Height: \u221e" : "  Height: "+formatDistance(Data.fov_height,true)+" ("+String.format("%.1f",Data.fov_height_degrees)+"\u00b0)";
                canvas.drawText(str, x, y, paint);
                y+=increment;
                str=Data.best_focus<0 ? "  Diag: \u221e" : "  Diag: "+formatDistance(Data.fov_diag,true)+" ("+String.format("%.1f",Data.fov_diag_degrees)+"\u00b0)";
                canvas.drawText(str, x, y, paint);
                break;
            case Data.MODE_MACRO:
                str="Front: "+formatDistance(Data.macro_dof / 2,true);
                canvas.drawText(str, x, y, paint);
                y+=increment;
                str="Back: "+formatDistance(Data.macro_dof / 2,true);
                canvas.drawText(str, x, y, paint);
                y+=increment;
                str="Range: "+formatDistance(Data.macro_dof,true);
                canvas.drawText(str, x, y, paint);
                y+=increment;
                str="Focus: 50% behind front";
                canvas.drawText(str, x, y, paint);
                y+=increment;
                str="Field of View";
                canvas.drawText(str, x, y, paint);
                y+=increment;
                str="  Width: "+formatDistance(Data.fov,true);
                canvas.drawText(str, x, y, paint);
                y+=increment;
                // Height follows the frame's aspect ratio: a 36 by 24 frame with fov 36 gives 24
                // and a diagonal of about 43.3.
                double fovheight=Data.fov*Data.cameras[Data.camera].frameHeightMm/Data.cameras[Data.camera].frameWidthMm;
                str="  Height: "+formatDistance(fovheight,true);
                canvas.drawText(str, x, y, paint);
                y+=increment;
                str="  Diag: "+formatDistance(Math.hypot(Data.fov,fovheight),true);
                canvas.drawText(str, x, y, paint);
                y+=increment;
                str = Data.magnification<=1 ? "Magnification: 1 : "+Data.removeTrailingZeros(String.format("%.2f",1.0/Data.magnification)) : Data.removeTrailingZeros("Magnification: " + String.format("%.2f", Data.magnification)) + " : 1";
                canvas.drawText(str, x, y, paint);
                break;
            case Data.MODE_DOF:
            case Data.MODE_BLUR:
                str="Hyperfocal: "+formatDistance(Data.hyperfocal_distance,true);
                canvas.drawText(str, x, y, paint);
                y+=increment;
                str="Front: "+formatDistance(Data.front_focus,true);
                canvas.drawText(str, x, y, paint);
                y+=increment;
                str="Back: "+formatDistance(Data.back_focus,true);
                canvas.drawText(str, x, y, paint);
                y+=increment;
                str="Range: "+formatDistance(Data.focus_range,true);
                canvas.drawText(str, x, y, paint);
                y+=increment;
                if (Data.back_focus>0) {
                    double focusratio = 100 * Data.front_focus / Data.focus_range;
                    str = "Focus: " + String.format("%.0f%% behind front", focusratio);
                    canvas.drawText(str, x, y, paint);
                    y += increment;
                }
                str = Data.magnification<=1 ? (Data.focus_at<0 ? "Magnification: 0.00" : "Magnification: 1 : "+Data.removeTrailingZeros(String.format("%.2f",1.0/Data.magnification))) : Data.removeTrailingZeros("Magnification: " + String.format("%.2f", Data.magnification)) + " : 1";
                canvas.drawText(str, x, y, paint);
                y+=increment;
                str="Field of View @ "+formatDistance(Data.focus_at,true);
                canvas.drawText(str, x, y, paint);
                y+=increment;
                str=Data.focus_at<0 ? "  Width: \u221e" : "  Width: "+formatDistance(Data.fov_width,true)+" ("+String.format("%.1f",Data.fov_width_degrees)+"\u00b0)";
                canvas.drawText(str, x, y, paint);
                y+=increment;
                str=Data.focus_at<0 ? "  Height: \u221e" : "  Height: "+formatDistance(Data.fov_height,true)+" ("+String.format("%.1f",Data.fov_height_degrees)+"\u00b0)";
                canvas.drawText(str, x, y, paint);
                y+=increment;
                str=Data.focus_at<0 ? "  Diag: \u221e" : "  Diag: "+formatDistance(Data.fov_diag,true)+" ("+String.format("%.1f",Data.fov_diag_degrees)+"\u00b0)";
                canvas.drawText(str, x, y, paint);
                break;
            case Data.MODE_FOCUS_STACKING:
                str="Near Focus: "+ formatDistance(Data.fs_near,true);
                canvas.drawText(str, x, y, paint);
                y+=increment;
                // One line per focus point, in the order of Data.f_a.
                for (int i=0; i<Data.n_i; i++) {
                    str=String.format("Focus Point %d: ",i+1)+formatDistance(Data.f_a[i],true);
                    canvas.drawText(str, x, y, paint);
                    y+=increment;
                }
                str="Far Focus: "+formatDistance(Data.fs_far,true);
                canvas.drawText(str, x, y, paint);
                y+=increment;
                str="Range: "+formatDistance(Data.fs_range,true);
                canvas.drawText(str, x, y, paint);
                break;
        }

    }

    /**
     * Sets fontOffset to half the height of a digit, used everywhere to centre text on tick rows,
     * then draws the details text when shown, followed by the four columns, which in details view
     * draw only their readouts.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setTextSize(Data.fontHeight);
        paint.getTextBounds("9",0,1,bounds);
        Data.fontOffset=(bounds.bottom-bounds.top)/2;

        if (Data.showDetails) {
            drawDetails(canvas);
        }

        drawFL(canvas);
        drawFStop(canvas);
        drawDof(canvas);
        drawBlur(canvas);
    }

    /**
     * Maps distance d to a y pixel so that 1/d is linear between dfmin (bottom, maxy) and dfmax
     * (top, miny); with a negative dfmax, infinity sits at the top and a negative d maps there.
     * Example: dfmin 1000, dfmax 4000, d 1600 gives (1−0.625)/(1−0.25) = 0.5, the middle. Values
     * outside the range return rows outside miny..maxy, so callers test bounds.
     */
    private float harmonicScale(double d, double dfmin, double dfmax, float miny, float maxy) {
        double yRatio = (dfmax<0) ? ((d<0) ? 1.0 : 1.0 - dfmin/d) : (1.0 - dfmin/d) / (1.0 - dfmin/dfmax);
        float y = (float)yRatio;
        return (maxy + y*(miny-maxy));
    }

    /**
     * Handles a drag on the left column. The value is read from the range saved at ACTION_DOWN at
     * the scale's centre row shifted by the finger's offset from its down point, so the down event
     * itself takes the centre value. Moving the finger up gives a row below centre and so a
     * smaller value.
     */
    public void flEvent(float x, float y, int eventType) {

        switch (eventType) {
            case MotionEvent.ACTION_UP:
                // On release the teleconverter is applied, and the crop factor too when the
                // camera's enter_fl is 1; a finite focus distance is kept at least twice that
                // focal length. Example: 100 mm with a 1.4 teleconverter gives 140, raising focus
                // 200 to 280.
                Data.focal_length_tc=Data.focal_length*Data.teleconverter;
                if (Data.cameras[Data.camera].enter_fl==1) Data.focal_length_tc/=Data.cameras[Data.camera].cropFactor;
                if (Data.focus_at<Data.focal_length_tc*2.0 && Data.focus_at>0) Data.focus_at=Data.focal_length_tc*2.0;
                Data.compute(true);
                dragInProgress=DRAG_NOTHING;
                break;
            case MotionEvent.ACTION_DOWN:
                y0=y;
                oldFlMin=Data.flMin;
                oldFlMax=Data.flMax;
                oldFovMin=Data.fovMin;
                oldFovMax=Data.fovMax;
                dragInProgress=DRAG_FL;
                // fall through
            case MotionEvent.ACTION_MOVE:
                // Clamping the finger to the scale limits how far one drag can move the value.
                if (y<flRect.top) y=flRect.top;
                if (y>flRect.bottom) y=flRect.bottom;
                float y1=((flRect.top+flRect.bottom)/2.0f)+(y0-y);
                if (Data.mode==Data.MODE_MACRO) /* macro mode */ {
                    double value=Data.snapDistance(inverseHarmonicScale(y1,oldFovMin,oldFovMax,flRect.top,flRect.bottom),Data.macro_units);
                    // Data.compute runs only when the snapped value actually changes.
                    if (value!=Data.fov) {
                        Data.fov=value;
                        Data.compute(true);
                    }
                }
                else /* normal mode */ {
                    double value=Data.snapDistance(inverseHarmonicScale(y1,oldFlMin,oldFlMax,flRect.top,flRect.bottom),Data.UNITS_MM);
                    if (value!=Data.focal_length) {
                        Data.focal_length=value;
                        Data.focal_length_tc=Data.focal_length * Data.teleconverter;
                        if (Data.cameras[Data.camera].enter_fl==1) Data.focal_length_tc/=Data.cameras[Data.camera].cropFactor;
                        if (Data.focus_at<Data.focal_length_tc*2.0 && Data.focus_at>0) Data.focus_at=Data.focal_length_tc*2.0;
                        // The same twice-focal-length floor applies to finite near and far limits,
                        // and the far limit is raised to the near one if the new floor pushed near
                        // past it.
                        if (Data.near_limit<Data.focal_length_tc*2.0 && Data.near_limit>0) Data.near_limit=Data.focal_length_tc*2.0;
                        if (Data.far_limit<Data.focal_length_tc*2.0 && Data.far_limit>0) Data.far_limit=Data.focal_length_tc*2.0;
                        if (Data.near_limit > Data.far_limit && Data.far_limit > 0) Data.far_limit = Data.near_limit;
                        Data.compute(true);
                    }
                }
                break;
        }

    }

    /**
     * Maps the finger's absolute position on the aperture column to 2^(lower +
     * (upper−lower)·ratio), ratio 0 at the bottom and 1 at the top, then snaps it. In third-stop
     * mode the bottom gives 2^(−1/3) ≈ 0.79, the top 2^7 = 128 and the middle about 10.1.
     */
    public void fStopEvent(float x, float y, int eventType) {

        if (y<fStopRect.top) y=fStopRect.top;
        if (y>fStopRect.bottom) y=fStopRect.bottom;

        switch(eventType) {
            case MotionEvent.ACTION_UP:
                dragInProgress=DRAG_NOTHING;
                break;
            case MotionEvent.ACTION_DOWN:
                dragInProgress=DRAG_F_STOP;
                break;
        }

        double lower=(Data.f_stop_increment !=0) ? -1.0/3.0 : -1.0/2.0;
        double upper=7.0;
        double ratio=(double)(y-fStopRect.bottom)/(double)(fStopRect.top-fStopRect.bottom);
        double value=Data.snapFStop(Math.pow(2.0,lower+(upper-lower)*ratio));
        if (value!=Data.f_stop) {
            Data.f_stop=value;
            Data.f_stop_tc=Data.f_stop * Data.teleconverter;
            // Data.compute gets false on moves and true on down and up; a release with no change
            // still calls compute(true) below.
            Data.compute(eventType!=MotionEvent.ACTION_MOVE);
        }
        else if (eventType==MotionEvent.ACTION_UP) Data.compute(true);

    }

    /**
     * Handles the depth-of-field column: ACTION_DOWN picks the line to drag, the mode switch then
     * sets that line's distance from the finger's absolute row, and ACTION_UP ends the drag with
     * compute(true). Other action codes return untouched.
     */
    public void dofEvent(float x, float y, int eventType) {

        if (y<dofRect.top) y=dofRect.top;
        if (y>dofRect.bottom) y=dofRect.bottom;

        switch(eventType) {
            case MotionEvent.ACTION_UP:
                track=TRACK_NOTHING;
                Data.compute(true);
                dragInProgress=DRAG_NOTHING;
                return;
            case MotionEvent.ACTION_DOWN:
                dragInProgress=DRAG_DOF;
                // pick the marker closest to the touch
                switch(Data.mode) {
                    case Data.MODE_DOF:
                        track=TRACK_AT;
                        // DoF mode drags the focus line and carries the near and far lines at their
                        // current pixel offset until the next compute places them.
                        delta=Data.yn - Data.ya;
                        break;
                    case Data.MODE_BEST_F_STOP:
                    case Data.MODE_FOCUS_STACKING:
                        // Picks whichever limit line is nearer the finger in pixels; a tie goes to
                        // the far line.
                        float y_n = harmonicScale(Data.near_limit,Data.dofMin,Data.dofMax,dofRect.top,dofRect.bottom);
                        float y_f = harmonicScale(Data.far_limit,Data.dofMin,Data.dofMax,dofRect.top,dofRect.bottom);
                        if (Math.abs(y - y_n) < Math.abs(y - y_f))  track = TRACK_NEAR;
                        else  track = TRACK_FAR;
                        break;
                    case Data.MODE_BLUR:
                        float y_a = harmonicScale(Data.focus_at,Data.dofMin,Data.dofMax,dofRect.top,dofRect.bottom);
                        float y_b = harmonicScale(Data.blur_distance,Data.dofMin,Data.dofMax,dofRect.top,dofRect.bottom);
                        // TRACK_NEAR stands for the blur-distance line here and TRACK_AT for
                        // focus; a tie goes to focus.
                        if (Math.abs(y - y_b) < Math.abs(y - y_a)) track = TRACK_NEAR;
                        else track = TRACK_AT;
                        break;
                }
                // fall through
            case MotionEvent.ACTION_MOVE:
                break;
            default:
                return;
        }

        switch(Data.mode) {
            case Data.MODE_BLUR:
                if (track==TRACK_NEAR) {
                    Data.yn=y;
                    double value=Data.snapDistance(inverseHarmonicScale(Data.yn,Data.dofMin,Data.dofMax,dofRect.top,dofRect.bottom),Data.units);
                    if (value!=Data.blur_distance) {
                        Data.blur_distance=value;
                        Data.compute(false);
                    }
                }
                if (track==TRACK_AT) {
                    Data.ya=y;
                    double value=Data.snapDistance(inverseHarmonicScale(Data.ya,Data.dofMin,Data.dofMax,dofRect.top,dofRect.bottom),Data.units);
                    if (value!=Data.focus_at) {
                        Data.focus_at=value;
                        if (Data.focus_at<Data.focal_length_tc*2.0 && Data.focus_at>0) Data.focus_at=Data.focal_length_tc*2.0;
                        Data.compute(false);
                    }
                }
                break;
            case Data.MODE_FOCUS_STACKING:
                if (track==TRACK_NEAR) {
                    // The near line must stay more than 2 pixels below the far line, and the new
                    // value must differ from both limits and not exceed a finite far limit.
                    if (y>Data.yf+2.0f) {
                        Data.yn=y;
                        double value=Data.snapDistance(inverseHarmonicScale(Data.yn,Data.dofMin,Data.dofMax,dofRect.top,dofRect.bottom),Data.units);
                        if (value!=Data.near_limit && value!=Data.far_limit && (Data.far_limit<=0 || value<=Data.far_limit)) {
                            Data.near_limit=value;
                            if (Data.near_limit < Data.focal_length_tc * 2.0 && Data.near_limit > 0)
                                Data.near_limit = Data.focal_length_tc * 2.0;
                            if (Data.near_limit > Data.far_limit && Data.far_limit > 0)
                                Data.far_limit = Data.near_limit;
                            Data.compute(false);
                        }
                    }
                }
                if (track==TRACK_FAR) {
                    // The far line must stay more than 2 pixels above the near line, and its value
                    // must be infinite (not positive) or beyond the near limit.
                    if (y<Data.yn-2.0f) {
                        Data.yf=y;
                        double value=Data.snapDistance(inverseHarmonicScale(Data.yf,Data.dofMin,Data.dofMax,dofRect.top,dofRect.bottom),Data.units);
                        if (value!=Data.far_limit && value!=Data.near_limit && (value<=0 || value>Data.near_limit)) {
                            Data.far_limit=value;
                            if (Data.far_limit < Data.focal_length_tc * 2.0 && Data.far_limit > 0)
                                Data.far_limit = Data.focal_length_tc * 2.0;
                            Data.compute(false);
                        }
                    }
                }
                break;
            case Data.MODE_BEST_F_STOP:
                if (track==TRACK_NEAR) {
                    if (y>Data.yf+2.0f) {
                        Data.yn=y;
                        double value=Data.snapDistance(inverseHarmonicScale(Data.yn,Data.dofMin,Data.dofMax,dofRect.top,dofRect.bottom),Data.units);
                        // break here leaves the whole mode switch and skips the best-focus update
                        // below, so a rejected value leaves the distances and best f-stop
                        // unchanged.
                        if (value==Data.near_limit || value==Data.far_limit || (Data.far_limit>0 && value>Data.far_limit)) break;
                        Data.near_limit=value;
                        if (Data.near_limit < Data.focal_length_tc * 2.0 && Data.near_limit > 0)
                            Data.near_limit = Data.focal_length_tc * 2.0;
                        if (Data.near_limit > Data.far_limit && Data.far_limit > 0)
                            Data.far_limit = Data.near_limit;
                    }
                }
                else if (track==TRACK_FAR) {
                    if (y<Data.yn-2.0f) {
                        Data.yf=y;
                        double value=Data.snapDistance(inverseHarmonicScale(Data.yf,Data.dofMin,Data.dofMax,dofRect.top,dofRect.bottom),Data.units);
                        if (value==Data.far_limit || value==Data.near_limit || (value>0 && value<=Data.near_limit)) break;
                        Data.far_limit=value;
                        if (Data.far_limit < Data.focal_length_tc * 2.0 && Data.far_limit > 0)
                            Data.far_limit = Data.focal_length_tc * 2.0;
                    }
                }
                // Best focus is the harmonic mean of the limits, or twice the near limit when the
                // far limit is infinite. Example: near 1000, far 3000 gives 2·1000·3000/4000 =
                // 1500.
                if (Data.far_limit<=0) Data.best_focus=2.0*Data.near_limit;
                else Data.best_focus=2.0*Data.near_limit*Data.far_limit/(Data.near_limit+Data.far_limit);
                // Squared f-number at which the geometric blur at the near limit equals the
                // diffraction term of computeBlur, using the same 500000/(wavelength·1.22)
                // constant; the absolute value keeps the square root real.
                double fstopSquared = 500000.0 / (Data.cameras[Data.camera].wavelength * 1.22) * (Data.best_focus - Data.near_limit) / (Data.near_limit * (Data.best_focus - Data.focal_length_tc));
                Data.best_f_stop_tc = Data.focal_length_tc * Math.sqrt(Math.abs(fstopSquared));
                // The teleconverter is divided back out for the f-stop shown to the user.
                Data.best_f_stop = Data.best_f_stop_tc / Data.teleconverter;
                Data.compute(false);
                break;
            case Data.MODE_DOF:
                // The finger row becomes the focus line directly; with an infinite range the far
                // line is held at the top of the strip rather than above it.
                Data.ya=y;
                Data.yn=Data.ya+delta;
                Data.yf=Data.ya-delta;
                if (Data.yf<dofRect.top && Data.dofMax<0) Data.yf=dofRect.top;
                double value=Data.snapDistance(inverseHarmonicScale(Data.ya,Data.dofMin,Data.dofMax,dofRect.top,dofRect.bottom),Data.units);
                if (value!=Data.focus_at) {
                    Data.focus_at=value;
                    if (Data.focus_at<Data.focal_length_tc*2.0 && Data.focus_at>0) Data.focus_at=Data.focal_length_tc*2.0;
                    Data.compute(false);
                }
                break;
        }

    }

    /**
     * Drags the blur threshold with the same relative scheme as flEvent, against the blur range
     * saved at ACTION_DOWN; Data.snapDistance with UNITS_MM serves as the rounding grid for the
     * blur value.
     */
    public void blurEvent(float x, float y, int eventType) {

        switch (eventType) {
            case MotionEvent.ACTION_UP:
                dragInProgress=DRAG_NOTHING;
                break;
            case MotionEvent.ACTION_DOWN:
                y0 = y;
                oldBlurMin = Data.blurMin;
                oldBlurMax = Data.blurMax;
                dragInProgress=DRAG_BLUR;
                // fall through
            case MotionEvent.ACTION_MOVE:
                if (y<blurRect.top) y=blurRect.top;
                if (y>blurRect.bottom) y=blurRect.bottom;
                float y1 = ((blurRect.top+blurRect.bottom)/2.0f)+(y0-y);
                double value=Data.snapDistance(inverseHarmonicScale(y1,oldBlurMin,oldBlurMax,blurRect.top,blurRect.bottom),Data.UNITS_MM);
                if (value!=Data.blur_threshold) {
                    Data.blur_threshold=value;
                    Data.compute(true);
                }
                break;
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking drops the pointer index bits so second-finger events compare as
        // ACTION_POINTER_DOWN.
        int action=event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                actionMode = DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                actionMode = ZOOM;
                break;
            case MotionEvent.ACTION_UP:
                actionMode = NONE;
                break;
        }

        // Reset and fed every event, so scaleFactor holds only this event's pinch step when it is
        // used below.
        scaleFactor = 1.0;
        scaleGestureDetector.onTouchEvent(event);

        float x=event.getX();
        float y=event.getY();

        // Two thirds of the way across the DoF column: single-finger touches left of it drag
        // lines, pinches right of it change Data.maxblur.
        float splitx=(2.0f*dofRect.right+dofRect.left)/3.0f;

        if (actionMode==DRAG || actionMode==NONE) {

            // While details are shown, any one-finger event closes them and redraws through
            // Data.dataView instead of reaching a column.
            if (Data.showDetails) {
                Data.showDetails = false;
                Data.dataView.invalidate();
                return true;
            }

            // Once a column has taken a drag it keeps every event until release. The aperture, DoF
            // and blur handlers run only in some modes, but the event is consumed either way so it
            // never reaches another column.
            if (dragInProgress==DRAG_FL || (dragInProgress==DRAG_NOTHING && flRectPlus.contains(x,y))) {flEvent(x,y,action); return true;}
            if (dragInProgress==DRAG_F_STOP || (dragInProgress==DRAG_NOTHING && fStopRectPlus.contains(x,y))) {if (Data.mode==Data.MODE_DOF || Data.mode==Data.MODE_MACRO || Data.mode==Data.MODE_BLUR) fStopEvent(x, y, action); return true;}
            // A touch right of splitx never reaches dofEvent, so no drag starts there.
            if (dragInProgress==DRAG_DOF || (dragInProgress==DRAG_NOTHING && dofRectPlus.contains(x,y))) {if (x<=splitx) if (Data.mode!=Data.MODE_MACRO) dofEvent(x,y,action); return true;}
            if (dragInProgress==DRAG_BLUR || (dragInProgress==DRAG_NOTHING && blurRectPlus.contains(x,y))) {if (Data.mode == Data.MODE_DOF || Data.mode == Data.MODE_MACRO) blurEvent(x,y,action); return true;}
            return false;

        }

        if (actionMode == ZOOM) {
            if (dragInProgress==DRAG_FL || (dragInProgress==DRAG_NOTHING && flRectPlus.contains(x,y))) {
                if (Data.mode!=Data.MODE_MACRO) {
                    // Pinch zoom on the left column: spreading the fingers (factor above 1) lowers
                    // fl_zoom or fov_zoom, each held within 1.5 to 32.
                    Data.fl_zoom/=scaleFactor;
                    if (Data.fl_zoom>32.0) Data.fl_zoom=32.0;
                    if (Data.fl_zoom<1.5) Data.fl_zoom=1.5;
                }
                else {
                    Data.fov_zoom/=scaleFactor;
                    if (Data.fov_zoom>32.0) Data.fov_zoom=32.0;
                    if (Data.fov_zoom<1.5) Data.fov_zoom=1.5;
                }
                Data.compute(true);
                return true;
            }
            if (dragInProgress==DRAG_F_STOP || (dragInProgress==DRAG_NOTHING && dofRectPlus.contains(x,y))) {
                // Only the right third of the DoF column reacts, dividing Data.maxblur by the
                // pinch step and holding it within 4 to 10000.
                if (x>splitx) {
                    Data.maxblur/=scaleFactor;
                    if (Data.maxblur>10000.0) Data.maxblur=10000.0;
                    if (Data.maxblur<4.0) Data.maxblur=4.0;
                    Data.compute(true);
                }
                return true;
            }
            if (dragInProgress==DRAG_BLUR || (dragInProgress==DRAG_NOTHING && blurRectPlus.contains(x,y))) {
                // Blur scale zoom, held within 1.5 to 32 like the focal-length zoom.
                Data.blur_zoom /= scaleFactor;
                if (Data.blur_zoom > 32.0) Data.blur_zoom = 32.0;
                if (Data.blur_zoom < 1.5) Data.blur_zoom = 1.5;
                Data.compute(true);
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Inverse of harmonicScale with the ratio clamped to 0..1, so rows past either end give the
     * range limits; with a negative dfmax the top row returns −1 for infinity. Example: dfmin
     * 1000, dfmax 4000 and the middle row give 1000/(1−0.75·0.5) = 1600, matching harmonicScale.
     */
    private double inverseHarmonicScale(float y, double dfmin, double dfmax, float miny, float maxy) {
        double yRatio = (y-maxy)/(miny-maxy);
        if (yRatio < 0) yRatio = 0;
        if (yRatio > 1) yRatio = 1;
        if (dfmax<0) return yRatio==1 ? -1.0 : dfmin/(1.0-yRatio);
        return dfmin/(1.0-(1.0-dfmin/dfmax)*yRatio);
    }

    /**
     * Same conversion as convertToUnits but with the unit passed in; unknown codes leave
     * millimetres.
     */
    private double mmToUnits(double x, int unit) {
        switch (unit) {
            default: case Data.UNITS_MM:
                return x;
            case Data.UNITS_CM:
                return x/Data.MMPERCM;
            case Data.UNITS_IN:
                return x/Data.MMPERIN;
            case Data.UNITS_FT:
                return x/Data.MMPERFT;
            case Data.UNITS_YD:
                return x/Data.MMPERYD;
            case Data.UNITS_M:
                return x/Data.MMPERM;
        }
    }

    /**
     * Integer absolute value; Integer.MIN_VALUE has no positive counterpart in int and comes back
     * unchanged.
     */
    public int iabs(int x) {
        return (x<0 ? -x : x);
    }

}
