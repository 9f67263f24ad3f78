/*
 * Shows a cover image that arrives as a Uri string and lets the user either return that Uri
 * unchanged or crop it with CropImage and return the cropped Uri. onCreate reads the extras into
 * imageUri and hasExternalUri, draws the image and wires the two buttons. The crop path comes back
 * through onActivityResult with request code 101. Both paths call setResult and then finish, so
 * the caller reads one "resultUri" string either way.
 */
package com.music.library.manager.musicaf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.theartofdev.edmodo.cropper.CropImage;

import java.io.IOException;
import java.io.InputStream;

/**
 * Editing screen for cover art. The image comes from the Uri in the "stringUri" extra and is
 * read through the content resolver when "hasExternalURI" is set.
 * <p>
 * The user can crop the image or select it as it is; the chosen Uri is returned as
 * "resultUri".
 * <p>
 * Leaving the screen any other way returns no result.
 */
public class EditImageActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private Context context;
    private Uri imageUri;
    private boolean hasExternalUri;
    private Button selectButton;
    private Button cropButton;
    private ImageView coverArtImageView;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 101 is the code the crop button passes to startActivityForResult; a cancelled crop falls
        // through and leaves this screen open with the original image.
        if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                Uri coverArtUri = result.getUri();
                String uriPath = coverArtUri.toString();

                // The Uri is sent as a string, as the select button does, so the caller parses
                // "resultUri" the same way for both paths.
                setResult(RESULT_OK,
                        new Intent()
                                .putExtra("resultUri", uriPath));
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes without calling setResult, so the caller gets RESULT_CANCELED.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_image);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        context = this;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("stringUri")) {
                String fileUriString = extras.getString("stringUri");
                if (!TextUtils.isEmpty(fileUriString)) {
                    // An empty or absent string leaves imageUri null.
                    imageUri = Uri.parse(fileUriString);
                }
            }

            if (extras.containsKey("hasExternalURI")) {
                hasExternalUri = extras.getBoolean("hasExternalURI");
            }
        }

        coverArtImageView = findViewById(R.id.coverArtImageView);
        cropButton = findViewById(R.id.cropButton);
        selectButton = findViewById(R.id.selectButton);

        // With the flag set, the bitmap is decoded from a content resolver stream that
        // try-with-resources closes. A failed open is only logged and the view stays empty.
        // Otherwise the ImageView loads the Uri itself.
        if (hasExternalUri) {
            try (InputStream is = getContentResolver().openInputStream(imageUri)) {
                if (is != null) {
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    coverArtImageView.setImageBitmap(bitmap);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            coverArtImageView.setImageURI(imageUri);
        }

        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent cropIntent = CropImage
                        .activity(imageUri)
                        .getIntent(context);

                // Uses the same code 101 that onActivityResult checks.
                startActivityForResult(cropIntent, 101);
            }
        });

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK,
                        new Intent().putExtra("resultUri", imageUri.toString()));
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up arrow behaves like back. True is returned for every item, so no item
                // reaches the default handling.
                onBackPressed();
        }
        return true;
    }
}
