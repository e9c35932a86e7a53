import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class ChessCanvas extends GameCanvas implements Runnable
{
  public Image offscreenImage;
  public static BitmapFont textRenderer;
  public static BitmapFont boardSprite;
  public static BitmapFont smallFont;
  public static boolean started;
  public static boolean keysLocked;
  public static boolean dirty2;
  public static InputStream resourceStream;
  public static boolean busy;
  public static boolean aborted2;
  public static boolean waitingInput;
  public static boolean arrowBlink;
  public static boolean active;
  public static int selectedMove;
  public static ChessEngine engine;
  public static short[] boardCells;
  public static int cellIndex;
  public static int levelNumber;
  public static int state;
  public static boolean inMenu;
  public static int[] moveList2;
  public static int helpPage;
  public static int[] moveBuffer;
  public static byte[] boardA;
  public static int[] auxTable;
  public static int depth;
  public static int castleSide;
  public static int cursorY2;
  public static int difficulty3;
  public static int lineIndex;
  public static int boardSize;
  public static int altColor;
  public static int pieceCount;
  public static int[] materialValues;
  public static int[][] scoreTable;
  public static int[] bits;
  public static int[] squareIndex;
  public static String blankText;
  public static String firstRecord;
  public static String blackLabel;
  public static boolean busy2;
  public static int repeatCount;
  public static int repeatMode;
  public static String statusText;
  public static byte castleFlag;
  public static byte sideToMove2;
  public static int frameCounter;
  public static long elapsedTime;
  public static long startTime;
  public static long bannerTime;
  public static long hintTime;
  public static long blinkTime;
  public static boolean confirmPending;
  public static byte variant;
  public static Graphics graphics;
  public static boolean boardDirty;
  public static boolean confirming;
  public static boolean drawMenu;
  public static int animPhase;
  public static boolean blinkOn;
  public static int lastTouch;
  public static int firstVisible;
  public static int cursorRow;
  public static int flashTimer;
  public static int cursorBlink;
  public static byte[][] nameBlocks;
  public static byte[] packetTypes;
  public static boolean[] packetReady;
  public static int[] packetOffsets;
  public static byte[][] costTexts;
  public static byte[] kinds;
  public static byte[] hits;
  public static long[] levelFlags;
  public static int optionIndex;
  public static byte bitCode;
  public static byte cursorIndex;
  public static byte[][] menuData;
  public static boolean[][] disabledItems;
  public static byte[][] boardRows;
  public static byte[][] boardCols;
  public static byte[][] boardMeta;
  public static boolean paintRequested;
  
  /**
   * Reads a little-endian 32-bit value, e.g. bytes 01 02 03 04 give 0x04030201. Each & 0xFF stops
   * a negative byte from sign-extending into the higher bytes.
   */
  private static final int readInt(final byte[] data, final int offset) {
    return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8) |
      ((data[offset + 2] & 0xFF) << 16) | ((data[offset + 3] & 0xFF) << 24);
  }
  
  private static final long readLong(final byte[] data, final int offset) {
    // The casts to long must come before each shift: an int shifted by 24 turns negative and would
    // sign-extend, and shifts of 32 or more would wrap to the low bits.
    return (data[offset] & 0xFF) | ((long)(data[offset + 1] & 0xFF) << 8) | ((long)
        (data[offset + 2] & 0xFF) << 16) | ((long)(data[offset + 3] &
          0xFF) << 24) | ((long)(data[offset + 4] & 0xFF) << 32) |
      ((long)(data[offset + 5] & 0xFF) << 40) |
      ((long)(data[offset + 6] & 0xFF) << 48) |
      ((long)(data[offset + 7] & 0xFF) << 56);
  }
  
  
  
  /**
   * Restores state from data starting at offset, in a fixed order that must match how the bytes
   * were written. Returns the offset just past the last byte read.
   */
  public static final int loadState(final byte[] data, final int offset) {
    int pos = readBytes(boardA, data, offset);
    
    // Only entries 24 through 119 are stored, one unsigned byte each (96 bytes, values 0..255).
    // Entries outside this range keep their current values.
    for (int i = 24; i < 120; i++) {
      bits[i] = data[pos++] & 255;
    }
    
    pos = readInts(moveList2, data, pos);
    pos = readInts(squareIndex, data, pos);
    pos = readInts(materialValues, data, pos);
    pieceCount = readInt(data, pos);
    pos += 4;
    boardSize = readInt(data, pos);
    pos += 4;
    altColor = readInt(data, pos);
    pos += 4;
    castleSide = readInt(data, pos);
    pos += 4;
    cursorY2 = readInt(data, pos);
    pos += 4;
    hintTime = readLong(data, pos);
    pos += 8;
    blinkTime = readLong(data, pos);
    pos += 8;
    depth = data[pos++] & 255;
    difficulty3 = data[pos++] & 255;
    // The cast keeps only the low 8 bits, so a stored value above 127 reaches the engine as a
    // negative byte.
    ChessEngine.searchDepth[0] = (byte) difficulty3;
    return pos;
  }
  
  
  // Draws a framed list showing up to three rows, with details of the selected row below it.
  public static final void drawItemList(final int left, final int top, final int width,
      final int height,
      final int yTitle, final int yFirst, final boolean flag, final boolean flag2) {
    
    
    final int titleH = 0, titleW = 0;
    
    if((flag2) && (cursorBlink == 1)) {
      drawText(getString(60), 65, 22, 1, cursorBlink ==
        1 ? 3 : 1);
    }
    
    // Decides which cursorBlink value highlights the selected row: 1 in states 16 and 23, 2 in
    // every other state.
    int n5;
    switch (state) {
      case 16:
      case 23:
        n5 = 1;
        break;
      default:
        n5 = 2;
    }
    
    graphics.setColor(255, 156, 0);
    //border
    graphics.drawLine(left + 1, top, left + width - 1, top);
    graphics.drawLine(left, top + 1, left, top + height - 2);
    graphics.drawLine(left + 1, top + height - 1, left + width - 1, top + height - 1);
    graphics.drawLine(left + width, top + height - 2, left + width, top + 1);
    graphics.drawLine(left + 1, yTitle, left + width - 1, yTitle);
    graphics.drawLine(left + 1, yFirst, left + width - 1, yFirst);
    
    if(flag) {
      graphics.setColor(2, 79, 253);
      graphics.fillRect(left + 1, top + 1, width - 1, yTitle - top - 1);
      graphics.fillRect(left + 1, yFirst + 1, width - 1, top + height - yFirst - 2);
    }
    
    int n7 = 0;
    // When the title and first-row lines coincide, only the frame is drawn and no rows are shown.
    if(yTitle != yFirst) {
      // scroll-up arrow
      if(firstVisible != 0) {
        graphics.setColor(254, 211, 116);
        graphics.drawLine(left + width / 2 - 1, top + 2, left + width / 2 + 1, top +
          2);
        graphics.drawLine(left + width / 2 - 2, top + 3, left + width / 2 + 2, top +
          3);
        graphics.setColor(0, 39, 134);
        graphics.drawLine(left + width / 2 - 2, top + 4, left + width / 2 + 2, top +
          4);
      }
      // scroll-down arrow
      if((flashTimer > 2) && (cursorRow <= flashTimer - 3) && (firstVisible < flashTimer - 3)) {
        graphics.setColor(0, 39, 134);
        graphics.drawLine(left + width / 2 - 2, yFirst + 3, left + width / 2 + 2, yFirst +
          3);
        graphics.drawLine(left + width / 2 - 1, yFirst + 4, left + width / 2 + 1, yFirst +
          4);
        graphics.setColor(254, 211, 116);
        graphics.drawLine(left + width / 2 - 2, yFirst + 2, left + width / 2 + 2, yFirst +
          2);
        graphics.drawLine(left + width / 2 - 1, yFirst + 3, left + width / 2 + 1, yFirst +
          3);
      }
      int n8 = height + top + 4;
      if(keysLocked) {
        drawText(getString(126) + ": ", left, n8, 0, 1);
        drawText(getString(127) + ": ", left, n8 + 11, 0, 1);
        drawText(getString(128) + ": ", left, n8 + 22, 0, 1);
      }
      n7 = 0;
      // Shows at most three rows starting at firstVisible. The arrays are read at indices up to
      // flashTimer - 1, so they must hold at least flashTimer entries.
      for(int n9 = firstVisible; n9 < flashTimer; ++n9) {
        if(n7 == 3) {
          break;
        }
        // The highlight uses cursorRow for its y position and the text uses n9 - firstVisible.
        // These match because b2 requires n7 == cursorRow, and n7 always equals n9 - firstVisible.
        final boolean b2 = (n7 == cursorRow) && (cursorBlink == n5);
        if(b2) {
          graphics.setColor(0, 0, 254); //cursor line
          graphics.fillRect(left, top + 6 + 10 * cursorRow, width, 10);
          graphics.setColor(255, 156, 0); //cursor border
          graphics.drawRect(left, top + 6 + 10 * cursorRow, width, 10);
          if(!keysLocked) {
            textRenderer.selectImage(5);
            textRenderer.drawSegment(graphics, bytesToString(nameBlocks[n9]), left +
              12, top + 8 + 10 * (n9 - firstVisible), 0);
            final int n10 = top + height + 2;
            if(kinds[n9] == 1) {
              drawText(getString(88), left, n10, 0, 1);
              drawText(getString(89), left, n10 + 10, 0, 1);
              drawText(bytesToString(costTexts[n9]), left + 35, n10, 0, 1);
              String string;
              if(packetReady[n9]) {
                string = getString(90);
              } else {
                string = getString(packetTypes[n9] + 1 - 1);
                // A non-positive offset shows the first three characters of string 99 plus a
                // period, so that string must be at least three characters long.
                string = string + ", " + ((packetOffsets[n9] <= 0) ?
                  (getString(99).substring(0, 3) + ".") : ("" + packetOffsets[n9] + "s"));
              }
              drawText(string, left + 35, n10 + 10, 0, 1);
            } else {
              drawText(getString(133), left, n10, 0, 1);
              drawText(getString(78), left, n10 + 10, 0, 1);
              drawText("" + hits[n9] + "/" + 10, left + 54,
                n10, 0, 1);
              drawText("" + levelFlags[n9], left + 54, n10 + 8, 0, 1);
              drawText("Q", left + width - 15, top + 8 + 10 * (n9 - firstVisible),
                0, 1);
            }
          } else {
            textRenderer.selectImage(5);
            textRenderer.drawSegment(graphics, (bytesToString(boardRows[n9]) + "-") + bytesToString(boardCols[n9]), left + 2, top + 8 + 10 * (n9 - firstVisible), 0);
            final int n11 = top + height + 4;
            drawText(bytesToString(boardRows[n9]), left + 35, n11, 0, 1);
            drawText(bytesToString(boardCols[n9]), left + 35, n11 + 10 + 1, 0, 1);
            drawText(bytesToString(boardMeta[n9]), left + 35, n11 + 20 + 2, 0, 1);
          }
        } else {
          graphics.setColor(253, 188, 0); //unselected row
          graphics.fillRect(left, top + 6 + 10 * (n9 - firstVisible), width, 10);
          graphics.setColor(255, 156, 0); //border
          graphics.drawRect(left, top + 6 + 10 * (n9 - firstVisible), width, 10);
          if(!keysLocked) {
            textRenderer.selectImage(0);
            textRenderer.drawSegment(graphics, bytesToString(nameBlocks[n9]), left +
              12, top + 8 + 10 * (n9 - firstVisible), 0);
            if(kinds[n9] != 1) {
              drawText("Q", left + width - 15, top + 8 + 10 * (n9 - firstVisible),
                0, 1);
            }
          } else {
            textRenderer.selectImage(0);
            textRenderer.drawSegment(graphics, (bytesToString(boardRows[n9]) + "-") + bytesToString(boardCols[n9]), left + 2, top + 8 + 10 * (n9 - firstVisible), 0);
          }
        }
        ++n7;
      }
    }
  }
  
  
  /**
   * Draws two 4 px arrowheads centred on y 7, at left pointing left and at right pointing right.
   * They are white when selected.
   */
  public static final void drawToggle(final int left, final int right,
      final boolean selected) {
    if(!selected) {
      graphics.setColor(-17664);
    } else {
      graphics.setColor(255, 255, 255);
    }
    final int top = 7;
    graphics.drawLine(left, top, left, top);
    graphics.drawLine(left + 1, top - 1, left + 1, top + 1);
    graphics.drawLine(left + 2, top - 2, left + 2, top + 2);
    graphics.drawLine(right + 1, top - 2, right + 1, top + 2);
    graphics.drawLine(right + 2, top - 1, right + 2, top + 1);
    graphics.drawLine(right + 3, top, right + 3, top);
    graphics.setColor(0, 39, 134);
    graphics.drawLine(left + 3, top - 2, left + 3, top + 2);
    graphics.drawLine(right, top - 2, right, top + 2);
  }
  
  
  
  
  
  public final void drawHelp(final int n) {
    this.drawFrame();
    boardSprite.selectImage(0);
    boardSprite.drawSegment(graphics, getString(52), 65, 2, 1);
    textRenderer.selectImage(2);
    // The page text index is n plus helpPage.
    ChessEngine.drawText(getString(n + helpPage), 65, 18, 10, 1);
    // Page 0 and page 6 get their own softkey labels. Pages in between share the other pair.
    if(helpPage == 0) {
      drawText(getString(62), 1, 122, 0, 1);
      drawText(getString(129), 128, 122, 8, 1);
    } else if(helpPage == 6) {
      
      drawText(getString(130), 1, 122, 0, 1);
      drawText(getString(144), 128, 122, 8, 1);
    } else {
      drawText(getString(130), 1, 122, 0, 1);
      drawText(getString(129), 128, 122, 8, 1);
    }
  }
  
  
  /**
   * Only 60 maps to string 54. Every other value, including 61, maps to string 55.
   */
  public final String getOptionLabel(final int n) {
    return (n == 60) ? getString(54) : getString(55);
  }
  
  
  public final void drawMenu2() {
    final int flag = 0;
    int n2 = 0;
    this.drawFrame();
    boardSprite.selectImage(0);
    boardSprite.drawSegment(graphics, getString(91), 37, 3, 0);
    n2 += 20;
    textRenderer.selectImage(0);
    textRenderer.drawSegment(graphics, getString(92), 7, 23, 0);
    n2 += 20;
    // Four options at y 40, 55, 70 and 85. The entry at optionIndex is drawn in style 3.
    for(int i = 0; i < 4; ++i) {
      drawText(getString(93 + i), 7, n2, 0, i == optionIndex ?
        3 : 1);
      n2 += 15;
    }
    drawText(getString(63), 1, 128 - 6, 0, 1);
  }
  
  /**
   * Reset order matters. Timers and UI flags are cleared before loadBoard. The variant check must
   * run before resetCursor, which takes castleFlag. Moves are generated only after the board is
   * loaded.
   */
  public static final void loadGame(final byte[] dat) {
    dirty2 = false;
    sideToMove2 = 0;
    // The log is kept when busy2 or aborted2 is set.
    if(!busy2 && !aborted2) {
      clearLog();
    }
    elapsedTime = 0L;
    resetTimer();
    ChessCanvas.startTime = 0L;
    ChessCanvas.bannerTime = 0L;
    ChessCanvas.hintTime = 0L;
    ChessCanvas.blinkTime = 0L;
    lastTouch = -1;
    statusText = "";
    blankText = "     ";
    firstRecord = blankText;
    blackLabel = blankText;
    drawMenu = true;
    animPhase = 0;
    blinkOn = false;
    busy = false;
    confirming = false;
    loadBoard(dat);
    // Variant 2 forces 1 and variant 1 forces 0. Any other variant leaves castleFlag as it is.
    if(ChessCanvas.variant == 2) {
      castleFlag = 1;
    } else if(ChessCanvas.variant == 1) {
      castleFlag = 0;
    }
    resetCursor(castleFlag);
    generateMoves(false);
    ChessEngine.resetBook();
    confirmPending = false;
    paintRequested = false;
    selectedMove = -1;
  }
  
  
  
  public static final void drawText(final String text2, final int n, final int n6, final int n7, final int n8) {
    String replaceAll = text2;
    int i = replaceAll.length() - 1;
    // The text must contain at least one non-space character. For an empty or all-space string, i
    // drops to -1 and charAt throws.
    while(replaceAll.charAt(i) == ' ') {
      --i;
    }
    replaceAll = replaceAll.substring(0, i + 1);
    switch (n8) {
      default:
        break;
      case 3:
        for(i = 0; i < 7; ++i) {
          int n2;
          if((i & 1) == 1) {
            n2 = -16776961;
          } else {
            n2 = -16777056;
          }
          graphics.setColor(n2);
          graphics.drawLine(0, n6 + 1 + i, 128 + 2, n6 + 1 + i);
        }
      // Style 3 falls through to this case, so its highlight stripes are followed by the same
      // board font as style 2. Unknown styles draw nothing.
      case 2:
        boardSprite.selectImage(0);
        boardSprite.drawSegment(graphics, replaceAll, n, n6, n7);
        break;
      case 1:
        textRenderer.selectImage(0);
        textRenderer.drawSegment(graphics, replaceAll, n, n6, n7);
        break;
      case 4:
        textRenderer.selectImage(3);
        textRenderer.drawSegment(graphics, replaceAll, n, n6, n7);
    }
  }
  
  
  public static final void drawButton(final String string, final int n, final int n2, final int n3) {
    // The box is 89x10 and starts 12 px right of n. Arrow triangles sit 2 px outside each end,
    // each 10 px long.
    final int n4 = 12;
    final int n5 = n + n4;
    int n6 = -16776961;
    int flag2 = -22016;
    int n8 = 0;
    // Style 3 swaps the colours and font image, and style 4 picks font image 3. Every other style
    // keeps the defaults.
    if(n3 == 3) {
      n6 = -16777216;
      flag2 = -1;
      n8 = 2;
    } else if(n3 == 4) {
      n6 = -16776961;
      flag2 = -22016;
      n8 = 3;
    }
    graphics.setColor(flag2);
    graphics.fillRect(n5, n2, 89, 10);
    graphics.setColor(n6);
    graphics.drawRect(n5, n2, 89, 10);
    graphics.setColor(flag2);
    graphics.fillTriangle(n5 - 1 - 1, n2, n5 - 1 - 1, n2 + 10, n5 - 1 - 1 - 10,
      n2 + 5);
    graphics.setColor(n6);
    graphics.drawLine(n5 - 1 - 1, n2, n5 - 1 - 1, n2 + 10);
    graphics.drawLine(n5 - 1 - 1, n2 + 10, n5 - 1 - 1 - 10, n2 + 5);
    graphics.drawLine(n5 - 1 - 1, n2, n5 - 1 - 1 - 10, n2 + 5);
    graphics.setColor(flag2);
    graphics.fillTriangle(n5 + 2 + 89, n2, n5 + 2 + 89, n2 + 10, n5 + 2 + 89 +
      10, n2 + 5);
    graphics.setColor(n6);
    graphics.drawLine(n5 + 2 + 89, n2, n5 + 2 + 89, n2 + 10);
    graphics.drawLine(n5 + 2 + 89, n2 + 10, n5 + 2 + 89 + 10, n2 + 5);
    graphics.drawLine(n5 + 2 + 89, n2, n5 + 2 + 89 + 10, n2 + 5);
    textRenderer.selectImage(n8);
    textRenderer.drawSegment(graphics, string, n5 + 44, n2 + 2, 1);
  }
  
  
  public final void drawOptions() {
    int n = 0;
    int n2 = 0;
    
    // Draws only once per request, because the flag is cleared before drawing. Set inMenu again to
    // force a redraw.
    if((!inMenu)) {
      return;
    }
    final int n6 = 10;
    int n8 = 0;
    inMenu = false;

    //draws the current options menu
    this.drawFrame();
    for(int i = 0; i < menuData[bitCode].length; ++i) {
      final byte b = menuData[bitCode][i];
      switch (i) {
        case 0:
          n2 += 3;
          if(cursorIndex == i) {
            for(int n9 = 0; n9 < 7; ++n9) {
              int n10;
              if((n9 & 1) == 1) {
                n10 = -16776961;
              } else {
                n10 = -16777056;
              }
              graphics.setColor(n10);
              graphics.drawLine(12, n2 + n9 + 1, 128 - 12, n2 + n9 + 1);
            }
          }
          // Menus 1 and 3 draw their title without a highlight colour change or toggle arrows. Any
          // other menu except 3 gets the arrows.
          if(bitCode != 3 && bitCode != 1) {
            boardSprite.selectImage(cursorIndex == i ? 0 : 1);
            boardSprite.drawSegment(graphics, getString(b), 65, n2, 1);
            if(bitCode != 3) {
              drawToggle(10 - 2, 128 - 12, cursorIndex == i);
            }
          } else {
            boardSprite.selectImage(0);
            boardSprite.drawSegment(graphics, getString(b), 65, n2, 1);
          }
          n2 += 20;
          
          break;
        default:
          n8 = (cursorIndex == i) ? 3 : 1; //cursor index
          // A disabled item always uses style 4, even when it is under the cursor.
          if(disabledItems[bitCode][i]) {
            n8 = 4;
          }
          switch (b) {
            case 37:
            case 38:
              drawText(getString(33), 65, n2, 17, n8);
              // The selected row expands to show its value as a button 10 px lower. Most buttons
              // add 3 more px before the row spacing below.
              if(i == cursorIndex) {
                n2 += 10;
                drawButton(getString(b), n6, n2, n8);
                n2 += 3;
              }
              break;
            case 26:
            case 27:
              drawText(getString(98), 65, n2, 17, n8);
              if(i == cursorIndex) {
                n2 += 10;
                drawButton(getString(b), n6, n2, n8);
              }
              break;
            case 54:
            case 55:
              drawText(getString(149), 65, n2, 17, n8);
              if(i == cursorIndex) {
                n2 += 10;
                drawButton(getString(b), n6, n2, n8);
                n2 += 3;
              }
              break;
            case 1:
              drawText(getString(109), 65, n2, 17, n8);
              if(i == cursorIndex) {
                n2 += 10;
                drawButton(getString(levelNumber), n6, n2, n8);
                n2 += 3;
              }
              break;
            case 23:
            case 24:
              drawText(getString(97), 65, n2, 17, n8);
              if(i == cursorIndex) {
                n2 += 10;
                drawButton(getString(b), n6, n2, n8);
              }
              break;
            case 45:
            case 46:
              drawText(getString(103), 65, n2, 17, n8);
              if(i == cursorIndex) {
                n2 += 10;
                drawButton(getString(b), n6, n2, n8);
                n2 += 3;
              }
              break;
            case 60:
            case 61:
              drawText(getString(336), 65, n2, 17, n8);
              if(i == cursorIndex) {
                n2 += 10;
                drawButton(getOptionLabel(b), n6, n2, n8);
                n2 += 3;
              }
              break;
            case 36:
              drawText(getString(b), 65, n2, 17, n8);
              if(i == cursorIndex) {
                n2 += 10;
                // Nine cells per level: levelNumber must be at least 1 and cellIndex 0..8. For
                // example, level 2, cell 3 reads index 12. A value of -1 shows string 99 instead
                // of a number.
                final short n15 = boardCells[9 * (levelNumber - 1) + cellIndex];
                String string2 = getString(99);
                if(n15 != -1) {
                  string2 = n15 + " " + getString(100);
                }
                drawButton(string2, n6, n2, n8);
                n2 += 3;
              }
              break;
            case 40:
            case 41:
            case 42:
              drawText(getString(101), 65, n2, 17, n8);
              if(i == cursorIndex) {
                n2 += 10;
                drawButton(getString(b), n6, n2, n8);
                n2 += 3;
              }
              break;
            case 47:
            case 48:
            case 49:
              drawText(getString(110), 65, n2, 17, n8);
              if(i == cursorIndex) {
                n2 += 10;
                drawButton(getString(b), n6, n2, n8);
                n2 += 3;
              }
              break;
            default:
              if(b == 15) {
                // the label built here is not used
                if(!aborted2 && !busy2 && repeatMode != 0 && repeatCount >= 2) {
                  new StringBuffer().append(getString(160)).append(repeatCount).append(getString(161)).toString();
                } else {
                  getString(15);
                }
              }
              drawText(getString(b), 65, n2, 17, n8);
              break;
          }
          // Row spacing is 14 px in menus 0, 2, 4 and 5 and 15 px in the rest.
          if(bitCode == 0 || bitCode == 2 || bitCode == 4 || bitCode == 5) {
            n2 += 14;
          } else {
            n2 += 15;
          }
          
          break;
      }
      
    }
    // While arrowBlink is set, the left label flashes with active. Menus 1 and 3 always show
    // string 62 instead.
    if((arrowBlink) && ((bitCode != 1) && (bitCode != 3))) {
      if(active) {
        drawText(getString(338), 1, 128 - 6, 0, 1);
      }
    } else if((bitCode != 1) && (bitCode != 3)) {
      drawText(getString(337), 1, 128 - 6, 0, 1);
    } else {
      drawText(getString(62), 1, 128 - 6, 0, 1);
    }
    drawText(getString(63), 128, 128 - 6, 8, 1);
  }
  
  
  public static final void toggleTurn() {
    // Alternates castleFlag between 0 and 1 (0 -> 1 -> 0) and asks for a repaint.
    castleFlag = (byte) ((castleFlag + 1) % 2);
    lastTouch = -1;
    statusText = "";
    paintRequested = true;
  }
  
  
  public static final void drawBoard2() {
    // State 35 clears the side panel here but gets no corner triangle below. boardDirty is cleared
    // only for the listed states.
    if((state == 28) || (state == 27) || (state == 31) || (state == 29) ||
      (state == 32) || (state == 35) || (state == 26) || (state == 30) ||
      (state == 4)) {
      graphics.setColor(-16777170);
      graphics.fillRect(0, 88, 7, 40);
      boardDirty = false;
    }
    graphics.setColor(0);
    // Diagonal lines 2 px apart. 65 steps cover offsets 0..128, hatching both triangles of the 130
    // px square from opposite corners.
    for(int i = 0; i < 65; ++i) {
      final int n = i * 2;
      graphics.drawLine(0, n + 0, n + 0, 0);
      final int n2 = i * 2;
      graphics.drawLine(130, n2, n2, 130);
    }
    if((state == 28) || (state == 27) || (state == 31) || (state == 29) ||
      (state == 32) || (state == 26) || (state == 30) || (state == 4)) {
      graphics.setColor(255, 0, 0);
      graphics.fillTriangle(123, 123, 123 + 6, 123, 123 + 3, 123 + 3);
    }
  }
}
