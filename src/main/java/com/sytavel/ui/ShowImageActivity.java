/*
 * Shows the picture at imagePath, scaled by PictureHelper to the screen's pixel size, and closes
 * itself whenever the picture cannot be shown.
 */
package com.sytavel.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.sytavel.R;
import com.sytavel.utils.PictureHelper;

public class ShowImageActivity extends BaseActivity {

    /**
     * Static and shared by every instance, so callers set it before starting this screen.
     */
    public static String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image);
    }

    /**
     * The bitmap is reloaded on every resume. A null bitmap or any exception finishes the screen.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            ImageView imageView = (ImageView) findViewById(R.id.imageView1);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            Bitmap image = PictureHelper.getScaledPicture(imagePath, metrics.widthPixels, metrics.heightPixels);

            if (image != null)
                imageView.setImageBitmap(image);
            else
                finish();
        } catch (Exception e) {
            finish();
        }
    }

    public void back(View view) {
        finish();
    }
}
