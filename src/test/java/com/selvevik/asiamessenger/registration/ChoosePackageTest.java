/*
 * Checks that a package whose payment has not gone through keeps registration on the package
 * screen. RegSteps takes a new number through the earlier registration steps to the intent that
 * opens ChoosePackageActivity; the test picks the second of three packages, subscribes and waits
 * for a message containing "not paid".
 */
package com.selvevik.asiamessenger.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.TestEnv;
import com.selvevik.asiamessenger.utils.AppHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChoosePackageTest {

    @Before
    public void setUp() {
        TestEnv.backend();
    }

    @Test
    public void anUnpaidPackageKeepsTheUserOnThePackageScreen() {
        Intent toPackages = RegSteps.registerUpToPackages("7701000004");
        ChoosePackageActivity choose = Robolectric.buildActivity(ChoosePackageActivity.class, toPackages).setup().get();
        RecyclerView list = choose.getPackagesList();
        assertEquals(3, list.getAdapter().getItemCount());

        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.radio_bundle).performClick();
        // Subscribing applies to the package whose radio was clicked just above.
        choose.getSubscribeButton().performClick();

        TestEnv.waitFor(() -> RegSteps.shows(choose, s -> s.contains("not paid")), 10000);
        assertFalse(choose.isFinishing());
        assertNull(RegSteps.nextStarted());
        // The encrypted reg_status pref records AWAITING_PAYMENT as the step reached.
        assertEquals("AWAITING_PAYMENT", AppHelper.getEncryptedPref(choose, "reg_status"));
    }
}
