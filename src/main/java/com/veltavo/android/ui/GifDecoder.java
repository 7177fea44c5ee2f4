/*
 * Decodes a GIF stream into a list of full-screen ARGB_4444 bitmaps, each with a delay, plus a
 * loop count. read() resets state and parses the header and global color table. readContents()
 * then walks the block stream, sending image descriptors to readFrame() and extensions to their
 * readers. Graphic control values (delay, transparency, disposal) wait in fields until the next
 * frame uses them. resetFrameState() then copies that frame's geometry and bitmap into the last*
 * fields, so buildFrameBitmap() can paint the next frame over it. Readers report failure by
 * setting status instead of throwing, and each step checks hasError() before going on.
 */
package com.veltavo.android.ui;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.util.Vector;

public class GifDecoder
{
  protected int width; // full image width

  protected int height; // full image height

  protected boolean hasGlobalColorTable; // global color table used

  protected int globalColorTableSize; // size of global color table

  protected int[] globalColorTable; // global color table

  protected byte[] pixels; // current frame pixels

  protected Vector<Frame> frames; // frames read from current file

  protected int frameCount;

  protected InputStream input;

  /**
   * Only resetState() sets this back to 0; any nonzero value ends the readContents() loop and the
   * remaining per-frame steps.
   */
  protected int status; // 0 = ok, 1 = format error, 2 = open error

  protected int loopCount = 1; // iterations; 1 = play once; 0 = loop
                               // indefinitely

  protected int transparentColorIndex;

  /**
   * 256 bytes holds the largest sub-block, since its size prefix is a single byte; readContents
   * also reads its first 11 bytes as an application identifier.
   */
  protected byte[] blockBuffer = new byte[256]; // current data block

  protected int blockSize = 0; // block size

  // last graphic control extension info
  protected int disposalMethod = 0;

  /**
   * Disposal method of the frame built before; buildFrameBitmap uses this value, not
   * disposalMethod, to prepare the canvas for the current frame.
   */
  protected int lastDisposalMethod = 0;

  protected boolean hasTransparency = false; // use transparent color

  protected int delay = 0;

  protected int[] localColorTable; // local color table

  protected boolean hasLocalColorTable; // local color table flag

  protected int localColorTableSize; // local color table size

  /**
   * Refers to localColorTable or globalColorTable itself, so readFrame's temporary write to the
   * transparent entry changes that table and must be undone after the frame is built.
   */
  protected int[] activeColorTable; // active color table

  protected int backgroundIndex; // background color index

  protected int backgroundColor; // background color

  /**
   * Snapshot of backgroundColor taken in resetFrameState, used when disposal method 2 clears the
   * previous frame's rectangle.
   */
  protected int previousBackgroundColor; // previous background color

  protected int pixelAspect; // pixel aspect ratio

  protected int frameLeft;

  protected int frameTop;

  protected int frameWidth;

  protected int frameHeight;

  /**
   * Geometry of the previous frame, saved by resetFrameState; disposal method 2 clears exactly
   * this rectangle.
   */
  protected int lastFrameLeft;

  protected int lastFrameTop;

  protected int lastFrameWidth;

  protected int lastFrameHeight;

  protected Bitmap currentBitmap;

  protected Bitmap lastBitmap;

  /**
   * LZW work buffers, created on the first decode and reused for later frames.
   */
  protected byte[] pixelStack;

  /**
   * prefixTable[c] is the code that code c extends and suffixTable[c] is its last byte, so
   * following prefixes spells a string backwards.
   */
  protected short[] prefixTable;

  protected byte[] suffixTable;

  protected boolean interlaced;

  /**
   * Turns one frame's LZW data into pixels, one index byte per pixel in stored row order;
   * buildFrameBitmap does the interlace reordering later. Codes are taken from a bit accumulator
   * fed by readBlock(). Each string is expanded backwards onto pixelStack and popped one pixel at
   * a time. Decoding stops at the end code, an empty or failed sub-block read, a full table or an
   * unexpected code.
   */
  protected void decodeImageData() {
    int npix = frameWidth * frameHeight;

    int available, clear, codeMask, codeSize, endOfInformation, inCode, oldCode, bits, code, count, i, datum, data_size, first, top, pixelIndex, bi, pi;

    // The buffer only grows, so a smaller frame reuses a larger array and only its first npix
    // bytes matter.
    if ((pixels == null) || (pixels.length < npix))
      pixels = new byte[npix]; // allocate new pixel array
    if (prefixTable == null) {
      prefixTable = new short[4096];
    }
    if (suffixTable == null) {
      suffixTable = new byte[4096];
    }
    if (pixelStack == null) {
      pixelStack = new byte[4097];
    }

    // Initialize GIF data stream decoder.
    data_size = readByte();
    if (data_size < 0 || data_size > 11) {
      // LZW codes are at most 12 bits wide
      status = 1;
      return;
    }
    // For a minimum code size of 8: clear is 256, end-of-information is 257, the first free slot
    // is 258, and codes start 9 bits wide with mask 0x1FF.
    clear = 1 << data_size;
    endOfInformation = clear + 1;
    available = clear + 2;
    oldCode = -1;
    codeSize = data_size + 1;
    codeMask = (1 << codeSize) - 1;
    // Root codes stand for the single byte equal to the code, with no prefix.
    for (code = 0; code < clear; code++) {
      prefixTable[code] = 0; // XXX ArrayIndexOutOfBoundsException
      suffixTable[code] = (byte) code;
    }

    // Decode GIF pixel stream.
    datum = bits = count = first = top = pixelIndex = bi = 0;
    for (i = 0; i < npix;) {
      if (top == 0) {
        if (bits < codeSize) {
          // Load bytes until there are enough bits for a code.
          if (count == 0) {
            // Read a new data block.
            count = readBlock();
            if (count <= 0)
              break;
            bi = 0;
          }
          // Each byte goes above the bits already held, so codes are read least significant bit
          // first; with 3 bits held and a 9-bit code size, one more byte brings bits to 11 and a
          // code can be taken.
          datum += (blockBuffer[bi] & 0xff) << bits;
          bits += 8;
          bi++;
          count--;
          continue;
        }

        // Get the next code.
        code = datum & codeMask;
        datum >>= codeSize;
        bits -= codeSize;

        // Interpret the code
        if ((code > available) || (code == endOfInformation))
          break;
        if (code == clear) {
          // Reset decoder.
          codeSize = data_size + 1;
          codeMask = (1 << codeSize) - 1;
          available = clear + 2;
          oldCode = -1;
          continue;
        }
        // The first code after a clear has no earlier code to extend, so only its suffix byte is
        // emitted and it becomes the prefix of the next new entry.
        if (oldCode == -1) {
          pixelStack[top++] = suffixTable[code];
          oldCode = code;
          first = code;
          continue;
        }
        inCode = code;
        // A code equal to the next free slot means the previous string plus that string's first
        // byte, so that byte is pushed now and expansion continues from oldCode.
        if (code == available) {
          pixelStack[top++] = (byte) first;
          code = oldCode;
        }
        // Follows the prefix chain down to a root, pushing suffixes in reverse; popping later
        // restores the order. The top bound keeps the walk inside pixelStack.
        while (code > clear && top < 4096) {
          pixelStack[top++] = suffixTable[code];
          code = prefixTable[code];
        }
        // A chain that has not reached a root within the stack bound is treated as corrupt data.
        if (code > clear) {
          status = 1;
          break;
        }
        first = suffixTable[code] & 0xff;

        // Add a new string to the string table,
        if (available >= 4096)
          break;
        pixelStack[top++] = (byte) first;
        // New entry: the previous string followed by the first byte of the current string.
        prefixTable[available] = (short) oldCode;
        suffixTable[available] = (byte) first;
        available++;
        // Widens codes when the next free code needs another bit: at codeSize 9 the mask is 511,
        // and reaching available 512 gives mask 1023 and codeSize 10; growth stops at 4096 codes
        // (12 bits).
        if (((available & codeMask) == 0) && (available < 4096)) {
          codeSize++;
          codeMask += available;
        }
        oldCode = inCode;
      }

      // Pop a pixel off the pixel stack.
      top--;
      pi = pixelIndex;
      pixels[pi++] = pixelStack[top];
      pixelIndex++;
      i++;
    }

    // Early-ended or truncated data leaves the rest at index 0 instead of bytes from an earlier
    // frame.
    for (i = pixelIndex; i < npix; i++) {
      pixels[i] = 0; // clear missing pixels
    }

  }

  protected boolean hasError()
  {
    return status != 0;
  }

  /**
   * Gets display duration for the specified frame.
   * 
   * @return delay in milliseconds, or -1 if the frame does not exist
   */
  public int getDelay(int n)
  {
    // Uses the delay field to hold its result, so it also overwrites the parser's pending
    // graphic-control delay.
    delay = -1;
    if ((n >= 0) && (n < frameCount))
    {
      delay = frames.elementAt(n).delay;
    }
    return delay;
  }

  /**
   * Gets the image contents of frame n.
   * 
   * @return Bitmap of frame, or null if error.
   */
  public Bitmap getFrame(int n)
  {
    // Only n equal to the frame count wraps around: with 4 frames, n=4 passes the check and 4 % 4
    // returns frame 0, while n=5 returns null.
    if (frameCount < 1 || n > frames.size())
      return null;
    int wrappedIndex = n % frameCount;
    return frames.elementAt(wrappedIndex).bitmap;
  }

  /**
   * Gets the number of frames read from file.
   * 
   * @return frame count
   */
  public int getFrameCount()
  {
    return frames.size();
  }

  public Vector<Frame> getFrames()
  {
    return frames;
  }

  /**
   * Gets the "Netscape" iteration count, if any. A count of 0 means repeat
   * indefinitiely.
   * 
   * @return iteration count if one was specified, else 1.
   */
  public int getLoopCount()
  {
    return loopCount;
  }

  /**
   * Runs at the start of every read(). The frames list is replaced rather than cleared, so a list
   * taken earlier from getFrames() keeps its contents.
   */
  protected void resetState()
  {
    status = 0;
    frameCount = 0;
    frames = new Vector<Frame>();
    globalColorTable = null;
    localColorTable = null;
  }

  /**
   * Reads a single byte from the input stream.
   */
  protected int readByte()
  {
    // At end of stream InputStream.read gives -1 and status is left alone; only an exception sets
    // the format error, and then 0 is returned. Callers detect truncation through the -1, for
    // example readShort gives -1 | (-1 << 8) = -1.
    int curByte = 0;
    try
    {
      curByte = this.input.read();
    }
    catch (Exception e)
    {
      status = 1;
    }

    return curByte;
  }

  /**
   * Reads GIF image from stream
   * 
   * @param is
   *          containing GIF file.
   * @return read status code (0 = no errors)
   */

  public int read(InputStream is)
  {

    resetState();

    if (is != null)
    {
      this.input = is;
      readHeader();
      if (!hasError())
      {
        readContents();
        if (frameCount < 0)
        {
          status = 1;
        }
      }
    }
    else
    {
      status = 2;
    }

    // Also runs when is is null; the resulting exception is swallowed by the empty catch, so
    // status 2 is still returned.
    try
    {
      is.close();
    }
    catch (Exception e)
    {
    }

    return status;
  }

  /**
   * Reads next frame image
   */
  protected void readFrame()
  {
    // Reads an image descriptor, chooses a color table, then decodes, composes and stores the
    // frame with the delay from the preceding graphic control extension. A truncated descriptor
    // yields -1 here and fails the negativity check below.
    frameLeft = readShort(); // (sub)image position & size
    frameTop = readShort();
    frameWidth = readShort();
    frameHeight = readShort();

    if (frameLeft < 0 || frameTop < 0 || frameWidth < 0 || frameHeight < 0
        || (long) frameWidth * frameHeight > Integer.MAX_VALUE)
    {
      status = 1;
      return;
    }

    int packed = readByte();
    hasLocalColorTable = ((packed & 0x80) != 0); // 1 - local color table
                                                 // flag
    interlaced = ((packed & 0x40) != 0); // 2 - interlace flag
    // 3 - sort flag
    // 4-5 - reserved
    localColorTableSize = (int) Math.pow(2, (packed & 0x07) + 1);

    // localColorTableSize is 2^(n+1) for the low three bits n, so 7 gives 256 entries and 0 gives
    // 2, always within the 256-slot table readColorTable returns.
    if (hasLocalColorTable)
    {
      localColorTable = readColorTable(localColorTableSize);
      activeColorTable = localColorTable;
    }
    else
    {
      activeColorTable = globalColorTable;
      // With no local table, a background index equal to the transparent index makes the
      // background color transparent (0).
      if (backgroundIndex == transparentColorIndex)
        backgroundColor = 0;
    }

    // A negative transparent index comes from readByte returning -1 while the graphic control
    // extension was read.
    if (activeColorTable == null
        || (hasTransparency && transparentColorIndex < 0))
    {
      status = 1;
    }
    if (hasError())
    {
      return;
    }

    int save = 0;
    // The transparent entry is set to 0 because buildFrameBitmap skips color 0, so the base shows
    // through; the real value is restored after the bitmap is built.
    if (hasTransparency)
    {
      save = activeColorTable[transparentColorIndex];
      activeColorTable[transparentColorIndex] = 0;
    }

    decodeImageData(); // decode pixel data
    // Reads the remaining sub-blocks up to the zero-length terminator, so readContents resumes at
    // the next block introducer.
    skipBlock();

    if (hasError())
    {
      return;
    }

    // Incremented before buildFrameBitmap because disposal method 3 there computes an earlier
    // frame index from frameCount.
    frameCount++;

    // create new image to receive frame data
    currentBitmap = Bitmap.createBitmap(width, height,
        Bitmap.Config.ARGB_4444);
    buildFrameBitmap(); // transfer pixel data to image
    frames.addElement(new Frame(currentBitmap, delay)); // add image to frame
                                                       // list

    if (hasTransparency)
    {
      activeColorTable[transparentColorIndex] = save;
    }
    resetFrameState();

  }

  /**
   * Reads a single block from the input stream. First byte is the size and
   * the rest of the block is the data.
   */
  protected int readBlock()
  {
    // Returns the bytes actually read, and sets status if fewer than blockSize arrived. A size
    // byte of 0, or -1 at end of stream, returns 0, which callers take as the end of a sub-block
    // sequence.
    blockSize = readByte();
    int n = 0;
    if (blockSize > 0)
    {
      try
      {
        int count = 0;
        // InputStream.read may return fewer bytes than requested, so reading repeats until the
        // block is full or the stream ends.
        while (n < blockSize)
        {
          count = this.input.read(blockBuffer, n, blockSize - n);
          if (count == -1)
          {
            break;
          }
          n += count;
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      if (n < blockSize)
      {
        status = 1;
      }
    }
    return n;
  }

  /**
   * Reads color table as 256 RGB integer values
   * 
   * @param ncolors
   *          int number of colors to read
   * @return int array containing 256 colors (packed ARGB with full alpha)
   */
  protected int[] readColorTable(int ncolors)
  {
    // Returns null and sets status if the single read yields fewer than 3 * ncolors bytes.
    // Otherwise the table always has 256 entries, so any byte index is in range; entries past
    // ncolors stay 0, which buildFrameBitmap treats as transparent.
    int nbytes = 3 * ncolors;
    int[] tab = null;
    byte[] c = new byte[nbytes];
    int n = 0;

    try
    {
      n = this.input.read(c);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    if (n < nbytes)
    {
      status = 1;
    }
    else
    {
      tab = new int[256]; // max size to avoid bounds checks
      int i = 0;
      int j = 0;
      while (i < ncolors)
      {
        int r = c[j++] & 0xff;
        int g = c[j++] & 0xff;
        int b = c[j++] & 0xff;
        // Alpha is forced to opaque, so even black (0xFF000000) is nonzero and 0 is left for
        // transparent pixels.
        tab[i++] = (255 << 24) | (r << 16) | (g << 8) | b;
      }
    }
    return tab;
  }

  protected void readContents()
  {
    boolean done = false;
    while ((!done) && (!hasError()))
    {
      // Each iteration reads one block introducer and the whole block it starts, until terminator
      // 0x3b or an error. Any other byte, including -1 at end of stream, sets a format error.
      int code = readByte();

      switch (code)
      {

      case 0x2C: // image separator
        readFrame();
        break;

      case 0x21: // extension
        code = readByte();
        switch (code)
        {
        case 0xf9: // graphics control extension
          readGraphicControl();
          break;

        case 0xff: // application extension
          // The first sub-block holds the 11-byte application identifier; only the NETSCAPE2.0 one
          // has its later sub-blocks parsed, and the rest are skipped.
          readBlock();
          String app = "";
          for (int i = 0; i < 11; i++)
          {
            app += (char) blockBuffer[i];
          }
          if (app.equals("NETSCAPE2.0"))
          {
            readNetscapeExtension();
          }
          else
          {
            skipBlock(); // don't care
          }
          break;

        case 0x01: // plain text extension
          skipBlock(); // don't care
          break;

        case 0xfe:// comment extension
          skipBlock(); // don't care
          break;

        default: // uninteresting extension
          skipBlock();
          break;
        }
        break;

      case 0x3b: // terminator
        done = true;
        break;

      default:
        status = 1;
      }
    }
  }

  /**
   * Reads Graphics Control Extension values
   */
  protected void readGraphicControl()
  {
    readByte(); // block size
    int packed = readByte(); // packed fields
    // Bits 2-4 give the disposal method and bit 0 the transparency flag; packed 0x09 gives (0x08
    // >> 2) = 2 with transparency on.
    disposalMethod = (packed & 0x1c) >> 2; // disposal method
    if (disposalMethod == 0)
    {
      disposalMethod = 1; // elect to keep old image if discretionary
    }
    hasTransparency = ((packed & 1) != 0);
    // Stored in hundredths of a second, so a value of 10 becomes 100 ms.
    delay = readShort() * 10; // delay in milliseconds
    transparentColorIndex = readByte();
    readByte(); // block terminator
  }

  /**
   * Reads GIF file header information.
   */
  protected void readHeader()
  {
    String id = "";
    for (int i = 0; i < 6; i++)
    {
      id += (char) readByte();
    }
    // Only the first three signature characters are checked; the version part is not examined.
    if (!id.startsWith("GIF"))
    {
      status = 1;
      return;
    }

    readLogicalScreen();

    // A zero or missing screen size, or one whose pixel count overflows int, stops parsing before
    // any buffer is sized from it.
    if (width <= 0 || height <= 0
        || (long) width * height > Integer.MAX_VALUE)
    {
      status = 1;
      return;
    }

    if (hasGlobalColorTable && !hasError())
    {
      globalColorTable = readColorTable(globalColorTableSize);
      // The -1 of a missing index is excluded; any byte value 0-255 fits the 256-entry table.
      if (globalColorTable != null && backgroundIndex >= 0)
      {
        backgroundColor = globalColorTable[backgroundIndex];
      }
    }
  }

  /**
   * Reads Logical Screen Descriptor
   */
  protected void readLogicalScreen()
  {
    width = readShort(); // logical screen size
    height = readShort();
    // Bit 7 flags a global color table and the low three bits n set its size as 2 << n, so 7 gives
    // 256 and 0 gives 2.
    int packed = readByte();
    hasGlobalColorTable = (packed & 0x80) != 0; // 1 : global color table flag
    // 2-4 : color resolution
    // 5 : gct sort flag
    globalColorTableSize = 2 << (packed & 7); // 6-8 : gct size
    backgroundIndex = readByte(); // background color index
    pixelAspect = readByte(); // pixel aspect ratio
  }

  /**
   * Reads Netscape extenstion to obtain iteration count
   */
  protected void readNetscapeExtension()
  {
    do
    {
      readBlock();
      // Sub-block ID 1 holds the loop count as a little-endian 16-bit value, so bytes 0x00 0x00
      // give 0 (loop forever); sub-blocks are read until a zero-length one.
      if (blockBuffer[0] == 1)
      {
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
  protected int readShort()
  {
    // read 16-bit value, LSB first
    return readByte() | (readByte() << 8);
  }

  /**
   * Resets frame state for reading next image.
   */
  protected void resetFrameState()
  {
    // Saves the just-built frame as the base for the next one, then clears the per-frame values,
    // so a frame with no graphic control extension gets delay 0, no transparency and disposal 0.
    lastDisposalMethod = disposalMethod;
    lastFrameLeft = frameLeft;
    lastFrameTop = frameTop;
    lastFrameWidth = frameWidth;
    lastFrameHeight = frameHeight;
    lastBitmap = currentBitmap;
    previousBackgroundColor = backgroundColor;

    disposalMethod = 0;
    hasTransparency = false;
    delay = 0;
    localColorTable = null;
  }

  /**
   * Creates the frame bitmap from the pixel data. Applies interlace and
   * disposal method.
   */
  protected void buildFrameBitmap()
  {
    // Builds a full-screen int array: copies the previous bitmap as the last disposal method says,
    // then paints this frame's rows at its offset, clipped to the screen.
    int npix = width * height;
    int[] dest = new int[npix];

    // fill in starting image contents based on last image's dispose code
    if (lastDisposalMethod > 0)
    {
      // Method 3 bases the frame on an earlier stored frame instead of the last one; with fewer
      // than three frames counted there is no base, and the canvas starts all 0 (transparent).
      if (lastDisposalMethod == 3)
      {
        // use image before last
        int n = frameCount - 2;
        if (n > 0)
        {
          lastBitmap = getFrame(n - 1);
        }
        else
        {
          lastBitmap = null;
        }
      }

      if (lastBitmap != null)
      {
        // Copies the whole previous screen, so method 1 (keep) needs no further work.
        lastBitmap.getPixels(dest, 0, width, 0, 0, width, height);
        // copy pixels

        if (lastDisposalMethod == 2)
        {
          // fill last image rect area with background color
          int c = 0;
          // The fill is transparent 0 when the current frame uses transparency, and otherwise the
          // background color saved with the previous frame.
          if (!this.hasTransparency)
          {
            c = this.previousBackgroundColor;
          }
          // Rows past the screen height end the loop, and each span is cut at the end of its row
          // so it cannot run into the next row.
          for (int i = 0; i < lastFrameHeight; i++)
          {
            int row = lastFrameTop + i;
            if (row >= height)
            {
              break;
            }
            int n1 = row * width + lastFrameLeft;
            int n2 = n1 + lastFrameWidth;
            int rowEnd = (row + 1) * width;
            if (n2 > rowEnd)
            {
              n2 = rowEnd;
            }
            for (int k = n1; k < n2; k++)
            {
              dest[k] = c;
            }
          }
        }
      }
    }

    // copy each source line to the appropriate place in the destination
    int pass = 1;
    // Interlaced rows come in four passes: every 8th row from 0, every 8th from 4, every 4th from
    // 2 and every 2nd from 1; with 10 rows the order is 0,8,4,2,6,1,3,5,7,9.
    int inc = 8;
    int iline = 0;
    for (int i = 0; i < frameHeight; i++)
    {
      int line = i;
      if (interlaced)
      {
        if (iline >= frameHeight)
        {
          pass++;
          switch (pass)
          {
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
          }
        }
        line = iline;
        iline += inc;
      }
      line += frameTop;

      if (line < height)
      {
        int k = line * width;
        int dx = k + frameLeft; // start of line in dest
        int dlim = dx + frameWidth; // end of dest line
        // Cuts the row at the screen's right edge when the frame extends past it.
        if ((k + width) < dlim)
        {
          dlim = k + width; // past dest edge
        }
        int sx = i * frameWidth; // start of line in source
        while (dx < dlim)
        {
          // map color and insert in destination
          int index = ((int) pixels[sx++]) & 0xff;
          int c = activeColorTable[index];
          // A color of 0 (the transparent entry, or an index past the declared table) is skipped,
          // leaving the base pixel visible.
          if (c != 0)
          {
            dest[dx] = c;
          }
          dx++;
        }
      }
    }
    try
    {
      this.currentBitmap = Bitmap.createBitmap(dest, width, height,
          Bitmap.Config.ARGB_4444);
    }
    catch (OutOfMemoryError err)
    {
      throw err;
    }

  }

  /**
   * Skips variable length blocks up to and including next zero length block.
   */
  protected void skipBlock()
  {
    do
    {
      readBlock();
    } while ((blockSize > 0) && !hasError());
  }

  /**
   * Pairs a composed full-screen bitmap with its display delay in milliseconds.
   */
  private static class Frame
  {
    public Bitmap bitmap;

    public int delay;

    public Frame(Bitmap bitmap, int delay)
    {
      this.bitmap = bitmap;
      this.delay = delay;
    }
  }
}
