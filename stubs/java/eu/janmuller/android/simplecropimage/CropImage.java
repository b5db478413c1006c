// Stand-in for simplecropimage's CropImage (eu.janmuller.android.simplecropimage, not served here):
// a plain screen that shows the image file of extra "image-path" with a crop frame of the
// "aspectX":"aspectY" ratio (the largest that fits, centred; drag to move it). Save crops the file
// in place (JPEG) and returns RESULT_OK with "image-path"; Cancel returns RESULT_CANCELED.
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImage extends Activity {
    public static final String IMAGE_PATH = "image-path";
    /**
     * The scale extra is never read in this stub, while the library reads it from the intent. The
     * saved crop keeps the pixel size of the decoded bitmap. That bitmap may be downsampled: a
     * 5000-pixel side decodes at sample size 4 to 1250 pixels.
     */
    public static final String SCALE = "scale";
    public static final String ASPECT_X = "aspectX";
    public static final String ASPECT_Y = "aspectY";
    private static final String TAG = "CropImage";
    private static final int MAX_SIDE = 2048;

    private String imagePath;
    private Bitmap bitmap;
    private CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        imagePath = extras != null ? extras.getString(IMAGE_PATH) : null;
        int aspectX = extras != null ? extras.getInt(ASPECT_X, 0) : 0;
        int aspectY = extras != null ? extras.getInt(ASPECT_Y, 0) : 0;
        bitmap = imagePath != null ? decode(imagePath) : null;
        if (bitmap == null) {
            Log.e(TAG, "cannot read image " + imagePath);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        cropView = new CropView(this, bitmap, aspectX, aspectY);
        layout.addView(cropView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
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
        Button save = new Button(this);
        save.setText("Save");
        save.setTag("save");
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        buttons.addView(cancel);
        buttons.addView(save);
        layout.addView(buttons);
        setContentView(layout);
    }

    private void save() {
        Rect crop = cropView.cropRect();
        Bitmap cropped = Bitmap.createBitmap(bitmap, crop.left, crop.top, crop.width(), crop.height());
        OutputStream out = null;
        try {
            out = new FileOutputStream(imagePath);
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "cannot save " + imagePath, e);
            setResult(RESULT_CANCELED);
            finish();
            return;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, imagePath));
        finish();
    }

    private static Bitmap decode(String path) {
        byte[] bytes;
        try {
            InputStream in = new FileInputStream(path);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                bytes = out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /** Shows the bitmap fitted in the view with the crop frame; dragging moves the frame. */
    private static class CropView extends View {
        private final Bitmap bitmap;
        /** The crop frame in bitmap pixels. */
        private final RectF crop;
        private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint shadePaint = new Paint();
        private float lastX;
        private float lastY;

        CropView(Context context, Bitmap bitmap, int aspectX, int aspectY) {
            super(context);
            this.bitmap = bitmap;
            float w = bitmap.getWidth();
            float h = bitmap.getHeight();
            if (aspectX > 0 && aspectY > 0) {
                float ratio = (float) aspectX / aspectY;
                if (w / h > ratio) {
                    w = h * ratio;
                } else {
                    h = w / ratio;
                }
            }
            float left = (bitmap.getWidth() - w) / 2;
            float top = (bitmap.getHeight() - h) / 2;
            crop = new RectF(left, top, left + w, top + h);
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setColor(0xffffffff);
            framePaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
            shadePaint.setColor(0x88000000);
        }

        Rect cropRect() {
            Rect r = new Rect(Math.round(crop.left), Math.round(crop.top), Math.round(crop.right), Math.round(crop.bottom));
            r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            if (r.width() < 1 || r.height() < 1) {
                r.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            }
            return r;
        }

        private float scale() {
            return Math.min((float) Math.max(getWidth(), 1) / bitmap.getWidth(), (float) Math.max(getHeight(), 1) / bitmap.getHeight());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float s = scale();
            float dx = (getWidth() - bitmap.getWidth() * s) / 2;
            float dy = (getHeight() - bitmap.getHeight() * s) / 2;
            RectF image = new RectF(dx, dy, dx + bitmap.getWidth() * s, dy + bitmap.getHeight() * s);
            canvas.drawBitmap(bitmap, null, image, null);
            RectF frame = new RectF(dx + crop.left * s, dy + crop.top * s, dx + crop.right * s, dy + crop.bottom * s);
            canvas.drawRect(image.left, image.top, image.right, frame.top, shadePaint);
            canvas.drawRect(image.left, frame.bottom, image.right, image.bottom, shadePaint);
            canvas.drawRect(image.left, frame.top, frame.left, frame.bottom, shadePaint);
            canvas.drawRect(frame.right, frame.top, image.right, frame.bottom, shadePaint);
            canvas.drawRect(frame, framePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float s = scale();
                    float moveX = (event.getX() - lastX) / s;
                    float moveY = (event.getY() - lastY) / s;
                    moveX = Math.max(-crop.left, Math.min(bitmap.getWidth() - crop.right, moveX));
                    moveY = Math.max(-crop.top, Math.min(bitmap.getHeight() - crop.bottom, moveY));
                    crop.offset(moveX, moveY);
                    lastX = event.getX();
                    lastY = event.getY();
                    invalidate();
                    return true;
                default:
                    return true;
            }
        }
    }
}
