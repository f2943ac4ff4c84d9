/*
 * Tests Dialogs.textInput, which a worker thread calls to show a text-input dialog and wait for
 * the answer. The ask helper starts that worker and drains the main looper until a dialog newer
 * than the previous latest one appears, then returns it. The test then answers by pressing done in
 * the field or by dismissing the dialog.
 */
package com.lorrario.nativeui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.beldetix.hero.Main;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private ActivityController<Main> controller;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(Main.class).setup();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    /** Asks on a worker thread, as the game does, and gives back the dialog that shows. */
    private static Dialog ask(final AtomicReference<String> answer, Thread[] worker) throws InterruptedException {
        // Kept so the loop below waits for a new dialog instead of returning the one left from the
        // previous ask.
        Dialog shown = ShadowDialog.getLatestDialog();
        worker[0] = new Thread(new Runnable() {
            @Override
            public void run() {
                answer.set(Dialogs.textInput("Your name?"));
            }
        });
        // Set before the worker starts, so a null read later can only come from textInput's
        // return.
        answer.set("unset");
        worker[0].start();
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == shown; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void workerGetsTheTextOnDoneAndNullWhenDismissed() throws Exception {
        AtomicReference<String> answer = new AtomicReference<String>();
        Thread[] worker = new Thread[1];

        Dialog dialog = ask(answer, worker);
        // The field is taken as the first child of the dialog's content view, so a change to the
        // dialog's layout breaks this lookup.
        EditText input = (EditText) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        input.setText("Hero");
        // Pressing done hands the typed text back once the main looper runs.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper();
        worker[0].join(5000);
        assertEquals("Hero", answer.get());

        dialog = ask(answer, worker);
        dialog.dismiss();
        ShadowLooper.idleMainLooper();
        worker[0].join(5000);
        // Dismissing without pressing done also frees the worker, and the answer is null.
        assertFalse(worker[0].isAlive());
        assertNull(answer.get());
    }
}
