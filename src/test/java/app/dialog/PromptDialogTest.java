/*
 * Exercises PromptDialog as PromptDialogBuilder makes it, under Robolectric: each test builds and
 * shows a dialog, takes it as the latest one shown, reaches its views through the ids in Ids, and
 * clicks or reads them. Button callbacks append a tag or the input text to clicks, so the list's
 * contents and order show which callbacks ran and when.
 */
package app.dialog;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PromptDialogTest {
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    private final List<String> clicks = new ArrayList<>();

    /**
     * The dialog is taken from ShadowDialog rather than from build(), so view lookups go to the
     * window that was shown.
     */
    private Dialog shown(PromptDialogBuilder builder) {
        builder.build().show();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void normalDialogButtonsReachTheirCallbacks() {
        Dialog d = shown(new PromptDialogBuilder(activity).setTitle("Title").setMessage("Body")
                .setConfirmButton("Yes", dialog -> clicks.add("yes"))
                .setCancelButton("No", dialog -> clicks.add("no")));
        assertEquals("Title", ((TextView) d.findViewById(Ids.titleId)).getText().toString());
        assertEquals("Body", ((TextView) d.findViewById(Ids.messageId)).getText().toString());
        d.findViewById(Ids.confirmId).performClick();
        d.findViewById(Ids.cancelId).performClick();
        assertEquals(List.of("yes", "no"), clicks);
    }

    @Test
    public void withoutCancelCallbackTheCancelButtonAndEmptyMessageAreHidden() {
        // A null cancel callback hides the cancel button and its divider, and with no message set
        // the message view is hidden too; the confirm button still reaches its callback.
        Dialog d = shown(new PromptDialogBuilder(activity).setType(PromptDialog.Type.PIC).setTitle("T")
                .setConfirmButton("OK", dialog -> clicks.add("ok")).setCancelButton("No", null));
        assertEquals(View.GONE, d.findViewById(Ids.cancelId).getVisibility());
        assertEquals(View.GONE, d.findViewById(Ids.dividerId).getVisibility());
        assertEquals(View.GONE, d.findViewById(Ids.messageId).getVisibility());
        d.findViewById(Ids.confirmId).performClick();
        assertEquals(List.of("ok"), clicks);
    }

    @Test
    public void inputDialogReturnsTheTypedText() {
        PromptDialog prompt = new PromptDialogBuilder(activity).setType(PromptDialog.Type.INPUT)
                .setInputText("preset").setConfirmButton("OK", dialog -> clicks.add(dialog.getInputText())).build();
        prompt.show();
        // The preset must already be in the field when the dialog shows; the confirm callback
        // reads the field at click time, so it gets the text set afterwards.
        EditText input = ShadowDialog.getLatestDialog().findViewById(Ids.inputId);
        assertEquals("preset", input.getText().toString());
        input.setText("1234");
        ShadowDialog.getLatestDialog().findViewById(Ids.confirmId).performClick();
        assertEquals(List.of("1234"), clicks);
    }

    @Test
    public void progressDialogShowsProgressAndDismissesAfterTheDelay() {
        PromptDialog prompt = new PromptDialogBuilder(activity).setType(PromptDialog.Type.PROGRESS).setTitle("Sending").build();
        prompt.show();
        Dialog d = ShadowDialog.getLatestDialog();
        prompt.setProgressMax(10);
        prompt.setProgress(4);
        ProgressBar bar = d.findViewById(Ids.progressId);
        assertEquals(10, bar.getMax());
        assertEquals(4, bar.getProgress());
        // A dialog with no input field still answers getInputText, with an empty string.
        assertEquals("", prompt.getInputText());

        prompt.dismissDelayed(2);
        ShadowLooper.idleMainLooper();
        assertTrue("still up before the delay ends", d.isShowing());
        // Idling the looper alone left the dialog up, so a 2.5 s real sleep and a 3 s looper
        // advance both pass the 2 s delay before the dismissal is checked.
        sleep(2500);
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(d.isShowing());
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt fails the test rather than letting it go on after a short wait.
            throw new AssertionError(e);
        }
    }
}
