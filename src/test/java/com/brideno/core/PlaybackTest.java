/*
 * Tests where playback reads from and how the LVAWatchVideo player moves through its playlist.
 * Taps on items must start LVAWatchVideo with addresses on the local test server, or with a file
 * path once the item is downloaded; played() checks the first started activity and returns its
 * intent. The player tests build LVAWatchVideo directly with a comma-separated list and an entry
 * time. They then fire the shadow VideoView's prepared and completion listeners by hand to step
 * through playback and a definition switch.
 */
package com.brideno.core;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;

public class PlaybackTest extends AppTest {

    /**
     * Base of every stream address the tests expect; bare file names in a playlist end up under
     * it.
     */
    private static final String SERVER = "http://localhost:18089/files/";

    private Intent played() {
        // Takes the first started activity and fails unless it is LVAWatchVideo.
        Intent intent = startedActivities().get(0);
        assertEquals(LVAWatchVideo.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void aFreeItemStreamsFromTheVideoServerFromItsEntryTime() throws Exception {
        click(screen().getView(), "Posture Basics");
        Intent intent = played();
        // Posture Basics gets separate -ld and -hd addresses built from lesson-2.mp4.
        assertEquals(SERVER + "lesson-2-ld.mp4", intent.getStringExtra(LVAConstants.EXTRA_VIDEO_TITLE_LD));
        assertEquals(SERVER + "lesson-2-hd.mp4", intent.getStringExtra(LVAConstants.EXTRA_VIDEO_TITLE_HD));

        LVAVideo welcome = ((LVAVideoTab) screen()).videos[0];
        LVATabUtilities.playVideo(welcome);
        intent = played();
        // Welcome, played through playVideo, gets an SD address and its entry time 5000 as a
        // string.
        assertEquals(SERVER + "lesson-1.mp4", intent.getStringExtra(LVAConstants.EXTRA_VIDEO_TITLE_SD));
        assertEquals("5000", intent.getStringExtra(LVAConstants.EXTRA_VIDEO_IN_TIME));
    }

    @Test
    public void aDownloadedItemPlaysFromItsFile() throws Exception {
        File file = new File(activity.getExternalFilesDir(null), "lesson-1.mp4");
        // A 100-byte file matching the recorded size of 100 counts as downloaded after the
        // re-attach, so the LD extra holds the local path instead of a server address.
        new FileOutputStream(file).write(new byte[100]);
        ((LVAVideoTab) screen()).videos[0].setFileSize(100);
        LVATabUtilities.detachAndAttachFragment(0);
        idle();
        click(screen().getView(), "Welcome");
        assertEquals(file.getPath(), played().getStringExtra(LVAConstants.EXTRA_VIDEO_TITLE_LD));
    }

    @Test
    public void aChapterPlaysWithTheChaptersAfterIt() throws Exception {
        click(screen().getView(), "Technique Course");
        click(screen().getView(), "Chapter 2");
        // Playing chapter 2 queues chapters 3 and 4 after it, joined by commas in the SD extra.
        assertEquals(SERVER + "chapter-2.mp4," + SERVER + "chapter-3.mp4," + SERVER + "chapter-4.mp4",
                played().getStringExtra(LVAConstants.EXTRA_VIDEO_TITLE_SD));
    }

    /**
     * Starts the player with the comma-separated list in EXTRA_VIDEO_TITLE and the entry time in
     * ms as a string, and takes it through its lifecycle with setup().
     */
    private LVAWatchVideo player(String videos, String inTime) {
        Intent intent = new Intent(activity, LVAWatchVideo.class)
                .putExtra(LVAConstants.EXTRA_VIDEO_TITLE, videos)
                .putExtra(LVAConstants.EXTRA_VIDEO_IN_TIME, inTime);
        return Robolectric.buildActivity(LVAWatchVideo.class, intent).setup().get();
    }

    @Test
    public void thePlayerPlaysAPlaylistOneAfterTheOtherFromTheEntryTime() {
        // A bare name is put under SERVER, while a path starting with / is used as it stands. Only
        // the first item seeks to the 3000 ms entry time, the second starts at 0, and completing
        // the last one finishes the activity.
        LVAWatchVideo player = player("chapter-2.mp4,/sdcard/chapter-3.mp4", "3000");
        ShadowVideoView video = Shadows.shadowOf(player.videoView);
        assertEquals(SERVER + "chapter-2.mp4", video.getVideoURIString());
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(3000, player.videoView.getCurrentPosition());

        video.getOnCompletionListener().onCompletion(null);
        assertEquals("/sdcard/chapter-3.mp4", video.getVideoURIString());
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(0, player.videoView.getCurrentPosition());
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(true, player.isFinishing());
    }

    @Test
    public void theHDButtonSwitchesTheDefinitionAtTheSamePosition() {
        // lesson-2.mp4 starts on its -sd file. The HD button reloads the -hd file, and once
        // prepared it seeks back to 42000, even though the view was reset to 0. A second click
        // returns to -sd.
        LVAWatchVideo player = player("lesson-2.mp4", "0");
        ShadowVideoView video = Shadows.shadowOf(player.videoView);
        assertEquals(SERVER + "lesson-2-sd.mp4", video.getVideoURIString());
        video.getOnPreparedListener().onPrepared(null);
        player.videoView.seekTo(42000);

        player.mediaController.setAnchorView(player.videoView); // as the VideoView does once its video opens
        player.mediaController.hdButton.performClick();
        assertEquals(SERVER + "lesson-2-hd.mp4", video.getVideoURIString());
        player.videoView.seekTo(0);
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(42000, player.videoView.getCurrentPosition());

        player.mediaController.hdButton.performClick();
        assertEquals(SERVER + "lesson-2-sd.mp4", video.getVideoURIString());
    }
}
