/*
 * Shared steps for the registration tests. They drive the number entry and PIN screens through
 * their views, read the next activity the app starts and look for a message on screen. Tests call
 * enterNumber or registerUpToPackages first and build each following screen from the intent
 * returned. nextStarted removes the intent it returns, so each start can be read only once and
 * pollers must keep the result.
 */
package com.selvevik.asiamessenger.registration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.TestEnv;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Predicate;

/** Steps the registration tests share: the screens driven as a user drives them. */
final class RegSteps {

    private RegSteps() {
    }

    /** The app's message, shown as a snackbar (or, on a plain activity, a toast). */
    static boolean shows(Activity activity, String text) {
        // Matches only when the whole text equals the given string.
        return shows(activity, text::equals);
    }

    static boolean shows(Activity activity, Predicate<String> text) {
        // The latest toast is checked first, then every text view in the window.
        String toast = ShadowToast.getTextOfLatestToast();
        return (toast != null && text.test(toast)) || hasText(activity.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search of the view tree for any TextView, including EditText and Button, whose
     * text passes the predicate. It stops at the first hit and returns false for an empty tree.
     */
    private static boolean hasText(View v, Predicate<String> text) {
        if (v instanceof TextView && text.test(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static Intent nextStarted() {
        // Returns null when nothing was started since the last call.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Number entry with Iraq picked: returns the intent that opens the PIN screen. */
    static Intent enterNumber(String nationalNumber) {
        EnterNumberActivity enter = Robolectric.buildActivity(EnterNumberActivity.class).setup().get();
        // The country field opens a picker. Instead of running it, the test feeds back the result
        // a pick of Iraq would give, ISO code IQ.
        enter.findViewById(R.id.enter_number_country).performClick();
        shadowOf(enter).receiveResult(shadowOf(enter).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("country_iso", "IQ"));
        ((EditText) enter.findViewById(R.id.enter_number_input)).setText(nationalNumber);
        enter.findViewById(R.id.enter_number_continue).performClick();
        final Intent[] next = new Intent[1];
        TestEnv.waitFor(() -> (next[0] = nextStarted()) != null, 10000);
        // Fails unless the continue button led to the PIN screen.
        assertEquals(RegistrationActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Number entry and the PIN from the backend: returns the intent that opens the package choice. */
    static Intent registerUpToPackages(String nationalNumber) {
        RegistrationActivity pinScreen = Robolectric.buildActivity(RegistrationActivity.class, enterNumber(nationalNumber)).setup().get();
        // The backend keys PINs by the full number: 964, for the Iraq picked in enterNumber,
        // followed by the national number.
        enterPin(pinScreen, TestEnv.backend().getPin("964" + nationalNumber));
        final Intent[] next = new Intent[1];
        TestEnv.waitFor(() -> (next[0] = nextStarted()) != null, 10000);
        assertEquals(ChoosePackageActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Types a PIN and sends it. */
    static void enterPin(RegistrationActivity pinScreen, String pin) {
        ((EditText) pinScreen.findViewById(R.id.enternumber_phone_number)).setText(pin);
        // The continue button sends whatever the PIN field holds.
        pinScreen.findViewById(R.id.enternumber_continue).performClick();
    }
}
