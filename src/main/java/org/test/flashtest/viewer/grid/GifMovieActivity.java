/*
 * Shows a GIF file as an animation in a GifMovieView. The path comes from the launching intent's
 * extra_imgpath or, after recreation, from the saved current_imgpath. The activity closes itself
 * when that path is empty or does not name an existing regular file.
 */
package org.test.flashtest.viewer.grid;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;

import org.dalvero.zipperplus.R;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.viewer.anigif.GifMovieView;

/**
 * Activity to play gif image file.
 * 
 */
public class GifMovieActivity extends MyActivity {

  private String imagePath = "";
  private GifMovieView preview;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.grid_gif_movie_activity);

    Intent intent = getIntent();
    if (intent.hasExtra("extra_imgpath")) {
      imagePath = intent.getStringExtra("extra_imgpath");
    }

    // When both are present, the saved value replaces the intent extra.
    if (savedInstanceState != null && savedInstanceState.containsKey("current_imgpath")) {
      imagePath = savedInstanceState.getString("current_imgpath");
    }

    if (TextUtils.isEmpty(imagePath)) {
      finish();
      return;
    }

    preview = (GifMovieView) findViewById(R.id.image_preview);
    File file = new File(imagePath);
    if (file.exists() && file.isFile()) {
      preview.setMovie(file);
    } else {
      finish();
    }
  }
}
