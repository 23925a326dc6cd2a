/*
 * Builds Google Maps marker icons by downloading avatar and place images, writing each to a
 * temporary file under DCIM/RenriVo on external storage, decoding it through AppState, inflating
 * an icon layout and rendering that view to a bitmap. Every request goes through one
 * AsyncHttpClient and finishes in a callback, so on a download path the public methods return
 * before the icon changes. Avatars are keyed by avatarFileName in the shared AppState.avatarCache:
 * loadAvatarInto and loadPlayerMarker fill it, loadPlaceMarker reads it, and setAvatarMarker
 * bypasses it. loadPlaceMarker chains into loadPlaceIcon, which overlays the place photo on the
 * avatar icon.
 */
package com.renrivo.renrivo.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.renrivo.renrivo.R;
import com.renrivo.renrivo.map.PlaceMarker;
import com.renrivo.renrivo.map.PlayerMarker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class MapIconLoader {
    AesCipher                       aesHelper       = new AesCipher();
    /**
     * One client serves every download below, and its handlers run after the request completes,
     * not inside the calling method.
     */
    AsyncHttpClient                 httpClient      = new AsyncHttpClient();
    private Bitmap                  cachedBitmap    = null;
    /**
     * An empty string means no avatar, and each public method tests this before any download.
     */
    private String                  avatarFileName;

    public MapIconLoader(String avatarFileName ){
        // mkdir creates only the last path element, so DCIM must already exist for the folder to
        // appear.
        File dir = new File(Environment.getExternalStorageDirectory()+"/DCIM/RenriVo");

        if (!dir.exists()) {
            dir.mkdir();
        }

        this.avatarFileName = avatarFileName;
    }

    /**
     * Downloads the place photo, stores it as place.activeBitmap, and re-renders the place marker
     * with that photo as the logo over the given avatar bitmap. It sets the marker icon with the
     * label bar and keeps a render without the bar in place.iconBitmap.
     */
    private void loadPlaceIcon(final Bitmap bitmap, final PlaceMarker place, final Activity activity){
        // With no photo URL nothing is requested, and the place keeps the icon set by its caller.
        if (!place.photoUrl.equals("")){
            // The file name includes the place key, so concurrent loads for different places write
            // to different temp files.
            final File file = new File(Environment.getExternalStorageDirectory()+"/DCIM/RenriVo/", place.getKey() + "_place.png");

            httpClient.get(place.photoUrl, null,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                            try {
                                // try-with-resources closes the stream before the file is decoded
                                // below.
                                try (OutputStream outStream = new FileOutputStream(file)) {
                                    outStream.write(binaryData);
                                }

                                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                View placeIcon = inflater.inflate(R.layout.view_place_icon, null);
                                LinearLayout bar      = (LinearLayout) placeIcon.findViewById(R.id.bar);
                                ImageView logo   = (ImageView) placeIcon.findViewById(R.id.logo);
                                ImageView icon   = (ImageView) placeIcon.findViewById(R.id.icon);
                                ImageView user   = (ImageView) placeIcon.findViewById(R.id.user);
                                TextView login   = (TextView) placeIcon.findViewById(R.id.login);

                                // A null avatar leaves the layout's default user image in place.
                                if (bitmap != null) {
                                    user.setImageBitmap(bitmap);
                                }

                                place.activeBitmap = AppState.decodeBitmap(file, false);
                                logo.setImageBitmap(place.activeBitmap);
                                logo.setVisibility(View.VISIBLE);

                                // States 0..3 pick place_1..place_4, and state 0 also hides the
                                // label bar; any other state keeps the layout's icon and label.
                                if (place.state == 0) {
                                    bar.setVisibility(View.GONE);
                                    icon.setImageResource(R.drawable.place_1);
                                }

                                if (place.state == 1){
                                    login.setText(place.getLabel());
                                    icon.setImageResource(R.drawable.place_2);
                                }

                                if (place.state == 2){
                                    login.setText(place.getLabel());
                                    icon.setImageResource(R.drawable.place_3);
                                }

                                if (place.state == 3){
                                    login.setText(place.getLabel());
                                    icon.setImageResource(R.drawable.place_4);
                                }

                                // The first render, with the label bar, becomes the map marker
                                // icon.
                                Bitmap marker = AppState.bitmapFromView(activity, placeIcon);
                                place.setIcon(BitmapDescriptorFactory.fromBitmap(marker));

                                // Render a second variant without the label bar
                                bar.setVisibility(View.GONE);
                                // For state 0 the bar was already hidden, so this render matches
                                // the marker icon.
                                place.iconBitmap = AppState.bitmapFromView(activity, placeIcon);

                                // Reached only when nothing above threw; on an exception the
                                // downloaded file stays on disk.
                                file.delete();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                            // The failure is only logged, and the marker keeps whatever icon it
                            // had.
                            error.printStackTrace();
                        }
                    });
        }
    }

    /**
     * Downloads the avatar into AppState.playerAvatar and sets the given marker to the human_1
     * icon with that avatar. Unlike the other loaders it neither reads nor fills avatarCache, so
     * each call downloads again.
     */
    public void setAvatarMarker(final Activity activity, final Marker marker) {
        if (!avatarFileName.equals("")) {
            final File file = new File(Environment.getExternalStorageDirectory() + "/DCIM/RenriVo/", avatarFileName);
            // The URL is serverAddress + "avatars/" + name, so serverAddress must end with a
            // slash, e.g. ".../" + "avatars/" + "a.png".
            httpClient.get(AppState.serverAddress + "avatars/" + avatarFileName, null,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                            try {
                                try (OutputStream outStream = new FileOutputStream(file)) {
                                    outStream.write(binaryData);
                                }
                                AppState.playerAvatar = AppState.decodeBitmap( file, true );
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                // Clearing the avatar here still lets the code below build the
                                // icon, using the layout's default avatar image.
                                AppState.playerAvatar = null;
                            }

                            LayoutInflater inflater    = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View playerIcon    = inflater.inflate(R.layout.view_player_icon, null);
                            ImageView icon     = (ImageView) playerIcon.findViewById(R.id.icon);
                            ImageView avatar   = (ImageView) playerIcon.findViewById(R.id.avatar);

                            icon.setImageResource(R.drawable.human_1);
                            if (AppState.playerAvatar != null){
                                avatar.setImageBitmap(AppState.playerAvatar);
                            }

                            Bitmap markerIcon = AppState.bitmapFromView(activity, playerIcon);
                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(markerIcon));

                            file.delete();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                            // On HTTP failure the avatar is cleared, but the marker keeps its
                            // current icon.
                            AppState.playerAvatar = null;
                        }
                    });
        } else {
            // With no avatar name, playerAvatar is cleared at once and the marker is not touched.
            AppState.playerAvatar = null;
        }
    }

    /**
     * Shows the avatar in imageView, taken from avatarCache when present or else downloaded, and
     * then caches the decoded bitmap; any failure or a missing name falls back to R.drawable.user.
     */
    public void loadAvatarInto(final ImageView imageView) {
        if (!avatarFileName.equals("")) {
            // Two calls for the same name before the first reply each start a download, and the
            // later put simply replaces the cached bitmap.
            if(AppState.avatarCache.get(avatarFileName) == null) {
                final File file = new File(Environment.getExternalStorageDirectory() + "/DCIM/RenriVo/", avatarFileName);
                httpClient.get(AppState.serverAddress + "avatars/" + avatarFileName, null,
                        new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                                try {
                                    try (OutputStream outStream = new FileOutputStream(file)) {
                                        outStream.write(binaryData);
                                    }

                                    Bitmap bitmap = AppState.decodeBitmap(file, true);
                                    // Cached before display, so later loadPlaceMarker and
                                    // loadPlayerMarker calls with this name render synchronously.
                                    AppState.avatarCache.put(avatarFileName, bitmap);
                                    imageView.setImageBitmap(bitmap);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    imageView.setImageResource(R.drawable.user);
                                }

                                // Deleted after the catch, so the temp file is removed whether
                                // decoding succeeded or not.
                                file.delete();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                                imageView.setImageResource(R.drawable.user);
                            }
                        });
            } else {
                // On a cache hit the bitmap is applied synchronously, with no request.
                imageView.setImageBitmap(AppState.avatarCache.get(avatarFileName));
            }
        } else {
            imageView.setImageResource(R.drawable.user);
        }
    }

    /**
     * Builds a place marker in two steps: first an icon with the avatar and the place state, then
     * loadPlaceIcon adds the place photo. Every path ends in loadPlaceIcon, which gets null when
     * the avatar could not be obtained.
     */
    public void loadPlaceMarker(final PlaceMarker place, final Activity activity){
        if (!avatarFileName.equals("")) {
            if ( AppState.avatarCache.get(avatarFileName) == null ){
                final File file = new File(Environment.getExternalStorageDirectory() + "/DCIM/RenriVo/", avatarFileName);
                httpClient.get(AppState.serverAddress + "avatars/" + avatarFileName, null,
                        new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                                try {
                                    try (OutputStream outStream = new FileOutputStream(file)) {
                                        outStream.write(binaryData);
                                    }

                                    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    View placeIcon = inflater.inflate(R.layout.view_place_icon, null);
                                    LinearLayout bar = (LinearLayout) placeIcon.findViewById(R.id.bar);
                                    ImageView icon  = (ImageView) placeIcon.findViewById(R.id.icon);
                                    ImageView user  = (ImageView) placeIcon.findViewById(R.id.user);
                                    TextView login  = (TextView) placeIcon.findViewById(R.id.login);
                                    // Decoded with flag false and not put into avatarCache, unlike
                                    // in loadAvatarInto and loadPlayerMarker, so a later place
                                    // load still downloads.
                                    Bitmap bitmap = AppState.decodeBitmap(file, false);
                                    user.setImageBitmap(bitmap);

                                    if (place.state == 0) {
                                        bar.setVisibility(View.GONE);
                                        icon.setImageResource(R.drawable.place_1);
                                    }

                                    if (place.state == 1){
                                        login.setText(place.getLabel());
                                        icon.setImageResource(R.drawable.place_2);
                                    }

                                    if (place.state == 2){
                                        login.setText(place.getLabel());
                                        icon.setImageResource(R.drawable.place_3);
                                    }

                                    if (place.state == 3){
                                        login.setText(place.getLabel());
                                        icon.setImageResource(R.drawable.place_4);
                                    }

                                    Bitmap marker = AppState.bitmapFromView(activity, placeIcon);
                                    place.setIcon(BitmapDescriptorFactory.fromBitmap(marker));

                                    // Deleted before chaining, since the decoded bitmap is passed
                                    // on and the file is no longer read.
                                    file.delete();

                                    loadPlaceIcon(bitmap, place, activity);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    // Any failure above still lets the photo icon be built, just
                                    // without the avatar.
                                    loadPlaceIcon(null, place, activity);
                                }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                            loadPlaceIcon(null, place, activity);
                        }
                    });
            } else {
                final Bitmap bitmap = AppState.avatarCache.get(avatarFileName);
                // This only starts the photo request, so the avatar-only icon set below is shown
                // until that reply is handled.
                loadPlaceIcon(bitmap, place, activity);

                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View placeIcon = inflater.inflate(R.layout.view_place_icon, null);
                LinearLayout bar = (LinearLayout) placeIcon.findViewById(R.id.bar);
                ImageView icon  = (ImageView) placeIcon.findViewById(R.id.icon);
                ImageView user  = (ImageView) placeIcon.findViewById(R.id.user);
                TextView login  = (TextView) placeIcon.findViewById(R.id.login);
                user.setImageBitmap(bitmap);


                if (place.state == 0) {
                    bar.setVisibility(View.GONE);
                    icon.setImageResource(R.drawable.place_1);
                }

                if (place.state == 1){
                    login.setText(place.getLabel());
                    icon.setImageResource(R.drawable.place_2);
                }

                if (place.state == 2){
                    login.setText(place.getLabel());
                    icon.setImageResource(R.drawable.place_3);
                }

                if (place.state == 3){
                    login.setText(place.getLabel());
                    icon.setImageResource(R.drawable.place_4);
                }

                Bitmap marker = AppState.bitmapFromView(activity, placeIcon);
                place.setIcon(BitmapDescriptorFactory.fromBitmap(marker));
            }
        } else {
            // With no avatar name, the code goes straight to the photo step with no avatar.
            loadPlaceIcon(null, place, activity);
        }
    }

    /**
     * Sets the player marker's icon to the avatar inside human_3 for the current user or human_2
     * for anyone else, and keeps the rendered bitmap on the marker. A cache miss downloads,
     * decodes and caches the avatar, while a hit renders synchronously.
     */
    public void loadPlayerMarker(final PlayerMarker playerMarker, final Activity activity){
        // There is no else branch, so without an avatar name the marker is left unchanged.
        if (!avatarFileName.equals("")) {
            if(AppState.avatarCache.get(avatarFileName) == null) {
                final File file = new File(Environment.getExternalStorageDirectory() + "/DCIM/RenriVo/", avatarFileName);
                httpClient.get(AppState.serverAddress + "avatars/" + avatarFileName, null,
                        new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                                try {
                                    try (OutputStream outStream = new FileOutputStream(file)) {
                                        outStream.write(binaryData);
                                    }

                                    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    View playerIcon = inflater.inflate(R.layout.view_player_icon, null);
                                    ImageView icon  = (ImageView) playerIcon.findViewById(R.id.icon);
                                    ImageView avatar  = (ImageView) playerIcon.findViewById(R.id.avatar);
                                    Bitmap bitmap = AppState.decodeBitmap(file, true);
                                    // Cached before rendering, so later loadAvatarInto,
                                    // loadPlaceMarker and loadPlayerMarker calls with this name
                                    // skip the download.
                                    AppState.avatarCache.put(avatarFileName, bitmap);
                                    avatar.setImageBitmap(bitmap);

                                    // This condition and the next are exact complements, so
                                    // exactly one icon is set; e.g. an empty current id and an
                                    // empty player id are equal but count as another player, which
                                    // gives human_2.
                                    if (AppState.currentUserId.equals(playerMarker.getPlayerId()) && !playerMarker.getPlayerId().equals("")){
                                        icon.setImageResource(R.drawable.human_3);
                                    }

                                    if (!AppState.currentUserId.equals(playerMarker.getPlayerId()) || playerMarker.getPlayerId().equals("")){
                                        icon.setImageResource(R.drawable.human_2);
                                    }

                                    Bitmap marker = AppState.bitmapFromView(activity, playerIcon);
                                    playerMarker.bitmap = marker;
                                    playerMarker.setIcon(BitmapDescriptorFactory.fromBitmap(marker));

                                    // Reached only without an exception; the catch below leaves
                                    // both the file and the marker's icon as they were.
                                    file.delete();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            // The failure is ignored, and the marker keeps its previous icon.
                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {

                            }
                        });
            }
            else{
                final Bitmap bitmap = AppState.avatarCache.get(avatarFileName);
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View playerIcon = inflater.inflate(R.layout.view_player_icon, null);
                ImageView icon  = (ImageView) playerIcon.findViewById(R.id.icon);
                ImageView avatar  = (ImageView) playerIcon.findViewById(R.id.avatar);
                avatar.setImageBitmap(bitmap);

                if (AppState.currentUserId.equals(playerMarker.getPlayerId()) && !playerMarker.getPlayerId().equals("")){
                    icon.setImageResource(R.drawable.human_3);
                }

                if (!AppState.currentUserId.equals(playerMarker.getPlayerId()) || playerMarker.getPlayerId().equals("")){
                    icon.setImageResource(R.drawable.human_2);
                }

                Bitmap marker = AppState.bitmapFromView(activity, playerIcon);
                playerMarker.bitmap = marker;
                playerMarker.setIcon(BitmapDescriptorFactory.fromBitmap(marker));
            }
        }
    }
}
