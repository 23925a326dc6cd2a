/*
 * Draws a 10 m square ground-overlay icon with a 25 m translucent green circle around it. It spins
 * the icon continuously and slides both the icon and the circle to new points. The rotation loop
 * starts in the constructor, and animateTo posts a move loop. Each loop re-posts itself through
 * its own Handler until remove cancels both and deletes the map shapes. position holds the latest
 * destination, not the point currently drawn.
 */
package com.renrivo.renrivo.map;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.renrivo.renrivo.activities.GameActivity;
import com.renrivo.renrivo.helpers.AppState;
import com.renrivo.renrivo.helpers.LatLngInterpolator;

public class MarkerAnimator {
	/**
	 * Handler() binds to the Looper of the thread that runs the constructor, so both loops and
	 * their map calls run on that thread.
	 */
	private Handler moveHandler;
	private Handler rotateHandler;
	private GroundOverlay marker;
	private Circle circle;
	private BitmapDescriptor icon;
	private String tag;
	/**
	 * This is set to the target before the move starts, so mid-move it differs from the overlay's
	 * drawn position.
	 */
	private LatLng position;
	private GoogleMap map;
	private Runnable moveRunnable;
	private Runnable rotateRunnable;

	public MarkerAnimator(Context context, GoogleMap map, LatLng position, BitmapDescriptor icon) {
		this.moveHandler = new Handler();
		this.rotateHandler = new Handler();
		this.map = map;
		// The overlay is 10 by 10 metres; z-index 20 draws this marker above place
		// markers (1) and player markers (3).
		this.marker = this.map.addGroundOverlay((new GroundOverlayOptions()).image(icon).position(position, 10.0F, 10.0F).visible(true).zIndex(20.0F));
		// The circle is centred on the overlay's own position, with a 25 m radius, a stroke at
		// alpha 40 and a fill at alpha 10.
		this.circle = this.map.addCircle((new CircleOptions()).center(this.marker.getPosition()).radius(25.0D).strokeWidth(5.0F).strokeColor(Color.argb(40, 129, 182, 73)).fillColor(Color.argb(10, 129, 182, 73)));
		this.icon = icon;
		this.position = position;
		this.rotate();
	}

	private void rotate() {
		if (this.marker != null) {
			// Removing the previous runnable first keeps at most one rotation loop queued.
			if (this.rotateRunnable != null) {
				this.rotateHandler.removeCallbacks(this.rotateRunnable);
			}

			final Interpolator interpolator = new LinearInterpolator();
			final long startTime = SystemClock.uptimeMillis();
			this.rotateRunnable = new Runnable() {
				public void run() {
					long elapsed = SystemClock.uptimeMillis() - startTime;
					// LinearInterpolator returns its input, so the bearing is 720 × elapsed / 700
					// and keeps growing. At 700 ms it reaches 720, and each 120 ms step adds about
					// 123 degrees. Only remove stops the loop, because the runnable always
					// re-posts itself.
					float t = interpolator.getInterpolation((float) elapsed / 700.0f);
					MarkerAnimator.this.getMarker().setBearing(t * 720.0F);
					MarkerAnimator.this.rotateHandler.postDelayed(this, 120L);
				}
			};
			this.rotateHandler.post(this.rotateRunnable);
		}

	}

	public LatLng getPosition() {
		return this.position;
	}

	public void animateTo(final GameActivity activity, LatLng toPosition, final boolean tween) {
		if (this.marker != null) {
			if (this.moveRunnable != null) {
				this.moveHandler.removeCallbacks(this.moveRunnable);
			}
			// Read from the overlay, so an interrupted move restarts from where the marker is
			// drawn, not from the previous target.
			final LatLng from = this.marker.getPosition();

			float distance = AppState.distanceBetween(from, toPosition);

			// The earlier move was already cancelled above. A move of 1 or less therefore leaves
			// the marker stopped where it is drawn and leaves position unchanged.
			if (distance > 1.0f) {
				this.position = toPosition;

				final LatLng target = toPosition;

				long startTime = SystemClock.uptimeMillis();
				// move time grows with the distance and shrinks with the speed level
				final long duration = (int) distance * (80 - AppState.speedLevel * 40);
				final LatLngInterpolator latLngInterpolator = new LatLngInterpolator.LinearFixed();
				final Interpolator interpolator = new LinearInterpolator();

				this.moveRunnable = new Runnable() {
					public void run() {
						long elapsed = SystemClock.uptimeMillis() - startTime;
						float t = (float) elapsed / duration;
						// With tween set, every move takes a fixed 790 ms whatever its length.
						if (tween) t = (float) elapsed / 790.0f;
						// The last frame holds t at 1, so the move ends on its target.
						if (t > 1.0f) t = 1.0f;
						final float v = interpolator.getInterpolation(t);
						final LatLng newPosition = latLngInterpolator.interpolate(v, from, target);

						// Checked on each frame, so changing the followed marker or turning
						// following off takes effect in the middle of a move.
						if (activity.followedMarker == MarkerAnimator.this && activity.cameraFollowing)
							MarkerAnimator.this.map.moveCamera(CameraUpdateFactory.newLatLng(newPosition));

						// A failure here is printed, and the loop still reaches its reschedule
						// step below.
						try{
							MarkerAnimator.this.getMarker().setPosition(newPosition);
							MarkerAnimator.this.getCircle().setCenter(newPosition);
						}  catch (Exception e){
							e.printStackTrace();
						}

						// Rescheduled about every 16 ms until t reaches 1.
						if (t < 1.0D) {
							MarkerAnimator.this.moveHandler.postDelayed(this, 16L);
						}

					}
				};

				this.moveHandler.post(this.moveRunnable);
			}
		}

	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public GroundOverlay getMarker() {
		return this.marker;
	}

	public void remove() {
		// Cancelling both handlers after removing the shapes means no queued frame runs against
		// them later.
		this.marker.remove();
		this.getCircle().remove();
		if (this.moveRunnable != null) {
			this.moveHandler.removeCallbacks(this.moveRunnable);
		}

		if (this.rotateRunnable != null) {
			this.rotateHandler.removeCallbacks(this.rotateRunnable);
		}

	}

	public Circle getCircle() {
		return this.circle;
	}
}
