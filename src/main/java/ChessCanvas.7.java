import java.util.Calendar;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class ChessCanvas extends GameCanvas implements Runnable {
   public static ChessCanvas instance;
   public static String statusText;
   public static Random random = new Random();
   public Image bufferImage;
   public static BitmapFont[] fonts;
   public static BitmapFont font;
   public static BitmapFont titleFont;
   public static boolean paused;
   public static boolean replaying;
   public static int[] pieceValues;
   public static boolean soundOn;
   public static boolean gameStarted;
   public static boolean gameReloaded;
   public static boolean gameOver;
   public static boolean reviewMode;
   public static boolean boardFlipped;
   public static boolean landscape;
   public static short[] ratingTable;
   public static int screenState;
   public static boolean vibrationOn;
   public static boolean hintsOn;
   public static int[] pieceList;
   public static int[] legalMoves;
   public static byte[] positionFlags;
   public static int[][] attackTable;
   public static int whiteCastling;
   public static int gamePhase;
   public static int whiteKingSquare;
   public static int blackKingSquare;
   public static int blackCastling;
   public static int searchDepth;
   public static int enPassantSquare;
   public static int fiftyMoveCounter;
   public static int moveNumber;
   public static int[] materialCounts;
   public static int[][] historyTable;
   public static int[] board;
   public static int[] pieceIndex;
   public static int currentLevel;
   public static int selectedLevel;
   public static String firstPlayerName;
   public static String secondPlayerName;
   public static boolean puzzleMode;
   public static long puzzleState;
   public static long puzzleProgress;
   public static int[] moves;
   public static int[] moveTimes;
   public static int currentMove;
   public static int moveCount;
   public static int extraMoves;
   public static byte playerSide;
   public static byte sideToMove;
   public static int cursorSquare;
   public static long elapsedTime;
   public static long firstClock;
   public static long secondClock;
   public static long puzzleTime;
   public static long firstClockBase;
   public static long secondClockBase;
   public static boolean clockOff;
   public static int infoMode;
   public static byte gameType;
   public static long lastMoveTime;
   public static long savedMoveTime;
   public static Graphics graphics;
   public static int moveFrom;
   public static int lastCursorSquare;
   public static boolean lastMoveShown;
   public static Calendar calendar;
   public static boolean saveListDirty;
   public static int saveCount;
   public static byte[][] saveNames;
   public static int[] saveScores;
   public static byte[] saveLevels;
   public static boolean[] saveFlags;
   public static int[] saveRatings;
   public static byte[][] saveDates;
   public static byte[] saveTypes;
   public static byte[] savePuzzleSteps;
   public static long[] savePuzzleProgress;
   public static int[] saveRecordIds;
   private static byte[] startPosition;
   public static byte pendingAction;
   public static int puzzleId;
   public static int puzzleStep;

   // puts the cursor back on the king's pawn of the given side
   public static final void resetCursor(byte side) {
      // 52 is e2 and 12 is e7 in the 0..63 numbering used by drawLastMove.
      if (side == 0) {
         lastCursorSquare = 52;
         cursorSquare = 52;
      } else {
         lastCursorSquare = 12;
         cursorSquare = 12;
      }
      lastMoveShown = false;
   }

   // shows the move being entered, e.g. "e2-e4", in the player's bar
   public static final void drawLastMove() {
      if (sideToMove == playerSide) {
         String from = "";
         String to = "";
         if (moveFrom != -1) {
            // 97 is 'a' and 56 is '8', so square 0 is a8. Example: 52 gives file 4 and rank 56 -
            // 6, that is "e2".
            from = from + (char) (97 + moveFrom % 8) + (char) (56 - moveFrom / 8) + "-";
         }
         // The target appears only once the cursor has moved or a start square is chosen.
         if (lastCursorSquare != cursorSquare || moveFrom != -1) {
            to = to + (char) (97 + cursorSquare % 8) + (char) (56 - cursorSquare / 8);
         }
         if (from.length() != 0 || to.length() != 0) {
            int y = 123;
            // The text goes in the top bar when the moving side is drawn at the top.
            if (boardFlipped && sideToMove == 0 || !boardFlipped && sideToMove == 1) {
               y = 0;
            }
            if (!landscape) {
               graphics.setColor(-16777170);
               graphics.fillRect(47, y, 35, 8);
               // measureText sets the shared BitmapFont.textWidth, so each measure has to come
               // right before the draw that uses its width.
               font.measureText(from + to);
               font.setPalette(2);
               font.drawString(graphics, from, (130 - BitmapFont.textWidth + 12) / 2, y, 17);
               font.measureText(from);
               font.setPalette(7);
               font.drawString(graphics, to, 65 + BitmapFont.textWidth / 2 + 1, y, 17);
            }
            lastMoveShown = true;
         }
      }
   }

   // draws a clock as hh:mm:ss
   public static final void drawClock(long millis, int position, int palette) {
      // Example: 3723456 ms is 3723 s, drawn as "01:02:03". Position is a y offset in portrait and
      // an x offset in landscape.
      long seconds = millis / 1000L;
      long hours = seconds / 3600L;
      long rest = seconds % 3600L;
      long minutes = rest / 60L;
      long secs = rest % 60L;
      String text = "";
      if (hours < 10L) {
         text = text + "0" + hours + ":";
      } else {
         text = text + hours + ":";
      }
      if (minutes < 10L) {
         text = text + "0" + minutes + ":";
      } else {
         text = text + minutes + ":";
      }
      if (secs < 10L) {
         text = text + "0" + secs;
      } else {
         text = text + secs;
      }
      font.setPalette(palette);
      graphics.setColor(-16777170);
      if (!landscape) {
         graphics.fillRect(92, position, 29, 7);
         font.drawString(graphics, text, 92, position, 0);
         return;
      }
      graphics.fillRect(position, 0, 29, 7);
      font.drawString(graphics, text, position, 1, 0);
   }

   // recomputes both clocks up to the given move and returns the clock of the side to move
   public static final long updateClocks(int moveIndex) {
      long start = firstClockBase + secondClockBase;
      // The current time is only taken when showing the live end of the game with the clocks
      // running.
      if (moveIndex == moveCount && !clockOff) {
         updateTime();
      }
      secondClock = secondClockBase;
      firstClock = firstClockBase;
      if (moveIndex != 0) {
         firstClock += moveTimes[0] - start;
         for (int i = 2; i < currentMove; i += 2) {
            firstClock += (long) (moveTimes[i] - moveTimes[i - 1]);
         }
         if (moveIndex == moveCount) {
            if (currentMove % 2 == 0) {
               firstClock += (long) (moveTimes[currentMove] - moveTimes[currentMove - 1]);
            }
            secondClock = moveTimes[currentMove] - firstClock;
         } else {
            secondClock = moveTimes[currentMove - 1] - firstClock;
         }
      } else if (moveCount == 0 && !clockOff) {
         firstClock = (int) lastMoveTime - start;
      }
      return currentMove % 2 == 1 ? secondClock : firstClock;
   }

   public static final void drawClocks() {
      // Nothing is drawn when clocks are off and infoMode is 0.
      if (clockOff && infoMode == 0) {
         return;
      }
      if (!clockOff) {
         updateClocks(currentMove);
      }
      boolean labelDrawn = false;
      int bottomY = 123;
      int topY = 1;
      if (landscape) {
         bottomY = 1;
         topY = 123;
      }
      if (!clockOff && !reviewMode) {
         if (landscape) {
            drawClock(firstClock, boardFlipped ? 1 : 101, 2);
            drawClock(secondClock, boardFlipped ? 101 : 1, 3);
         } else {
            drawClock(firstClock, boardFlipped ? topY : bottomY, 2);
            drawClock(secondClock, boardFlipped ? bottomY : topY, 3);
         }
         font.measureText(getString(119));
         int width = BitmapFont.textWidth;
         // The waiting label replaces the names only at the live end of a running game while the
         // opponent is to move.
         if (!reviewMode && !gameOver && currentMove == moveCount && !clockOff) {
            if (playerSide == 0 && sideToMove == 1) {
               labelDrawn = true;
               font.setPalette(3);
               font.drawString(graphics, getString(119), (130 - width) / 2, !boardFlipped && !landscape ? topY : bottomY, 0);
            } else if (playerSide == 1 && sideToMove == 0) {
               labelDrawn = true;
               font.setPalette(2);
               font.drawString(graphics, getString(119), (130 - width) / 2, boardFlipped && !landscape ? topY : bottomY, 0);
            }
         }
      }
      if (!labelDrawn && !puzzleMode) {
         if (!landscape) {
            font.setPalette(2);
            // The bar of the side to move is left out while drawLastMove shows the move there, so
            // the name does not overwrite it.
            if (!lastMoveShown || sideToMove == 1) {
               font.drawString(graphics, firstPlayerName, 64, !boardFlipped ? 123 : 1, 17);
            }
            font.setPalette(3);
            if (!lastMoveShown || sideToMove == 0) {
               font.drawString(graphics, secondPlayerName, 64, boardFlipped ? 123 : 1, 17);
            }
         } else {
            font.setPalette(2);
            font.measureText(firstPlayerName);
            font.drawString(graphics, firstPlayerName, boardFlipped ? 31 : 97 - BitmapFont.textWidth + 1, 1, 0);
            font.setPalette(3);
            font.measureText(secondPlayerName);
            font.drawString(graphics, secondPlayerName, !boardFlipped ? 31 : 97 - BitmapFont.textWidth + 1, 1, 0);
         }
      }
   }

   // fills the save slot tables from the record store; type 0 lists all records
   public static final void loadSaveList(int type) {
      try {
         RecordStore store = RecordStore.openRecordStore(getString(86), true);
         RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
         // Only 10 slots exist. A larger match count ends in the catch, leaving saveCount and
         // saveListDirty as they were.
         for (int slot = 0; slot < 10; slot++) {
            saveRecordIds[slot] = 0;
            saveNames[slot] = null;
            saveFlags[slot] = false;
            saveLevels[slot] = 0;
            saveRatings[slot] = 0;
            saveScores[slot] = 0;
            saveDates[slot] = null;
         }
         int count = 0;
         while (enumeration.hasNextElement()) {
            int recordId = enumeration.nextRecordId();
            byte[] record = store.getRecord(recordId);
            // Records before version 4 have no type byte and are always listed. Type 3 lists every
            // type, while types 1 and 2 list only their own type. Both skip record id 1.
            if (type != 0 && (type != 3 && record[1] != type || recordId == 1) && record[0] >= 4) {
               continue;
            }
            saveRecordIds[count] = recordId;
            int pos = 1;
            byte version = record[0];
            // from version 4 on the record type follows the version byte
            if (record[0] >= 4) {
               saveTypes[count] = record[pos++];
            } else {
               saveTypes[count] = 1;
            }
            // Dates exist from version 3 on, except in version 4+ puzzle records. The year takes
            // two bytes, low byte first, as saveGame writes it.
            if (version >= 3 && (version == 3 || saveTypes[count] != 2)) {
               int year = (record[pos + 2] & 0xff) + (record[pos + 3] & 0xff) * 256;
               saveDates[count] = ("" + record[pos] + "." + record[pos + 1] + "." + year).getBytes();
               pos += 4;
            }
            byte[] name = new byte[15];
            for (int i = 0; i < 15; i++) {
               name[i] = record[pos++];
            }
            // Puzzle layout after the name: id (skipped), step, 8-byte state (skipped), then
            // progress, big-endian.
            if (version >= 4 && saveTypes[count] == 2) {
               pos++;
               savePuzzleSteps[count] = record[pos++];
               pos += 8;
               savePuzzleProgress[count] = 0L;
               for (int i = 0; i < 8; i++) {
                  savePuzzleProgress[count] = (savePuzzleProgress[count] << 8) + (record[pos++] & 0xff);
               }
            }
            saveNames[count] = name;
            // Bit 2 of the options byte is the flag. The rating index needs a level of 1 or more,
            // since the table has rows of 9.
            if (version < 4 || saveTypes[count] == 1) {
               saveFlags[count] = (record[pos++] >> 2 & 1) == 1;
               saveLevels[count] = record[pos++];
               saveRatings[count] = ratingTable[9 * (saveLevels[count] - 1) + record[pos]];
            }
            count++;
         }
         saveCount = count;
         saveListDirty = false;
         enumeration.destroy();
         store.closeRecordStore();
         return;
      } catch (Exception e) {
         return;
      }
   }

   // record layout: version, type, date, 15-byte name, options, move counters,
   // optional start position snapshot, then move and time per move
   public static final boolean saveGame(boolean asNew, int recordId, String name) {
      if (puzzleMode) {
         if (savePuzzle(asNew, recordId, name)) {
            return true;
         }
         showMessage(145, -1, 3000, 18);
         return false;
      }
      int pos = 0;
      // 115 fixed bytes plus 4 bytes of move and 4 of time per move. The snapshot is added only
      // when extraMoves is positive, the same test loadGame uses to read it.
      int size = 115 + 4 * moveCount + 4 * moveCount;
      if (extraMoves > 0) {
         size += snapshotSize();
      }
      byte[] data = new byte[size];
      // Version 8, type 1 (game).
      data[pos++] = 8;
      data[pos++] = 1;
      data[pos++] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
      // Calendar.MONTH counts from 0.
      data[pos++] = (byte) (calendar.get(Calendar.MONTH) + 1);
      data[pos++] = (byte) (calendar.get(Calendar.YEAR) % 256);
      data[pos++] = (byte) (calendar.get(Calendar.YEAR) / 256);
      // The name must encode to at most 15 bytes. Shorter names leave the rest of the field as
      // zeros.
      byte[] bytes = name.getBytes();
      for (int i = 0; i < bytes.length; i++) {
         data[pos++] = bytes[i];
      }
      int offset = GameOptions.write(data, pos + (15 - bytes.length));
      // Counters are 16-bit, low byte first, so values above 65535 wrap.
      data[offset++] = (byte) (moveCount & 0xff);
      data[offset++] = (byte) (moveCount >> 8 & 0xff);
      data[offset++] = (byte) (currentMove & 0xff);
      data[offset++] = (byte) (currentMove >> 8 & 0xff);
      // The total of moveCount and extraMoves is stored, and loadGame from version 8 subtracts
      // moveCount again.
      data[offset++] = (byte) (moveCount + extraMoves & 0xff);
      data[offset++] = (byte) (moveCount + extraMoves >> 8 & 0xff);
      if (extraMoves > 0) {
         offset = writeSnapshot(data, offset);
      }
      for (int i = 0; i < moveCount; i++) {
         // Move and time ints are little-endian, unlike the big-endian puzzle fields.
         data[offset++] = (byte) (moves[i] & 0xff);
         data[offset++] = (byte) (moves[i] >>> 8 & 0xff);
         data[offset++] = (byte) (moves[i] >>> 16 & 0xff);
         data[offset++] = (byte) (moves[i] >>> 24 & 0xff);
         data[offset++] = (byte) (moveTimes[i] & 0xff);
         data[offset++] = (byte) (moveTimes[i] >> 8 & 0xff);
         data[offset++] = (byte) (moveTimes[i] >> 16 & 0xff);
         data[offset++] = (byte) (moveTimes[i] >> 24 & 0xff);
      }
      try {
         RecordStore store = RecordStore.openRecordStore(getString(86), true);
         // Overwrites the chosen record in place; otherwise appends a new one.
         if (!asNew) {
            store.setRecord(recordId, data, 0, data.length);
         } else {
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            enumeration.numRecords();
            store.addRecord(data, 0, data.length);
            enumeration.destroy();
         }
         store.closeRecordStore();
         loadSaveList(1);
         return true;
      } catch (Exception e) {
         showMessage(145, -1, 3000, 18);
         return false;
      }
   }

   public static final void loadGame(int recordId) {
      if (gameStarted) {
         gameReloaded = true;
      }
      int pos = 0;
      reviewMode = false;
      GameOptions.reset();
      byte[] record;
      try {
         RecordStore store = RecordStore.openRecordStore(getString(86), true);
         record = store.getRecord(recordId);
         store.closeRecordStore();
      } catch (Exception e) {
         record = null;
      }
      if (record == null) {
         setupBoard(startPosition);
         return;
      }
      if (record[0] >= 4 && record[1] == 2) {
         loadPuzzle(record, recordId);
         return;
      }
      puzzleMode = false;
      setupBoard(startPosition);
      // Skips the version byte, the type byte from version 4, the date from version 3, then the
      // 15-byte name.
      pos++;
      byte version = record[0];
      if (version >= 4) {
         pos++;
      }
      if (version >= 3) {
         pos += 4;
      }
      pos += 15;
      int offset = GameOptions.read(record, pos, true);
      moveCount = record[offset++] & 0xff;
      moveCount |= (record[offset++] & 0xff) << 8;
      currentMove = record[offset++] & 0xff;
      currentMove |= (record[offset++] & 0xff) << 8;
      if (version >= 8) {
         int total = record[offset++] & 0xff;
         total |= (record[offset++] & 0xff) << 8;
         extraMoves = total - moveCount;
      } else {
         extraMoves = 0;
      }
      if (extraMoves > 0) {
         offset = readSnapshot(record, offset);
      }
      // Each stored byte is masked after shifting to undo sign extension. For example byte 0xFF is
      // -1, and (-1 << 8) & 0xff00 gives 0xff00.
      for (int i = 0; i < moveCount; i++) {
         moves[i] = record[offset++] & 0xff;
         moves[i] |= record[offset++] << 8 & 0xff00;
         moves[i] |= record[offset++] << 16 & 0xff0000;
         moves[i] |= record[offset++] << 24 & ~0xffffff;
         moveTimes[i] = record[offset++] & 0xff;
         moveTimes[i] |= record[offset++] << 8 & 0xff00;
         moveTimes[i] |= record[offset++] << 16 & 0xff0000;
         moveTimes[i] |= record[offset++] << 24 & ~0xffffff;
      }
      initGame(1);
      elapsedTime = 0L;
      resetTimers();
      firstClock = 0L;
      secondClock = 0L;
      currentLevel = selectedLevel;
      // Screen state -4 is kept as it is.
      if (screenState != -4) {
         screenState = 7;
      }
      // Replay always starts from move 0 and runs to the end, whatever current move was stored.
      currentMove = 0;
      sideToMove = 0;
      gamePhase = 1;
      forwardToEnd();
      // a label is shown only when exactly one option is selected
      int lastSelected = -1;
      int selectedCount = 0;
      for (int i = 0; i < GameOptions.values.length; i++) {
         if (GameOptions.selected[i]) {
            selectedCount++;
            lastSelected = i;
         }
      }
      if (selectedCount == 1) {
         GameOptions.label = getString(163 + lastSelected);
      } else {
         GameOptions.label = "";
      }
      // For game type 1 the player takes over the side to move after replay.
      if (gameType == 1) {
         playerSide = sideToMove;
      }
      lastMoveTime = 0L;
      if (moveCount > 0) {
         lastMoveTime = moveTimes[moveCount - 1];
         savedMoveTime = lastMoveTime;
      }
   }

   // record layout: version 6, type 2, 15-byte name, puzzle id and step,
   // two 8-byte puzzle values and the 4-byte clock
   public static final boolean savePuzzle(boolean asNew, int recordId, String name) {
      int pos = 0;
      byte[] data = new byte[40];
      data[pos++] = 6;
      data[pos++] = 2;
      byte[] bytes = name.getBytes();
      for (int i = 0; i < bytes.length; i++) {
         data[pos++] = bytes[i];
      }
      // Layout is version 6, type 2, no date, name, then one byte each for id and step, so ids
      // above 255 wrap. The state, progress and the low 32 bits of the first clock follow,
      // big-endian.
      int offset = pos + (15 - bytes.length);
      data[offset++] = (byte) puzzleId;
      data[offset++] = (byte) puzzleStep;
      data[offset++] = (byte) (int) (puzzleState >> 56 & 0xffL);
      data[offset++] = (byte) (int) (puzzleState >> 48 & 0xffL);
      data[offset++] = (byte) (int) (puzzleState >> 40 & 0xffL);
      data[offset++] = (byte) (int) (puzzleState >> 32 & 0xffL);
      data[offset++] = (byte) (int) (puzzleState >> 24 & 0xffL);
      data[offset++] = (byte) (int) (puzzleState >> 16 & 0xffL);
      data[offset++] = (byte) (int) (puzzleState >> 8 & 0xffL);
      data[offset++] = (byte) (int) (puzzleState & 0xffL);
      data[offset++] = (byte) (int) (puzzleProgress >> 56 & 0xffL);
      data[offset++] = (byte) (int) (puzzleProgress >> 48 & 0xffL);
      data[offset++] = (byte) (int) (puzzleProgress >> 40 & 0xffL);
      data[offset++] = (byte) (int) (puzzleProgress >> 32 & 0xffL);
      data[offset++] = (byte) (int) (puzzleProgress >> 24 & 0xffL);
      data[offset++] = (byte) (int) (puzzleProgress >> 16 & 0xffL);
      data[offset++] = (byte) (int) (puzzleProgress >> 8 & 0xffL);
      data[offset++] = (byte) (int) (puzzleProgress & 0xffL);
      data[offset++] = (byte) (int) (firstClock >> 24 & 0xffL);
      data[offset++] = (byte) (int) (firstClock >> 16 & 0xffL);
      data[offset++] = (byte) (int) (firstClock >> 8 & 0xffL);
      data[offset] = (byte) (int) (firstClock & 0xffL);
      try {
         RecordStore store = RecordStore.openRecordStore(getString(86), true);
         if (!asNew) {
            store.setRecord(recordId, data, 0, data.length);
         } else {
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            enumeration.numRecords();
            store.addRecord(data, 0, data.length);
         }
         store.closeRecordStore();
         loadSaveList(2);
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public static final void loadPuzzle(byte[] record, int recordId) {
      if (gameStarted) {
         gameReloaded = true;
      }
      puzzleTime = 0L;
      if (record == null) {
         setupBoard(startPosition);
         return;
      }
      // skip version, type and name
      int pos = 17;
      // The id is read unsigned, but the step is read signed.
      puzzleId = record[pos++] & 0xff;
      puzzleStep = record[pos++];
      puzzleState = 0L;
      for (int i = 0; i < 8; i++) {
         puzzleState = (puzzleState << 8) + (record[pos++] & 0xff);
      }
      puzzleProgress = 0L;
      for (int i = 0; i < 8; i++) {
         puzzleProgress = (puzzleProgress << 8) + (record[pos++] & 0xff);
      }
      for (int i = 0; i < 4; i++) {
         puzzleTime = (puzzleTime << 8) + (record[pos++] & 0xff);
      }
      puzzleMode = true;
      instance.startPuzzle(puzzleId);
   }

   private static final int writeBytes(byte[] source, byte[] data, int offset) {
      System.arraycopy(source, 0, data, offset, source.length);
      return offset + source.length;
   }

   /**
    * Only the low 8 bits are kept, and readBytesAsInts reads them back unsigned, so values must
    * lie in 0..255 to round-trip.
    */
   private static final int writeIntBytes(int[] values, byte[] data, int offset) {
      for (int i = 0; i < values.length; i++) {
         data[offset++] = (byte) (values[i] & 0xff);
      }
      return offset;
   }

   /**
    * Little-endian, low byte first.
    */
   private static final int writeInt(int value, byte[] data, int offset) {
      data[offset++] = (byte) (value & 0xff);
      data[offset++] = (byte) (value >>> 8 & 0xff);
      data[offset++] = (byte) (value >>> 16 & 0xff);
      data[offset++] = (byte) (value >>> 24 & 0xff);
      return offset;
   }

   private static final int writeLong(long value, byte[] data, int offset) {
      data[offset++] = (byte) (int) (value & 0xffL);
      data[offset++] = (byte) (int) (value >>> 8 & 0xffL);
      data[offset++] = (byte) (int) (value >>> 16 & 0xffL);
      data[offset++] = (byte) (int) (value >>> 24 & 0xffL);
      data[offset++] = (byte) (int) (value >>> 32 & 0xffL);
      data[offset++] = (byte) (int) (value >>> 40 & 0xffL);
      data[offset++] = (byte) (int) (value >>> 48 & 0xffL);
      data[offset++] = (byte) (int) (value >>> 56 & 0xffL);
      return offset;
   }

   // writes the starting position of the game, then returns the board to the shown move
   public static final int writeSnapshot(byte[] data, int offset) {
      int shownMove = currentMove;
      rewindBoard();
      int pos = writeBytes(positionFlags, data, offset);
      // Squares 24 to 119 give the 96 board bytes counted in snapshotSize. Only the low byte of
      // each entry is kept.
      for (int square = 24; square < 120; square++) {
         data[pos++] = (byte) (board[square] & 0xff);
      }
      pos = writeIntBytes(pieceList, data, pos);
      pos = writeIntBytes(pieceIndex, data, pos);
      pos = writeIntBytes(materialCounts, data, pos);
      pos = writeInt(moveNumber, data, pos);
      pos = writeInt(enPassantSquare, data, pos);
      pos = writeInt(fiftyMoveCounter, data, pos);
      pos = writeInt(whiteKingSquare, data, pos);
      pos = writeInt(blackKingSquare, data, pos);
      pos = writeLong(firstClockBase, data, pos);
      pos = writeLong(secondClockBase, data, pos);
      data[pos++] = (byte) whiteCastling;
      data[pos++] = (byte) blackCastling;
      if (shownMove == moveCount) {
         forwardToEnd();
      } else if (shownMove > 0) {
         replaying = true;
         while (currentMove < shownMove) {
            stepForward();
         }
         replaying = false;
         return pos;
      }
      return pos;
   }

   public static final int snapshotSize() {
      // 20 covers the five ints, 16 the two clock bases and 2 the castling bytes.
      return positionFlags.length + 96 + pieceList.length + pieceIndex.length + materialCounts.length + 20 + 16 + 2;
   }

   private static final int readBytes(byte[] target, byte[] data, int offset) {
      System.arraycopy(data, offset, target, 0, target.length);
      return offset + target.length;
   }

   private static final int readBytesAsInts(int[] target, byte[] data, int offset) {
      for (int i = 0; i < target.length; i++) {
         target[i] = data[offset++] & 0xff;
      }
      return offset;
   }
}
