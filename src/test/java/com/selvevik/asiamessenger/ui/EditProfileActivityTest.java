/*
 * Robolectric tests for the profile editing form, opened the way the own profile's edit action
 * opens it. They edit text fields, the date picker and spinners and check what the backend and the
 * locally stored "myProfile" preference hold after saving. The photo tests go through the chooser
 * dialog, then either a gallery pick or a camera capture, and always through CropImage before the
 * upload. The import tests run SignInActivity for LinkedIn, Facebook and Google+, fill its fields
 * by tag and hand its result back to the form, which fills the name, uploads the picture and saves
 * the account ids.
 */
package com.selvevik.asiamessenger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.selvevik.asiamessenger.R;
import com.selvevik.asiamessenger.TestEnv;
import com.selvevik.asiamessenger.model.IdNamePair;
import com.selvevik.asiamessenger.model.UserProfile;
import com.selvevik.asiamessenger.utils.AppHelper;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Map;

import eu.janmuller.android.simplecropimage.CropImage;
import stubs.signin.SignInActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EditProfileActivityTest {

    Application app;

    @Before
    public void setUp() {
        TestEnv.backend();
        app = RuntimeEnvironment.getApplication();
    }

    /** The own profile's edit action opens the form as ProfileActivity does. */
    private EditProfileActivity openForm() {
        Intent own = new Intent(app, ProfileActivity.class).putExtra(ProfileActivity.EXTRA_TYPE_USER, ProfileActivity.TYPE_MY_PROFILE);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, own).setup().get();
        shadowOf(profile).clickMenuItem(R.id.action_edit);
        // The form is built from the very intent ProfileActivity started, so it receives the same
        // extras the real flow gives it.
        Intent edit = shadowOf(profile).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(EditProfileActivity.class, edit).setup().get();
    }

    private UserProfile stored() {
        // Reads the profile the app keeps under the "myProfile" preference, to compare the local
        // copy with the server.
        return (UserProfile) AppHelper.getObjectPref("myProfile", app, UserProfile.class);
    }

    /** Crops the file the form hands to CropImage (Save) and returns the crop's result to the form. */
    private void crop(EditProfileActivity edit) {
        Intent cropIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(CropImage.class.getName(), cropIntent.getComponent().getClassName());
        CropImage crop = Robolectric.buildActivity(CropImage.class, cropIntent).setup().get();
        ((LinearLayout) crop.getWindow().getDecorView().findViewWithTag("save").getParent()).findViewWithTag("save").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // The crop's own result intent is passed on, so the form sees exactly what CropImage
        // returned.
        shadowOf(edit).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        // the preview is the cropped file, by a file URI
        assertEquals("file", edit.getProfileCover().getController().getImageRequest().getSourceUri().getScheme());
    }

    private String serverImage(String id) {
        String image = TestEnv.backend().getProfile(id).get("Image");
        // A missing "Image" value is mapped to "", so the waits below can test isEmpty without a
        // null check.
        return image == null ? "" : image;
    }

    @Test
    public void editsNameBirthdayGenderStatusGovernorateAndSaves() {
        String id = Synced.user(app, "7502220001", "Sara", "Karim");
        EditProfileActivity edit = openForm();
        assertEquals("Sara", edit.getFirstNameInput().getText().toString());

        edit.getFirstNameInput().setText("Sarah");
        edit.getLastNameInput().setText("Kareem");
        edit.getBirthdayView().performClick();
        // The date picker dialog is posted to the main looper, so it has to run before the dialog
        // can be fetched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 2 is March and the field reads "05/03/1991",
        // day first.
        picker.updateDate(1991, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("05/03/1991", edit.getBirthdayView().getText().toString());
        edit.getGenderSpinner().setSelection(2);
        // Spinner positions are not sent as they are: position 2 is saved as Gender "2" but as
        // IdMartialStatus "3".
        edit.getMaritalStatusSpinner().setSelection(2);
        // Iraq's governorates come from the sync; pick the second one
        IdNamePair governorate = (IdNamePair) edit.getGovernorateSpinner().getAdapter().getItem(2);
        edit.getGovernorateSpinner().setSelection(2);

        shadowOf(edit).clickMenuItem(R.id.action_save);
        // Saving runs in the background, and the form finishes only after the save succeeds.
        TestEnv.waitFor(edit::isFinishing, 10000);

        // RESULT_OK tells the caller the profile changed; the stored preference is checked too,
        // since the local copy must follow the server.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        Map<String, String> server = TestEnv.backend().getProfile(id);
        assertEquals("Sarah", server.get("FirstName"));
        assertEquals("Kareem", server.get("LastName"));
        assertEquals("05/03/1991", server.get("DateOfBirth"));
        assertEquals("2", server.get("Gender"));
        assertEquals("3", server.get("IdMartialStatus"));
        assertEquals(governorate.id, server.get("IdProvince"));
        assertEquals("Sarah", stored().getFirstName());
        assertEquals(governorate.id, stored().getIdProvince());
    }

    @Test
    public void tooShortNamesAndTooYoungBirthdayAreRefused() {
        String id = Synced.user(app, "7502220002", "Omar", "Said");
        EditProfileActivity edit = openForm();
        String birthday = edit.getBirthdayView().getText().toString();

        edit.getBirthdayView().performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        java.util.Calendar now = java.util.Calendar.getInstance();
        // A birthday five years back is refused, so the field keeps the date it had when the form
        // opened.
        picker.updateDate(now.get(java.util.Calendar.YEAR) - 5, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(birthday, edit.getBirthdayView().getText().toString());

        // Two saves are tried: one with an empty first name, one with a single-letter last name;
        // neither may reach the server.
        edit.getFirstNameInput().setText("");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        edit.getFirstNameInput().setText("Omar");
        edit.getLastNameInput().setText("S");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The form stays open, and the server still holds the names the user was created with.
        assertFalse(edit.isFinishing());
        assertEquals("Omar", TestEnv.backend().getProfile(id).get("FirstName"));
        assertEquals("Said", TestEnv.backend().getProfile(id).get("LastName"));
    }

    @Test
    public void photoFromGalleryIsCroppedAndUploadedThenCleared() throws Exception {
        String id = Synced.user(app, "7502220003", "Lina", "Aziz");
        File photo = Synced.photo("gallery.jpg", 300, Color.BLUE);
        EditProfileActivity edit = openForm();

        edit.getProfileCover().performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        // The chooser's Gallery option starts an ACTION_PICK, and the picked file's URI is
        // returned as the result data.
        chooser.findViewById(R.id.Gallery).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        crop(edit);

        TestEnv.waitFor(() -> !serverImage(id).isEmpty(), 10000);
        // The upload is done once the server has an image, and the locally stored profile must
        // then carry the same value.
        TestEnv.waitFor(() -> serverImage(id).equals(stored().getImage()), 10000);

        edit.getProfileCover().performClick();
        chooser = ShadowDialog.getLatestDialog();
        // Clearing the image must empty it on the server and set the stored value to "", not leave
        // it null.
        chooser.findViewById(R.id.clearImage).performClick();
        TestEnv.waitFor(() -> serverImage(id).isEmpty() && "".equals(stored().getImage()), 10000);
    }

    @Test
    public void photoFromTheCameraGoesThroughTheAppsOwnStorage() throws Exception {
        String id = Synced.user(app, "7502220004", "Nour", "Hadi");
        File photo = Synced.photo("camera.jpg", 240, Color.RED);
        EditProfileActivity edit = openForm();

        edit.getProfileCover().performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.Camera).performClick();
        Intent capture = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the camera writes where it is told
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(output); FileInputStream in = new FileInputStream(photo)) {
            in.transferTo(out);
        }
        // The result carries no data because the image is already at the output URI the form
        // chose.
        shadowOf(edit).receiveResult(capture, Activity.RESULT_OK, null);
        crop(edit);

        TestEnv.waitFor(() -> !serverImage(id).isEmpty() && serverImage(id).equals(stored().getImage()), 10000);
    }

    @Test
    public void importFromLinkedInFillsTheFormUploadsThePhotoAndSavesTheLinkedInId() throws Exception {
        String id = Synced.user(app, "7502220005", "Rami", "Yousef");
        File photo = Synced.photo("linkedin.jpg", 200, Color.GREEN);
        EditProfileActivity edit = openForm();

        edit.getLinkedInButton().performClick();
        Intent signIn = shadowOf(edit).getNextStartedActivityForResult().intent;
        // The sign-in screen is built from the intent the form started, and its fields are found
        // by the tags named after its extras.
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, signIn).setup().get();
        android.view.View root = screen.getWindow().getDecorView();
        ((EditText) root.findViewWithTag(SignInActivity.EXTRA_ID)).setText("li-778");
        ((EditText) root.findViewWithTag(SignInActivity.EXTRA_NAME)).setText("Rami Yusuf");
        ((EditText) root.findViewWithTag(SignInActivity.EXTRA_PICTURE)).setText(photo.getAbsolutePath());
        ((Button) root.findViewWithTag("ok")).performClick();
        // The sign-in result goes back to the form; idling the main looper lets the form apply it
        // to its fields.
        shadowOf(edit).receiveResult(signIn, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // From the name "Rami Yusuf" the last-name field gets "Yusuf", and the picture path is
        // uploaded before any save.
        assertEquals("Yusuf", edit.getLastNameInput().getText().toString());
        TestEnv.waitFor(() -> !serverImage(id).isEmpty(), 10000);

        shadowOf(edit).clickMenuItem(R.id.action_save);
        TestEnv.waitFor(edit::isFinishing, 10000);
        // The LinkedIn id reaches the server only with the save, together with the imported last
        // name.
        assertEquals("li-778", TestEnv.backend().getProfile(id).get("LinkedInId"));
        assertEquals("Yusuf", TestEnv.backend().getProfile(id).get("LastName"));
    }

    /** Types an account on the sign-in screen the stand-in opened, and returns its result to the form. */
    private void signIn(EditProfileActivity edit, String id, String name, String picture) {
        Intent signIn = shadowOf(edit).getNextStartedActivityForResult().intent;
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, signIn).setup().get();
        android.view.View root = screen.getWindow().getDecorView();
        ((EditText) root.findViewWithTag(SignInActivity.EXTRA_ID)).setText(id);
        ((EditText) root.findViewWithTag(SignInActivity.EXTRA_NAME)).setText(name);
        ((EditText) root.findViewWithTag(SignInActivity.EXTRA_PICTURE)).setText(picture);
        ((Button) root.findViewWithTag("ok")).performClick();
        shadowOf(edit).receiveResult(signIn, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void importFromFacebookAndGooglePlusFillsTheFormAndSavesTheirIds() throws Exception {
        String id = Synced.user(app, "7502220006", "Adam", "Faris");
        File photo = Synced.photo("facebook.jpg", 180, Color.MAGENTA);
        EditProfileActivity edit = openForm();

        edit.getFacebookButton().performClick();
        signIn(edit, "fb-4411", "Adam Farris", photo.getAbsolutePath());
        // Both the last name and the form's facebookId must be set before the next import starts.
        TestEnv.waitFor(() -> "Farris".equals(edit.getLastNameInput().getText().toString()) && edit.facebookId.equals("fb-4411"), 10000);
        TestEnv.waitFor(() -> !serverImage(id).isEmpty(), 10000);

        edit.getGooglePlusButton().performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // An empty picture path is given for Google+, so this import changes only the name and id.
        signIn(edit, "g-9002", "Adam Fares", "");
        // The later import overwrites the last name, so "Farris" becomes "Fares".
        TestEnv.waitFor(() -> "Fares".equals(edit.getLastNameInput().getText().toString()), 10000);

        shadowOf(edit).clickMenuItem(R.id.action_save);
        TestEnv.waitFor(edit::isFinishing, 10000);
        Map<String, String> server = TestEnv.backend().getProfile(id);
        // Both account ids are saved together, and the last name is the one from the second
        // import.
        assertEquals("fb-4411", server.get("FacebookId"));
        assertEquals("g-9002", server.get("GoogleId"));
        assertEquals("Fares", server.get("LastName"));
    }
}
