/*
 * Keeps a growable array of progress bars and draws each as a filled quadrilateral. Each bar runs
 * from a start point toward an end point in proportion to its current value over its maximum. Bars
 * added without coordinates are stacked side by side along one screen edge, with the running sum
 * totalThick setting the next offset; that sum returns to 0 only when cleanLines empties the list.
 * cleanLines drops bars that are nearly full or marked done, and kill marks one bar and runs the
 * same purge.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;

/**
 * Class for making a bunch of progress lines spread out on a graphics screen. 
 * Note continuously allocates/deallocated.
 * The addLine() methods  return the line so that in case users want to search 
 * through their lines to remove particular one.
 *
 */
public class ProgressLines {
   
   /**
    * The first numLines slots of lines are in use, in insertion order; numSpaces is the capacity,
    * doubled by makeRoom.
    */
   private int numLines = 0;
   private int numSpaces = 10;
   private ProgressLine[] lines;
   private int MAXX, MAXY;
   
   private int defLineLoc;
   public static final int PL_LEFT = 1;
   public static final int PL_RIGHT = 2;
   public static final int PL_TOP = 3;
   public static final int PL_BOTTOM = 4;
   private int defLineDir;
   public static final int PL_GOLEFT = 1;
   public static final int PL_GORIGHT = 2;
   public static final int PL_GOUP = 3;
   public static final int PL_GODOWN = 4;
   /**
    * Endpoints computed by setNextStartEnd for the next auto-placed bar.
    */
   private Vector nextStart, nextEnd;
   private double totalThick = 0.0;
   
   public ProgressLines( int MAXX, int MAXY, int defaultLineLoc, int defaultLineDir ) {
      
      this.MAXX = MAXX;
      this.MAXY = MAXY;
      defLineLoc = defaultLineLoc;
      defLineDir = defaultLineDir;
      lines = new ProgressLine[numSpaces];
   
   }
   
   /**
    * Centres the bar half its width past the bands already used. At PL_LEFT with PL_GOUP, a first
    * bar of width 10 runs at x = 5 from MAXY to 0, and a next bar of width 6 at x = 3 + 10 = 13.
    * thick / 2 is integer division, so width 5 gives offset 2. A direction that does not suit the
    * edge falls back to that edge's default.
    */
   private void setNextStartEnd( int thick ) {
      
      switch ( defLineLoc ) {
         
      case PL_LEFT:
         switch ( defLineDir ) {
         case PL_GOUP:
            nextStart = new Vector( thick / 2 + totalThick, MAXY );
            nextEnd = new Vector( thick / 2 + totalThick, 0 );
            totalThick += thick;
            break;
         case PL_GODOWN:
            nextStart = new Vector( thick / 2 + totalThick, 0 );
            nextEnd = new Vector( thick / 2 + totalThick, MAXY );
            totalThick += thick;
            break;
         
         default:
            nextStart = new Vector( thick / 2 + totalThick, MAXY );
            nextEnd = new Vector( thick / 2 + totalThick, 0 );
            totalThick += thick;
            break; }
         break;
      
      case PL_RIGHT:
         switch ( defLineDir ) {
         case PL_GOUP:
            nextStart = new Vector( MAXX - ( thick / 2 + totalThick ), MAXY );
            nextEnd = new Vector( MAXX - ( thick / 2 + totalThick ), 0 );
            totalThick += thick;
            break;
         case PL_GODOWN:
            nextStart = new Vector( MAXX - ( thick / 2 + totalThick ), 0 );
            nextEnd = new Vector( MAXX - ( thick / 2 + totalThick ), MAXY );
            totalThick += thick;
            break;
         
         default:
            nextStart = new Vector( MAXX - ( thick / 2 + totalThick ), MAXY );
            nextEnd = new Vector( MAXX - ( thick / 2 + totalThick ), 0 );
            totalThick += thick;
            break; }
         break;
      case PL_TOP:
         switch ( defLineDir ) {
         case PL_GOLEFT:
            nextStart = new Vector( MAXX, thick / 2 + totalThick );
            nextEnd = new Vector( 0, thick / 2 + totalThick );
            totalThick += thick;
            break;
         case PL_GORIGHT:
            nextStart = new Vector( 0, thick / 2 + totalThick );
            nextEnd = new Vector( MAXX, thick / 2 + totalThick );
            totalThick += thick;
            break;
         
         default:
            nextStart = new Vector( 0, thick / 2 + totalThick );
            nextEnd = new Vector( MAXX, thick / 2 + totalThick );
            totalThick += thick;
            break; }
         break;
      case PL_BOTTOM:
         switch ( defLineDir ) {
         case PL_GOLEFT:
            nextStart = new Vector( MAXX, MAXY - ( thick / 2 + totalThick ) );
            nextEnd = new Vector( 0, MAXY - ( thick / 2 + totalThick ) );
            totalThick += thick;
            break;
         case PL_GORIGHT:
            nextStart = new Vector( 0, MAXY - ( thick / 2 + totalThick ) );
            nextEnd = new Vector( MAXX, MAXY - ( thick / 2 + totalThick ) );
            totalThick += thick;
            break;
         
         default:
            nextStart = new Vector( 0, MAXY - ( thick / 2 + totalThick ) );
            nextEnd = new Vector( MAXX, MAXY - ( thick / 2 + totalThick ) );
            totalThick += thick;
            break; }
         break;
      
      // Replaces the location for this and later calls, then places the line at the right edge.
      default:
         System.err.println( "ProgressLines:  Couldn't recognise position " +
               defLineLoc + ". Defaulting to PL_RIGHT." );
         defLineLoc = PL_RIGHT;
         // Recurses once only, since PL_RIGHT has its own case.
         setNextStartEnd( thick );
         break; }
   }
   
   /**
    * Adds a line for progress and returns a reference to it.  Users are responsible for killing lines (or letting them go out of scope).
    * @param maxVal  What the line will consider 100% progress.  E.g. mission duration, full lap distance, etc.
    * @param width  The thickness in pixles for the region of progress bar.
    * @param c  Color of progress bar.  The foreground is automatically calculated as bright version of this
    * parameter.
    * @return  The line that was added.
    */
   
   public synchronized ProgressLine addLine( double maxVal, 
         Vector start,
         Vector end,
         int width,
         Color c ) {
      // Grows only when every slot is full; the bar keeps the given start and end objects as
      // passed.
      if ( numLines == numSpaces )
         makeRoom();
      lines[numLines] = new ProgressLine( maxVal, start, end, width, c );
      numLines++;
      return lines[numLines - 1];
   }
   
   public synchronized ProgressLine addLine( double maxVal, 
         int width,
         Color c ) {
      if ( numLines == numSpaces )
         makeRoom();
      // Must run before construction, and it also adds width to totalThick.
      setNextStartEnd( width );
      lines[numLines] = new ProgressLine( maxVal, nextStart, nextEnd, width, c );
      numLines++;
      return lines[numLines - 1];
   }



   private synchronized void makeRoom() {
      ProgressLine[] oldLines = lines;
      // Only called when numLines equals numSpaces, so a capacity of 10 becomes 20.
      numSpaces = numLines * 2;
      lines = new ProgressLine[numSpaces];
      for ( int i = 0; i < numLines; i++ )
         lines[i] = oldLines[i]; }
   
   public void draw( Graphics g ) {
      for ( int i = 0; i < numLines; i ++ ) {
         lines[i].draw( g );
      }
   }
   
   /**
    * Matches by identity and shifts later bars down; totalThick is not reduced, so the band stays
    * reserved for auto placement.
    */
   public synchronized boolean removeLine( ProgressLine L ) {
      for ( int i = 0; i < numLines; i++ ) {
         if ( lines[i] == L ) {
            for ( int j = i; j < numLines - 1; j++ ) {
               lines[j] = lines[j + 1];
            }
            numLines--;
            return true;
         }
      }
      return false;
   }
   
   public synchronized int cleanLines() {
            
      int numPurged = 0;
      
      // The first pass marks bars at 99.9% or more as done; the second removes done or null
      // entries, with i-- so the entry shifted into slot i is checked too.
      for ( int i = 0; i < numLines; i++ )      
         if (lines[i] != null ) lines[i].killIfDone( .999 );
      
      for ( int i = 0; i < numLines; i++ ) {
         if ( lines[i] == null || lines[i].done ) {
            for ( int j = i; j < numLines - 1; j++ ) {
               lines[j] = lines[j + 1];
            }
            numLines--;
            i--;
            numPurged++;
         }
      }
      if ( numLines == 0 ) totalThick = 0;
      return numPurged;
   }   
   
   public class ProgressLine {
      
      private double maxVal;
      private double curVal;
      private double len;
      private int thick;
      private Vector start, current, end, dir;
      /** Rotation angle. */
      private double theta;
      private Color fg, bg;
      
      private Polygon p;
      private double Ax, Ay;
      private int[] pX, pY;
      
      private boolean done = false;
      
      public ProgressLine( double maxVal, Vector start,
            Vector end, int thick, Color c ) {
         
         this.maxVal = maxVal;
         this.start = start;
         this.end = end;
         this.thick = thick;
         bg = c;
         
         // Bars of width 2 or less use the fill colour for the outline too.
         if ( thick > 2 )
            fg = c.brighter();
         else
            fg = bg;
         len = end.subtract( start ).mag();
         dir = end.subtract( start ).unitV();

         theta = dir.get2DTheta();
         // (Ax, Ay) is an offset of length thick/2 set by theta; corners 0 and 1 sit at start
         // minus and plus it and stay fixed, while draw recomputes corners 2 and 3 around the
         // current point.
         Ax = -thick * Math.sin( theta ) / 2;
         Ay = -thick * Math.cos( theta ) / 2;
         
         
         pX = new int[4];
         pY = new int[4];
         pX[0] = (int)(start.x-Ax);pY[0] = (int)(start.y-Ay);
         pX[1] = (int)(start.x+Ax);pY[1] = (int)(start.y+Ay);
         
      }
      
      public void update( double curVal ) {
         this.curVal = curVal;
         // Values above maxVal are clamped so the bar never passes its end; values below zero are
         // kept as given.
         if ( curVal >= maxVal ) this.curVal = maxVal;
      }
      
      public void draw( Graphics g ) {

         // The far edge sits len * curVal / maxVal along dir from start, so half of maxVal reaches
         // the midpoint.
         current = start.add( dir.scaled( len * curVal / maxVal ) );
         pX[2] = (int)(current.x+Ax);pY[2] = (int)(current.y+Ay);
         pX[3] = (int)(current.x-Ax);pY[3] = (int)(current.y-Ay);
         p = new Polygon( pX, pY, 4 );
         
         g.setColor( bg );
         g.fillPolygon( p );
         g.setColor( fg );
         g.drawPolygon( p );
         
      }
      
 
      /**
       * With the .999 that cleanLines passes, a bar with maxVal 100 is done once curVal reaches
       * 99.9.
       */
      protected void killIfDone( double ratio ) {
         if ( curVal / maxVal >= ratio )
            done = true;
         }
      
      /**
       * Purges through the enclosing ProgressLines, which also drops any other bar at 99.9% or
       * more.
       */
      public void kill() {
         done = true;
         //remove from list.
         cleanLines();
      }
      
      
   }
   
   }
