/*
 * Holds a map place as a 23 m square ground overlay at z-index 1, along with text and bitmap data
 * about it. updateIcon picks one of four looks from kind and ownerId. It renders view_place_icon
 * into a bitmap and swaps it onto the overlay. state remembers the last look applied, so a
 * repeated call that reaches the same branch does nothing. setTileOverlay must be called before
 * remove, which removes both the overlay and the tile overlay.
 */
package com.renrivo.renrivo.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.renrivo.renrivo.R;
import com.renrivo.renrivo.helpers.AppState;
import com.renrivo.renrivo.helpers.MapIconLoader;

public class PlaceMarker {
	public String caption;
	public int category = 0;
	public String photoUrl;
	public String suffix = "";
	public String prefix= "";
	public Bitmap iconBitmap;
	public Bitmap activeBitmap;
	public String note;
	/**
	 * -1 means no overlay was created; 0 to 3 is the icon branch that updateIcon last applied.
	 */
	public int state = -1;

	public String getOwnerId() {
		return ownerId;
	}

	/**
	 * Empty until updateIcon stores an owner.
	 */
	private String ownerId = "";
	private BitmapDescriptor icon;
	private GroundOverlay marker;
	private TileOverlay tileOverlay;
	private String ownerAvatar;
	private String label;
	private String description;
	private String kind;
	private String name;
	private String extra;
	private String key;
	private GoogleMap map;
	private int rank;
	private int flags = 0;



	public PlaceMarker(GoogleMap map, LatLng point, BitmapDescriptor icon) {
		// With a null map nothing is created: marker stays null and state stays -1.
		if(map != null){
			this.map = map;
			this.icon = icon;
			this.marker = this.map.addGroundOverlay((new GroundOverlayOptions()).image(icon).position(point, 23.0F, 23.0F).visible(true).zIndex(1.0F));
			// Starting at 0 means a first updateIcon call with an empty kind keeps the constructor
			// icon and starts no loader.
			state = 0;
		}
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	/**
	 * Picks an icon from kind and ownerId. Empty kind gives state 0. kind equal to playerKind
	 * gives 1. Another kind gives 2 when the owner is not the current user or is empty. A
	 * non-empty ownerId equal to the current user, with a kind other than playerKind, gives 3.
	 * Several branches can run in one call, and the last matching one wins. Each change starts a
	 * MapIconLoader keyed by ownerAvatar.
	 */
	public void updateIcon(final Activity activity, String kind, String ownerId) {
		// Both values are compared with equals, so kind and ownerId must be non-null.
		this.kind = kind;
		this.ownerId = ownerId;

		// Example: an empty kind with ownerId equal to the current user, and a non-empty
		// playerKind, matches this branch and the state 3 branch. state then goes to 0 and then to
		// 3 on every such call, rendering two icons and starting two loaders each time.
		if(this.kind.equals(""))
		if(state != 0){
			state = 0;
			this.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.place_1));
			new MapIconLoader(this.ownerAvatar).loadPlaceMarker(this, activity);
		}

		if(!this.kind.equals(""))
		if(this.kind.equals(AppState.playerKind)){
			if(state != 1){
				state = 1;
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View markerView = inflater.inflate(R.layout.view_place_icon, null);
				ImageView headerLogo = (ImageView) markerView.findViewById(R.id.logo);
				ImageView headerImg = (ImageView) markerView.findViewById(R.id.icon);
				TextView header = (TextView) markerView.findViewById(R.id.login);

				headerImg.setImageResource(R.drawable.place_2);
				// The label is baked into the bitmap once. A later setLabel shows only after a
				// change of state renders the icon again.
				header.setText(this.getLabel());

				setIcon(BitmapDescriptorFactory.fromBitmap(AppState.bitmapFromView(activity, markerView)));
				new MapIconLoader(this.ownerAvatar).loadPlaceMarker(this, activity);
			}
		}

		if(!this.kind.equals(""))
		if(!this.kind.equals(AppState.playerKind))
		if(!this.ownerId.equals(AppState.currentUserId) || this.ownerId.equals("")){
			if(state != 2) {
				state = 2;
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View markerView = inflater.inflate(R.layout.view_place_icon, null);
				ImageView headerLogo = (ImageView) markerView.findViewById(R.id.logo);
				ImageView headerImg = (ImageView) markerView.findViewById(R.id.icon);
				TextView header = (TextView) markerView.findViewById(R.id.login);

				headerImg.setImageResource(R.drawable.place_3);
				header.setText(this.getLabel());

				setIcon(BitmapDescriptorFactory.fromBitmap(AppState.bitmapFromView(activity, markerView)));
				new MapIconLoader(this.ownerAvatar).loadPlaceMarker(this, activity);
			}
		}

		if(!this.ownerId.equals(""))
		if(!this.kind.equals(AppState.playerKind)) {
			if (this.ownerId.equals(AppState.currentUserId)) {
				if(state != 3) {
					state = 3;
					LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View markerView = inflater.inflate(R.layout.view_place_icon, null);
					ImageView headerLogo = (ImageView) markerView.findViewById(R.id.logo);
					ImageView headerImg = (ImageView) markerView.findViewById(R.id.icon);
					TextView header = (TextView) markerView.findViewById(R.id.login);

					headerImg.setImageResource(R.drawable.place_4);
					header.setText(this.getLabel());

					setIcon(BitmapDescriptorFactory.fromBitmap(AppState.bitmapFromView(activity, markerView)));
					new MapIconLoader(this.ownerAvatar).loadPlaceMarker(this, activity);
				}
			}

		}

	}

	/**
	 * Needs the overlay built by the constructor; the image is replaced on the map at once.
	 */
	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
		this.marker.setImage(icon);
	}

	public void setTileOverlay(TileOverlay tileOverlay) {
		this.tileOverlay = tileOverlay;
	}

	public void setOwnerAvatar(String ownerAvatar) {
		this.ownerAvatar = ownerAvatar;
	}

	public String getLabel() {
		return this.label;
	}

	/**
	 * Overrides the z-index of 1 set in the constructor; the int is widened to a float.
	 */
	public void setIndex(int index) {
		this.marker.setZIndex(index);
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getOwnerAvatar() {
		return this.ownerAvatar;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getKind() {
		return this.kind;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public int getRank() {
		return this.rank;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public TileOverlay getTileOverlay() {
		return this.tileOverlay;
	}

	/**
	 * tileOverlay must have been set through setTileOverlay beforehand.
	 */
	public void remove() {
		this.marker.remove();
		this.tileOverlay.remove();
	}

	public String getKey() {
		return this.key;
	}

	public GroundOverlay getMarker() {
		return this.marker;
	}
}
