/*
 * Plots a rolling series of y values as a line chart in a fixed screen box, keeping one slot per
 * pixel of width in a circular buffer. addPoint writes the next slot and recomputes the y range
 * over all slots. draw rescales the slots to screen coordinates only after a change. It then joins
 * the filled slots, marks the newest slot with a vertical line in the second colour, and labels
 * the max and min beside the box.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.text.DecimalFormat;

public class LightGraph {
	
	private double pointsX[];
	private double pointsY[];
	private int renderPointsX[];
	private int renderPointsY[];
	private Color FG, FG2, BG;
	private int graphXLoc, graphYLoc, width, height;
	private int maxNumPoints = 0;
	private int numPoints = 0;
	private int curPoint = 0;
	
	private boolean updated = false;
	private double miny = 1000000, maxy = -1000000;
	
	private final double underflowMin = 1e-30;
	
	private final  DecimalFormat df = new DecimalFormat( "0.#E00" );
	
	public LightGraph( int locX, int locY, int w, int h ) {
		
		FG = Color.ORANGE;
		FG2 = Color.CYAN;
		BG = Color.DARK_GRAY;
		graphXLoc = locX;
		graphYLoc = locY;
		width = w;
		height = h;
		
		//one point per pixel of width.
		maxNumPoints = width;
		pointsX = new double[maxNumPoints];
		pointsY = new double[maxNumPoints];
		renderPointsX = new int[maxNumPoints];
		renderPointsY = new int[maxNumPoints];
		
	}
	
	public void addPoint( double X, double Y ) {
		// curPoint advances before the write, so the first point lands in slot 1 and slot 0 is
		// first written after the buffer wraps.
		curPoint++;
		numPoints++;
		if ( curPoint >= maxNumPoints )
			curPoint = 0;
		pointsX[curPoint] = X;
		pointsY[curPoint] = Y;
		
		updateMinMax();
		updated = false;
	}
	
	public void addPoint( double Y ) {
		curPoint++;
		numPoints++;
		if ( curPoint >= maxNumPoints )
			curPoint = 0;
		// X is the slot index; update places points by slot index and does not read pointsX.
		pointsX[curPoint] = curPoint;
		pointsY[curPoint] = Y;
		
		updateMinMax();
		updated = false;
	}
	
	
	private void update() {
		double xScale = width / (double)maxNumPoints;
		double yScale = height / (maxy - miny);
		
		for ( int i = 0; i < maxNumPoints; i++ ) {
			renderPointsX[i] = graphXLoc + (int)(i*xScale);
			renderPointsY[i] = graphYLoc + height - (int)( (pointsY[i]-miny)*yScale );
			// The int is compared with 1e-30, so any coordinate of 0 or less becomes 0.
			if ( renderPointsY[i] < underflowMin ) renderPointsY[i] = 0;
		}
		updated = true;
		
	}
	
	public void updateMinMax() {
		
		miny = pointsY[0];
		maxy = pointsY[0];
		
		// Every slot is scanned, including slots not yet written, which hold 0.0.
		for ( int i = 0; i < maxNumPoints; i++ ) {
			if ( pointsY[i] > maxy )
				maxy = pointsY[i];
			if ( pointsY[i] < miny )
				miny = pointsY[i];
		}
		
	}
	
	public void draw( Graphics g ) {
		int limit = 0;
		
		if (!updated)
			update();
		
		g.setColor( FG );
		
		if ( numPoints > maxNumPoints )
			limit = maxNumPoints;
		else
			limit = numPoints;
		
		// Segments join the filled slots in index order: 1..numPoints before the buffer wraps,
		// every slot after.
		int first = numPoints < maxNumPoints ? 1 : 0;
		for ( int i = first; i < first + limit - 1; i++ ) {
			g.drawLine( renderPointsX[i], renderPointsY[i], 
					renderPointsX[i+1], renderPointsY[i+1]);
		}
		
		g.setColor( FG2 );
				
		g.drawLine( renderPointsX[curPoint], graphYLoc, renderPointsX[curPoint], graphYLoc + height );
		
		g.setColor( FG );
		g.drawRect( graphXLoc, graphYLoc, width, height );
		
		g.setColor( Color.WHITE );
		// The pattern "0.#E00" prints 12345 as 1.2E04.
		g.drawString( df.format( maxy ), graphXLoc + width + 5, graphYLoc );
		g.drawString( df.format( miny ), graphXLoc + width + 5, graphYLoc + height );
	}
	
	public void setColor( Color c ) {
		FG = c;
	}
	
	}
