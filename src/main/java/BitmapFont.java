/*
 * Renders text from bitmap glyph sheets and draws single frames from vertical image strips.
 * charToIndex turns each character into a glyph number, glyphX or wideGlyphX turns that number
 * into a horizontal span, and drawSegment copies each span onto the screen through drawRegion's
 * clipping. measureText writes its result into the static textWidth, which drawSegment reads back
 * for right or centred anchors. loadImages must run before any drawing, because drawing uses
 * currentImage; selectImage changes which loaded image is used.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Self-contained text/bitmap helper class. No inheritance.
 */
final public class BitmapFont {
	/**
	 * Static, so every instance shares them; textWidth holds whatever the last measureText call
	 * produced.
	 */
	public static int			textWidth	= 0,
								textHeight	= 0;

	public int					frameCount	= 1;
	/**
	 * Static position in the sizes array that carries on across loadImages calls, so successive
	 * loads take successive sizes.
	 */
	public static int			readIndex	= 0;

	public Image				images[],
								currentImage;

	public static int			symbols[]	= new int[]{
													'.', 45, ':', '+', '=', '!', '?', 161, 191, '/', '\'', '\"', '*', '^', '@', '&', '#', ',', 169, '(',
															')'									};

	/**
	 * Upper and lower case forms sit in adjacent pairs, and charToIndex halves the position, so
	 * both forms share one glyph.
	 */
	public static int			accentChars[]	= new int[]{
													196, 228, 193, 225, 192, 224, 194, 226, 258, 259, 258, 259, 223, 223, 199, 231, 201, 233, 200, 232, 202, 234, 205, 237, 768, 769, 206, 238, 209, 241, 214, 246,
															211, 243, 777, 803, 416, 417, 212, 244, 350, 351, 354, 355, 220, 252, 218, 250, 217, 249			};

	/**
	 * Left edge of each glyph, counted as if all glyphs lay in one long strip; the width of glyph
	 * n is entry n+1 minus entry n.
	 */
	public static short			wideGlyphX[]	= new short[]{
													0, 7, 14, 21, 28, 35, 42, 49, 56, 60, 67, 74, 80, 90, 97, 104, 111, 119, 126, 133, 141, 148, 155, 164, 171, 178, 185, 192, 198, 205, 212, 219, 226, 233, 240, 247, 254, 258, 265, 269, 277, 284, 288, 296,
															300, 308, 316, 320, 327, 334, 341, 350, 360, 368, 372, 382, 387, 392, 399, 406, 413, 420, 427, 434, 441, 448, 455, 462, 469, 473, 477, 482, 489, 496, 503, 510, 517, 524, 531, 539, 546,
															553, 560			};

	public static short		glyphX[]	= new short[]{
													0, 5, 10, 15, 20, 25, 30, 35, 40, 43, 48, 53, 57, 64, 69, 74, 79, 84, 89, 94, 99, 104, 109, 116, 121, 126, 131, 136, 141, 146, 151, 156, 161, 166, 171, 176, 181, 184, 188, 191, 196, 201, 204, 209, 212,
															217, 224, 227, 232, 239, 246, 255, 262, 269, 272, 281, 285, 289, 294, 299, 304, 309, 315, 320, 325, 330, 335, 340, 345, 349, 353, 358, 364, 369, 374, 379, 385, 390, 395, 400, 405, 410,
															415		};

	/**
	 * Measure the pixel width of a string of text using this font and store it in textWidth.
	 */
	final public void measureText( String text ) {
		// One column is taken off each glyph's span because drawSegment advances by width minus
		// one. For example, 'B' (glyph 1) in the narrow table adds 10 - 5 - 1 = 4.
		int totalWidth = 0;

		for ( int charIndex = 0; charIndex < text.length(); charIndex++ ) {
			int charNum = charToIndex( text.charAt( charIndex ), charIndex );

			// Only textRenderer measures with glyphX; every other instance measures with
			// wideGlyphX.
			if ( this == ChessCanvas.textRenderer ) {
				if ( charNum == -1 )
					totalWidth += 3;
				else if ( charNum == -2 )
					totalWidth += 4;
				else
					totalWidth += (glyphX[charNum + 1] - glyphX[charNum] - 1);
			} else {
				if ( charNum == -1 )
					totalWidth += 3;
				else if ( charNum == -2 )
					totalWidth += 7;
				else
					totalWidth += (wideGlyphX[charNum + 1] - wideGlyphX[charNum] - 1);
			}
		}

		textWidth = totalWidth;
	}

	/**
	 * Returns the first matching position, or -1. Values listed twice in accentChars, such as 223,
	 * always match their first occurrence.
	 */
	public static final int indexOfByte( char value, int buffer[] ) {
		for ( int i = 0; i < buffer.length; i++ )
			if ( (value >= 0xFF80 ? value & 0xFF : value) == buffer[i] )
				return i;

		return -1;
	}

	/**
	 * Glyph numbers run as letters 0-25 (case ignored), digits 26-35, symbols from 36, then accent
	 * pairs. Unknown characters give -1 and ';' gives -2.
	 */
	public static final int charToIndex( char character, int charIndex ) {
		if ( character == ';' )
			return -2;

		if ( character <= '9' && character >= '0' )
			return (character - 48) + 26;

		if ( character <= 'Z' && character >= 'A' )
			return (character - 65) + 0;

		if ( character <= 'z' && character >= 'a' )
			return (character - 97) + 0;

		// A text byte read into a char is sign-extended (196 becomes 0xFFC4), so only its low byte
		// is compared; any other character is compared whole.
		int charNum = indexOfByte( character, symbols );

		if ( charNum != -1 ) {
			// ':' is at position 2 of symbols, so it becomes glyph 38.
			charNum += 26 + 10;
			return charNum;
		}

		charNum = indexOfByte( character, accentChars );

		if ( charNum != -1 ) {
			// Position 12 or 13 (223) both become 6, giving glyph 36 + 21 + 6 = 63.
			charNum /= 2;
			charNum += 26 + 10 + symbols.length;
			return charNum;
		}

		return -1;
	}

	/**
	 * Load a number of images from a stream, taking each image's byte size from sizes at the shared read index.
	 */
	public final void loadImages( InputStream stream, int sizes[], int numImages ) {
		try {
			images = new Image[numImages];

			for ( int i = 0; i < numImages; i++ ) {
				// readFully reads exactly this many bytes. The DataInputStream wrapper does no
				// buffering, so the next image starts at the next byte of the shared stream.
				byte imageBytes[] = new byte[sizes[readIndex]];
				new DataInputStream( stream ).readFully( imageBytes );
				images[i] = currentImage = Image.createImage( imageBytes, 0, imageBytes.length );
				readIndex++;
			}

			// An exception, including the one from images[0] when numImages is 0, is swallowed.
			// Images after the failing one stay null.
			currentImage = images[0];
		} catch ( Exception e ) {}
	}

	/**
	 * Selects the specific image for operations.
	 */
	public final void selectImage( int index ) {
		// An index at or past the end leaves the current selection unchanged.
		if ( index >= images.length )
			return;

		currentImage = images[index];
	}

	/**
	 * Draw a single frame from the currently selected image.
	 */
	public final void drawFrame( Graphics graphics, int frame, int x, int y, int anchor ) {
		if ( currentImage == null )
			return;

		// Frames are stacked top to bottom. A 60-pixel image with frameCount 3 gives 20-pixel
		// frames, and frame 2 is drawn 40 pixels up, so only it falls inside the clip.
		int frameHeight = currentImage.getHeight() / frameCount;

		if ( (anchor & Graphics.HCENTER) != 0 )
			x -= currentImage.getWidth() / 2;

		if ( (anchor & Graphics.VCENTER) != 0 )
			y -= frameHeight / 2;

		graphics.setClip( x, y, currentImage.getWidth(), frameHeight );
		graphics.drawImage( currentImage, x, y - frameHeight * frame, Graphics.TOP | Graphics.LEFT );
		graphics.setClip( 0, 0, 130, 130 );
	}

	public static final void drawRegion( Image image, int x, int y, int drawWidth, int drawHeight, int imageOffsetX, int imageOffsetY ) {
		ChessCanvas.graphics.setClip( x, y, drawWidth, drawHeight );
		// The whole image is drawn shifted so that the wanted sub-rectangle lands at x,y, and the
		// clip hides everything else. This uses ChessCanvas.graphics, not a passed-in context.
		ChessCanvas.graphics.drawImage( image, x - imageOffsetX, y - imageOffsetY, Graphics.TOP | Graphics.LEFT );
		ChessCanvas.graphics.setClip( 0, 0, 130, 130 );
	}

	/**
	 * Draw a semicolon by overlaying the ':' and ',' glyphs at the same position.
	 */
	public final void drawSeparator( int x, int y ) {
		int charNum, sourceX, sourceY, sourceWidth, sourceHeight, imageOffsetX, imageOffsetY;
		sourceX = sourceY = sourceWidth = sourceHeight = imageOffsetX = imageOffsetY = 0;

		if ( this == ChessCanvas.wideFont ) {
			// Both glyphs are drawn at the same x, so ':' and ',' overlap into a semicolon.
			for ( int sepIndex = 0; sepIndex < 2; sepIndex++ ) {
				charNum = charToIndex( sepIndex == 0 ? ':' : ',', 0 );

				// glyphs past these positions lie on the next rows of the sheet
				if ( wideGlyphX[charNum] >= 392 ) {
					imageOffsetX = -391;
					imageOffsetY = 28;
				} else if ( wideGlyphX[charNum] >= 185 ) {
					imageOffsetX = -185;
					imageOffsetY = 14;
				}

				sourceWidth = wideGlyphX[charNum + 1] - wideGlyphX[charNum];
				sourceHeight = 14;
				drawRegion( currentImage, x, y - 3, sourceWidth, sourceHeight, wideGlyphX[charNum] + imageOffsetX, imageOffsetY );
			}
		} else {
			for ( int sepIndex = 0; sepIndex < 2; sepIndex++ ) {
				charNum = charToIndex( sepIndex == 0 ? ':' : ',', 0 );

				if ( glyphX[charNum] >= 289 ) {
					imageOffsetX = -289;
					imageOffsetY = 24;
				} else if ( glyphX[charNum] >= 131 ) {
					imageOffsetX = -131;
					imageOffsetY = 12;
				}

				sourceWidth = glyphX[charNum + 1] - glyphX[charNum];
				sourceHeight = 12;
				drawRegion( currentImage, x, y - 3, sourceWidth, sourceHeight, glyphX[charNum] + imageOffsetX, imageOffsetY );
			}
		}
	}

	public final void drawSegment( Graphics graphics, String text, int x, int y, int anchor ) {
		char chars[] = text.toCharArray();
		int numChars = chars.length;
		int charNum, sourceX, sourceY, sourceWidth, sourceHeight, imageOffsetX, imageOffsetY;
		sourceX = sourceY = sourceWidth = sourceHeight = imageOffsetX = imageOffsetY = 0;

		// Text is measured only when the anchor needs it; with top-left anchoring x and y are used
		// as given.
		if ( (anchor & (Graphics.BOTTOM | Graphics.VCENTER | Graphics.HCENTER | Graphics.RIGHT)) != 0 ) {
			measureText( text );

			if ( (anchor & Graphics.RIGHT) != 0 )
				x -= textWidth;
			else if ( (anchor & Graphics.HCENTER) != 0 )
				x -= textWidth / 2;

			if ( (anchor & Graphics.BOTTOM) != 0 )
				y -= textHeight;
			else if ( (anchor & Graphics.VCENTER) != 0 )
				y -= textHeight / 2;
		}

		for ( int i = 0; i < numChars; i++ ) {
			// The row offsets are reset for each glyph, so a glyph on the first row is not drawn
			// with the previous glyph's shift.
			imageOffsetX = imageOffsetY = 0;
			charNum = charToIndex( chars[i], i );

			if ( charNum == -1 ) {
				x += 3;
				continue;
			}

			if ( charNum == -2 ) {
				drawSeparator( x, y );
				// Unlike measureText, which counts 4 or 7 pixels for a semicolon, drawing advances
				// 3 or 6.
				x += this == ChessCanvas.wideFont ? 6 : 3;
				continue;
			}

			sourceWidth = glyphX[charNum + 1] - glyphX[charNum];

			if ( this == ChessCanvas.wideFont ) {
				sourceWidth = wideGlyphX[charNum + 1] - wideGlyphX[charNum];
				sourceHeight = 14;

				// glyphs past these positions lie on the next rows of the sheet
				if ( wideGlyphX[charNum] >= 392 ) {
					imageOffsetX = -391;
					imageOffsetY = 28;
				} else if ( wideGlyphX[charNum] >= 185 ) {
					imageOffsetX = -185;
					imageOffsetY = 14;
				}

				drawRegion( currentImage, x, y - 3, wideGlyphX[charNum + 1] - wideGlyphX[charNum], sourceHeight, wideGlyphX[charNum] + imageOffsetX, imageOffsetY );
			} else {
				if ( glyphX[charNum] >= 289 ) {
					imageOffsetX = -289;
					imageOffsetY = 24;
				} else if ( glyphX[charNum] >= 131 ) {
					imageOffsetX = -131;
					imageOffsetY = 12;
				}

				sourceWidth = glyphX[charNum + 1] - glyphX[charNum];
				sourceHeight = 12;
				drawRegion( currentImage, x, y - 3, sourceWidth, sourceHeight, glyphX[charNum] + imageOffsetX, imageOffsetY );
			}

			// Neighbouring glyphs share one pixel column, which matches the minus one in
			// measureText.
			x += sourceWidth - 1;
		}
	}

	/**
	 * Draw a multi-line string by seperating the single string into lines with the % character.
	 */
	public final int drawLines( Graphics graphics, String text, int x, int y, int anchor ) {
		int startIndex = 0, endIndex = 0, lastIndex = 0;
		String textLine = null;

		while ( true ) {
			// The search starts after lastIndex, which is 0 at first, so a '%' at position 0 is
			// not a break and stays in the first line.
			endIndex = text.indexOf( '%', lastIndex + 1 );

			if ( endIndex == -1 )
				break;

			textLine = text.substring( startIndex, endIndex );
			lastIndex = endIndex;
			startIndex = endIndex + 1;

			drawSegment( graphics, textLine, x, y, anchor );
			y += 12;
		}

		drawSegment( graphics, text.substring( startIndex ), x, y, anchor );
		// Returns the y of the last line. For "A%B" at y, "A" is drawn at y and "B" at y+12, and
		// y+12 is returned.
		return y;
	}
}
