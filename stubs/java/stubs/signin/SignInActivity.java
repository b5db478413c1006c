// Plain sign-in screen shared by the stand-ins for the Facebook SDK, the LinkedIn SDK and Google+
// sign-in (none is served here). The user types the account (id, name, e-mail, picture path or
// URI) or cancels; the account is kept per service, and the SDK stand-ins answer their callbacks
// and profile requests from it.
package stubs.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for a provider's sign-in screen. Whatever the user types becomes the account for the
 * service named in the intent, with no password and no check against any server. The real
 * Facebook, LinkedIn and Google sign-in flows authenticate with their own servers. The account
 * lives only in this process's static map.
 */
public class SignInActivity extends Activity {
    public static final String EXTRA_SERVICE = "service";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_PICTURE = "picture";

    private static final Map<String, Account> accounts = new HashMap<>();

    /** One signed-in account of a service, as typed on this screen. */
    public static class Account {
        public final String id;
        public final String name;
        public final String email;
        public final String picture;

        public Account(String id, String name, String email, String picture) {
            this.id = id;
            this.name = name;
            this.email = email;
            this.picture = picture;
        }

        public String firstName() {
            String[] parts = name.trim().split(" ", 2);
            return parts[0];
        }

        public String lastName() {
            String[] parts = name.trim().split(" ", 2);
            return parts.length > 1 ? parts[1] : "";
        }

        /** The picture as a URI string: a typed file path becomes a file URI, "" stays "". */
        public String pictureUri() {
            if (picture.startsWith("/")) {
                return Uri.fromFile(new File(picture)).toString();
            }
            return picture;
        }
    }

    public static Intent intent(Context context, String service) {
        return new Intent(context, SignInActivity.class).putExtra(EXTRA_SERVICE, service);
    }

    public static synchronized Account account(String service) {
        return accounts.get(service);
    }

    public static synchronized void signOut(String service) {
        accounts.remove(service);
    }

    private static synchronized void signIn(String service, Account account) {
        accounts.put(service, account);
    }

    private EditText idInput;
    private EditText nameInput;
    private EditText emailInput;
    private EditText pictureInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String service = getIntent().getStringExtra(EXTRA_SERVICE);
        setTitle("Sign in: " + service);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("Sign in to " + service);
        layout.addView(title);
        idInput = addInput(layout, EXTRA_ID, "Account id", InputType.TYPE_CLASS_TEXT);
        nameInput = addInput(layout, EXTRA_NAME, "Name", InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_CLASS_TEXT);
        emailInput = addInput(layout, EXTRA_EMAIL, "E-mail", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        pictureInput = addInput(layout, EXTRA_PICTURE, "Picture (file path or URI)", InputType.TYPE_CLASS_TEXT);

        LinearLayout buttons = new LinearLayout(this);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setTag("cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setTag("ok");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String id = idInput.getText().toString().trim();
                // Only an empty id is refused. Name, e-mail and picture may stay empty, and none
                // of them is checked for form.
                if (id.isEmpty()) {
                    idInput.setError("Required");
                    return;
                }
                Account account = new Account(id, nameInput.getText().toString().trim(),
                        emailInput.getText().toString().trim(), pictureInput.getText().toString().trim());
                signIn(service, account);
                Intent data = new Intent()
                        .putExtra(EXTRA_SERVICE, service)
                        .putExtra(EXTRA_ID, account.id)
                        .putExtra(EXTRA_NAME, account.name)
                        .putExtra(EXTRA_EMAIL, account.email)
                        .putExtra(EXTRA_PICTURE, account.picture);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        buttons.addView(cancel);
        buttons.addView(ok);
        layout.addView(buttons);
        setContentView(layout);
    }

    private EditText addInput(LinearLayout layout, String tag, String hint, int inputType) {
        EditText input = new EditText(this);
        input.setTag(tag);
        input.setHint(hint);
        input.setInputType(inputType);
        input.setSingleLine(true);
        layout.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return input;
    }
}
