package com.bumptech.glide.load;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.util.ByteBufferUtil;

/**
 * Runs the given image header parsers to read the orientation or the type of an image.
 */
public abstract class a_2 {

  /**
   * One attempt by one parser on one data source; it returns -1 when that parser finds no
   * orientation.
   */
  private interface OrientationReader {

    int getOrientationAndRewind(ImageHeaderParser parser) throws IOException;
  }

  /**
   * Returns the first orientation found by the parsers in the data of the given parcel file
   * descriptor, or -1 if none was found.
   *
   * @param parsers         A list of parsers to use to extract the orientation.
   * @param rewinder        The wrapper to use to reset the file position before obtaining the data.
   * @param byteArrayPool   A pool passed to the parsers and the buffered streams.
   */
  public static int getOrientation(
    List parsers,
    final ParcelFileDescriptorRewinder rewinder, final ArrayPool byteArrayPool)
    throws IOException {
    return getOrientationInternal(parsers, new OrientationReader() {

    @Override

      public int getOrientationAndRewind(ImageHeaderParser parser) throws IOException {
      RecyclableBufferedInputStream bufferedStream = null;
      try {
        // Each parser gets a new buffered stream over the rewound descriptor, because the previous
        // parser has consumed the old one.
        FileInputStream is =
          new FileInputStream(rewinder.rewindAndGet().getFileDescriptor());
        bufferedStream = new RecyclableBufferedInputStream(is, byteArrayPool);
        return parser.getOrientation(bufferedStream, byteArrayPool);
      } finally {
        if (bufferedStream != null) {
            bufferedStream.release();
          }
        // Rewinding again afterwards leaves the descriptor at the start for the next parser or for
        // the caller, even if the parser threw.
        rewinder.rewindAndGet();
      }
    }
    });
  }

  /**
   * Returns the first orientation found by the parsers in the given stream, or -1 if the stream
   * is null or none was found. The stream is reset after each parser.
   *
   * @param parsers       A list of parsers to use to extract the orientation.
   * @param is            The stream to use to read the orientation.
   * @param byteArrayPool A pool passed to the parsers and the buffered stream.
   */
  public static int getOrientation(
    List parsers,
    InputStream is,
    final ArrayPool byteArrayPool)
    throws IOException {
    // A null stream gives -1 without consulting any parser.
    if (is == null) {
      return -1;
    }

    final InputStream inputStream;
    // Streams without mark support are wrapped so the stream can be reset between parsers.
    if (is.markSupported()) {
      inputStream = is;
    } else {
      inputStream = new RecyclableBufferedInputStream(is, byteArrayPool);
    }

    // Mark the current position in the stream so we can reset it after reading an incorrect size or
    // reading some of the stream.
    inputStream.mark(5242880);
    // All parsers start from the same mark. The limit is 5242880 bytes (5 * 1024 * 1024), and
    // reading past it can make reset() fail.
    return getOrientationInternal(parsers, new OrientationReader() {
    @Override
      public int getOrientationAndRewind(ImageHeaderParser parser) throws IOException {
      try {
      return parser.getOrientation(inputStream, byteArrayPool);
      } finally {
      // Resetting in finally returns the stream to the mark even when a parser throws.
      inputStream.reset();
      }
    }
    });
  }

  /**
   * Returns the first orientation found by the parsers in the given buffer, or -1 if the buffer
   * is null or none was found.
   *
   * @param parsers       A list of parsers to use to extract the orientation.
   * @param buffer        The buffered data to use to read the orientation.
   * @param byteArrayPool A pool passed to the parsers.
   */
  public static int getOrientation(
    List parsers,
    final ByteBuffer buffer,
    final ArrayPool byteArrayPool)
    throws IOException {
    if (buffer == null) {
      return -1;
    }

    return getOrientationInternal(parsers, new OrientationReader() {
    @Override
      public int getOrientationAndRewind(ImageHeaderParser parser) throws IOException {
      try {
      return parser.getOrientation(buffer, byteArrayPool);
      } finally {
      // This runs in finally, so it happens after every parser whether that parser returns or
      // throws.
      ByteBufferUtil.rewind(buffer);
      }
    }
    });
  }

  /**
   * Parsers are tried in list order and the first result other than -1 wins. An empty list gives
   * -1, and an IOException from any parser ends the loop and propagates.
   */
  private static int getOrientationInternal(List parsers, OrientationReader reader)
    throws IOException {
    int orientation;
    for (int i = 0, size = parsers.size(); i < size; i++) {
    ImageHeaderParser imageHeaderParser = (ImageHeaderParser) parsers.get(i);
    orientation = reader.getOrientationAndRewind(imageHeaderParser);
    if (orientation != -1) {
        return orientation;
      }
    }

    return -1;
  }

  /**
   * Type counterpart of OrientationReader; it returns UNKNOWN when the parser cannot tell the type.
   */
  private interface TypeReader {

    ImageHeaderParser.ImageType getTypeAndRewind(ImageHeaderParser parser) throws IOException;
  }

  /**
   * Returns the first type found in the descriptor's data, or UNKNOWN. Each parser reads a new
   * buffered stream over the rewound descriptor, and the descriptor is rewound again afterwards.
   */
  public static ImageHeaderParser.ImageType getType(
    List parsers, final ParcelFileDescriptorRewinder rewinder,
    final ArrayPool byteArrayPool) throws IOException {
    return getTypeInternal(parsers, new TypeReader() {

      @Override

      public ImageHeaderParser.ImageType getTypeAndRewind(ImageHeaderParser parser) throws IOException {
        RecyclableBufferedInputStream bufferedStream = null;
        try {
          FileInputStream is = new FileInputStream(rewinder.rewindAndGet().getFileDescriptor());
          bufferedStream = new RecyclableBufferedInputStream(is, byteArrayPool);
          ImageHeaderParser.ImageType type = parser.getType(bufferedStream);
          return type;
        } finally {
          if (bufferedStream != null) {
            bufferedStream.release();
          }
          rewinder.rewindAndGet();
        }
      }
    });
  }

  /**
   * Returns the first {@link ImageHeaderParser.ImageType} found by the parsers in the given
   * stream. The stream is reset after each parser.
   *
   * @param parsers       A list of parsers to use to determine the type.
   * @param is            The stream to use to read the type.
   * @param byteArrayPool A pool passed to the buffered stream.
   * @return The parsed type or {@link ImageHeaderParser.ImageType#UNKNOWN} if no parser was able
   * to parse the image type.
   */
  public static ImageHeaderParser.ImageType getType(
    List parsers, InputStream is,
    final ArrayPool byteArrayPool)
    throws IOException {
    if (is == null) {
      return ImageHeaderParser.ImageType.UNKNOWN;
    }

    final InputStream inputStream;
    // Wrapping gives mark/reset support, so every parser reads from the same start.
    if (is.markSupported()) {
      inputStream = is;
    } else {
      inputStream = new RecyclableBufferedInputStream(is, byteArrayPool);
    }

    // Mark the current position in the stream so we can reset it after reading an incorrect size or
    // reading some of the stream.
    inputStream.mark(5242880);
    // All parsers start from the same mark, and reading more than 5242880 bytes can make reset()
    // fail.
    return getTypeInternal(parsers, new TypeReader() {
      @Override
      public ImageHeaderParser.ImageType getTypeAndRewind(ImageHeaderParser parser) throws IOException {
        try {
          return parser.getType(inputStream);
        } finally {
          inputStream.reset();
        }
      }
    });
  }

  /**
   * Returns the first {@link ImageHeaderParser.ImageType} found by the parsers in the given
   * buffered data.
   *
   * @param parsers A list of parsers to use to determine the type.
   * @param buffer  The buffered data to use to read the type.
   * @return The parsed type or {@link ImageHeaderParser.ImageType#UNKNOWN} if no parser was able
   * to parse the image type.
   */
  public static ImageHeaderParser.ImageType getType(
    List parsers, final ByteBuffer buffer) throws IOException {
    if (buffer == null) {
      return ImageHeaderParser.ImageType.UNKNOWN;
    }

    return getTypeInternal(parsers, new TypeReader() {
      @Override
      public ImageHeaderParser.ImageType getTypeAndRewind(ImageHeaderParser parser) throws IOException {
        try {
          return parser.getType(buffer);
        } finally {
          ByteBufferUtil.rewind(buffer);
        }
      }
    });
  }

  /**
   * Parsers are tried in list order and the first result other than UNKNOWN wins; an empty list
   * gives UNKNOWN.
   */
  private static ImageHeaderParser.ImageType getTypeInternal(List parsers, TypeReader reader)
    throws IOException {
    ImageHeaderParser.ImageType type;
    for (int i = 0, size = parsers.size(); i < size; i++) {
    ImageHeaderParser imageHeaderParser = (ImageHeaderParser) parsers.get(i);
    type = reader.getTypeAndRewind(imageHeaderParser);
    if (type != ImageHeaderParser.ImageType.UNKNOWN) {
        return type;
      }
    }

    return ImageHeaderParser.ImageType.UNKNOWN;
  }
}
