/*
 * Holds a player as a 17 m square ground overlay at z-index 3, with an optional circle that the
 * first setRadius call creates. setPosition turns the overlay toward the new point and starts an
 * 800 ms linear ValueAnimator that moves the overlay and the circle together. updateIcon chooses
 * between the current user's own icon and the icon used for everyone else. state and radius cache
 * the last applied look and circle radius, so repeated calls skip that work.
 */
package com.renrivo.renrivo.map;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.renrivo.renrivo.R;
import com.renrivo.renrivo.helpers.AppState;
import com.renrivo.renrivo.helpers.LatLngInterpolator;
import com.renrivo.renrivo.helpers.MapIconLoader;

public class PlayerMarker {
	public String suffix = "";
	public String prefix= "";
	public Bitmap bitmap;
	public boolean selected;
	private BitmapDescriptor icon;
	private GroundOverlay marker;
	private TileOverlay tileOverlay;
	private String login;
	private String id;
	private ValueAnimator animator;
	private String playerId = "";
	private String avatar;
	private GoogleMap map;
	private Circle circle = null;
	public boolean highlighted = false;
	public int state = -1;
	/**
	 * The last radius passed to setRadius. It starts at 50 before any circle exists.
	 */
	public int radius = 50;

	public String getPlayerId() {
		return playerId;
	}



	public PlayerMarker(GoogleMap map, LatLng point, BitmapDescriptor icon) {
		this.map = map;
		marker = this.map.addGroundOverlay((new GroundOverlayOptions()).image(icon).position(point, 17.0F, 17.0F).visible(true).zIndex(3.0F));
		this.icon = icon;
		state = 0;
	}

	public TileOverlay getTileOverlay() {
		return this.tileOverlay;
	}

	public void setPosition(LatLng position) {
		// Compared with the drawn position, so a call during a move measures from the mid-move
		// point; identical coordinates do nothing.
		if (position.latitude != this.marker.getPosition().latitude || position.longitude != this.marker.getPosition().longitude) {
			float bearing = AppState.bearingBetween(this.marker.getPosition().latitude, this.marker.getPosition().longitude, position.latitude, position.longitude);
			this.marker.setBearing(bearing);
			this.animateTo(new LatLng(position.latitude, position.longitude));
			if (this.circle != null) {
				// The animator has not advanced yet, so this centres the circle on the start
				// point. The update listener moves it from there on.
				this.circle.setCenter(this.marker.getPosition());
			}
		}

	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
		this.marker.setImage(icon);
	}

	public void setIndex(int index) {
		this.marker.setZIndex(index);
	}

	public void setRadius(int radius, boolean notify) {
		if (this.circle == null) {
			// Created lazily at the overlay's current spot with the requested radius and green
			// colours; later calls reuse this circle.
			this.circle = this.map.addCircle((new CircleOptions()).center(this.marker.getPosition()).radius(radius).strokeWidth(5.0F).strokeColor(Color.argb(40, 129, 182, 73)).fillColor(Color.argb(10, 129, 182, 73)));
		}
		// Set to true on every call, whichever colour is chosen.
		this.highlighted = true;
		if (notify){
			// notify tints the circle red with a fill at alpha 40; the other branch restores green
			// with a fill at alpha 10.
			this.circle.setFillColor(Color.argb(40, 221, 79, 67));
			this.circle.setStrokeColor(Color.argb(40, 221, 79, 67));
		}
		else{
			this.circle.setStrokeColor(Color.argb(40, 129, 182, 73));
			this.circle.setFillColor(Color.argb(10, 129, 182, 73));
		}


		// Example: a first call with 80 creates the circle at 80, then moves the field from 50 to
		// 80 and sets 80 again. A first call with 50 skips this block, since the circle already
		// has 50.
		if(this.radius != radius) {
			this.radius = radius;
			this.circle.setRadius(radius);
		}

	}

	public void animateTo(LatLng position) {
		if (marker != null) {
			if (this.animator != null) {
				// The old animator is not cancelled. With its listeners removed, its remaining
				// frames move nothing, so only the new animator drives the overlay.
				this.animator.removeAllUpdateListeners();
			}

			// Starting from the drawn position lets an interrupted move carry on from where the
			// marker is drawn.
			final LatLng from = marker.getPosition();
			final LatLng target = position;
			final LatLngInterpolator interpolator = new LatLngInterpolator.LinearFixed();

			this.animator = ValueAnimator.ofFloat(0.0F, 1.0F);
			this.animator.setDuration(800L);
			this.animator.setInterpolator(new LinearInterpolator());
			this.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				public void onAnimationUpdate(ValueAnimator animation) {
					try{
						// The fraction runs from 0 to 1 over the 800 ms, and LinearFixed
						// interpolates between the fixed endpoints.
						float v = animation.getAnimatedFraction();

						LatLng newPosition = interpolator.interpolate(v, from, target);
						marker.setPosition(newPosition);


						if (circle != null) circle.setCenter(newPosition);

					}  catch (Exception e){
						e.printStackTrace();
					}
				}
			});
			animator.start();
		}
	}

	public void remove() {
		this.marker.remove();
		if(this.circle != null) this.circle.remove();
		// tileOverlay must be set before remove is called, while the circle is removed only if one
		// exists.
		this.tileOverlay.remove();
		if (this.animator != null) {
			this.animator.removeAllUpdateListeners();
		}
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public GroundOverlay getMarker() {
		return this.marker;
	}

	public String getAvatar() {
		return this.avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setTileOverlay(TileOverlay tileOverlay) {
		this.tileOverlay = tileOverlay;
	}



	public void updateIcon(String ownerId, Activity activity) {
		this.playerId = ownerId;

		// This condition and the one below are exact complements, so each call enters exactly one
		// branch; state 1 means the player's own non-empty id.
		if(AppState.currentUserId.equals(this.playerId) && !this.playerId.equals(""))
		if(state != 1){
			state = 1;
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View markerView = inflater.inflate(R.layout.view_player_icon, null);
			ImageView headerImg = (ImageView) markerView.findViewById(R.id.icon);
			headerImg.setImageResource(R.drawable.human_3);
			// The rendered bitmap is kept in the public bitmap field as well as being set on the
			// overlay.
			setIcon(BitmapDescriptorFactory.fromBitmap(bitmap = AppState.bitmapFromView(activity, markerView)));
			new MapIconLoader(this.avatar).loadPlayerMarker(this, activity);
		}

		if(!AppState.currentUserId.equals(this.playerId) || this.playerId.equals(""))
		if(state != 0){
			state = 0;
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View markerView = inflater.inflate(R.layout.view_player_icon, null);
			ImageView headerImg = (ImageView) markerView.findViewById(R.id.icon);
			headerImg.setImageResource(R.drawable.human_2);
			setIcon(BitmapDescriptorFactory.fromBitmap(bitmap = AppState.bitmapFromView(activity, markerView)));
			new MapIconLoader(this.avatar).loadPlayerMarker(this, activity);
		}

	}

	public String getLogin() {
		return this.login;
	}

	public String getId() {
		return this.id;
	}
}
