package gifdecoder;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.util.Vector;

import org.test.flashtest.util.AppLog;

public class GifDecoder {
  /**
   * File read status: No errors.
   */
  public static final int STATUS_OK = 0;

  /**
   * File read status: Error decoding file (may be partially decoded)
   */
  public static final int STATUS_FORMAT_ERROR = 1;

  /**
   * File read status: Unable to open source.
   */
  public static final int STATUS_OPEN_ERROR = 2;

  protected InputStream input;
  protected int status;

  public int width;   // full image width
  public int height;  // full image height
  protected boolean hasGlobalTable; // global color table used
  protected int globalTableSize;  // size of global color table
  protected int[] globalColorTable; // global color table
  protected int[] localColorTable;  // local color table
  protected int[] activeColorTable; // active color table
  protected int backgroundIndex; // background color index
  protected int backgroundColor; // background color
  protected int previousBackgroundColor; // previous background color
  protected int pixelAspect;    // pixel aspect ratio
  protected boolean hasLocalTable; // local color table flag
  protected boolean interlaced; // interlace flag
  protected int localTableSize; // size of local color table
  protected int frameLeft;      // current frame left edge
  protected int frameTop;       // current frame top edge
  protected int frameWidth;     // current frame width
  protected int frameHeight;    // current frame height

  protected int lastLeft;          // previous frame left edge
  protected int lastTop;           // previous frame top edge
  protected int lastWidth;         // previous frame width
  protected int lastHeight;        // previous frame height
  protected Bitmap previousFrame; // previously rendered frame
  protected Bitmap currentFrame;  // current frame

  protected int loopCount = 1;       // loop count
  protected byte[] blockBuffer = new byte[256];  // current GIF data block
  protected int blockSize = 0;      // block size

  // last graphic control extension info
  protected int disposalMethod = 0; // disposal method
  protected int lastDisposal = 0;   // previous disposal method
  protected boolean hasTransparency = false; // use transparent color
  protected int transparentIndex;        // transparent color index
  protected int delay = 0;                   // delay in ms

  protected int frameCount;   // frame count
  public int frameCounter = 0;
  protected Vector frames;
  public int sampleSize = 0;

  public boolean moreFrames = true;

  protected short[] prefixes;
  protected byte[] suffixes;
  protected byte[] pixelStack;
  protected byte[] indexPixels;

  private static class GifFrame {
    public GifFrame(Bitmap im, int del) {
      image = im;
      delay = del;
    }

    public Bitmap image;
    public int delay;
  }

  /**
   * Clears the internal frame list.
   */
  public void clearFrames() {
    if (frames != null)
      frames.clear();
    frameCount = 0;
  }

  /**
   * Decodes LZW image data into the pixel index array.
   */
  protected void decodeImage() {
    int dataSize, codeCounter, firstCode, oldCode, clearCode, endCode;
    int availableCode, code, inCode, codeSize, codeMask, bitCounter;
    int datum, byteCounter, bi, pixelPos, j;

    short prefix[];
    byte suffix[], pixelStack[], indexPixels[];

    int totalPixels = frameWidth * frameHeight;

    indexPixels = this.indexPixels;
    if (indexPixels == null || indexPixels.length < totalPixels) {
      indexPixels = new byte[totalPixels];
      this.indexPixels = indexPixels;
    }

    prefix = this.prefixes;
    if (prefix == null) {
      prefix = new short[4096];
      this.prefixes = prefix;
    }

    suffix = this.suffixes;
    if (suffix == null) {
      suffix = new byte[4096];
      this.suffixes = suffix;
    }

    pixelStack = this.pixelStack;
    if (pixelStack == null) {
      pixelStack = new byte[4096 + 1];
      this.pixelStack = pixelStack;
    }

    dataSize = readByte();
    if (dataSize < 0 || dataSize > 11) {
      status = STATUS_FORMAT_ERROR;
      return;
    }
    clearCode = (1 << dataSize);
    endCode = clearCode + 1;
    availableCode = clearCode + 2;
    oldCode = -1;
    codeSize = dataSize + 1;
    codeMask = (1 << codeSize) - 1;
    for (codeCounter = 0; codeCounter < clearCode; codeCounter++) {
      prefix[codeCounter] = 0;
      suffix[codeCounter] = (byte) codeCounter;
    }

    datum = bitCounter = byteCounter = bi = pixelPos = firstCode = 0;

    //  Decode GIF pixel stream; pixelPos is the top of the pixel stack
    //
    for (j = 0; j < totalPixels; ) {

      if (pixelPos == 0) {

        //  Need more bytes from input stream

        if (bitCounter < codeSize) {
          if (byteCounter == 0) {
            byteCounter = readBlock();
            if (byteCounter <= 0)
              break;
            bi = 0;
          }
          datum += ((int) blockBuffer[bi] & 0xff) << bitCounter;
          bitCounter += 8;
          bi++;
          byteCounter--;
          continue;
        }

        code = datum & codeMask;
        datum >>= codeSize;
        bitCounter -= codeSize;

        if (code > availableCode || code == endCode)
          break;

        if (code == clearCode) {
          codeSize = dataSize + 1;
          codeMask = (1 << codeSize) - 1;
          availableCode = clearCode + 2;
          oldCode = -1;
          continue;
        }
        if (oldCode == -1) {
          pixelStack[pixelPos] = suffix[code];
          oldCode = code;
          firstCode = code;
          pixelPos++;
          continue;
        }

        inCode = code;

        if (code == availableCode) {
          pixelStack[pixelPos] = (byte) firstCode;
          code = oldCode;
          pixelPos++;
        }

        while (code > clearCode) {
          pixelStack[pixelPos] = suffix[code];
          code = prefix[code];
          pixelPos++;
        }

        firstCode = (int) suffix[code] & 0xff;
        if (availableCode >= 4096)
          break;
        pixelStack[pixelPos] = (byte) firstCode;
        pixelPos++;
        prefix[availableCode] = (short) oldCode;
        suffix[availableCode] = (byte) firstCode;

        availableCode++;

        if ((availableCode & codeMask) == 0 && availableCode < 4096) {
          codeSize++;
          codeMask += availableCode;
        }
        oldCode = inCode;
      }

      pixelPos--;
      indexPixels[j] = pixelStack[pixelPos];
      j++;

    }
    for (; j < totalPixels; j++)
      indexPixels[j] = (byte) 0;

  }

  /**
   * Returns true if an error was encountered during reading/decoding
   */
  protected boolean hasError() {
    return status != STATUS_OK;
  }

  /**
   * Gets display duration for specified frame.
   *
   * @param n int index of frame
   * @return delay in milliseconds
   */
  public int getDelay(int n) {
    delay = -1;
    if ((n >= 0) && (n < frameCount)) {
      GifFrame f = (GifFrame) frames.elementAt(n);
      delay = f.delay;
    }
    return delay;
  }

  /**
   * Gets the image of the specified frame.
   *
   * @param n int index of frame
   * @return frame image, or null if no frames were read
   */
  public Bitmap getFrame(int n) {
    if (frameCount <= 0)
      return null;
    int n1 = n % frameCount;
    GifFrame frame = (GifFrame) frames.elementAt(n1);
    return frame.image;
  }

  /**
   * Gets the number of frames read from file.
   *
   * @return frame count
   */
  public int getFrameCount() {
    return frameCount;
  }

  /**
   * Resets the local decoder state.
   */
  protected void resetState() {
    status = STATUS_OK;
    frameCount = 0;
    frames = new Vector<GifFrame>();
    globalColorTable = null;
    localColorTable = null;

    moreFrames = true;
  }

  /**
   * Reads the next 8-bit value from the input stream.
   */
  protected int readByte() {
    int curByte = 0;

    try {
      curByte = input.read();
    } catch (Exception e) {
      status = STATUS_FORMAT_ERROR;
    }

    return curByte;
  }

  /**
   * Reads GIF file from stream
   */
  public int readStream(InputStream is) {
    resetState();

    if (is != null) {
      input = is;
      readHeader();
      if (!hasError()) {
        readContents();
        if (frameCount < 0) {
          status = STATUS_FORMAT_ERROR;
        }
      }
    } else {
      status = STATUS_OPEN_ERROR;
    }

    try {
      is.close();
    } catch (Exception e) {
    }

    return status;
  }

  /**
   * Decodes a single frame
   */
  protected void readFrame() {

    int pal;

    frameLeft = readShort(); // (sub)image position & size
    frameTop = readShort();
    frameWidth = readShort();
    frameHeight = readShort();

    if (frameLeft < 0 || frameTop < 0 || frameWidth < 0 || frameHeight < 0
        || (long) frameWidth * frameHeight > Integer.MAX_VALUE) {
      status = STATUS_FORMAT_ERROR;
      return;
    }

    int packed = readByte();
    hasLocalTable = (packed & 0x80) != 0; //  1 - local color table flag
    interlaced = (packed & 0x40) != 0; //  2 - interlace flag
    localTableSize = 2 << (packed & 7); // local color table size
    if (hasLocalTable) { // read table
      activeColorTable = localColorTable = readColorTable(localTableSize);
    } else {
      activeColorTable = globalColorTable; // use global table
      if (backgroundIndex == transparentIndex) {
        backgroundColor = 0;
      }
    }
    pal = 0;
    if (hasTransparency && activeColorTable != null && transparentIndex >= 0) {
      pal = activeColorTable[transparentIndex];
      activeColorTable[transparentIndex] = 0;
    }

    if (activeColorTable == null) {
      status = STATUS_FORMAT_ERROR;
    }

    if (hasError()) {
      return;
    }

    decodeImage();
    skipBlocks();

    if (hasError()) {
      return;
    }

    frameCount++;

    setPixels(); // transfer pixel data to image
    frames.addElement(new GifFrame(currentFrame, delay)); // add image to frame list

    if (hasTransparency && transparentIndex >= 0) {
      activeColorTable[transparentIndex] = pal;
    }

    resetFrameState();
  }

  /**
   * Reads next variable length block from input.
   *
   * @return number of bytes stored in "buffer"
   */
  protected int readBlock() {
    int len, n;
    blockSize = readByte();
    n = 0;
    if (blockSize > 0) {
      try {
        while (n < blockSize) {
          len = input.read(blockBuffer, n, blockSize - n);
          if (len == -1)
            break;
          n += len;
        }
      } catch (Exception e) {
        AppLog.logThrowable(e);
      }

      if (n < blockSize) {
        status = STATUS_FORMAT_ERROR;
      }
    }
    return n;
  }

  /**
   * Reads color table as 256 RGB integer values
   *
   * @param ncolors int number of colors to read
   * @return int array containing 256 colors (packed ARGB with full alpha)
   */
  protected int[] readColorTable(int ncolors) {
    int nbytes = 3 * ncolors;
    int[] tab = null;
    byte[] c = new byte[nbytes];
    int n = 0;
    try {
      while (n < nbytes) {
        int len = input.read(c, n, nbytes - n);
        if (len == -1)
          break;
        n += len;
      }
    } catch (Exception e) {
      AppLog.logThrowable(e);
    }

    if (n < nbytes) {
      status = STATUS_FORMAT_ERROR;
    } else {
      tab = new int[256]; // max size to avoid bounds checks
      int i = 0;
      int j = 0;
      while (i < ncolors) {
        int r = ((int) c[j++]) & 0xff;
        int g = ((int) c[j++]) & 0xff;
        int b = ((int) c[j++]) & 0xff;
        tab[i++] = 0xff000000 | (r << 16) | (g << 8) | b;
      }
    }
    return tab;
  }

  /**
   * Main file parser. Reads GIF content blocks.
   */
  protected void readContents() {
    // read GIF file content blocks
    boolean done = false;
    while (!(done || hasError() || (moreFrames == false))) {
      int code = readByte();
      switch (code) {

      case 0x2C: // image separator
        readFrame();
        break;

      case 0x21: // extension
        code = readByte();
        switch (code) {
        case 0xf9: // graphics control extension
          readGraphicControl();
          break;

        case 0xff: // application extension
          readBlock();
          String app = "";
          for (int i = 0; i < 11; i++) {
            app += (char) blockBuffer[i];
          }
          if (app.equals("NETSCAPE2.0")) {
            readNetscapeExtension();
          } else
            skipBlocks(); // don't care
          break;

        case 0xfe:// comment extension
          skipBlocks();
          break;

        case 0x01:// plain text extension
          skipBlocks();
          break;

        default: // uninteresting extension
          skipBlocks();
        }
        break;

      case 0x3b: // terminator
        done = true;
        break;

      default:
        status = STATUS_FORMAT_ERROR;
      }
    }
  }

  /**
   * Reads Graphics Control Extension values
   */
  protected void readGraphicControl() {
    readByte(); // block size
    int packed = readByte(); // packed fields
    disposalMethod = (packed & 0x1c) >> 2; // disposal method
    if (disposalMethod == 0) {
      disposalMethod = 1; // elect to keep old image if discretionary
    }
    hasTransparency = (packed & 1) != 0;
    delay = readShort() * 10; // delay in milliseconds
    transparentIndex = readByte(); // transparent color index
    readByte(); // block terminator
  }

  /**
   * Reads GIF file header information.
   */
  protected void readHeader() {
    String id = "";
    for (int i = 0; i < 6; i++) {
      id += (char) readByte();
    }
    if (!id.startsWith("GIF")) {
      status = STATUS_FORMAT_ERROR;
      return;
    }

    readLogicalScreen();

    if (width < 0 || height < 0 || (long) width * height > Integer.MAX_VALUE) {
      status = STATUS_FORMAT_ERROR;
      return;
    }

    if (hasGlobalTable && !hasError()) {
      globalColorTable = readColorTable(globalTableSize);
      if (globalColorTable != null && backgroundIndex >= 0) {
        backgroundColor = globalColorTable[backgroundIndex];
      }
    }

  }

  /**
   * Reads Logical Screen Descriptor
   */
  protected void readLogicalScreen() {
    int packed;

    width = readShort(); // logical screen size
    height = readShort();

    packed = readByte();
    hasGlobalTable = (packed & 0x80) != 0; // 1   : global color table flag
    // 2-4 : color resolution
    // 5   : gct sort flag
    globalTableSize = 2 << (packed & 7); // 6-8 : gct size

    backgroundIndex = readByte(); // background color index
    pixelAspect = readByte(); // pixel aspect ratio
  }

  /**
   * Reads Netscape extension to obtain iteration count
   */
  protected void readNetscapeExtension() {
    do {
      readBlock();
      if (blockBuffer[0] == 1) {
        // loop count sub-block
        int b1 = ((int) blockBuffer[1]) & 0xff;
        int b2 = ((int) blockBuffer[2]) & 0xff;
        loopCount = (b2 << 8) | b1;
      }
    } while ((blockSize > 0) && !hasError());
  }

  /**
   * Reads next 16-bit value, LSB first
   */
  protected int readShort() {
    // read 16-bit value, LSB first
    return readByte() | (readByte() << 8);

  }

  /**
   * Resets frame state for reading next image.
   */
  protected void resetFrameState() {
    lastDisposal = disposalMethod;
    lastLeft = frameLeft;
    lastTop = frameTop;
    lastWidth = frameWidth;
    lastHeight = frameHeight;
    previousFrame = currentFrame;
    previousBackgroundColor = backgroundColor;
    disposalMethod = 0;
    hasTransparency = false;
    delay = 0;
    localColorTable = null;
  }

  /**
   * Creates new frame image from current data (and previous frames as specified by their
   * disposition codes).
   */
  protected void setPixels() {
    // expose destination image's pixels as int array
    int[] dest = new int[width * height];

    // fill in starting image contents based on last image's dispose code
    if (lastDisposal > 0) {
      if (lastDisposal == 3) {
        // use image before last
        int n = frameCount;
        if (n - 2 > 0) {
          previousFrame = getFrame(n - 3);
        } else {
          previousFrame = null;
        }
      }

      if (previousFrame != null) {
        previousFrame.getPixels(dest, 0, width, 0, 0, width, height);

        // copy pixels
        if (lastDisposal == 2) {
          // fill last image rect area with background color
          int c = 0;
          if (!hasTransparency) {
            c = previousBackgroundColor;
          }
          for (int i = 0; i < lastHeight; i++) {
            int row = lastTop + i;
            if (row >= height) {
              break;
            }
            int n1 = row * width + lastLeft;
            int n2 = n1 + lastWidth;
            int rowEnd = (row + 1) * width;
            if (n2 > rowEnd) {
              n2 = rowEnd;
            }
            for (int j = n1; j < n2; j++) {
              dest[j] = c;
            }
          }
        }
      }
    }

    // copy each source line to the appropriate place in the destination

    int pass = 1;
    int inc = 8;
    int iline = 0;
    for (int i = 0; i < frameHeight; i++) {
      int line = i;
      if (interlaced) {
        if (iline >= frameHeight) {
          pass++;
          switch (pass) {
          case 2:
            iline = 4;
            break;
          case 3:
            iline = 2;
            inc = 4;
            break;
          case 4:
            iline = 1;
            inc = 2;
          default:
            break;
          }
        }
        line = iline;
        iline += inc;
      }
      line += frameTop;

      if (line < height) {
        int k = line * width;
        int dx = k + frameLeft; // start of line in dest
        int dlim = dx + frameWidth; // end of dest line
        if ((k + width) < dlim) {
          dlim = k + width; // past dest edge
        }
        int sx = i * frameWidth; // start of line in source
        while (dx < dlim) {
          // map color and insert in destination
          int index = ((int) indexPixels[sx++]) & 0xff;
          int c = activeColorTable[index];
          if (c != 0) {
            dest[dx] = c;
          }
          dx++;
        }
      }
    }
    currentFrame = Bitmap.createBitmap(dest, width, height, Bitmap.Config.ARGB_4444);
  }

  /**
   * Skips variable length blocks up to and including next zero length block.
   */
  protected void skipBlocks() {
    do {
      readBlock();
    } while ((blockSize > 0) && !hasError());
  }

}
