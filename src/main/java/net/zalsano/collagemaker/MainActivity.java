package net.zalsano.collagemaker;

import android.content.ClipData;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The start: the user picks 2 to 9 photos, and CollageActivity opens with their uris.
 */
public class MainActivity extends AppCompatActivity {

    private static final int PICK_PHOTOS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.pick_photos_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(pick, PICK_PHOTOS);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_PHOTOS || resultCode != RESULT_OK || data == null) {
            return;
        }
        ArrayList<String> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(String.valueOf(clip.getItemAt(i).getUri()));
            }
        } else if (data.getData() != null) {
            uris.add(String.valueOf(data.getData()));
        }
        if (uris.size() < 2 || uris.size() > 9) {
            Toast.makeText(this, R.string.pick_2_to_9, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent collage = new Intent(this, CollageActivity.class);
        collage.putStringArrayListExtra("uris_list", uris);
        startActivity(collage);
    }
}
