/*
 * Covers the number-entry step of registration against the test backend: the country picker round
 * trip through CountriesActivity, and sending a number. The picker test takes the intent
 * EnterNumberActivity started for a result, runs CountriesActivity on it and hands its result back
 * with receiveResult. The second test checks the empty-number message, then lets RegSteps enter a
 * number and inspects what the backend and the encrypted prefs hold afterwards.
 */
package com.selvevik.asiamessenger.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.TestEnv;
import com.selvevik.asiamessenger.utils.AppHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EnterNumberTest {

    @Before
    public void setUp() {
        TestEnv.backend();
    }

    @Test
    public void countryPickerReturnsTheChosenCountry() {
        EnterNumberActivity enter = Robolectric.buildActivity(EnterNumberActivity.class).setup().get();
        enter.findViewById(R.id.enter_number_country).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(enter).getNextStartedActivityForResult();
        assertEquals(CountriesActivity.class.getName(), pick.intent.getComponent().getClassName());

        CountriesActivity countries = Robolectric.buildActivity(CountriesActivity.class, pick.intent).setup().get();
        ListView list = countries.findViewById(R.id.countriesListView);
        // The rows are taken to follow EnterNumberActivity.countryNames, so Iraq's index in that
        // array is its row.
        int iraq = Arrays.asList(EnterNumberActivity.countryNames).indexOf("Iraq");
        list.setSelection(iraq);
        // setSelection scrolls to the row and populateItems creates the views, so getView can
        // build the row.
        shadowOf(list).populateItems();
        TextView code = list.getAdapter().getView(iraq, null, list).findViewById(R.id.countryISO);
        assertEquals("+964", code.getText().toString());

        shadowOf(list).performItemClick(iraq);
        assertTrue(countries.isFinishing());
        Intent result = shadowOf(countries).getResultIntent();
        assertEquals("IQ", result.getStringExtra("country_iso"));
        assertEquals("Iraq", result.getStringExtra("country_name"));

        // Feeds the picker's result back to the request that started it, which sets the calling
        // code shown.
        shadowOf(enter).receiveResult(pick.intent, Activity.RESULT_OK, result);
        assertEquals("+964", ((TextView) enter.findViewById(R.id.enter_number_calling_code)).getText().toString());
    }

    @Test
    public void numberEntryRegistersOnTheBackendAndOpensThePinScreen() {
        EnterNumberActivity enter = Robolectric.buildActivity(EnterNumberActivity.class).setup().get();
        enter.findViewById(R.id.enter_number_continue).performClick();
        // Continuing with no number only shows the empty-number message and starts nothing.
        TestEnv.waitFor(() -> RegSteps.shows(enter, enter.getString(R.string.enter_number_empty)), 2000);
        assertNull(RegSteps.nextStarted());

        RegSteps.enterNumber("7701000001");

        // The backend keeps the pin under the calling code 964 followed by the number.
        assertNotNull(TestEnv.backend().getPin("9647701000001"));
        String userId = AppHelper.getEncryptedPref(enter, "user_id");
        assertFalse(userId.isEmpty());
        // The API key the backend issued is stored as key_enc_dec in the encrypted prefs.
        assertEquals(TestEnv.backend().getApiKey(), AppHelper.getEncryptedPref(enter, "key_enc_dec"));
        assertEquals("964", AppHelper.getEncryptedPref(enter, "country_key_code"));
        assertFalse(AppHelper.getEncryptedPref(enter, "verification_message").isEmpty());
        assertEquals("IS_FIRSTTIME", AppHelper.getEncryptedPref(enter, "PREF_KEY_IS_FIRSTTIME"));
        // reg_status marks that a pin has been issued, the state the pin screen starts from.
        assertEquals("already_have_pin", AppHelper.getEncryptedPref(enter, "reg_status"));
    }
}
