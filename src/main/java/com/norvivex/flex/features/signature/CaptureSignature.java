package com.norvivex.flex.features.signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.norvivex.flex.R;
import com.norvivex.flex.app.main.view.BaseActivity;
import com.norvivex.flex.features.IFeature;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.managers.feature.FeatureManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;

/**
 * Lets the user sign with a finger, then hands the picture (a PNG shared through the app's file
 * provider) to the feature named by the extra "signature.extra.attacher_feature", together with the
 * signer's name, the hours spent and whether to resolve the object. Extras: attach_id (int),
 * enable_resolve (boolean: offer resolving), in_progress_from (Date: the hours are counted from it).
 */
public class CaptureSignature extends BaseActivity {

    public static final String EXTRA_ATTACHER_FEATURE = "signature.extra.attacher_feature";
    public static final String EXTRA_ENABLE_RESOLVE = "signature.extra.enable_resolve";
    public static final String EXTRA_ATTACH_ID = "signature.extra.attach_id";
    public static final String EXTRA_IN_PROGRESS_FROM = "signature.extra.in_progress_from";

    private Pad pad;
    private EditText name;
    private EditText hours;
    private CheckBox resolve;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FeatureManager fm = ServiceManagers.get(FeatureManager.class);
        if (fm == null || !Boolean.TRUE.equals(fm.isFeatureEnabled(SignatureFeature.class))) {
            finish();
            return;
        }
        setContentView(R.layout.activity_capture_signature);
        pad = new Pad(this);
        ((FrameLayout) findViewById(R.id.signature_pad)).addView(pad);
        name = findViewById(R.id.signature_name);
        hours = findViewById(R.id.signature_hours);
        resolve = findViewById(R.id.signature_resolve);
        resolve.setVisibility(getIntent().getBooleanExtra(EXTRA_ENABLE_RESOLVE, false) ? View.VISIBLE : View.GONE);
        Date from = (Date) getIntent().getSerializableExtra(EXTRA_IN_PROGRESS_FROM);
        if (from != null) {
            float spent = (System.currentTimeMillis() - from.getTime()) / 3600000f;
            hours.setText(String.format(Locale.US, "%.2f", Math.max(0f, spent)));
        }
        findViewById(R.id.signature_clear).setOnClickListener(v -> pad.clear());
        findViewById(R.id.signature_save).setOnClickListener(v -> save());
    }

    private void save() {
        if (pad.isEmpty()) {
            Toast.makeText(this, R.string.signature_empty, Toast.LENGTH_LONG).show();
            return;
        }
        @SuppressWarnings("unchecked")
        Class<? extends IFeature> attacherClass = (Class<? extends IFeature>) getIntent().getSerializableExtra(EXTRA_ATTACHER_FEATURE);
        FeatureManager fm = ServiceManagers.get(FeatureManager.class);
        IFeature attacher = attacherClass == null || fm == null ? null : fm.getFeature(attacherClass);
        if (!(attacher instanceof CanAttachSignature.SignatureAttacher)) {
            finish();
            return;
        }
        int id = getIntent().getIntExtra(EXTRA_ATTACH_ID, 0);
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "signature_" + id + "_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            pad.bitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Toast.makeText(this, R.string.t_file_not_valid, Toast.LENGTH_LONG).show();
            return;
        }
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
        float spent = 0f;
        try {
            spent = Float.parseFloat(hours.getText().toString().trim().replace(',', '.'));
        } catch (NumberFormatException ignored) {
        }
        ((CanAttachSignature.SignatureAttacher) attacher).attachSignature(id, uri,
                resolve.getVisibility() == View.VISIBLE && resolve.isChecked(), spent, name.getText().toString().trim(), false);
        finish();
    }

    /** The drawing area: black strokes on white, kept as paths. */
    static class Pad extends View {
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean empty = true;

        Pad(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6f);
            setBackgroundColor(Color.WHITE);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                path.moveTo(event.getX(), event.getY());
            } else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
                path.lineTo(event.getX(), event.getY());
                empty = false;
            }
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(path, paint);
        }

        boolean isEmpty() {
            return empty;
        }

        void clear() {
            path.reset();
            empty = true;
            invalidate();
        }

        Bitmap bitmap() {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
            draw(new Canvas(bitmap));
            return bitmap;
        }
    }
}
