/*
 * Paints one hora overlay on the clock face. The constructor fixes a start and end time, a
 * location and a numeric display mode. Each draw() call turns the two times into drawArc angles
 * and passes them to ArcDrawer, together with a preallocated bounds rectangle and a static paint.
 * Modes 1 to 7 stroke a single ring sized by the arc_f dimension, mode 8 fills a translucent
 * wedge, and modes 9 to 14 stroke an outer ring and fill an inner wedge in one colour. A null
 * location, an unknown mode or an IllegalArgumentException during drawing falls back to
 * drawBlank(). The paints are static, so the stroke width set by the latest constructor applies to
 * every instance.
 */
package net.welnotix.horacal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Location;

import java.util.Calendar;
import java.util.Date;

import net.welnotix.horacal.hora.ArcDrawer;

/**
 * Draws the arcs representing hora boundaries around the clock face.
 */
public class HoraClockDrawer implements HoraClock.ClockOverlay {

    /**
     * Computes bounds and issues the drawArc calls; every mode in draw() goes through it, while
     * drawBlank() draws on the canvas directly.
     */
    private ArcDrawer arcDrawer;
    /**
     * Divisor for ring half-sizes in modes 1 to 7: setScaledBounds uses width / arcScale, so a
     * larger value gives a smaller ring.
     */
    private float arcScale;

    /**
     * Last value from updateStartAngle(), already in drawArc's frame; angleDifference() reads this
     * field, so it must be refreshed before that call.
     */
    private float startAngle;

    private float endAngle;

    /**
     * Holds the instant of the constructor's start Date; only its HOUR_OF_DAY and MINUTE feed the
     * angle, so the date part does not change the drawing.
     */
    private Calendar startTime = Calendar.getInstance();

    private Calendar endTime = Calendar.getInstance();

    /**
     * Bounds for the inner wedges; modes 8 to 14 all refill this one rectangle with
     * setQuarterBounds before use, and drawBlank() draws into whatever it last held.
     */
    private final RectF smallRect = new RectF();
    /**
     * One rectangle per mode, reused across draw() calls and filled in place by ArcDrawer, so
     * drawing allocates no RectF.
     */
    private final RectF outerRect9 = new RectF();
    private final RectF outerRect10 = new RectF();
    private final RectF outerRect11 = new RectF();
    private final RectF outerRect12 = new RectF();
    private final RectF outerRect13 = new RectF();
    private final RectF outerRect14 = new RectF();
    private final RectF ring1Rect = new RectF();
    private final RectF ring2Rect = new RectF();
    private final RectF ring3Rect = new RectF();
    private final RectF ring4Rect = new RectF();
    private final RectF ring5Rect = new RectF();
    private final RectF ring6Rect = new RectF();
    private final RectF ring7Rect = new RectF();
    /**
     * Selects the branch in draw(): 1 to 7 a ring, 8 a shadow wedge, 9 to 14 a ring plus a wedge;
     * any other value draws blank.
     */
    private int displayMode;

    /**
     * Only checked for null in draw(); without it no arcs are drawn.
     */
    private Location location;

    /**
     * Black at alpha 50 of 255, so the mode 8 wedge darkens the face without hiding it.
     */
    private static Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private static Paint redFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static Paint blueFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static Paint purpleFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private static Paint darkRedFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static Paint darkBlueFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static Paint darkPurpleFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private static Paint redStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static Paint blueStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static Paint purpleStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private static Paint darkRedStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static Paint darkBlueStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static Paint darkPurpleStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private static Paint bronzeStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static Paint silverStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static Paint brickStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static Paint greenStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static Paint goldStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static Paint yellowStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static Paint blackStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * No colour or style is set for it in the static block; drawBlank() is its only user.
     */
    private static Paint defaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    

    static {
        // Colours and styles are set once per class load; stroke widths are set later in the
        // constructor because they need a Context.
        shadowPaint.setARGB(50, 0, 0, 0);

        shadowPaint.setStyle(Paint.Style.FILL);

        // Each fill colour has a stroke paint with the same RGB, so a mode's outer ring and inner
        // wedge match; the dark variants use 209 where the bright ones use 248.
        redFillPaint.setColor(Color.rgb(248, 0, 0));
        redFillPaint.setStyle(Paint.Style.FILL);

        darkRedFillPaint.setColor(Color.rgb(209, 0, 0));
        darkRedFillPaint.setStyle(Paint.Style.FILL);

        blueFillPaint.setColor(Color.rgb(0, 198, 248));
        blueFillPaint.setStyle(Paint.Style.FILL);

        darkBlueFillPaint.setColor(Color.rgb(0, 167, 209));
        darkBlueFillPaint.setStyle(Paint.Style.FILL);

        purpleFillPaint.setColor(Color.rgb(169, 0, 248));
        purpleFillPaint.setStyle(Paint.Style.FILL);

        darkPurpleFillPaint.setColor(Color.rgb(142, 0, 209));
        darkPurpleFillPaint.setStyle(Paint.Style.FILL);

        redStrokePaint.setColor(Color.rgb(248, 0, 0));
        redStrokePaint.setStyle(Paint.Style.STROKE);

        blueStrokePaint.setColor(Color.rgb(0, 198, 248));
        blueStrokePaint.setStyle(Paint.Style.STROKE);

        purpleStrokePaint.setColor(Color.rgb(169, 0, 248));
        purpleStrokePaint.setStyle(Paint.Style.STROKE);

        darkRedStrokePaint.setColor(Color.rgb(209, 0, 0));
        darkRedStrokePaint.setStyle(Paint.Style.STROKE);

        darkBlueStrokePaint.setColor(Color.rgb(0, 167, 209));
        darkBlueStrokePaint.setStyle(Paint.Style.STROKE);

        darkPurpleStrokePaint.setColor(Color.rgb(142, 0, 209));
        darkPurpleStrokePaint.setStyle(Paint.Style.STROKE);
        
        // The seven ring colours for modes 1 to 7, in mode order from bronze to black.
        bronzeStrokePaint.setColor(Color.rgb(184,115,51));
        bronzeStrokePaint.setStyle(Paint.Style.STROKE);

        silverStrokePaint.setColor(Color.rgb(205,201,201));
        silverStrokePaint.setStyle(Paint.Style.STROKE);

        brickStrokePaint.setColor(Color.rgb(205,38,38));
        brickStrokePaint.setStyle(Paint.Style.STROKE);

        greenStrokePaint.setColor(Color.rgb(146,208,80));
        greenStrokePaint.setStyle(Paint.Style.STROKE);

        goldStrokePaint.setColor(Color.rgb(255,193,37));
        goldStrokePaint.setStyle(Paint.Style.STROKE);

        yellowStrokePaint.setColor(Color.rgb(255,255,0));
        yellowStrokePaint.setStyle(Paint.Style.STROKE);

        blackStrokePaint.setColor(Color.rgb(13,13,13));
        blackStrokePaint.setStyle(Paint.Style.STROKE);

    }
    
    public HoraClockDrawer(Context context, Location location, ArcDrawer arcDrawer, Date startTime, Date endTime, int displayMode) {
    	
   	 	// getDimension returns the resource converted to pixels for this screen.
   	 	final float strokeWidth = context.getResources().getDimension(R.dimen.stroke_width);
        
        final float density = context.getResources().getDisplayMetrics().density;
 
        // Divided by density and then truncated to a whole number; e.g. 10.5 px at density 2 gives
        // 5.25, stored as 5.
        final float scaledStrokeWidth = (int) (strokeWidth / density);

        // These paints are static, so this overwrites the width for every HoraClockDrawer, not
        // only this one.
        redStrokePaint.setStrokeWidth(scaledStrokeWidth);
        blueStrokePaint.setStrokeWidth(scaledStrokeWidth);
        purpleStrokePaint.setStrokeWidth(scaledStrokeWidth);
        
        darkRedStrokePaint.setStrokeWidth(scaledStrokeWidth);
        darkBlueStrokePaint.setStrokeWidth(scaledStrokeWidth);
        darkPurpleStrokePaint.setStrokeWidth(scaledStrokeWidth);
        
        bronzeStrokePaint.setStrokeWidth(scaledStrokeWidth);
        silverStrokePaint.setStrokeWidth(scaledStrokeWidth);
        brickStrokePaint.setStrokeWidth(scaledStrokeWidth);
        greenStrokePaint.setStrokeWidth(scaledStrokeWidth);
        goldStrokePaint.setStrokeWidth(scaledStrokeWidth);
        yellowStrokePaint.setStrokeWidth(scaledStrokeWidth);
        blackStrokePaint.setStrokeWidth(scaledStrokeWidth);

    	this.location = location;
    	this.displayMode = displayMode;
    	
    	this.arcDrawer = arcDrawer;
    	
        // Scale factor for the ring bounds, divided by the screen density.
        arcScale = context.getResources().getDimension(R.dimen.arc_f) / density;
    	
    	// Calendar.setTime keeps only the Date's millisecond value, so later changes to the
    	// caller's Date object do not reach this drawer.
    	this.startTime.setTime(startTime);
    	this.endTime.setTime(endTime);

    }
    
    /**
     * Placeholder output: a zero-degree sweep on smallRect, using whatever bounds that rectangle
     * last held.
     */
    private void drawBlank(final Canvas canvas) {
        canvas.drawArc(smallRect, 0f, 0f, true, defaultPaint);
    }
    
    /**
     * Canvas.drawArc measures 0° at three o'clock, going clockwise, so adding 270 maps an input of
     * 0 to 270, which drawArc places at twelve o'clock; e.g. 120 becomes 390 % 360 = 30.
     */
    private float angleOf(int h, int m) {
        final float angle = HoraClock.hoursToAngle(h, m);

        // Add 270 to the angle for use with Canvas.drawArc().
        return (angle + 270) % 360.0f;
    }
    
    /**
     * Absolute gap between the two stored angles. ArcDrawer.drawSegment switches at 180 to choose
     * how to sweep. It reads the fields, so it is current only after both update methods have run.
     */
    private float angleDifference() { 
    	float diff = endAngle - startAngle;
    	if (diff < 0) {
    		return diff * -1;
    	} else { 
    		return diff;
    	}
    }
    
    /**
     * Recomputes the field and returns it, so the call works inline as an argument and also leaves
     * the value for angleDifference().
     */
    private float updateStartAngle() {
    	startAngle = angleOf(startTime.get(Calendar.HOUR_OF_DAY), startTime.get(Calendar.MINUTE));
    	return startAngle;
    }

    private float updateEndAngle() {
    	endAngle = angleOf(endTime.get(Calendar.HOUR_OF_DAY), endTime.get(Calendar.MINUTE));
    	return endAngle;
    }
    
    /**
     * left and top are passed on to ArcDrawer, which treats them as the centre of every rectangle
     * it sets.
     */
    @Override
    public void draw(final Canvas canvas, int left, int top, int width,
                     int height, Calendar date) {

        // Without a location there are no arcs to draw.
    	if (location == null) {
    		drawBlank(canvas);
    		return;
    	}

        // An IllegalArgumentException from any drawing call is caught below and replaced by a
        // blank draw, so a bad value ends only this overlay's drawing.
        try {
        	    switch (displayMode) {
	        	
		        	case 1:
		        		// Java evaluates arguments left to right, so updateStartAngle() and
		        		// updateEndAngle() refresh the fields before angleDifference() reads them;
		        		// moving angleDifference() earlier would pass a stale gap.
		        		arcDrawer.setScaledBounds(ring1Rect, left, top, width, height, arcScale);
		        		arcDrawer.drawSegment(canvas, ring1Rect, updateStartAngle(), updateEndAngle(), false, bronzeStrokePaint, angleDifference());
		        		break;
		
		        	case 2:
							arcDrawer.setScaledBounds(ring2Rect, left, top, width, height, arcScale);
							arcDrawer.drawSegment(canvas, ring2Rect, updateStartAngle(), updateEndAngle(), false, silverStrokePaint, angleDifference());
		        		break;
		
		        	case 3:
							arcDrawer.setScaledBounds(ring3Rect, left, top, width, height, arcScale);
							arcDrawer.drawSegment(canvas, ring3Rect, updateStartAngle(), updateEndAngle(), false, brickStrokePaint, angleDifference());
		        		break;
			        	
		        	case 4:
							arcDrawer.setScaledBounds(ring4Rect, left, top, width, height, arcScale);
							arcDrawer.drawSegment(canvas, ring4Rect, updateStartAngle(), updateEndAngle(), false, greenStrokePaint, angleDifference());
		        		break;
		        		
		        	case 5:
							arcDrawer.setScaledBounds(ring5Rect, left, top, width, height, arcScale);
							arcDrawer.drawSegment(canvas, ring5Rect, updateStartAngle(), updateEndAngle(), false, goldStrokePaint, angleDifference());
		        		break;

		        	case 6:
							arcDrawer.setScaledBounds(ring6Rect, left, top, width, height, arcScale);
							arcDrawer.drawSegment(canvas, ring6Rect, updateStartAngle(), updateEndAngle(), false, yellowStrokePaint, angleDifference());
		        		break;
		        		
		        	case 7:
							arcDrawer.setScaledBounds(ring7Rect, left, top, width, height, arcScale);
							arcDrawer.drawSegment(canvas, ring7Rect, updateStartAngle(), updateEndAngle(), false, blackStrokePaint, angleDifference());
		        		break;

		        	case 8:
 					// Shadow mode: one filled, translucent wedge on the quarter bounds, with no
 					// outer ring.
 					arcDrawer.setQuarterBounds(smallRect, left, top, width, height);
 					// The wedge runs clockwise from the end angle back round to the start angle;
 					// e.g. start 30 and end 300 give sweep (30 - 300 + 360) % 360 = 90, from 300
 					// through 0 to 30.
 					arcDrawer.drawArc(canvas, smallRect, updateEndAngle(), (updateStartAngle() - updateEndAngle() + 360) % 360, true, shadowPaint);
 					break;
		        		
		        	case 9:
							// Outer ring stroked on hour bounds (half-size width / 2.75), then a
							// filled wedge on quarter bounds (width / 4), so the wedge sits inside
							// the ring.
							arcDrawer.setHourBounds(outerRect9, left, top, width, height);
							arcDrawer.drawSegment(canvas, outerRect9, updateStartAngle(), updateEndAngle(), false, redStrokePaint, angleDifference());
							arcDrawer.setQuarterBounds(smallRect, left, top, width, height);
							arcDrawer.drawSegment(canvas, smallRect, updateStartAngle(), updateEndAngle(), true, redFillPaint, angleDifference());
		        		break;
		
		        	case 10:
							arcDrawer.setHourBounds(outerRect10, left, top, width, height);
							arcDrawer.drawSegment(canvas, outerRect10, updateStartAngle(), updateEndAngle(), false, blueStrokePaint, angleDifference());
							arcDrawer.setQuarterBounds(smallRect, left, top, width, height);
							arcDrawer.drawSegment(canvas, smallRect, updateStartAngle(), updateEndAngle(), true, blueFillPaint, angleDifference());
		        		break;
		
		        	case 11:
							arcDrawer.setHourBounds(outerRect11, left, top, width, height);
							arcDrawer.drawSegment(canvas, outerRect11, updateStartAngle(), updateEndAngle(), false, purpleStrokePaint, angleDifference());
							arcDrawer.setQuarterBounds(smallRect, left, top, width, height);
							arcDrawer.drawSegment(canvas, smallRect, updateStartAngle(), updateEndAngle(), true, purpleFillPaint, angleDifference());
		        		break;
			        	
		        	case 12:
							arcDrawer.setHourBounds(outerRect12, left, top, width, height);
							arcDrawer.drawSegment(canvas, outerRect12, updateStartAngle(), updateEndAngle(), false, darkRedStrokePaint, angleDifference());
							arcDrawer.setQuarterBounds(smallRect, left, top, width, height);
							arcDrawer.drawSegment(canvas, smallRect, updateStartAngle(), updateEndAngle(), true, darkRedFillPaint, angleDifference());
		        		break;
		
		        	case 13:
							arcDrawer.setHourBounds(outerRect13, left, top, width, height);
							arcDrawer.drawSegment(canvas, outerRect13, updateStartAngle(), updateEndAngle(), false, darkBlueStrokePaint, angleDifference());
							arcDrawer.setQuarterBounds(smallRect, left, top, width, height);
							arcDrawer.drawSegment(canvas, smallRect, updateStartAngle(), updateEndAngle(), true, darkBlueFillPaint, angleDifference());
		        		break;
		
		        	case 14:
							arcDrawer.setHourBounds(outerRect14, left, top, width, height);
							arcDrawer.drawSegment(canvas, outerRect14, updateStartAngle(), updateEndAngle(), false, darkPurpleStrokePaint, angleDifference());
							arcDrawer.setQuarterBounds(smallRect, left, top, width, height);
							arcDrawer.drawSegment(canvas, smallRect, updateStartAngle(), updateEndAngle(), true, darkPurpleFillPaint, angleDifference());
		        		break;
		        		
		        	// Unknown modes, including 0 and negatives, draw blank and skip the rest of
		        	// draw().
		        	default:
		        		drawBlank(canvas);
		        		return;
        	}

        } catch (IllegalArgumentException e) {
            // Draw an empty arc instead.
    		drawBlank(canvas);
        }
        
    }
    
}
