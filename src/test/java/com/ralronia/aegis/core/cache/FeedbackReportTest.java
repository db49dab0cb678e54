/*
 * Drives the feedback dialog as a user would: types a comment, presses submit, then polls the stub
 * server's request log for the report. The JSON body must carry the ids passed to the dialog, the
 * reason the picker starts on and the typed comment. A recursive finder locates the comment box
 * without relying on view ids.
 */
package com.ralronia.aegis.core.cache;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.ralronia.aegis.testing.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedbackReportTest {

    /** The comment box: the dialog's EditText outside the reason picker. */
    private static EditText findEditText(View view) {
        // Depth-first search that returns the first EditText met, visiting children in order.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // A NumberPicker holds an EditText of its own; skipping it keeps the search from returning
        // the reason picker's field.
        if (view instanceof ViewGroup && !(view instanceof NumberPicker)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void submittedFeedbackIsPostedAsJsonReport() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        try (StubServer stub = StubServer.start()) {
            AlertDialog dialog = (AlertDialog) PlayerUtils.INSTANCE.showFeedbackDialog(activity, "otp-1", "pb-info-1");
            findEditText(dialog.getWindow().getDecorView()).setText("stalls at 0:02");
            // performClick runs the positive button's handler the same way a tap would.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the tasks the click posted to the main looper before polling the server.
            shadowOf(Looper.getMainLooper()).idle();

            String line = null;
            // Polls up to 200 times at 25 ms, about 5 s; if the request never arrives line stays
            // null and the JSON parse below fails the test.
            for (int i = 0; i < 200 && line == null; i++) {
                Thread.sleep(25);
                line = stub.received().stream().filter(l -> l.contains("/api/playback/report")).findFirst().orElse(null);
            }
            // The log line is a JSON object whose body field is itself JSON text, hence the two
            // parses.
            JSONObject report = new JSONObject(new JSONObject(line).getString("body"));
            assertEquals("pb-info-1", report.getString("videoID"));
            assertEquals("otp-1", report.getJSONObject("trackingInfo").getString("otp"));
            // The reason picker is never touched, so this is the reason it starts on.
            assertEquals("Video does not start playing", report.getJSONObject("report").getString("reason"));
            assertEquals("stalls at 0:02", report.getJSONObject("report").getString("feedback"));
        }
    }
}
