/*
 * Holds a seven-byte move record and, in static fields, an opening book plus helpers that read and
 * write shared ChessCanvas state. loadBook reads lines of (from, to) byte pairs from /book.bin.
 * resetBook marks every line active. pickBookMove then matches a played move, or picks a random
 * line for the engine. advanceBook moves bookPly on by two and drops lines that have run out.
 * computeBookStats and computeReplyStats count which squares the active lines share at bookPly.
 * Other helpers persist settings through writeState and readState, wrap and draw text marked with
 * '%' and '$', format moves, judge draws and game status, and run a shallower search. loadBook
 * must run before resetBook, and resetBook before any book lookup.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class OpeningBook {

    /**
     * The seven instance fields are the whole move record; copyFrom copies all of them, and
     * unpacking, notation and decoration read from and to, promotion and captured.
     */
    public byte enPassantFlag;
    public byte from;
    public byte to;
    public byte captured;
    public byte promotion;
    public byte castleCode;
    public byte capturedSlot;

    /**
     * Indexed by the board piece code from searchBoard; isDrawByMaterial adds the entry to the
     * side given by the piece's low bit.
     */
    public static byte[] drawWeights = {0, 4, 4, 1, 1, 0, 0, 4, 4, 4, 4, 1, 1, 0};
    /**
     * Scratch totals for isDrawByMaterial, indexed by side (piece code & 1), cleared at the start
     * of each call.
     */
    public static byte[] sideCounts = {0, 0};
    /**
     * Each entry is one book line stored as consecutive (from, to) square bytes, so an even
     * bookPly indexes a from-square and bookPly + 1 its to-square.
     */
    public static byte[][] bookLines;

    public static int bookSize;
    /**
     * Parallel to bookLines; a line stays true only while every move played so far matches it and
     * it still has moves at bookPly.
     */
    public static boolean[] lineActive;
    /**
     * Set from string table entry 163 + line index, so book line i's name is string 163 + i.
     */
    public static String openingName = "";
    /**
     * Result of the engine branch of pickBookMove; it is set to null at the start of every enabled
     * call.
     */
    public static OpeningBook bookMove;

    public static boolean bookEnabled;
    /**
     * Byte offset into each book line, not a move count: it rises by two per half-move, one
     * from/to pair.
     */
    public static byte bookPly;

    // pairs of (book byte, number of active lines sharing it)
    public static int distinctCount = 0;
    /**
     * 200 bytes hold at most 100 (value, count) pairs; counts are bytes too.
     */
    public static byte[] valueCounts = new byte[200];
    /**
     * Index of the single line the game was narrowed to, or -1 until exactly one line is left
     * matching.
     */
    public static int chosenLine = -1;
    /**
     * maxCount, secondCount and thirdCount are the three largest distinct tallies in valueCounts,
     * or -1 when fewer distinct tallies exist.
     */
    public static int maxCount;
    public static int secondCount;
    public static int thirdCount;

    /**
     * Same layout and meaning as the fields above, but counted over to-squares for the piece on
     * selectedFrom.
     */
    public static int replyDistinct = 0;
    public static byte[] replyCounts = new byte[200];
    public static int replyMax;
    public static int replySecond;
    public static int replyThird;

    public static int[] hashHistory = new int[1020];
    public static short[] historyScores = new short[4096];
    public static byte[] halfmoveHistory = new byte[1020];

    /**
     * Field-by-field copy, so the two records stay independent afterwards.
     */
    public final void copyFrom(OpeningBook other) {
        enPassantFlag = other.enPassantFlag;
        from = other.from;
        to = other.to;
        captured = other.captured;
        promotion = other.promotion;
        castleCode = other.castleCode;
        capturedSlot = other.capturedSlot;
    }

    /**
     * Keeps one 14-byte record: soundMode, flipped, showCoordinates, assistance, two quizRecord bytes,
     * bookTips, three writeState bytes, moveTimeIndex, levelParity. The last two bytes stay zero.
     */
    public static final void syncSettings(boolean save) {
        RecordStore store = null;
        try {
            // Opens the store, creating it if absent, and enumerates every record unfiltered; only
            // the first record is ever used.
            RecordEnumeration records = (store = RecordStore.openRecordStore(("CM_Settings"), true)).enumerateRecords(null, null, false);
            int offset = 0;
            if (save) {
                byte[] data = new byte[14];
                data[0] = ChessCanvas.soundMode;
                data[1] = (byte) (ChessCanvas.flipped ? 1 : 0);
                data[2] = (byte) (ChessCanvas.showCoordinates ? 1 : 0);
                data[3] = (byte) ChessCanvas.assistance;
                // Only the low 16 bits of quizRecord are kept, little-endian. For example, 1000
                // (0x03E8) stores 0xE8 and then 0x03, and values above 65535 come back truncated.
                data[4] = (byte) (ChessCanvas.quizRecord & 0xFF);
                data[5] = (byte) ((ChessCanvas.quizRecord >> 8) & 0xFF);
                data[6] = (byte) (ChessCanvas.bookTips ? 1 : 0);
                offset = writeState(data, 7);
                data[offset++] = (byte) ChessCanvas.moveTimeIndex;
                data[offset] = (byte) ChessCanvas.levelParity;
                // Overwrites the existing first record so the store keeps a single settings record
                // instead of growing on each save.
                if (records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } else {
            byte[] data;
            // Loading needs a record of at least 14 bytes; a missing or shorter record leaves
            // every setting unchanged.
            if (records.hasNextElement() && (data = store.getRecord(records.nextRecordId())) != null && data.length >= 14) {
                ChessCanvas.soundMode = data[0];
                ChessCanvas.flipped = (data[1] == 1);
                ChessCanvas.showCoordinates = (data[2] == 1);
                ChessCanvas.assistance = data[3];
                ChessCanvas.quizRecord = data[4] & 255;
                // Adds the high byte back; with bytes 0xE8 and 0x03 this gives 232 | 768 = 1000.
                ChessCanvas.quizRecord = (ChessCanvas.quizRecord | (((long) data[5] << 8) & 65280L));
                ChessCanvas.bookTips = (data[6] == 1);
                // playerAssistance is reset to the loaded assistance level.
                ChessCanvas.playerAssistance = ChessCanvas.assistance;
                // restoreSide is false, so the current sideToMove is kept. Bytes 7 to 9 are
                // consumed here.
                offset = readState(data, 7, false);
                // Byte 10 repeats moveTimeIndex and is applied after selectLevel has run inside
                // readState.
                ChessCanvas.moveTimeIndex = data[offset++];
                ChessCanvas.levelParity = data[offset];
            }
            }
            records.destroy();
        } catch (Exception e) {
        }
        // Closing is in its own try so the store is closed even when reading or writing threw
        // above.
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    // Marks line breaks ('%') and page breaks ('$') in the text at the spaces
    // where a line gets too wide; returns the number of pages.
    public static final int wrapText(byte[] text, int maxWidth, int maxHeight, boolean boardFont) {
        int lineY = 20;
        int pageBreaks = 0;
        // A null buffer yields zero pages; text without spaces yields one page with no markers.
        if (text == null) {
            return 0;
        }
        StringBuffer sb = new StringBuffer();
        // Stops at the first zero byte. CR becomes a space; LF is kept, so string and byte indices
        // stay equal.
        for (int i = 0; i < text.length && text[i] != 0; i++) {
            if (text[i] == 13) {
                sb.append(' ');
            } else {
                sb.append((char) text[i]);
            }
        }
        String string = sb.toString();
        int lineStart = 0;
        // Scanning goes space by space, each time measuring from the current line start up to the
        // next space.
        int space = string.indexOf(32, 0);
        while (space != -1) {
            int nextSpace = string.indexOf(32, space + 1);
            String substring;
            if (nextSpace == -1) {
                substring = string.substring(lineStart);
            } else {
                // For "aa bb cc" with space at 2, this measures "aa bb". If that is too wide, byte
                // 2 becomes '%' and the next line starts at "bb".
                substring = string.substring(lineStart, nextSpace);
            }
            if (boardFont) {
                ChessCanvas.wideFont.measureText(substring);
            } else {
                ChessCanvas.textRenderer.measureText(substring);
            }
            // measureText leaves its result in the static BitmapFont.textWidth, which is read right
            // after.
            if (BitmapFont.textWidth > maxWidth) {
                // Marks are written into the caller's array in place; the space before the word
                // that overflowed becomes the break.
                text[space] = 37;
                lineStart = space + 1;
                // Lines are taken as 9 pixels apart from a start of 20. With maxHeight 40, breaks
                // land at 29 and 38, and the third (47) becomes '$' and resets to 20.
                lineY += 9;
                if (lineY > maxHeight) {
                    text[space] = 36;
                    pageBreaks++;
                    lineY = 20;
                }
            }
            space = nextSpace;
        }
        return pageBreaks + 1;
    }

    public static final void updateStatus(int mode) {
        // Mode 0 sets status 2 or 3 by whiteToMove when the king is in check, otherwise 1. Other
        // modes only may overwrite status with draw codes.
        if (mode == 0) {
            if (ChessCanvas.isKingInCheck()) {
                if (ChessCanvas.whiteToMove == 1) {
                    ChessCanvas.gameStatus = 2;
                } else {
                    ChessCanvas.gameStatus = 3;
                }
            } else {
                ChessCanvas.gameStatus = 1;
            }
        } else {
            // The three checks run in order and a later hit overrides an earlier one, so a
            // repetition with halfmoveClock 101 ends as 4.
            if (ChessCanvas.isRepetition()) {
                ChessCanvas.gameStatus = 5;
            }
            if (isDrawByMaterial()) {
                ChessCanvas.gameStatus = 6;
            }
            if (ChessCanvas.halfmoveClock > 100) {
                ChessCanvas.gameStatus = 4;
            }
        }
    }

    public static final String toNotation(OpeningBook move) {
        String string = new String();
        byte promotion = move.promotion;
        byte from = move.from;
        byte to = move.to;
        // Any square whose row or column falls outside 1..8 is shown as "xxxx" instead of
        // coordinates.
        if (ChessCanvas.rowOf(from) < 1 || ChessCanvas.rowOf(from) > 8 || ChessCanvas.colOf(from) < 1 || ChessCanvas.colOf(from) > 8 || ChessCanvas.rowOf(to) < 1 || ChessCanvas.rowOf(to) > 8 || ChessCanvas.colOf(to) < 1 || ChessCanvas.colOf(to) > 8) {
            string = "xxxx";
        } else {
            String fromRow = new StringBuffer().append("").append(ChessCanvas.rowOf(from)).toString();
            String toRow = new StringBuffer().append("").append(ChessCanvas.rowOf(to)).toString();
            // Column 1 maps to 'a' (97), column 8 to 'h'; rows are appended as digits, giving
            // strings like "e2e4".
            char fromFile = (char) (97 + ChessCanvas.colOf(from) - 1);
            char toFile = (char) (97 + ChessCanvas.colOf(to) - 1);
            // Promotion codes 3/4, 7/8 and 11/12 append n, r and b; any other nonzero code appends
            // q.
            if (promotion == 0) {
                string = new StringBuffer().append(string).append(fromFile).append(fromRow).append(toFile).append(toRow).toString();
            } else if (promotion == 3 || promotion == 4) {
                string = new StringBuffer().append(string).append(fromFile).append(fromRow).append(toFile).append(toRow).append("n").toString();
            } else if (promotion == 7 || promotion == 8) {
                string = new StringBuffer().append(string).append(fromFile).append(fromRow).append(toFile).append(toRow).append("r").toString();
            } else if (promotion == 11 || promotion == 12) {
                string = new StringBuffer().append(string).append(fromFile).append(fromRow).append(toFile).append(toRow).append("b").toString();
            } else {
                string = new StringBuffer().append(string).append(fromFile).append(fromRow).append(toFile).append(toRow).append("q").toString();
            }
        }
        return string;
    }

    public static final void clearCaches() {
        // Drops the game-listing arrays so their memory can be reclaimed once no other reference
        // remains.
        ChessCanvas.gameOffsets = null;
        ChessCanvas.whitePlayers = null;
        ChessCanvas.blackPlayers = null;
        ChessCanvas.gameResults = null;
        ChessCanvas.gameEvent = null;
        ChessCanvas.gameSite = null;
        ChessCanvas.gameDate = null;
        ChessCanvas.gameRound = null;
    }

    /**
     * Sums weights over the squares in pieceSquares[1..pieceCount], skipping zero entries. One
     * weight-1 piece against none gives counts 1 and 0, a draw, while any weight-4 piece prevents
     * it.
     */
    public static final boolean isDrawByMaterial() {
        sideCounts[1] = 0;
        sideCounts[0] = 0;
        // Slot 0 of pieceSquares is skipped and emptied slots hold 0; two weight-1 pieces on one
        // side reach 2 and block the draw.
        for (int i = 1; i <= ChessCanvas.pieceCount; ++i) {
            int square;
            if ((square = ChessCanvas.pieceSquares[i]) != 0) {
                byte boardPiece = ChessCanvas.searchBoard[square];
                sideCounts[boardPiece & 1] += drawWeights[boardPiece];
            }
        }
        if (sideCounts[0] < 2 && sideCounts[1] < 2) {
            return true;
        }
        return false;
    }

    // Draws the '%'-separated lines of the text; a "~" line shows the message.
    public static final int drawText(String s, int x, int y, int lineHeight, int anchor) {
        int start = 0;
        int lineY = y;
        int separator = 0;
        // Each '%' segment is drawn at lineY, and the tail after the last '%' is drawn once before
        // the loop ends.
        while (separator != -1) {
            String substring;
            if ((separator = s.indexOf('%', start)) != -1) {
                substring = s.substring(start, separator);
                // Only a segment exactly equal to "~" is replaced, by string 120, ": " and
                // appVersion.
                if (substring.compareTo(("~")) == 0) {
                    substring = new StringBuffer().append(ChessCanvas.getString(120)).append(": ").append(ChessCanvas.appVersion).toString();
                }
                ChessCanvas.textRenderer.drawSegment(ChessCanvas.graphics, substring, x, lineY, anchor);
                start = separator + 1;
            } else {
                if ((substring = s.substring(start)) != null) {
                    if (substring.compareTo(("~")) == 0) {
                        substring = new StringBuffer().append(ChessCanvas.getString(120)).append(": ").append(ChessCanvas.appVersion).toString();
                    }
                    ChessCanvas.textRenderer.drawSegment(ChessCanvas.graphics, substring, x, lineY, anchor);
                }
                start = separator + 1;
            }
            // Segments over five characters advance a full lineHeight, shorter ones half. With
            // lineHeight 10, "Hello world%ok" advances 10 then 5, returning y + 15.
            if (substring.length() > 5) {
                lineY += lineHeight;
            } else {
                lineY += lineHeight / 2;
            }
        }
        return lineY;
    }

    // Squares are indexed on a 12-wide board with a two-square border.
    public static final void highlightMove(int packed, int color) {
        OpeningBook move = ChessCanvas.unpackMove(packed);
        ChessCanvas.graphics.setColor(color);
        // For square 26: row 26 / 12 - 2 = 0 and column 26 - 24 - 2 = 0, giving a 13-pixel box at
        // x 9, y 9 + 7 * 14 = 107.
        int fromRow = move.from / 12 - 2;
        int fromCol = move.from - 12 * (fromRow + 2) - 2;
        // Flipping mirrors both row and column, so the box moves to the opposite corner of the
        // 14-pixel grid.
        if (ChessCanvas.flipped) {
            fromRow = 7 - fromRow;
            fromCol = 7 - fromCol;
        }
        ChessCanvas.graphics.drawRect(9 + fromCol * 14, 9 + (7 - fromRow) * 14, 13, 13);
        int toRow = move.to / 12 - 2;
        int toCol = move.to - 12 * (toRow + 2) - 2;
        if (ChessCanvas.flipped) {
            toRow = 7 - toRow;
            toCol = 7 - toCol;
        }
        ChessCanvas.graphics.drawRect(9 + toCol * 14, 9 + (7 - toRow) * 14, 13, 13);
    }

    public static final int countPages(final byte[] array) {
        int pages = 0;
        if (array != null && array.length != 0) {
            for (int i = 0; i < array.length; ++i) {
                // Counts '$' markers, ignoring one in the final byte. "ab$cd" gives 2 pages and
                // "ab$" gives 1; null or empty gives 0.
                if (array[i] == 36 && i != array.length - 1) {
                    ++pages;
                }
            }
            return pages + 1;
        }
        return 0;
    }

    public static final void deleteSave(final int recordId) {
        try {
            final RecordStore store;
            (store = RecordStore.openRecordStore(ChessCanvas.getString(86), true)).deleteRecord(recordId);
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    public static final void loadBook() {
        try {
            final InputStream resourceAsStream = "a".getClass().getResourceAsStream("/book.bin");
            // Two-byte little-endian count: bytes 0x05, 0x01 give 5 + 256 = 261 lines.
            bookSize = (resourceAsStream.read() & 0xFF) + ((resourceAsStream.read() & 0xFF) << 8);
            bookLines = new byte[bookSize][];
            lineActive = new boolean[bookSize];
            for (int i = 0; i < bookSize; ++i) {
                // each line is stored as a move count followed by (from, to) byte pairs
                final int moves = (resourceAsStream.read() & 0xFF) + ((resourceAsStream.read() & 0xFF) << 8);
                bookLines[i] = new byte[moves * 2];
                // DataInputStream does not buffer, so wrapping the same stream per line keeps
                // reads aligned. readFully fills exactly moves * 2 bytes. Any exception stops
                // loading silently.
                new DataInputStream(resourceAsStream).readFully(bookLines[i]);
            }
            resourceAsStream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Requires loadBook to have filled lineActive. A nonzero extraMoves turns the book off with
     * every line inactive.
     */
    public static final void resetBook() {
        // With extraMoves zero, every line is re-enabled at ply 0, the chosen line and opening
        // name are cleared, and the first-move tallies are recomputed.
        if (ChessCanvas.extraMoves != 0) {
            bookEnabled = false;
            bookEnabled = false;
            for (int i = 0; i < lineActive.length; ++i) {
                lineActive[i] = false;
            }
            ChessCanvas.replaying = false;
        } else {
            bookEnabled = true;
            bookMove = null;
            bookPly = 0;
            openingName = "";
            for (int j = 0; j < lineActive.length; ++j) {
                lineActive[j] = true;
            }
            chosenLine = -1;
            ChessCanvas.replaying = false;
            computeBookStats();
        }
    }

    public static final void advanceBook() {
        // A line of two moves (4 bytes) stays active at ply 2 and is dropped at ply 4, so active
        // lines always have a pair at bookPly.
        bookPly = (byte) (bookPly + 2);
        for (int i = 0; i < bookLines.length; ++i) {
            if (bookPly >= bookLines[i].length) {
                lineActive[i] = false;
            }
        }
    }

    public static final void computeBookStats() {
        distinctCount = 0;
        maxCount = -1;
        secondCount = -1;
        thirdCount = -1;
        // Tallies the from-square at bookPly over active lines; relies on advanceBook having
        // dropped lines too short for this ply.
        for (int i = 0; i < bookLines.length; ++i) {
            if (lineActive[i]) {
                final byte value = bookLines[i][bookPly];
                int slot;
                // Linear search for an existing slot; when none matches, slot equals distinctCount
                // and a new pair is appended.
                for (slot = 0; slot < distinctCount && valueCounts[slot * 2] != value; ++slot) {
                }
                if (slot == distinctCount) {
                    valueCounts[slot * 2] = value;
                    valueCounts[slot * 2 + 1] = 1;
                    ++distinctCount;
                } else {
                    ++valueCounts[slot * 2 + 1];
                }
            }
        }
        for (int j = 0; j < distinctCount; ++j) {
            if (maxCount < valueCounts[j * 2 + 1]) {
                maxCount = valueCounts[j * 2 + 1];
            }
        }
        // Ranks tallies by distinct value, so counts 5, 3, 3, 1 give max 5, second 3, third 1.
        for (int k = 0; k < distinctCount; ++k) {
            final int count;
            if (secondCount < (count = valueCounts[k * 2 + 1]) && count != maxCount) {
                secondCount = count;
            }
        }
        for (int l = 0; l < distinctCount; ++l) {
            final int count;
            if (thirdCount < (count = valueCounts[l * 2 + 1]) && count != maxCount && count != secondCount) {
                thirdCount = count;
            }
        }
    }

    public static final void computeReplyStats() {
        replyDistinct = 0;
        replyMax = -1;
        replySecond = -1;
        replyThird = -1;
        for (int i = 0; i < bookLines.length; ++i) {
            // Only lines whose from-square at this ply equals selectedFrom are tallied, grouped
            // by their to-square.
            if (lineActive[i] && bookPly < bookLines[i].length && bookLines[i][bookPly] == ChessCanvas.selectedFrom) {
                // bookPly + 1 holds the to-square of the pair whose from-square matched.
                final byte value = bookLines[i][bookPly + 1];
                int slot;
                for (slot = 0; slot < replyDistinct && replyCounts[slot * 2] != value; ++slot) {
                }
                if (slot == replyDistinct) {
                    replyCounts[slot * 2] = value;
                    replyCounts[slot * 2 + 1] = 1;
                    ++replyDistinct;
                } else {
                    ++replyCounts[slot * 2 + 1];
                }
            }
        }
        // Ranking works as in computeBookStats, over replyCounts.
        for (int j = 0; j < replyDistinct; ++j) {
            if (replyMax < replyCounts[j * 2 + 1]) {
                replyMax = replyCounts[j * 2 + 1];
            }
        }
        for (int k = 0; k < replyDistinct; ++k) {
            final int count;
            if (replySecond < (count = replyCounts[k * 2 + 1]) && count != replyMax) {
                replySecond = count;
            }
        }
        for (int l = 0; l < replyDistinct; ++l) {
            final int count;
            if (replyThird < (count = replyCounts[l * 2 + 1]) && count != replyMax && count != replySecond) {
                replyThird = count;
            }
        }
    }

    // Follows the given move through the book, or picks a random book move for the engine.
    public static final OpeningBook pickBookMove(final OpeningBook move) {
        if (!bookEnabled) {
            return null;
        }
        bookMove = null;
        // The first branch follows a move already chosen by the side to move or in opponent mode
        // 1. The else branch picks the engine's next book move.
        if (ChessCanvas.sideToMove == ChessCanvas.playerSide || ChessCanvas.opponentMode == 1) {
            final OpeningBook played;
            (played = new OpeningBook()).copyFrom(move);
            int finishedLine = -1;
            int matches = 0;
            int matchedLine = -1;
            // Non-matching lines are pruned only when no hint is active, so a hint lookup leaves
            // the book state as it was.
            for (int j = 0; j < bookLines.length; ++j) {
                if (lineActive[j]) {
                    if (played.from == bookLines[j][bookPly] && played.to == bookLines[j][bookPly + 1]) {
                        bookEnabled = true;
                        matchedLine = j;
                        ++matches;
                        // A matching line that ends with this pair is remembered so its name can
                        // be shown when several lines still match.
                        if (bookPly == bookLines[j].length - 2) {
                            finishedLine = j;
                        }
                    } else if (!ChessCanvas.hintActive) {
                        lineActive[j] = false;
                    }
                }
            }
            // With no match the book turns off and emptyMove signals leaving it. A match returns
            // bookMove, which stays null in this branch.
            if (matches == 0) {
                if (!ChessCanvas.hintActive) {
                    bookEnabled = false;
                }
                // Returns emptyMove instead of null when no line matches.
                return ChessCanvas.emptyMove;
            }
            if (!ChessCanvas.hintActive) {
                advanceBook();
            }
            if (matches == 1) {
                // Once chosenLine is set, later moves on that line do not change the opening name.
                if (chosenLine == -1) {
                    if (!ChessCanvas.replaying) {
                        openingName = ChessCanvas.getString(163 + matchedLine);
                    }
                    chosenLine = matchedLine;
                }
            } else if (finishedLine != -1 && !ChessCanvas.replaying) {
                openingName = ChessCanvas.getString(163 + finishedLine);
            }
        } else {
            int finishedLine = -1;
            int candidates = 0;
            for (int k = 0; k < bookLines.length; ++k) {
                // Exhausted lines are dropped first so the random pick only counts lines with a
                // pair at bookPly.
                if (bookPly >= bookLines[k].length) {
                    lineActive[k] = false;
                }
                if (lineActive[k]) {
                    ++candidates;
                }
            }
            if (candidates == 0) {
                if (!ChessCanvas.hintActive) {
                    bookEnabled = false;
                }
                return ChessCanvas.emptyMove;
            }
            int chosen = Math.abs(ChessCanvas.random.nextInt()) % candidates;
            for (int l = 0; l < bookLines.length; ++l) {
                if (lineActive[l]) {
                    if (chosen == 0) {
                        chosen = l;
                        break;
                    }
                    --chosen;
                }
            }
            // Lines that do not share the chosen pair at this ply are pruned and removed from
            // candidates, so candidates ends as the number of lines sharing it.
            for (int line = 0; line < bookLines.length; ++line) {
                if (lineActive[line]) {
                    if (bookLines[chosen][bookPly] == bookLines[line][bookPly] && bookLines[chosen][bookPly + 1] == bookLines[line][bookPly + 1]) {
                        if (bookPly == bookLines[line].length - 2) {
                            finishedLine = line;
                        }
                    } else if (!ChessCanvas.hintActive) {
                        --candidates;
                        lineActive[line] = false;
                    }
                }
            }
            // Generates the moves of the current position in a new frame and keeps the generated
            // move whose squares equal the chosen pair. The frame is popped again afterwards.
            ChessCanvas.pushFrame();
            int moveCount;
            ChessCanvas.growFrame(moveCount = ChessCanvas.addMoves(ChessCanvas.frameBase(), 0));
            for (int index = 0; index < moveCount; ++index) {
                if (bookLines[chosen][bookPly] == ChessCanvas.frameMove(index).from && bookLines[chosen][bookPly + 1] == ChessCanvas.frameMove(index).to) {
                    bookMove = ChessCanvas.frameMove(index);
                    break;
                }
            }
            ChessCanvas.popFrame();
            // If no generated move matches, the book is not advanced and null is returned.
            if (bookMove != null) {
                if (chosenLine == -1) {
                    if (candidates == 1) {
                        if (!ChessCanvas.replaying) {
                            openingName = ChessCanvas.getString(163 + chosen);
                        }
                        chosenLine = chosen;
                    } else if (finishedLine != -1 && !ChessCanvas.replaying) {
                        openingName = ChessCanvas.getString(163 + finishedLine);
                    }
                }
                if (!ChessCanvas.hintActive) {
                    advanceBook();
                }
            }
        }
        return bookMove;
    }

    // Runs a shallower search for the given side and reports whether its score is clearly lost.
    public final static boolean isLosingSearch(final int side) {
        // With no search depth, the answer depends only on whether moves were played and
        // extraMoves is zero.
        if (ChessCanvas.depthLimit == 0) {
            if (ChessCanvas.historyLength > 0 && ChessCanvas.extraMoves == 0) {
                return true;
            }
            return false;
        } else {
            final int phase = ChessCanvas.whiteToMove;
            final int maxDepth = ChessCanvas.depthLimit;
            // A limit of 5 searches at 4; limits of 1 or 2 stay unchanged.
            if (ChessCanvas.depthLimit > 2) {
                ChessCanvas.depthLimit--;
            }
            // The search runs at one level less when depth exceeds 2. maxDepth and whiteToMove are
            // restored afterwards.
            ChessCanvas.whiteToMove = ((side == 0) ? 0 : 1);
            ChessCanvas.thinking = true;
            // findBestMove's result overwrites engineMove; thinking is true only for the duration
            // of the search.
            ChessCanvas.engineMove.copyFrom(ChessCanvas.findBestMove());
            ChessCanvas.thinking = false;
            ChessCanvas.depthLimit = maxDepth;
            ChessCanvas.whiteToMove = phase;
            // A cancelled search clears the flag and is reported as not lost, whatever its score.
            if (ChessCanvas.searchCancelled) {
                ChessCanvas.searchCancelled = false;
                return false;
            }
            // bestScore holds the score here. Only a value below -200 counts as lost.
            if (ChessCanvas.bestScore < -200L) {
                return true;
            }
            return false;
        }
    }

    public final static String decorateMove(String notation, final OpeningBook move) {
        // notation needs at least two characters: "e2e4" becomes "e2-e4" and "e7e8q" becomes
        // "e7-e8q".
        final String copy = notation.substring(0);
        String result;
        // Captured codes 0 and 13 both count as no capture and get '-', any other code gets 'x'.
        if (move.captured == 13 || move.captured == 0) {
            result = copy.substring(0, 2) + "-" + copy.substring(2);
        } else {
            result = copy.substring(0, 2) + "x" + copy.substring(2);
        }
        // gameStatus must already be updated for this move; status 2 or 3 gets '#' and skips the
        // check test.
        if (ChessCanvas.gameStatus == 2 || ChessCanvas.gameStatus == 3) {
            result += "#";
        } else if (ChessCanvas.isKingInCheck()) {
            result += "+";
        }
        return result;
    }

    // Packs the side, player side and opponent mode bits into one byte, followed by level and cell index.
    public static final int writeState(final byte[] array, int offset) {
        // Writes three bytes. Bit 0 is sideToMove, bit 1 playerSide and bit 2 opponentMode, so side 1,
        // player side 0, opponentMode 1 packs to 5.
        array[offset++] = (byte) (ChessCanvas.sideToMove & 0x1 | (ChessCanvas.playerSide & 0x1) << 1 | (ChessCanvas.opponentMode & 0x1) << 2);
        array[offset++] = (byte) ChessCanvas.levelNumber;
        array[offset++] = (byte) ChessCanvas.moveTimeIndex;
        return offset;
    }

    public static final int readState(final byte[] array, int offset, final boolean restoreSide) {
        // Reverses writeState over the same three bytes and returns offset + 3.
        final byte packed = array[offset++];
        // With restoreSide false the side to move from the byte is ignored, while playerSide and
        // opponentMode are still restored.
        if (restoreSide) {
            ChessCanvas.sideToMove = (byte) (packed & 0x1);
        }
        ChessCanvas.playerSide = (byte) (packed >> 1 & 0x1);
        ChessCanvas.opponentMode = (byte) (packed >> 2 & 0x1);
        // Masking reads these bytes as 0..255, matching the single bytes writeState stored.
        ChessCanvas.levelNumber = (array[offset++] & 0xFF);
        ChessCanvas.moveTimeIndex = (array[offset++] & 0xFF);
        // selectLevel runs only after both levelNumber and moveTimeIndex are set.
        ChessCanvas.selectLevel();
        return offset;
    }
}

/* OpeningBook: a 7-byte move record; its static part holds the opening book
   read from book.bin, the settings record store and text layout helpers. */
