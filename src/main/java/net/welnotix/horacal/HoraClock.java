/*
 * Draws a 24-hour dial with one rotating hour hand and any overlays that have been added. The
 * TIME_FORMAT preference and whether the view is bigger than the normal face pick the drawables,
 * and their intrinsic size drives measuring. While live updating, each onDraw reloads the current
 * time, recomputes the angle and posts another invalidate, so the view redraws continuously while
 * attached. A receiver registered on attach also refreshes it when the time or zone changes.
 * onLayout stores the bounds, and onSizeChanged sets a flag that onDraw uses to re-centre the
 * drawables.
 */
package net.welnotix.horacal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class HoraClock extends View {

	private static final String TAG = HoraClock.class.getSimpleName();

	private SharedPreferences prefs;
	
	private Calendar calendar;

	private Drawable faceDrawable;
	private Drawable handDrawable;

	private int faceWidth;
	private int faceHeight;

	private float handAngle;

	private int left;
	private int right;
	private int top;
	private int bottom;

	/**
	 * Set by onSizeChanged and cleared at the start of onDraw, so drawable bounds are recomputed
	 * only on the first draw after a size change.
	 */
	private boolean sizeChanged;

	private boolean liveUpdate = true;
	private boolean attached = false;
	private boolean largeFace = false;

	private final ArrayList<ClockOverlay> overlays = new ArrayList<ClockOverlay>();

	/**
	 * Guards against registering twice; it is set on attach even when liveUpdate is false, and
	 * detach checks liveUpdate the same way before unregistering.
	 */
	private boolean receiverRegistered = false;
	private final BroadcastReceiver timeZoneReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a zone change replaces the calendar, using the zone id from the intent's
			// time-zone extra; a plain time change falls through to recompute the angle and
			// redraw.
			if (Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
				final String timeZone = intent.getStringExtra("time-zone");
				calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
			}
			updateHandAngle();
			invalidate();
		}
		
	};

	/**
	 * Maps a 24-hour time to degrees, with hour 12 at 0 and hour 0 at 180; each hour is 15 degrees
	 * and each minute is 0.25. For example, 18:30 gives (30/24)*360 % 360 = 90, plus 30/60*360/24
	 * = 7.5, so 97.5.
	 */
	public static float hoursToAngle(int hour, int minute) {
		return (((hour + 12) / 24f) * 360f % 360f) + (((minute / 60f) * 360f) / 24f);
	}

	public HoraClock(Context context, AttributeSet attrs) {
		super(context, attrs);
		prefs = context.getSharedPreferences("net.welnotix.horacal.sharedPref", Context.MODE_PRIVATE);
		loadDrawables();
	}

	private void loadDrawables() {
		Resources res = getResources();
		final int faceResId;
		// A TIME_FORMAT of 1 picks the 24h face art; any other value, including the default 0 when
		// the preference is unset, picks the standard face.
		if(prefs.getInt("TIME_FORMAT", 0) == 1){
			faceResId = largeFace ? R.drawable.clock_face_large_24h : R.drawable.clock_face_24h;
		} else {
			faceResId = largeFace ? R.drawable.clock_face_large : R.drawable.clock_face;
		}
		         faceDrawable = res.getDrawable(faceResId);

		final int handResId = largeFace ? R.drawable.hour_hand_large : R.drawable.hour_hand;
		handDrawable = res.getDrawable(handResId);

		calendar = Calendar.getInstance();

		faceHeight = faceDrawable.getIntrinsicHeight();
		faceWidth = faceDrawable.getIntrinsicWidth();
	}

	private void registerTimeReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		getContext().registerReceiver(timeZoneReceiver, filter);
	}

	private void unregisterTimeReceiver() {
		getContext().unregisterReceiver(timeZoneReceiver);
	}

	private void updateHandAngle() {
		final int hour = calendar.get(Calendar.HOUR_OF_DAY);
		final int minute = calendar.get(Calendar.MINUTE);
		handAngle = hoursToAngle(hour, minute);
	}

	public interface ClockOverlay {
		void draw(Canvas canvas, int left, int top, int faceWidth, int faceHeight, Calendar time);
	}

	public void addOverlay(ClockOverlay overlay) {
		overlays.add(overlay);
	}

	public void clearOverlays() {
		overlays.clear();
	}
	
	@Override
	protected int getSuggestedMinimumHeight() {
		return faceHeight;
	}

	@Override
	protected int getSuggestedMinimumWidth() {
		return faceWidth;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
		if (!receiverRegistered) {
			receiverRegistered = true;
			if (liveUpdate) {
				registerTimeReceiver();
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		attached = false;
		if (receiverRegistered) {
			if (liveUpdate) {
				unregisterTimeReceiver();
			}
			receiverRegistered = false;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		final boolean sizeChanged = this.sizeChanged;
		this.sizeChanged = false;

		if (liveUpdate) {
			calendar.setTimeInMillis(System.currentTimeMillis());
			updateHandAngle();
			if (attached) {
				// Posting an invalidate from inside onDraw keeps the clock redrawing for as long
				// as it stays attached.
				postInvalidate();
			}
		}

		final int right = this.right;
		final int left = this.left;
		final int top = this.top;
		final int bottom = this.bottom;

		final int width = right - left;
		final int height = bottom - top;
		final int centerX = width / 2;
		final int centerY = height / 2;

		final int faceWidth = this.faceWidth;
		final int faceHeight = this.faceHeight;

		boolean scaled = false;
		// When the view is smaller than the face, the canvas is scaled evenly about the centre by
		// the smaller ratio; for example, a 300 by 500 view with a 400 by 400 face gives min(0.75,
		// 1.25) = 0.75.
		if (width < faceWidth || height < faceHeight) {
			scaled = true;
			float scale = Math.min((float) width / faceWidth, (float) height / faceHeight);
			canvas.save();
			canvas.scale(scale, scale, centerX, centerY);
		}

		if (sizeChanged) {
			Drawable face = faceDrawable;
			face.setBounds(centerX - faceWidth / 2, centerY - faceHeight / 2, centerX + faceWidth / 2, centerY + faceHeight / 2);
		}
		faceDrawable.draw(canvas);

		Calendar time = calendar;
		for (ClockOverlay overlay : overlays) {
			// Overlays are drawn in the order they were added, above the face and below the hand,
			// and each one gets the centre coordinates in its left and top parameters.
			overlay.draw(canvas, centerX, centerY, faceWidth, faceHeight, time);
		}

		canvas.save();
		canvas.rotate(handAngle, centerX, centerY);
		
		// The hand is drawn only while the FUTURE_DATE preference is 0, which is also its value
		// when unset.
		if(prefs.getInt("FUTURE_DATE", 0) == 0){
			if (sizeChanged) {
				final int w = handDrawable.getIntrinsicWidth();
				final int h = handDrawable.getIntrinsicHeight();
				handDrawable.setBounds(centerX - w / 2, centerY - h / 2, centerX + w / 2, centerY + h / 2);
			}
			handDrawable.draw(canvas);
			canvas.restore();
		
			canvas.save();
		}
		if (scaled) {
			canvas.restore();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		this.right = right;
		this.left = left;
		this.top = top;
		this.bottom = bottom;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		float widthScale = 1f;
		float heightScale = 1f;
		// A dimension shrinks the face only when its spec is bounded and smaller than the face;
		// taking the smaller of the two ratios keeps the face's aspect.
		if (widthMode != MeasureSpec.UNSPECIFIED && widthSize < faceWidth) {
			widthScale = (float) widthSize / faceWidth;
		}
		if (heightMode != MeasureSpec.UNSPECIFIED && heightSize < faceHeight) {
			heightScale = (float) heightSize / faceHeight;
		}
		float scale = Math.min(widthScale, heightScale);
		// getDefaultSize returns the spec size for AT_MOST and EXACTLY, so the scaled size only
		// shows in an UNSPECIFIED dimension; for example, width EXACTLY 300 with a 400 by 400 face
		// gives an unspecified height of 300.
		int w = getDefaultSize((int) (faceWidth * scale), widthMeasureSpec);
		int h = getDefaultSize((int) (faceHeight * scale), heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		boolean wasLarge = largeFace;
		// Any dimension larger than the current face's intrinsic size switches to the large art;
		// after the reload, faceWidth and faceHeight hold the new art's size, which the next
		// change compares against.
		boolean large = w > faceWidth || h > faceHeight;
		largeFace = large;
		// Reload drawables if face size changed.
		if (wasLarge != large) {
			loadDrawables();
		}
		sizeChanged = true;
	}
}
