/*
 * Renders a scrolling text log onto a translucent off-screen image anchored to the bottom of the
 * drawing area, which paint copies onto the caller's Graphics. Lines are pushed into the last slot
 * of parallel arrays of text, birth time and life span. The oldest entries beyond the fixed
 * minimum fade out by alpha and are popped once their life has passed, which shrinks the box.
 * paint rebuilds the image only when the content is marked stale or the refresh period has
 * elapsed. Key events build a command string that is shown on an extra prompt row below the log.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.StringTokenizer;

public class GraphicsConsole {
	
	private int MAXX, MAXY;

	/**
	 * Index 0 holds the oldest line and numLines-1 the newest; birthTimes and lifeSpans stay
	 * parallel to it, index for index.
	 */
	private String[] lines;
	private long[] birthTimes;
	private long[] lifeSpans;
	private long defaultLife;
	private int numLines;
	/**
	 * These bottom rows never fade and are never popped, and setLines refuses to go below this
	 * count.
	 */
	private int minNumLines;
	/**
	 * Rows of lineHeight that fit in MAXY; for example MAXY 600 with lineHeight 10 gives 60, after
	 * which pushLine scrolls instead of growing.
	 */
	private int maxNumLines;
	private Font consoleFont;
	private int x, y, w, h; //dimensions of console.
	private Color textColor;
	private Color bgColor;
	private BufferedImage consoleImage;
	private Graphics consoleGraphics;
	private FontMetrics consoleFontMetrics;
	private int lineHeight;
	private boolean wrap = false;
	private int textBuffer = 2; //padding around the text.
	private String wrapFlag = "\\";
	private String tempLine;
	/**
	 * Cleared by every content change, so the next paint redraws at once instead of waiting for
	 * updatePeriod.
	 */
	private boolean updated = false;
	
	private boolean dynamicWidth = true;
	private boolean dynamicHeight = true;
	
	private long lastGraphicsUpdate = 0;
	//the time between updateConsoleImage() calls for the image.
	private long updatePeriod;
	
	/**
	 * Text typed since the last Enter; while non-empty the box gets one extra row to show it after
	 * the prompt.
	 */
	private String commString = new String();
	private String prompt = "> ";

	public GraphicsConsole( int _MAXX, int _MAXY ) {
		MAXX = _MAXX;
		MAXY = _MAXY;
		numLines = 2;
		minNumLines = numLines;
		lines = new String[numLines];
		consoleFont = new Font( "Courier", Font.PLAIN, 12 );
		
		// Get the font metrics.
        consoleFontMetrics = new BufferedImage( 10,10,
                                    BufferedImage.TYPE_INT_ARGB_PRE
                                  ).getGraphics().getFontMetrics( consoleFont );
        // A scratch 10x10 image supplies font metrics before the real image exists, and the ascent
        // alone is used as the row pitch.
        lineHeight = consoleFontMetrics.getAscent();
		w = MAXX;
		//set height based on numLines and points per lineHeight.
		h = lineHeight * numLines + 2*textBuffer;
		x = 0;
		y = MAXY - h;
		//how many lines we can fit in the window.
		maxNumLines = MAXY / lineHeight;
		buildConsoleImage();
		textColor = Color.green;
		bgColor = new Color( 0,0,0,0.5f );
		defaultLife = 4000;
		updatePeriod = 65;
		// Also allocates birthTimes and lifeSpans, which are still null at this point.
		clearLines();
	}
	
	
	/**
	 * Recomputes the height, bottom anchor and line cap for the new area and rebuilds the image at
	 * the new size.
	 */
	public synchronized void setScreenSize( int _MAXX, int _MAXY ) {
		
		MAXX = _MAXX;
		MAXY = _MAXY;
	
		w = MAXX;
		// This height leaves out the prompt row; updateSizeAndPos adds it on the next refresh.
		h = lineHeight * numLines + 2*textBuffer;
		y = MAXY - h;
		maxNumLines = MAXY / lineHeight;
		buildConsoleImage();
		
	}
	
	public synchronized void setPos( int _x, int _y ) {
		x = _x;
		y = _y;
	}
	
	public synchronized void setSize( int _w, int _h ) {
		w = _w;
		h = _h;
	}
	
	/**
	 * Keeps the newest lines. Shrinking 5 lines to 3 copies old indices 2..4 into 0..2, while
	 * growing copies everything to the front and leaves new tail slots empty, born now with
	 * defaultLife.
	 */
	public synchronized void setLines( int newNumLines ) {
		
		if ( newNumLines < minNumLines )
			return;
		
		if ( newNumLines > maxNumLines )
			newNumLines = maxNumLines;
		
		// The old arrays are held here because clearLines reallocates birthTimes and lifeSpans
		// before the copy.
		String[] tempLines = lines;
		
		long[] tempBirthTimes = birthTimes;
		
		long[] tempLifeSpans = lifeSpans;
		
		lines = new String[newNumLines];
		birthTimes = new long[newNumLines];
		lifeSpans = new long[newNumLines];
		
		numLines = newNumLines;
		
		clearLines();

		// copy the lines over; when shrinking, the oldest lines are dropped.
		if ( lines.length >= tempLines.length ) {
			for (int i = 0; i < tempLines.length; i++ ) {
				lines[i] = tempLines[i];
				birthTimes[i] = tempBirthTimes[i];
				lifeSpans[i] = tempLifeSpans[i];
			}
		}
		else {
			for ( int i = 0; i < lines.length; i++ ) {
				lines[i] = tempLines[i + (tempLines.length - lines.length) ];
				birthTimes[i] = tempBirthTimes[i + (tempLines.length - lines.length)];
				lifeSpans[i] = tempLifeSpans[i + (tempLines.length - lines.length)];
			}
		}
		
		updateSizeAndPos();
		
		updated = false;
	}
	
	/**
	 * y is re-anchored to the bottom edge and clamped at 0 when the box is taller than the area.
	 */
	private void updateSizeAndPos() {
		if ( commString.length() > 0 ) {
			h = lineHeight*(numLines + 1 ) + 2*textBuffer;
		} else {
			h = lineHeight*numLines + 2*textBuffer;
		}
		y = MAXY - h;
		if ( y < 0 ) y = 0;
	}
	
	public synchronized void paint( Graphics g ) {
		
		// Redraws at most once per updatePeriod ms unless something changed, so fading keeps
		// animating while paint is called.
		if ( System.currentTimeMillis() - lastGraphicsUpdate > updatePeriod || !updated ) {
			updateConsoleImage();
		}
		//draw the console image last updated.
		g.drawImage( consoleImage, x, y, null);
	}
	
	/**
	 * StringTokenizer skips empty tokens, so blank lines in S are dropped and an empty S pushes
	 * nothing.
	 */
	public synchronized void push ( String S ) {
		StringTokenizer lines = new StringTokenizer( S, "\n" );
		while ( lines.hasMoreTokens() ) {
			pushLine( lines.nextToken() );
		}
	}
	
	public synchronized void pushLine ( String s ) {
		
		// Growing by one appends a new slot at the end. A fixed-height or full console instead
		// shifts every line up one and loses index 0.
		if ( dynamicHeight && numLines < maxNumLines ) {
			setLines( numLines + 1);
		}else /* not dynamic, or full */ {
			for ( int i = 0; i < numLines-1 ; i++ ) {
				lines[i] = lines[i+1];
				birthTimes[i] = birthTimes[i+1];
				lifeSpans[i] = lifeSpans[i+1];
			}
		}
		lines[numLines-1] = s;
		birthTimes[numLines-1] = System.currentTimeMillis();
		lifeSpans[numLines-1] = defaultLife;
		updated = false;
	}
	
	/**
	 * Same splitting as push(String), but each line gets the given life in milliseconds instead of
	 * defaultLife.
	 */
	public synchronized void push( String S, long life ) {
		StringTokenizer lines = new StringTokenizer( S, "\n" );
		while ( lines.hasMoreTokens() ) {
			pushLine( lines.nextToken(), life );
		}
	}
	
	public synchronized void pushLine( String s, long life ) {
		
		if ( dynamicHeight && numLines < maxNumLines ) {
			setLines( numLines + 1 );
		} else /* not dynamic, or full */ {
			for ( int i = 0; i < numLines-1 ; i++ ) {
				lines[i] = lines[i+1];
				birthTimes[i] = birthTimes[i+1];
				lifeSpans[i] = lifeSpans[i+1];
			}
		}
		lines[numLines-1] = s;
		
		birthTimes[numLines-1] = System.currentTimeMillis();
		lifeSpans[numLines-1] = life;
		updated = false;
	}
	
	/**
	 * Resets birth times to now.
	 */
	public synchronized void resetBirthTimes() {
		
		for ( int i = 0; i < numLines; ++i ) {
			birthTimes[i] = System.currentTimeMillis();
		}
	}
	
	/**
	 * Shifts entries 0..line-1 up one slot over the removed entry, then setLines drops index 0,
	 * now a duplicate; entries after line keep their place.
	 */
	public synchronized void pop ( int line ) {
		if ( numLines > minNumLines && line < numLines ) {
			
			for ( int i = line; i > 0; i-- ) {
				lines[i] = lines[i-1];
				birthTimes[i] = birthTimes[i-1];
				lifeSpans[i] = lifeSpans[i-1];
			}
			setLines( numLines - 1);
			updated = false;
		}
	}
	
	/**
	 * All four bounds are inclusive and use the position and size from the last refresh.
	 */
	public boolean clickedOn( int _x, int _y ) {
		if ( _x <= x + w && 
				_x >= x &&
				_y <= y + h &&
				_y >= y )
			return true;
		else 	
			return false;
	}
	
	private void clearLines() {
		
		birthTimes = new long[numLines];
		lifeSpans = new long[numLines];
		for ( int i = 0; i < numLines; i++ ) {
			lines[i] = new String("");
			birthTimes[i] = System.currentTimeMillis();
			lifeSpans[i] = defaultLife;
		}
		updated = false;
	}
	
	private void updateConsoleImage() {
		
		lastGraphicsUpdate = System.currentTimeMillis();
		
		// After pop(i) the following entry slides into i, so i-- re-examines that index; the bound
		// shrinks as numLines drops.
		if (dynamicHeight )
			for ( int i = 0; i < numLines-minNumLines; i++ ) {
				if ( System.currentTimeMillis() - birthTimes[i] > lifeSpans[i] ) {
					pop(i);
					i--;
				}
			}
		
		updateSizeAndPos();
		
		// The image is reallocated on every refresh at the widest line plus padding, capped at
		// MAXX.
		if ( dynamicWidth ) {
			w = longestStringWidth() + 2*textBuffer;
			if ( w > MAXX ) w = MAXX;
			buildConsoleImage();
			
		}
		
		if ( bgColor != null ) {
			consoleGraphics.setColor( bgColor );
			consoleGraphics.fillRect(0, 0, w, h);
		}
		
		Color lineColor;
		
		//first, dynamic lines.
		for ( int i = 0; i < numLines - minNumLines; i++ ) {

			lineColor = scaleColor( textColor,
									System.currentTimeMillis() - birthTimes[i], 
									lifeSpans[i] );
			consoleGraphics.setColor( lineColor );
			consoleGraphics.drawString(lines[i], textBuffer, (i+1)*lineHeight );
			
		}
		//now, the non dynamic lines.
		consoleGraphics.setColor( textColor );
		for ( int i = numLines - minNumLines; i < numLines; i++ ) {
			consoleGraphics.drawString(lines[i], textBuffer, (i+1)*lineHeight );
		}
		
		if ( commString.length() > 0 ) {
			consoleGraphics.drawString( prompt + commString,
										textBuffer, (numLines+1)*lineHeight );
		}
		
		updated = true;
	}
	
	// fades the alpha of the color as age approaches life.
	private Color scaleColor( Color c, double age, double life ) {
		
		// Alpha is 1 - (age/life)^5, clamped at 0: at half its life a line keeps 0.97, at 80%
		// about 0.67, and 0 at its full span.
		float ratio = (float) ( ( 1 - age*age*age*age*age /(life*life*life*life*life) ) );  
		if ( ratio < 0.0f ) ratio = 0.0f;
		return  new Color(  c.getRed()/255f,
							c.getGreen()/255f,
							c.getBlue()/255f,
							ratio );
	}
	
	private int longestStringWidth() {
		int maxLen = 0;
		int trialLen = 0;
		for ( int i = 0; i < numLines; i++ )
			if ( ( trialLen = consoleFontMetrics.stringWidth( lines[i] ) )> maxLen ) {
				maxLen = trialLen;
			}
		if ( ( trialLen = consoleFontMetrics.stringWidth( commString ) )> maxLen )
			maxLen = trialLen;
		return maxLen;
	}
	
	private void buildConsoleImage() {
        // Create the buffered image.
		consoleImage = new BufferedImage( w,h,
                						BufferedImage.TYPE_INT_ARGB_PRE
				);
        //  Call getGraphics on consoleImage and use those graphics for drawing operations.
        consoleGraphics = consoleImage.getGraphics();
        consoleGraphics.setFont( consoleFont );
        // Metrics come from the new image's own graphics, so width measurements match the context
        // the text is drawn with.
        consoleFontMetrics = consoleGraphics.getFontMetrics( consoleFont );
		
	}
	
	/**
	 * updated is not cleared here, so a changed command appears at the next periodic refresh.
	 */
	public void feedKey( KeyEvent k ) {
		char key = k.getKeyChar();
		if ( key == '\n' ) {
			commString = "";
		}
		else {
			System.out.println( "GC: Rcv key " + key );
			commString += key;
			System.out.println( "GC: Command " + commString );
		}
	}
	
	}
