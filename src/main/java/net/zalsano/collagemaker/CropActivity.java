package net.zalsano.collagemaker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the picture named by the image_uri extra; the user drags the crop window, and the menu's
 * crop writes that region to a file and returns its Uri in the result extra. Back cancels.
 */
public class CropActivity extends AppCompatActivity {

    private CropImageView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        cropView = (CropImageView) findViewById(R.id.crop_view);
        int size = getResources().getDisplayMetrics().widthPixels;
        try {
            Uri uri = Uri.parse(getIntent().getStringExtra("image_uri"));
            cropView.setImageBitmap(Util.decodeSampledBitmapFromResource(this, uri, size, size));
            cropView.rotateImage(Util.getCameraPhotoOrientation(this, uri.toString()));
        } catch (IOException | NullPointerException e) {
            Toast.makeText(this, R.string.cant_get_image, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_crop, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.crop_done_btn) {
            return super.onOptionsItemSelected(item);
        }
        File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            cropView.getCroppedImage().compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Toast.makeText(this, R.string.cant_get_image, Toast.LENGTH_LONG).show();
            return true;
        }
        setResult(RESULT_OK, new Intent().putExtra("result", Uri.fromFile(file)));
        finish();
        return true;
    }
}
