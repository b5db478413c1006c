/*
 * Handles incoming SMS broadcasts during registration by joining all message parts into one body
 * and acting on it in one of two ways. If the body matches the stored verification message, it
 * completes SIM-based registration. If it carries a pin code, it rebroadcasts the pin inside the
 * app on RegistrationActivity's PINCODE_ACTION. Any failure, such as a bundle without "pdus", is
 * caught and printed.
 */
package com.selvevik.asiamessenger.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.selvevik.asiamessenger.registration.RegistrationActivity;
import com.selvevik.asiamessenger.utils.AppHelper;
import com.selvevik.asiamessenger.utils.Logger;

public class SMSReceiver extends BroadcastReceiver {

    String sender = "";
    String messageBuffer = "";
    String pincodeCache = "";

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                Object[] pdusObj = (Object[]) bundle.get("pdus");
                SmsMessage[] messages = new SmsMessage[pdusObj.length];

                String msg = "";
                // The bodies of all PDUs are concatenated in order, so a message split into
                // several parts is compared as one string. After the loop, sender holds the last
                // part's address.
                for (int i = 0; i < messages.length; i++) {

                    messages[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                    sender = messages[i].getOriginatingAddress();
                    msg += messages[i].getMessageBody();
                }

                // The message body and stored codes are not written to the log
                Logger.debug("DDDDDDD");

                Logger.debug("PREF_KEY_VERIFICATION_CODE_SMS ::: ");
                Logger.debug("PREF_KEY_PINCODE_MESSAGE ::: ");

                // An exact match with the stored "verification_message" stops this ordered
                // broadcast, so lower-priority receivers don't get it. It then stores the current
                // IMSI with "imsi_reg" and "completed" with "reg_status".
                if (msg.equals(AppHelper.getEncryptedPref(context, "verification_message"))) {
                    abortBroadcast();
                    AppHelper.putEncryptedPref(context, AppHelper.getImsi(context), "imsi_reg");
                    AppHelper.putEncryptedPref(context, "completed", "reg_status");
                } else if (msg.startsWith("Your Application PinCode")) {
                    Logger.debug("PREF_KEY_PINCODE_MESSAGE ::: " + " INSIDE IT");
                    // The pin is the text between the first and second colon, trimmed, so "Your
                    // Application PinCode: 4821" gives "4821". If the body has no colon, parts has
                    // one element and nothing is sent.
                    String[] parts = msg.split(":");
                    if (parts.length >= 2) {
                        String pincodeStr = parts[1].trim();
                        AppHelper.getIntPref(context, "pincodeLenght");
                        Intent intent1=new Intent(RegistrationActivity.PINCODE_ACTION);
                        // Setting the package delivers the broadcast only to receivers in this
                        // app's own package. The pin travels in a Bundle under "DATA" with the key
                        // "pincodeStr".
                        intent1.setPackage(context.getPackageName());
                        Bundle bundle1=new Bundle();
                        bundle1.putString("pincodeStr",pincodeStr);
                        intent1.putExtra("DATA",bundle1);
                        context.sendBroadcast(intent1);
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
