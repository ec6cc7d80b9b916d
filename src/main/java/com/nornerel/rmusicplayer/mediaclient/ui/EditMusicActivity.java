/*
 * Edits audio tags for one or several MediaStore audio items, given as media ids plus a bundle of
 * their current values, which buildMetadataBundle can build from media items. onCreate picks the
 * single or multiple layout by the id count, fills the editors from that bundle, and attaches
 * watchers that switch the save button on and off. On save, each field is compared with its
 * original value. If anything changed, the edited bundle is returned as the activity result
 * straight away, except on API 30. There, MediaStore write consent is requested first, and once it
 * is granted the result is an intent carrying the audio uris and the bundle. A separate image-pick
 * round trip sets new album art.
 */
package com.nornerel.rmusicplayer.mediaclient.ui;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.nornerel.rmusicplayer.ErrorReporter;
import com.nornerel.rmusicplayer.R;
import com.nornerel.rmusicplayer.MediaTypes;
import app.media.MediaQueryHandler;
import imaging.ImageLoader;
import imaging.PlaceholderProvider;
import com.nornerel.rmusicplayer.mediaservice.AudioMediaService;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;

import java.util.ArrayList;
import java.util.List;

import app.equalizer.ui.ThemedActivity;

/**
 * Screen for editing audio tags.
 */
public class EditMusicActivity extends ThemedActivity {

    /**
     * Extra key for the list of audio media ids to edit, which onCreate reads.
     */
    public static final String MEDIA_IDS_ARG = "media_ids_arg";

    /**
     * Extra key for the bundle of original tag values that fills the editors and serves as the
     * baseline on save.
     */
    public static final String MEDIA_BUNDLE_ARG = "media_bundle_arg";

    private Button saveButton;

    /**
     * The count of these ids picks the layout, decides which fields are read on save, and chooses
     * where picked art is previewed; each id must parse as a number for requestWriteAccess.
     */
    private ArrayList<String> mediaIds;

    private EditText trackTitleEditor;

    private EditText artistNameEditor;

    private EditText albumNameEditor;

    private EditText trackNumberEditor;

    private EditText discNumberEditor;

    private TextView trackNumberValidationMsg;

    private TextView discNumberValidationMsg;

    private TextView discNumberLabel;

    private TextView trackNumberLabel;

    /**
     * Album art preview used by the single-item layout.
     */
    ImageView albumArt;

    /**
     * The four previews of the multiple layout show the first four image uris of the original
     * bundle, and all four show a newly picked image.
     */
    ImageView albumArt1;

    ImageView albumArt2;

    ImageView albumArt3;

    ImageView albumArt4;

    private View albumArtPicker;

    /**
     * Holds the values the screen opened with; onSaveClicked compares the edited text against it
     * to decide whether anything changed.
     */
    private Bundle originalBundle;

    /**
     * Holds temporary uri for list of content:// pointing to audio files whose tag is being
     * edited, on API 30
     */
    private List<Uri> pendingWriteUris = null;

    /**
     * Set only from a resolved gallery pick; a non-null value counts as an edit on its own and is
     * added to the result bundle.
     */
    private Uri pickedAlbumArtUri = null;

    /**
     * Loads the image with a cross-fade, using the drawable from the fallBackArt theme attribute
     * as the placeholder.
     */
    private void loadAlbumArt(final ImageView imageView, final Uri albumArtUri){
        final DrawableCrossFadeFactory crossFadeFactory = new DrawableCrossFadeFactory.Builder()
                .setCrossFadeEnabled(true)
                .build();
        ImageLoader.loadImageWithOptions(this, imageView, albumArtUri,
                PlaceholderProvider.placeholder(R.attr.fallBackArt,
                        this), DrawableTransitionOptions.withCrossFade(crossFadeFactory));
    }

    /**
     * With one item, copies its title, its subtitle as the artist, and its album, track number,
     * disc number and art uri; a null single item yields an empty bundle. With several items, a
     * text field is kept only if every non-null item matches the first one ignoring case. For
     * example, titles "Song" and "song" keep "Song", while "A" and "B" drop the title key. Only
     * art uris that look like images are collected, into a list. An empty list takes the multiple
     * branch and yields null text values and an empty uri list.
     */
    static Bundle buildMetadataBundle(final List<MediaBrowserCompat.MediaItem> mediaItems) {
        Bundle metadata = new Bundle();
        if (mediaItems.size() == 1) { // editing for single song
            final MediaBrowserCompat.MediaItem mediaItem = mediaItems.get(0);
            if (mediaItem == null) {
                return metadata;
            }
            final String title = mediaItem.getDescription().getTitle().toString();
            final String artist = mediaItem.getDescription().getSubtitle().toString();
            final String album = mediaItem
                    .getDescription()
                    .getExtras()
                    .getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
            // A missing number key reads back as 0 from Bundle.getLong.
            final long trackNumber = mediaItem
                    .getDescription()
                    .getExtras()
                    .getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER);
            final long discNumber = mediaItem
                    .getDescription()
                    .getExtras()
                    .getLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER);
            final Uri albumArtUri = MediaQueryHandler.getItemAlbumArtUri(mediaItem);
            metadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
            metadata.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
            metadata.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album);
            metadata.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, trackNumber);
            metadata.putLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER, discNumber);
            metadata.putParcelable(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, albumArtUri);
            return metadata;
        } else {
            String title = null, artist = null, album = null;
            ArrayList<Uri> albumArtUris = new ArrayList<>();
            boolean commonTitle = true, commonArtist = true, commonAlbum = true;
            for (MediaBrowserCompat.MediaItem item : mediaItems) {
                // Null items are skipped, so the first non-null item seeds each shared value.
                if (item == null) continue;
                if (title == null) {
                    title = item.getDescription().getTitle().toString();
                } else if (commonTitle) {
                    // Once a field is found to differ, the later items are no longer compared, and
                    // that field stays dropped.
                    commonTitle = title.equalsIgnoreCase(item.getDescription().getTitle().toString());
                }
                if (artist == null) {
                    artist = item.getDescription().getSubtitle().toString();
                } else if (commonArtist) {
                    commonArtist = artist.equalsIgnoreCase(item.getDescription().getSubtitle().toString());
                }
                if (album == null) {
                    album = item
                            .getDescription()
                            .getExtras()
                            .getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
                } else if (commonAlbum) {
                    commonAlbum = album.equalsIgnoreCase(item
                            .getDescription()
                            .getExtras()
                            .getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
                }
                final Uri albumArtUri = MediaQueryHandler.getItemAlbumArtUri(item);
                // Only uris that MediaTypes accepts as an image uri or an image path are
                // collected, so the four previews show images rather than audio paths.
                if (albumArtUri != null && (MediaTypes.isImageUri(albumArtUri) ||
                        MediaTypes.isImagePath(albumArtUri.toString()))){
                    albumArtUris.add(albumArtUri);
                }
            }
            if (commonTitle) {
                metadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
            }
            if (commonArtist) {
                metadata.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
            }
            if (commonAlbum) {
                metadata.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album);
            }
            metadata.putParcelableArrayList(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, albumArtUris);
            return metadata;
        }
    }

    /**
     * Builds the bundle handed back to the caller: the media ids, the disc and track numbers, the
     * trimmed album and artist, the title if its editor exists, and any picked art. A number is
     * kept only when it is present and above zero, and -1 is used otherwise. For example, disc
     * text "3" gives 3, while "0" or "" gives -1. The null checks cover a layout in which
     * findViewById found no such editor.
     */
    private Bundle collectEditedMetadata(){
        Bundle metadata = new Bundle();
        metadata.putStringArrayList(AudioMediaService.MEDIA_IDS_KEY, mediaIds);
        String discNumber = null, trackNumber = null;
        if (discNumberEditor != null) {
            discNumber = discNumberEditor.getText().toString();
        }
        if (trackNumberEditor != null) {
            trackNumber = trackNumberEditor.getText().toString();
        }
        final boolean isDiscNumberProvided = discNumber != null && !discNumber.isEmpty();
        final boolean isTrackNumberProvided = trackNumber != null && !trackNumber.isEmpty();
        if (isDiscNumberProvided && Long.parseLong(discNumber) > 0){
            metadata.putLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER, Long.parseLong(discNumber));
        } else {
            metadata.putLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER, -1L);
        }
        if (isTrackNumberProvided && Long.parseLong(trackNumber) > 0){
            metadata.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, Long.parseLong(trackNumber));
        } else {
            metadata.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, -1L);
        }
        if (trackTitleEditor != null){
            metadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, trackTitleEditor.getText().toString().trim());
        }
        metadata.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, albumNameEditor.getText().toString().trim());
        metadata.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artistNameEditor.getText().toString().trim());
        if (pickedAlbumArtUri != null){
            metadata.putParcelable(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, pickedAlbumArtUri);
        }
        return metadata;
    }

    /**
     * Returns the edited bundle under "arg_edit_media_bundle" with RESULT_OK and closes the
     * screen.
     */
    private void finishWithResult() {
        final Bundle metadata = collectEditedMetadata();
        Intent intent = new Intent();
        intent.putExtra("arg_edit_media_bundle", metadata);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Used for API 29 and produces the same result as finishWithResult, with no write consent
     * step.
     */
    private void finishWithoutWriteRequest() {
        finishWithResult();
    }

    /**
     * Request system to grant write access to audio files
     */
    private void requestWriteAccess() {
        final ContentResolver resolver = getContentResolver();
        final List<Uri> audioContentUris = new ArrayList<>();
        for (final String id : mediaIds) {
            audioContentUris.add(ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    Long.valueOf(id)
            ));
        }
        pendingWriteUris = audioContentUris;
        final PendingIntent pendingIntent = MediaStore.createWriteRequest(resolver, audioContentUris);
        try {
            startIntentSenderForResult(pendingIntent.getIntentSender(), 1, null, 0, 0, 0, null);
        } catch (IntentSender.SendIntentException e) {
            Toast.makeText(this, getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
            ErrorReporter.report(e);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1: // write access request, API 30
                if (resultCode != RESULT_OK) {
                    Toast.makeText(this, getString(R.string.edit_permission_not_granted),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (pendingWriteUris == null){
                    Toast.makeText(this, getString(R.string.edit_permission_not_granted),
                            Toast.LENGTH_LONG).show();
                } else {
                    // The service intent is not started here; it is returned as the activity
                    // result, and the clip data together with the write-grant flag pass on access
                    // to the consented uris.
                    final Intent service = new Intent(this, AudioMediaService.class);
                    // The first uri seeds the ClipData and the loop adds the others.
                    final ClipData clipData = new ClipData(null,
                            new String[]{"audio/*"},
                            new ClipData.Item(pendingWriteUris.get(0)));
                    // For a single uri, subList(1, 1) is empty, so the clip data holds just the
                    // seed item.
                    for (final Uri uri: pendingWriteUris.subList(1, pendingWriteUris.size())){
                        clipData.addItem(new ClipData.Item(uri));
                    }
                    service.putExtra("edit_media_api_30_action", true);
                    service.setClipData(clipData);
                    service.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    service.putExtra("action_key_api30_media_bundle", collectEditedMetadata());
                    // Cleared so that a later result cannot reuse uris from a finished request.
                    pendingWriteUris = null;
                    setResult(RESULT_OK, service);
                    finish();
                }
                break;
            case 2: // select album art from gallery
                if (resultCode != RESULT_OK) {
                    return;
                }
                // The picked uri is converted to a MediaStore images uri; if no id is found the
                // pick is dropped and nothing changes.
                final Uri uri = queryImageUri(data.getData());
                if (uri != null){
                    pickedAlbumArtUri = uri;
                    if (mediaIds.size() == 1) {
                        loadAlbumArt(albumArt, pickedAlbumArtUri);
                    } else {
                        loadAlbumArt(albumArt1, pickedAlbumArtUri);
                        loadAlbumArt(albumArt2, pickedAlbumArtUri);
                        loadAlbumArt(albumArt3, pickedAlbumArtUri);
                        loadAlbumArt(albumArt4, pickedAlbumArtUri);
                    }

                    // A new picture counts as a change by itself, so saving is allowed even if no
                    // text was edited.
                    saveButton.setEnabled(true);
                }
                break;
        }
    }

    /**
     * Resolves the picked image to its MediaStore images content uri.
     *
     * @param queryUri uri of the picked image
     */
    private Uri queryImageUri(final Uri queryUri) {
        final ContentResolver resolver = getContentResolver();
        String imageId = null;
        try (Cursor cursor = resolver.query(queryUri, new String[]{
                MediaStore.Images.Media._ID,
        }, null, null, null)) {
            if(cursor != null && cursor.getColumnIndex(MediaStore.Images.Media._ID) >= 0 && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    imageId = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Images.Media._ID));
                    cursor.moveToNext();
                }
            }
        }

        // With no rows imageId stays null, and so does the answer: the pick is ignored.
        if (imageId == null) {
            return null;
        }
        return ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                Long.parseLong(imageId)
        );
    }

    /**
     * Asks a gallery app for an image from external MediaStore images; the answer comes back to
     * onActivityResult under request code 2.
     */
    private void pickAlbumArt(final View v) {
        final Intent pickImageIntent = new Intent(Intent.ACTION_PICK);
        pickImageIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        pickImageIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(pickImageIntent, 2);
    }

    /**
     * A text field counts as edited when its trimmed text is non-empty and differs exactly from
     * the original, so clearing a field is not a change. The track and disc numbers must also fall
     * in 1 to 999 and 1 to 9. For example, with an original track 3, "3" and "1000" are not edits,
     * while "12" is. The title and number fields are read only for a single item. If nothing
     * changed, a toast is shown and the screen stays open.
     */
    private void onSaveClicked(final View v) {
        String trackTitle = null, trackNumber = null, discNumber = null;
        final String artist = artistNameEditor.getText().toString().trim(), album = albumNameEditor.getText().toString().trim();
        if (mediaIds.size() == 1) {
            trackTitle = trackTitleEditor.getText().toString().trim();
            trackNumber = trackNumberEditor.getText().toString().trim();
            discNumber = discNumberEditor.getText().toString().trim();
        }
        final boolean isArtistEdited = !artist.isEmpty() && !artist.equals(originalBundle.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        final boolean isAlbumEdited = !album.isEmpty() && !album.equals(originalBundle.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
        boolean isTrackTitleEdited = false, isTrackNumberEdited = false, isDiscNumberEdited = false;
        if (mediaIds.size() == 1) {
            isTrackTitleEdited = trackTitle != null && !trackTitle.isEmpty() &&
                    !trackTitle.equals(originalBundle.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
            isTrackNumberEdited = trackNumber != null && !trackNumber.isEmpty() &&
                    Long.parseLong(trackNumber) != originalBundle.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER) &&
                    Long.parseLong(trackNumber) >= 1 && Long.parseLong(trackNumber) <= 999;
            isDiscNumberEdited = discNumber != null && !discNumber.isEmpty() &&
                    Long.parseLong(discNumber) != originalBundle.getLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER) &&
                    Long.parseLong(discNumber) >= 1 && Long.parseLong(discNumber) <= 9;
        }
        final boolean isMediaMetadataEdited = isTrackTitleEdited || isArtistEdited || isAlbumEdited || isTrackNumberEdited
                                              || isDiscNumberEdited || pickedAlbumArtUri != null;
        if (!isMediaMetadataEdited) {
            Toast.makeText(this, getString(R.string.music_edit_no_changes_message), Toast.LENGTH_LONG).show();
        } else {
            // Only API 30 goes through the write-consent request; API 29 and every other level
            // return the bundle directly.
            final int apiLvl = Build.VERSION.SDK_INT;
            if (apiLvl == Build.VERSION_CODES.Q){
                finishWithoutWriteRequest();
            } else if (apiLvl == Build.VERSION_CODES.R){
                requestWriteAccess();
            } else {
                finishWithResult();
            }
        }
    }

    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mediaIds = extras.getStringArrayList(MEDIA_IDS_ARG);
            if (mediaIds == null) {
                finish();
            }
            originalBundle = extras.getBundle(MEDIA_BUNDLE_ARG);
        } else {
            finish();
        }
        // One id uses the single layout; several ids use the multiple layout, which also has the
        // four art previews looked up below.
        if (mediaIds.size() == 1) {
            setContentView(R.layout.activity_edit_media);
        } else {
            setContentView(R.layout.activity_edit_media_multiple);
            albumArt1 = findViewById(R.id.album_art_1);
            albumArt2 = findViewById(R.id.album_art_2);
            albumArt3 = findViewById(R.id.album_art_3);
            albumArt4 = findViewById(R.id.album_art_4);
        }
        // Every view is looked up in whichever layout was set, and any id that layout lacks comes
        // back null.
        saveButton = findViewById(R.id.save_theme_button);
        albumArt = findViewById(R.id.album_art);
        trackTitleEditor = findViewById(R.id.track_title_editor);
        trackNumberEditor = findViewById(R.id.track_number);
        artistNameEditor = findViewById(R.id.artist_name_editor);
        albumNameEditor = findViewById(R.id.album_name_editor);
        discNumberEditor = findViewById(R.id.disc_number);
        trackNumberLabel = findViewById(R.id.track_number_label);
        discNumberLabel = findViewById(R.id.disc_number_label);
        trackNumberValidationMsg = findViewById(R.id.track_number_validation_msg);
        discNumberValidationMsg = findViewById(R.id.disc_number_validation_msg);
        albumArtPicker = findViewById(R.id.album_art_picker);
        albumArtPicker.setOnClickListener(btn -> {
           pickAlbumArt(btn);
        });
        // Shared by the title, artist and album editors. It only ever switches save on, never off,
        // and does so only when no number validation message is showing; a missing track message
        // view counts as nothing showing.
        final TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A number the number watchers refused keeps saving off.
                if (!saveButton.isEnabled() && (trackNumberValidationMsg == null
                        || trackNumberValidationMsg.getVisibility() != View.VISIBLE
                        && discNumberValidationMsg.getVisibility() != View.VISIBLE)){
                    saveButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        // Non-empty text outside 1 to 999 swaps the label for the validation message and disables
        // save. For example, "0" and "1000" are rejected and "12" is accepted.
        final TextWatcher trackNumberWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean valid = true;
                if (s.length() > 0 && (Long.parseLong(s.toString()) < 1 || Long.parseLong(s.toString()) > 999)){
                    trackNumberLabel.setVisibility(View.GONE);
                    trackNumberValidationMsg.setVisibility(View.VISIBLE);
                    valid = false;
                } else {
                    trackNumberValidationMsg.setVisibility(View.GONE);
                    trackNumberLabel.setVisibility(View.VISIBLE);
                }
                // Empty text does not turn on a disabled save button, but it leaves an enabled one
                // on.
                if (!saveButton.isEnabled() && s.length() == 0){
                    valid = false;
                }
                saveButton.setEnabled(valid);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        // Mirrors the track watcher for the disc number, with the valid range 1 to 9.
        final TextWatcher discNumberWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean valid = true;
                if (s.length() > 0 && (Long.parseLong(s.toString()) < 1 || Long.parseLong(s.toString()) > 9)){
                    discNumberLabel.setVisibility(View.GONE);
                    discNumberValidationMsg.setVisibility(View.VISIBLE);
                    valid = false;
                } else {
                    discNumberValidationMsg.setVisibility(View.GONE);
                    discNumberLabel.setVisibility(View.VISIBLE);
                }
                if (!saveButton.isEnabled() && s.length() == 0){
                    valid = false;
                }
                saveButton.setEnabled(valid);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        // Each editor is filled before its watcher is attached, so the prefilled text does not
        // change the save button.
        if (mediaIds.size() == 1 && originalBundle.getString(MediaMetadataCompat.METADATA_KEY_TITLE) != null) {
            trackTitleEditor.setText(originalBundle.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
            trackTitleEditor.addTextChangedListener(watcher);
        }
        if (originalBundle.getString(MediaMetadataCompat.METADATA_KEY_ARTIST) != null) {
            artistNameEditor.setText(originalBundle.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        }
        if (originalBundle.getString(MediaMetadataCompat.METADATA_KEY_ALBUM) != null) {
            albumNameEditor.setText(originalBundle.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
        }
        if (mediaIds.size() == 1) {
            // -1 marks a missing number, and in that case the field is left empty.
            if (originalBundle.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER) != -1) {
                trackNumberEditor.setText(String.valueOf(originalBundle.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER)));
            }
            trackNumberEditor.addTextChangedListener(trackNumberWatcher);
            if (originalBundle.getLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER) != -1) {
                discNumberEditor.setText(String.valueOf(originalBundle.getLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER)));
            }
            discNumberEditor.addTextChangedListener(discNumberWatcher);
        }
        artistNameEditor.addTextChangedListener(watcher);
        albumNameEditor.addTextChangedListener(watcher);
        if (mediaIds.size() == 1) {
            final Uri albumArtUri = originalBundle.getParcelable(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
            loadAlbumArt(albumArt, albumArtUri);
        } else {
            // The first four uris of the list fill the four previews in order, and any preview
            // without a uri is given null.
            final ArrayList<Uri> albumArtUris = originalBundle.getParcelableArrayList(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
            Uri albumArtUri1 = null, albumArtUri2 = null, albumArtUri3 = null, albumArtUri4 = null;
            if (albumArtUris.size() > 0){
                albumArtUri1 = albumArtUris.get(0);
            }
            if (albumArtUris.size() > 1){
                albumArtUri2 = albumArtUris.get(1);
            }
            if (albumArtUris.size() > 2){
                albumArtUri3 = albumArtUris.get(2);
            }
            if (albumArtUris.size() > 3){
                albumArtUri4 = albumArtUris.get(3);
            }
            loadAlbumArt(albumArt1, albumArtUri1);
            loadAlbumArt(albumArt2, albumArtUri2);
            loadAlbumArt(albumArt3, albumArtUri3);
            loadAlbumArt(albumArt4, albumArtUri4);
        }
        saveButton.setOnClickListener(btn -> {
            onSaveClicked(btn);
        });
        // Shows the toolbar with an up arrow and the edit-tag title.
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.edit_tag));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts like back, which leaves without calling setResult, so the caller gets
        // the default cancelled result.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
