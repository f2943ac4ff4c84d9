/*
 * Tests VideoPlayer from the game's side under Robolectric. Starting an asset or file video adds a
 * SurfaceView to the activity's layout at the given position and size, and playback begins once
 * that surface is created. Stopping, completion, an error or terminate removes the surface and
 * tells the game. GameOutput captures what reaches the game, and stops counts the stop lines in
 * it. Shadow media players report a 10 s, 640x360 video and are collected in players as they are
 * created, so createSurface can return the newest one.
 */
package com.lorrario.nativeui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.beldetix.hero.GameOutput;
import com.beldetix.hero.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    private static final String STOPPED = "libhero: VideoPlayer.native_onVideoStopped()";

    /**
     * Started before and stopped after each test, so captured() covers this test's calls.
     */
    private final GameOutput game = new GameOutput();
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    private ActivityController<Main> controller;

    @Before
    public void start() {
        game.start();
        // Every source is a 10 s video of 640x360.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 640);
            ReflectionHelpers.setField(shadow, "videoHeight", 360);
            players.add(player);
        });
        controller = Robolectric.buildActivity(Main.class).setup();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        game.stop();
    }

    private SurfaceView surface() {
        // The content view's first child is the game's layout; the video surface is searched for
        // among its children.
        ViewGroup layout = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof SurfaceView) {
                return (SurfaceView) child;
            }
        }
        // Null means no video surface is attached, which awaitStop takes as the sign that the
        // video is gone.
        return null;
    }

    /** The system's part: the surface is created, then the player is prepared and started. */
    private MediaPlayer createSurface() {
        SurfaceView surface = surface();
        // Iterates over a copy, so changes the callbacks make to the holder's list do not disturb
        // the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(surface.getHolder());
        }
        return players.get(players.size() - 1);
    }

    private int stops() {
        // Splitting with limit -1 keeps a trailing empty piece, so n occurrences give n + 1 parts
        // even when the text ends with the marker.
        return game.captured().split(java.util.regex.Pattern.quote(STOPPED), -1).length - 1;
    }

    private void awaitStop(int expected) throws InterruptedException {
        // Stopping goes through the main looper, so the loop drains it until the stop count is
        // reached and the surface is gone, for up to about 5 s.
        for (int i = 0; i < 500 && (stops() < expected || surface() != null); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertNull(surface());
        assertEquals(expected, stops());
    }

    @Test
    public void assetVideoPlaysOnASurfaceAtTheGivenVolumeUntilStopped() throws Exception {
        File apk = File.createTempFile("videos", ".apk");
        // The bytes are never decoded; the shadow player takes the length and size set in the
        // @Before method.
        byte[] video = new byte[64];
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            ZipEntry entry = new ZipEntry("assets/intro.mp4");
            CRC32 crc = new CRC32();
            crc.update(video);
            // A STORED entry must have its size and CRC set before putNextEntry, or
            // ZipOutputStream throws.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(video.length);
            entry.setCrc(crc.getValue());
            out.putNextEntry(entry);
            out.write(video);
        }
        // addAssetPath is called by reflection to add the temporary zip as an extra asset source,
        // so intro.mp4 can be opened from assets.
        ReflectionHelpers.callInstanceMethod(controller.get().getApplicationContext().getAssets(), "addAssetPath",
                ReflectionHelpers.ClassParameter.from(String.class, apk.getPath()));

        VideoPlayer player = new VideoPlayer();
        player.setVolume(50);
        assertTrue(player.startAssetVideo("intro.mp4", 10, 20, 320, 180));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) surface().getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(320, params.width);
        assertEquals(180, params.height);
        MediaPlayer media = createSurface();
        assertTrue(media.isPlaying());
        // A volume of 50 is applied as 0.5, so the setting is a percentage of full volume.
        assertEquals(0.5f, shadowOf(media).getLeftVolume(), 0.0001f);

        assertTrue(player.stopCurrentVideo());
        awaitStop(1);
        // END means the media player was released, not only stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(media).getState());
        assertFalse(player.isPlaying());
        apk.delete();
    }

    @Test
    public void endAndErrorOfAFileVideoRemoveTheSurfaceAndTellTheGame() throws Exception {
        VideoPlayer player = new VideoPlayer();
        assertTrue(player.startFileVideo("/sdcard/intro.mp4", 0, 0, 640, 360));
        MediaPlayer media = createSurface();
        assertTrue(media.isPlaying());
        shadowOf(media).invokeCompletionListener();
        awaitStop(1);

        assertTrue(player.startFileVideo("/sdcard/intro.mp4", 0, 0, 640, 360));
        // An error ends the video just as completion does, so the stop count reaches 2.
        shadowOf(createSurface()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        awaitStop(2);
    }

    @Test
    public void terminateStopsThePlayingVideoAndNoVideoStartsAfterIt() throws Exception {
        VideoPlayer player = new VideoPlayer();
        assertTrue(player.startFileVideo("/sdcard/intro.mp4", 0, 0, 640, 360));
        assertTrue(createSurface().isPlaying());
        player.terminate();
        awaitStop(1);
        // After terminate, both start methods refuse and no surface is added.
        assertFalse(player.startFileVideo("/sdcard/intro.mp4", 0, 0, 640, 360));
        assertFalse(player.startAssetVideo("intro.mp4", 0, 0, 640, 360));
        assertNull(surface());
    }
}
