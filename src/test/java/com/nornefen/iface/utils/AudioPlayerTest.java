/*
 * Plays sounds through the AudioPlayer singleton against Robolectric's MediaPlayer shadow, whose
 * media-info provider both records each source opened and decides which ones fail to prepare. A
 * fake media store holds one ringtone, so a failing URI can be seen falling back to it. The tests
 * check the playing state and the last source opened.
 */
package com.nornefen.iface.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.nornefen.iface.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /** Every source the player opened, in order; only "missing" is no sound. */
    private final List<DataSource> opened = new ArrayList<>();

    /**
     * Built the same way the shadow keys its sources, so it compares equal to what the player
     * opened.
     */
    private DataSource source(String uri) {
        return DataSource.toDataSource(context, Uri.parse(uri));
    }

    /** The phone's media store, with one ringtone in it. */
    public static class MediaStoreWithARingtone extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor ringtones = new MatrixCursor(new String[] {"_id", "title", "uri", "title_key"});
            ringtones.addRow(new Object[] {7, "门铃", "content://media/internal/audio/media", "door"});
            return ringtones;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void playsAResourceOrAUriFallingBackToTheRingtoneThenStops() {
        // Registered under the media store's authority so the player's ringtone lookup reaches
        // this provider.
        Robolectric.buildContentProvider(MediaStoreWithARingtone.class).create(MediaStore.AUTHORITY);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            opened.add(source);
            // A null MediaInfo makes preparing that source fail; any other source gets 10000 ms of
            // length and no preparation delay.
            return source.equals(source("content://sounds/missing")) ? null : new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        AudioPlayer player = AudioPlayer.getInstance();

        // A resource id is played straight away.
        player.start(context, R.mipmap.btn_video_on, AudioManager.STREAM_RING);
        assertTrue(player.isPlaying());

        player.start(context, "content://sounds/door", AudioManager.STREAM_RING, true);
        assertEquals(source("content://sounds/door"), opened.get(opened.size() - 1));
        player.stop();
        assertFalse(player.isPlaying());

        // The missing URI fails to prepare, so the player opens the store's ringtone instead and
        // plays it.
        player.start(context, "content://sounds/missing", AudioManager.STREAM_RING, true);
        assertEquals(source("content://media/internal/audio/media/7"), opened.get(opened.size() - 1));
        assertTrue(player.isPlaying());

        player.release();
        assertFalse(player.isPlaying());
    }

    @Test
    public void aSoundWhoseRingtoneFallbackFailsTooIsOnlyLogged() {
        Robolectric.buildContentProvider(MediaStoreWithARingtone.class).create(MediaStore.AUTHORITY);
        // Here every source fails, the fallback ringtone too; start returns without throwing and
        // nothing plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        AudioPlayer player = AudioPlayer.getInstance();
        player.start(context, "content://sounds/missing", AudioManager.STREAM_RING, true);
        assertFalse(player.isPlaying());
    }
}
