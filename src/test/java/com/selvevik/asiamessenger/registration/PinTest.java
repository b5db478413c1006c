/*
 * Checks the PIN step of registration against the backend replacement. A wrong PIN is refused and
 * the right one leads to the package choice, and incoming SMS messages both fill in the PIN and
 * complete registration. The SMS case sends a real SMS_RECEIVED broadcast whose pdus extra holds a
 * GSM SMS-DELIVER PDU built by hand in deliverPdu. The app's receiver therefore decodes it through
 * the platform's own parsing.
 */
package com.selvevik.asiamessenger.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.TestEnv;
import com.selvevik.asiamessenger.model.Package;
import com.selvevik.asiamessenger.utils.AppHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PinTest {

    @Before
    public void setUp() {
        TestEnv.backend();
    }

    @Test
    public void wrongPinIsRefusedAndTheRightOneLeadsToThePackages() {
        Intent toPin = RegSteps.enterNumber("7701000002");
        RegistrationActivity pinScreen = Robolectric.buildActivity(RegistrationActivity.class, toPin).setup().get();
        String pin = TestEnv.backend().getPin("9647701000002");

        // Picks a wrong PIN that differs from the real one, whatever PIN the backend issued.
        RegSteps.enterPin(pinScreen, pin.equals("00000") ? "11111" : "00000");
        TestEnv.waitFor(() -> RegSteps.shows(pinScreen, pinScreen.getString(R.string.invalid_pin)), 10000);
        // A refusal starts no activity, and the stored status stays where the PIN step left it.
        assertNull(RegSteps.nextStarted());
        assertEquals("already_have_pin", AppHelper.getEncryptedPref(pinScreen, "reg_status"));

        RegSteps.enterPin(pinScreen, pin);
        Intent[] next = new Intent[1];
        TestEnv.waitFor(() -> (next[0] = RegSteps.nextStarted()) != null, 10000);
        assertEquals(ChoosePackageActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("AWAITING_PAYMENT", AppHelper.getEncryptedPref(pinScreen, "reg_status"));
        // The package list from the backend must be stored under packages_object before the choice
        // screen opens; three packages here.
        assertEquals(3, Package.loadFromPreferences("packages_object", pinScreen).size());
    }

    @Test
    public void smsFillsThePinAndTheVerificationSmsCompletes() {
        Intent toPin = RegSteps.enterNumber("7701000003");
        RegistrationActivity pinScreen = Robolectric.buildActivity(RegistrationActivity.class, toPin).setup().get();
        String pin = TestEnv.backend().getPin("9647701000003");

        // The first SMS carries the PIN after a fixed prefix, and the receiver copies it into the
        // PIN field.
        receiveSms("Your Application PinCode:" + pin);
        assertEquals(pin, ((EditText) pinScreen.findViewById(R.id.enternumber_phone_number)).getText().toString());

        // The second SMS carries the text stored under verification_message, which is read back
        // rather than written out here.
        receiveSms(AppHelper.getEncryptedPref(pinScreen, "verification_message"));
        assertEquals("completed", AppHelper.getEncryptedPref(pinScreen, "reg_status"));
    }

    /** An SMS_RECEIVED broadcast (ordered, as the system sends it) carrying one SMS-DELIVER PDU. */
    private static void receiveSms(String body) {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{deliverPdu("9647000000000", body)})
                .putExtra("format", "3gpp");
        // Sent ordered, like the system's own broadcast. Idling the main looper then delivers it
        // before the method returns, so callers can assert at once.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(sms, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** GSM SMS-DELIVER, default 7-bit alphabet (the same codes as ASCII for letters, digits, space and ':'). */
    private static byte[] deliverPdu(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        // The address length counts digits, not bytes: 13 for the sender used here.
        pdu.write(from.length());
        pdu.write(0x91); // international number
        // Digits are written as swapped pairs, and an odd count is padded with F. So "96" is
        // written as 0x69, and the last pair "0F" as 0xF0.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0x00); // protocol id
        pdu.write(0x00); // 7-bit data coding
        pdu.write(new byte[]{0x62, 0x21, (byte) 0x81, 0x21, 0x43, 0x00, 0x00}, 0, 7); // time stamp
        // The user data length counts characters (septets), not packed bytes.
        pdu.write(body.length());
        // Seven bits per character, rounded up to whole bytes: a 2-character body needs (14 + 7) /
        // 8 = 2 bytes.
        byte[] packed = new byte[(body.length() * 7 + 7) / 8];
        for (int i = 0; i < body.length(); i++) {
            int c = body.charAt(i) & 0x7f;
            int bit = i * 7;
            // The character's low bits go at its bit offset in the current byte, and the byte cast
            // drops the bits that overflow it.
            packed[bit / 8] |= (byte) (c << (bit % 8));
            // At offsets 0 and 1 all seven bits fit in the current byte; from offset 2 the top
            // bits spill into the next one. For example, the second character starts at bit 7: one
            // bit lands in byte 0, and c >> 1 puts the other six in byte 1.
            if (bit % 8 > 1) {
                packed[bit / 8 + 1] |= (byte) (c >> (8 - bit % 8));
            }
        }
        pdu.write(packed, 0, packed.length);
        return pdu.toByteArray();
    }
}
