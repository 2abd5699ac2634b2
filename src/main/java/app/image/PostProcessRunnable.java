/*
 * Runnable that, when run, logs the task's uri and tells the LoadTask's imageLoader to display. Of
 * the values given to the constructor, run reads only the LoadTask.
 */
package app.image;

import android.graphics.Bitmap;
import android.os.Handler;

import logging.ImageLogger;

final class PostProcessRunnable implements Runnable {

  private final Bitmap bitmap;
  private final LoadTask config;
  private final Handler handler;

  private final ImageLoaderEngine engine;

  public PostProcessRunnable(ImageLoaderEngine engine, Bitmap bitmap, LoadTask config, Handler handler) {
    this.engine = engine;
    this.bitmap = bitmap;
    this.config = config;
    this.handler = handler;
  }

  @Override
  public void run() {
    ImageLogger.logInfo("PostProcess image before displaying [%s]", config.uri);
    config.imageLoader.display();
  }

}
