/*
 * Robolectric tests of the download flow, driven through the screen's own buttons. Each test taps
 * a round button or list row and calls idle(). It then checks the file in the external files
 * directory and the state kept on the LVAVideo item. The private helpers find views by label and
 * read the videos array of the current LVAVideoTab, so tests that use video() expect that tab to
 * be on screen. The cases are a full fetch, a file the host lacks, cancelling a partial or running
 * download, the delete confirmation, download-all, a PDF, a details screen replaced before its
 * download starts, and a wide landscape grid.
 */
package com.brideno.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;

import com.brideno.ChristophDelpBasicTechniques.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;

public class DownloadTest extends AppTest {

    /**
     * Resolves a name in the app's external files directory (type null), which is where these
     * tests expect downloaded files to be.
     */
    private File file(String name) {
        return new File(activity.getExternalFilesDir(null), name);
    }

    /**
     * Casts the current screen to LVAVideoTab, so it throws ClassCastException if another fragment
     * is on top; in these tests index 0 is Welcome and 1 is Posture Basics.
     */
    private LVAVideo video(int index) {
        return ((LVAVideoTab) screen()).videos[index];
    }

    /** The round button of the cell with this label. */
    private View roundButton(String label) {
        // Takes the R.id.mainRelativeLayout ancestor of the view with this label as the cell and
        // searches only inside it by tag, so the buttons of other cells are not matched.
        View view = ancestor(screen().getView(), label, R.id.mainRelativeLayout);
        return view.findViewWithTag("RoundButton");
    }

    /**
     * Clicks the given DialogInterface button of the most recent AlertDialog, then idles before
     * the caller asserts.
     */
    private void answer(int button) throws InterruptedException {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void theDownloadButtonFetchesTheFileWithItsSize() throws Exception {
        roundButton("Welcome").performClick();
        idle();
        // A finished download is checked three ways: the file length on disk, the size stored on
        // the item and its downloaded state; every fetched file in these tests is 4096 bytes.
        assertEquals(4096, file("lesson-1.mp4").length());
        assertEquals(4096, video(0).getFileSize());
        assertEquals(LVAConstants.VIDEO_DOWNLOADED, video(0).isDownloaded());
    }

    @Test
    public void aFileTheHostDoesNotHaveLeavesTheItemNotDownloaded() throws Exception {
        // Points the item at a name the host has no file for; the item must stay
        // VIDEO_NEVER_DOWNLOADED and no file may be left behind.
        video(1).setFilename("missing.mp4");
        roundButton("Posture Basics").performClick();
        idle();
        assertFalse(file("missing.mp4").exists());
        assertEquals(LVAConstants.VIDEO_NEVER_DOWNLOADED, video(1).isDownloaded());
    }

    @Test
    public void cancelRemovesThePartialFile() throws Exception {
        // Fakes an interrupted download: 1000 bytes on disk against a recorded size of 4096. After
        // tab 0's fragment is re-attached this reads as VIDEO_DOWNLOADING, and the next tap must
        // cancel and delete the partial file.
        new FileOutputStream(file("lesson-1.mp4")).write(new byte[1000]);
        video(0).setFileSize(4096);
        LVATabUtilities.detachAndAttachFragment(0);
        idle();
        assertEquals(LVAConstants.VIDEO_DOWNLOADING, video(0).isDownloaded());
        roundButton("Welcome").performClick();
        idle();
        assertFalse(file("lesson-1.mp4").exists());
    }

    /** The round button of the List View row with this label. */
    private View rowButton(String label) {
        // Works like roundButton but for list rows: the row is the R.id.innerRelativeLayout
        // ancestor, and the button is found by id rather than by tag.
        View row = ancestor(screen().getView(), label, R.id.innerRelativeLayout);
        return row.findViewById(R.id.round_button);
    }

    @Test
    public void cancelOnAListRowRemovesThatRowsFileAfterAnotherRowWasTapped() throws Exception {
        // Switches to the LESSONS tab, whose items are list rows, before rowButton is used.
        click(activity.findViewById(R.id.slidingTabLayout), "LESSONS");
        rowButton("Lesson One").performClick();
        idle();
        rowButton("Lesson Six").performClick();
        idle();
        // The third tap goes to Lesson One's row after both rows were started and is answered with
        // the negative button. Only Lesson One's file may go; Lesson Six's must still finish at
        // 4096 bytes.
        rowButton("Lesson One").performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(file("lesson-1.mp4").exists());
        assertEquals(4096, file("lesson-6.mp4").length());
    }

    @Test
    public void deleteAsksThenRemovesTheFile() throws Exception {
        // The first tap downloads and the second asks for confirmation. The positive answer must
        // keep the file and the negative one must delete it, which fixes which dialog button means
        // delete.
        roundButton("Welcome").performClick();
        idle();
        roundButton("Welcome").performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(file("lesson-1.mp4").exists());
        roundButton("Welcome").performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(file("lesson-1.mp4").exists());
    }

    @Test
    public void downloadAllVideosFetchesEveryChapter() throws Exception {
        // The course screen's bottom button must read Download all videos; its dialog is confirmed
        // with the negative button.
        click(screen().getView(), "Technique Course");
        Button downloadAll = (Button) screen().getView().findViewById(R.id.bottomButton2);
        assertEquals("Download all videos", downloadAll.getText().toString());
        downloadAll.performClick();
        answer(AlertDialog.BUTTON_NEGATIVE);
        idle();
        // Each of chapter-1.mp4 to chapter-4.mp4 must be complete.
        for (int chapter = 1; chapter <= 4; chapter++) {
            assertEquals(4096, file("chapter-" + chapter + ".mp4").length());
        }
    }

    @Test
    public void aPDFDownloadsThenOpensInTheViewer() throws Exception {
        // The first tap on the PDF item fetches handout.pdf. The second tap, with the file
        // present, starts an activity whose EXTRA_INTENT is an ACTION_VIEW of type application/pdf
        // pointing at the local file path.
        click(screen().getView(), "Practice Sheet");
        assertTrue(file("handout.pdf").exists());
        click(screen().getView(), "Practice Sheet");
        Intent target = startedActivities().get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, target.getAction());
        assertEquals("application/pdf", target.getType());
        assertEquals(file("handout.pdf").getPath(), target.getData().getPath());
    }

    @Test
    public void theDetailsScreenDownloadsItsVideoEvenIfAnotherIsShownBeforeItStarts() throws Exception {
        // Blocks AsyncTask's serial executor with a task that waits on this latch, so tasks queued
        // behind it cannot start until countDown() below.
        CountDownLatch otherDownload = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                otherDownload.await();
            } catch (InterruptedException ignored) {
            }
        });
        LVAVideo welcome = video(0);
        LVAVideo posture = video(1);
        LVATabUtilities.showDetailsScreen(welcome, 0, 0, 0, 0, 0, -1, -1, 0);
        idle();
        // The round button in the title row of welcome's details screen is tapped while the
        // executor is still blocked.
        screen().getView().findViewById(R.id.titleRunningTimeAndButtonsRL).findViewWithTag("RoundButton").performClick();
        idle();
        // Back is pressed and posture's details are shown before the latch is released. The held
        // download must still fetch welcome's file, leave lesson-2.mp4 absent and leave posture's
        // size at -1.
        activity.onBackPressed();
        LVATabUtilities.showDetailsScreen(posture, 0, 0, 0, 0, 0, -1, -1, 1);
        idle();
        otherDownload.countDown();
        idle();
        assertEquals(4096, file("lesson-1.mp4").length());
        assertEquals(LVAConstants.VIDEO_DOWNLOADED, welcome.isDownloaded());
        assertFalse(file("lesson-2.mp4").exists());
        assertEquals(-1, posture.getFileSize());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void aVideoInTheFourthColumnOfAWideScreenDownloads() throws Exception {
        // The wide landscape qualifier puts Practice Routine in the fourth column. Marking
        // lesson_4 purchased and re-attaching tab 0 makes its button download instead of offering
        // a sale.
        LVATabUtilities.getIAP("lesson_4").setPurchased(true);
        LVATabUtilities.detachAndAttachFragment(0);
        idle();
        roundButton("Practice Routine").performClick();
        idle();
        assertEquals(4096, file("lesson-4.mp4").length());
    }
}
