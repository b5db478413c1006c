// Stand-in for the Google Play services place picker screen (not served here): a plain screen
// where the user types latitude, longitude, name and address, or cancels. PlacePicker.getPlace
// reads the result.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A typed form stands in for the real picker's map and its list of nearby places.
 */
public class PlacePickerActivity extends Activity {
    private EditText latitudeInput;
    private EditText longitudeInput;
    private EditText nameInput;
    private EditText addressInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Pick a place");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        int number = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
        latitudeInput = addInput(layout, PlacePicker.EXTRA_LATITUDE, "Latitude", number);
        longitudeInput = addInput(layout, PlacePicker.EXTRA_LONGITUDE, "Longitude", number);
        nameInput = addInput(layout, PlacePicker.EXTRA_NAME, "Name", InputType.TYPE_CLASS_TEXT);
        addressInput = addInput(layout, PlacePicker.EXTRA_ADDRESS, "Address", InputType.TYPE_CLASS_TEXT);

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
                // Unparsable or out-of-range coordinates keep the screen open with an error on
                // that field, a case the real map picker does not have.
                Double latitude = parse(latitudeInput, -90, 90);
                Double longitude = parse(longitudeInput, -180, 180);
                if (latitude == null || longitude == null) {
                    return;
                }
                Intent data = new Intent()
                        .putExtra(PlacePicker.EXTRA_LATITUDE, latitude.doubleValue())
                        .putExtra(PlacePicker.EXTRA_LONGITUDE, longitude.doubleValue())
                        .putExtra(PlacePicker.EXTRA_NAME, nameInput.getText().toString().trim())
                        .putExtra(PlacePicker.EXTRA_ADDRESS, addressInput.getText().toString().trim());
                setResult(RESULT_OK, data);
                finish();
            }
        });
        buttons.addView(cancel);
        buttons.addView(ok);
        layout.addView(buttons);
        setContentView(layout);
    }

    private Double parse(EditText input, double min, double max) {
        try {
            double value = Double.parseDouble(input.getText().toString().trim());
            if (value >= min && value <= max) {
                return value;
            }
        } catch (NumberFormatException ignored) {
        }
        input.setError("A number from " + (int) min + " to " + (int) max);
        return null;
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
