import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class ChessCanvas extends GameCanvas
  implements Runnable
{
  public static Random random = new Random();
  public Image backBuffer;
  public static BitmapFont textRenderer;
  public static BitmapFont bigFont;
  public static boolean hidden;
  public static boolean animating2;
  public static short[] moveScores;
  public static short[] boardCells;
  public static int cellIndex;
  public static int screenState;
  public static int[][] zobristKeys;
  public static byte[] bonusA;
  public static byte[] colorMap;
  public static byte[] mobilityBonus;
  public static byte[] attackFlags;
  public static byte[] mobility;
  public static byte[] pawnPenalty;
  public static byte[] checks;
  public static boolean busy2;
  public static Graphics graphics;
  public static boolean boardDirty;
  public static int lastSound;
  public static int[] lineColors;
  public static int[] lineCoords;
  public static boolean blinkOn;
  private static byte[] boardData;
  public static byte[] levelData2;
  public static int clickCount;

  // Reads the 144-entry tables, the level data and the two short tables from /data.bin.
  private static final void loadData()
  {     try
    {
      int i = 0;
      // A missing resource or a read error ends loading silently, and later tables keep their
      // prior contents.
      InputStream localInputStream = "a".getClass().getResourceAsStream("/data.bin");

      // Each record is 8 interleaved bytes, one per table, so the statement order must match the
      // file layout.
      for (; i < 144; ++i)
      {
        bonusA[i] = (byte)localInputStream.read();
        colorMap[i] = (byte)localInputStream.read();
        mobilityBonus[i] = (byte)localInputStream.read();
        attackFlags[i] = (byte)localInputStream.read();
        mobility[i] = (byte)localInputStream.read();
        pawnPenalty[i] = (byte)localInputStream.read();
        checks[i] = (byte)localInputStream.read();
        boardData[i] = (byte)localInputStream.read();
      }

      // Both counts are 16-bit little-endian: bytes 0x10, 0x02 give 16 + 2*256 = 528.
      int j = (localInputStream.read() & 0xFF) + 256 * (localInputStream.read() & 0xFF);
      clickCount = (localInputStream.read() & 0xFF) + 256 * (localInputStream.read() & 0xFF);

      levelData2 = new byte[j];

      localInputStream.read(levelData2);

      for (i = 0; i < boardCells.length; ++i)
      {
        // Low byte first, as in the counts above.
        boardCells[i] = (short)(0xFF & localInputStream.read() | (0xFF & localInputStream.read()) << 8);
      }

      for (i = 0; i < moveScores.length; ++i)
      {
        moveScores[i] = (short)(0xFF & localInputStream.read() | (0xFF & localInputStream.read()) << 8);
      }
    }
    catch (Exception localException)
    {
    }
  }

  public static final void blink() {
    if ((busy2) || (screenState == 4)) {
      return;
    }

    if (blinkOn) {
      graphics.setColor(-16777170);

      graphics.fillRect(0, 88, 7, 35);
      boardDirty = false;
    } else {
      textRenderer.selectImage(7);
      // Draws the first four characters of string 118 vertically, 8 pixels apart, inside the strip
      // cleared above.
      textRenderer.drawSegment(graphics, new StringBuffer().append("").append(getString(118).charAt(0)).toString(), 0, 89, 0);
      textRenderer.drawSegment(graphics, new StringBuffer().append("").append(getString(118).charAt(1)).toString(), 1, 97, 0);
      textRenderer.drawSegment(graphics, new StringBuffer().append("").append(getString(118).charAt(2)).toString(), 1, 105, 0);
      textRenderer.drawSegment(graphics, new StringBuffer().append("").append(getString(118).charAt(3)).toString(), 1, 113, 0);
      boardDirty = true;
    }
    blinkOn = !blinkOn;
  }

  public static final void initLineCoords()
  {     int i = 0;
    for (int j = 0; j < 8; ++j)
      for (int k = 0; k < 20; ++k) {
        // l = (k-10)^2 ranges 0..100: row 10 gets no extra inset and rows 0 and 19 get 100, giving
        // a tapered shape.
        int l = k - 10;
        if (l < 0) l = -l;
        l *= l;

        // Two random insets per row (left, right), 40 ints per group; 8 groups fill 320 entries.
        lineCoords[(i++)] = (Math.abs(random.nextInt() % 50) + j * 20 + l);
        lineCoords[(i++)] = (Math.abs(random.nextInt() % 50) + j * 20 + l);
      }
  }

  public static final void drawLines(int paramInt1, int paramInt2)
  {     int i = 0;

    for (int j = 0; j < paramInt1; ++j) {
      graphics.setColor(lineColors[j]);

      for (int k = 0; k < 20; ++k) {
        int l = lineCoords[(i++)] - paramInt2 * 10;

        // Right end mirrors the left inset across the 130-pixel width, and a larger shift widens
        // the line. Rows whose ends cross are skipped.
        int i1 = 130 - lineCoords[(i++)] + paramInt2 * 10;

        if (l >= i1) continue; graphics.drawLine(l, 55 + k, i1, 55 + k);
      }
    }
  }

  public static final void drawPhase()
  {     if (lastSound == 10) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 130, 130);

      initLineCoords();
    }

    if ((lastSound >= 11) && (lastSound <= 19)) {
      graphics.setColor(0);
      // Band 52..77 covers the line rows 55..74.
      graphics.fillRect(0, 52, 130, 26);
    }

    if ((lastSound >= 11) && (lastSound <= 14)) {
      int j;
      // Steps 11..14 draw 2, 4, 6, 8 groups with shifts 14, 10, 6, 2, so lines narrow as more
      // appear.
      drawLines(j = (lastSound - 10) * 2, 2 * (9 - j));
    }

    if ((lastSound >= 15) && (lastSound <= 18)) {
      int i;
      drawLines(i = (lastSound - 14) * 2, i);
    }

    if (lastSound >= 19)
      bigFont.drawFrame(graphics, 0, 15, 52, 0);
  }
}
