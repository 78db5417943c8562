/*
 * Robolectric tests of WelcomeActivity's two launch flows: a name dialog that refuses a blank
 * entry, a greeting built from the trimmed name, guidance text that grows piece by piece, and
 * sign-in and sign-up buttons that open their screens only after an animation. The first test runs
 * two launches in order, so the second one sees the name the first one kept and shows a
 * greeting-only dialog, which is spoken only once TextToSpeech reports ready. The second test
 * checks that a launch whose dialog was left without a name asks again. It also checks that taps
 * made while the animation plays start nothing extra.
 */
package com.pelvania.ettehad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

public class WelcomeActivityTest extends AppTestBase {

    // On a device the app's window is shown, so its Lottie animations play; Robolectric marks
    // windows visible only when asked.
    @Before
    public void showWindows() {
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
    }

    @After
    public void hideWindows() {
        // System properties are process-wide, so the one set in showWindows is cleared after each
        // test and does not reach other tests run in the same JVM.
        System.clearProperty("robolectric.areWindowsMarkedVisible");
    }

    /**
     * The cast is unchecked, so id must name a TextView in the dialog; an id the dialog lacks
     * gives null and then a NullPointerException.
     */
    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** A finger's tap, which a disabled button does not take. */
    private static void tap(Activity activity, int id) {
        View button = activity.findViewById(id);
        // performClick runs the listener even on a disabled view, whereas DOWN then UP goes
        // through onTouchEvent, which makes no click when the view is disabled.
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void asksTheNameOnceGreetsWithItAndTypesTheGuidance() {
        WelcomeActivity first = start(WelcomeActivity.class);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ((EditText) ask.findViewById(R.id.et_name)).setText("   ");
        click(ask.getWindow().getDecorView(), R.id.btn_continue);
        assertEquals("অনুগ্রহ করে আপনার নাম লিখুন", toast());
        // The name field still showing means the dialog did not move on to the greeting.
        assertEquals(View.VISIBLE, ask.findViewById(R.id.et_name).getVisibility());

        ((EditText) ask.findViewById(R.id.et_name)).setText(" Karim ");
        click(ask.getWindow().getDecorView(), R.id.btn_continue);
        assertTrue(dialogText(ask, R.id.tv_welcome_message).startsWith("আস্‌সালামু আলাইকুম, হে Karim।"));
        later(15000);
        assertFalse(ask.isShowing());
        // Sampled just after the dialog closes, while the guidance is still being typed; it must
        // be a non-empty, shorter prefix of the final text.
        later(50);
        String typed = text(first, R.id.tvGuidance);
        later(20000);
        String guidance = text(first, R.id.tvGuidance);
        assertTrue(guidance.startsWith("হে Karim! আপনার যদি"));
        assertTrue(guidance.endsWith("ধন্যবাদ"));
        assertTrue(!typed.isEmpty() && typed.length() < guidance.length() && guidance.startsWith(typed));

        WelcomeActivity again = start(WelcomeActivity.class);
        Dialog greet = ShadowDialog.getLatestDialog();
        assertNotSame(ask, greet);
        // With a name already kept, the field is hidden and the dialog only greets.
        assertEquals(View.GONE, greet.findViewById(R.id.et_name).getVisibility());
        assertTrue(dialogText(greet, R.id.tv_welcome_message).startsWith("আস্‌সালামু আলাইকুম, হে Karim। কেমন আছেন?"));
        // The greeting is spoken once the speech engine is ready, not before.
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertNull(speech.getLastSpokenText());
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(speech.getLastSpokenText().startsWith("আস্‌সালামু আলাইকুম, হে Karim। কেমন আছেন?"));
        // The greeting-only dialog closes within 5000 ms, sooner than the asking one.
        later(5000);
        assertFalse(greet.isShowing());
        later(20000);
        assertTrue(text(again, R.id.tvGuidance).startsWith("হে Karim! আপনার যদি"));
    }

    @Test
    public void buttonsOpenTheirScreensWhenTheAnimationEnds() {
        start(WelcomeActivity.class);
        Dialog ask = ShadowDialog.getLatestDialog();

        // Closed before a name was given: the next launch asks again.
        WelcomeActivity welcome = start(WelcomeActivity.class);
        // A new dialog appears, so closing the first one without a name saved nothing.
        assertNotSame(ask, ShadowDialog.getLatestDialog());

        welcome.findViewById(R.id.btnSignIn).performClick();
        // Taps while the animation plays open nothing more.
        tap(welcome, R.id.btnSignIn);
        tap(welcome, R.id.btnSignUp);
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.welcome_animation).getVisibility());
        assertEquals(View.GONE, welcome.findViewById(R.id.guidanceLayout).getVisibility());
        // The animation plays, the guidance is hidden and no screen has been started yet.
        assertNull(nextStarted());
        long clicked = android.os.SystemClock.uptimeMillis();
        idle();
        // The screen opens only once at least 1999 ms of uptime have passed since the click.
        assertTrue(android.os.SystemClock.uptimeMillis() - clicked >= 1999);
        assertEquals("LoginActivity", nextStarted());
        assertTrue(welcome.isFinishing());
        // A second null shows that the two taps during the animation queued no further start.
        assertNull(nextStarted());

        welcome = start(WelcomeActivity.class);
        welcome.findViewById(R.id.btnSignUp).performClick();
        assertNull(nextStarted());
        idle();
        // Sign-up takes the same path and opens UsernamePasswordActivity once the animation ends.
        assertEquals("UsernamePasswordActivity", nextStarted());
    }
}
