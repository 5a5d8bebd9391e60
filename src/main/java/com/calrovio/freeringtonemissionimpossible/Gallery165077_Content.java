/*
 * Looks up the photo's file name in a resource array by the index from the launching intent. It
 * opens that file from the gallery's asset folder and shows the decoded bitmap in the photo view.
 */
package com.calrovio.freeringtonemissionimpossible;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/** The gallery's detail screen: shows the photo at the index_position extra. */
public class Gallery165077_Content extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_detail);
        String[] photos = getResources().getStringArray(R.array.Gallery165077_photo_files);
        // A missing extra means index 0; an index outside the array leaves the view empty.
        int index = getIntent().getIntExtra("index_position", 0);
        if (index >= 0 && index < photos.length) {
            try {
                InputStream in = getAssets().open("Gallery165077/gallery_841288_731979_165077/" + photos[index]);
                try {
                    ((ImageView) findViewById(R.id.photo)).setImageBitmap(BitmapFactory.decodeStream(in));
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // A missing or unreadable asset is only logged, and the screen stays up without a
                // picture.
                e.printStackTrace();
            }
        }
    }
}
