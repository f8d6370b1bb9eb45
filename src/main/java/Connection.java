import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Line2D;

/** Definition of a connection between two elements in the system */
public class Connection {
    public volatile Element EL1;
    public volatile Element EL2;
    public volatile double L;
    public volatile double X;
    public volatile double F;
    public volatile double K;
    public boolean active = true;
    public boolean selected = false;
    public boolean compressionOnly = false;
    public boolean show = true;
    public volatile Color color;  
  
    public double NNWeight = 1;
    public double NNIncrement = 0.01;
    public int NNDirection = 0;
    public Element upStreamEl = null;
    public Element downStreamEl = null;
    /**
     * This is shared by every connection and is separate from Element.learnRate.
     */
    public static double learnRate = 0.1;
    protected double lastDSErr;
    protected double curDSErr;

    public boolean DBG = false;

    /** Constructor
     * @param e1 - element 1
     * @param e2 - element 2
     * @param k - spring constant */
    public Connection(Element e1, Element e2, double k) {
        EL1 = e1;
        EL2 = e2;
        K = k;
        F = 0;
        // The rest length starts at the current distance, so a new connection exerts no force
        // until its elements move.
        L = EL1.S.dist(EL2.S);
        X = 0;
    }

    /** Evaluates the force the connection puts on element el 
     * @param el - element the force is to be calculated for
     * @return the force as a vector */
    public Vector forceOn(Element el) {
        Element otherEl;
        if (el == EL1) {
            otherEl = EL2;
        }
        else if (el == EL2) {
            otherEl = EL1;
        }
        else {
            if (DBG) System.out.println("    Connection.forceOn(" + el.myIndex + ") is invalid.");
            if (DBG) System.out.println("       -> Connection is only between " + EL1.myIndex + " and " + EL2.myIndex + ".");
            // An element that is neither end gets a zero force, so summing over unrelated
            // connections adds nothing.
            return new Vector(0,0,0);
        }

        // The unit vector points from el toward the other end, so a positive F pulls el toward it
        // and a negative F pushes it away.
        Vector f = otherEl.S.subtract(el.S).unitV();
        f.x *= F;
        f.y *= F;
        f.z *= F;
        return f;
    }

    /** Updates connection data based on current position of elements */
    public synchronized void update() {
        // X is the stretch beyond rest length L. It is positive when the ends are farther apart
        // than L and negative when closer. Example: L 10, distance 12 and K 5 give X 2 and F 10.
        X = EL1.S.dist(EL2.S) - L;
        // A compression-only connection carries no force while stretched and is marked inactive,
        // so it acts only when the ends come closer than L.
        if (compressionOnly && X > 0) {
            F = 0;
            active = false;
        } 
        else {
            F = K * X;
            active = true;
        }
    }

    /** Sets the length to the current element distance to remove artificial stress */
    public synchronized void relax() {
        // After this, the next update gives X 0 and F 0 for the current positions.
        L = EL1.S.dist(EL2.S);
    }

    /** Tests if at least one end of the line falls within a square area
     * @param minx - square corner 1
     * @param miny - square corner 1
     * @param maxx - square corner 2
     * @param maxy - square corner 2
     * @return true only if at least one end of the connection between the 2 elements is in the box given */
    public boolean isInQuick(double minx, double miny, double maxx, double maxy) {
        Vector a = EL1.S;
        Vector b = EL2.S;
        // Bounds are strict and only x and y are checked, so an end lying on the box edge counts
        // as outside.
        return ((a.x > minx && a.x < maxx && a.y > miny && a.y < maxy) || (b.x > minx && b.x < maxx && b.y > miny && b.y < maxy));
    }

    /** Tests if the entire connection falls within a square area
     * @param minx - square corner 1
     * @param miny - square corner 1
     * @param maxx - square corner 2
     * @param maxy - square corner 2
     * @return true only if both ends of the connection between the 2 elements are inside the box given
     */
    public boolean isAllIn(double minx, double miny, double maxx, double maxy) {
        Vector a = EL1.S;
        Vector b = EL2.S;
        return ((a.x > minx && a.x < maxx && a.y > miny && a.y < maxy) && (b.x > minx && b.x < maxx && b.y > miny && b.y < maxy));
    }

    /** Provides a more precise test to see if the connection passes through a point
     * @param loc - point to test membership
     * @param tol - tolerance (in pixels) that counts as "hitting" the connection
     * @return true if the point (within the tolerance) is hit by the connection */
    public boolean isIn(Point loc, double tol) {                
        boolean found = false;
        // Coordinates are truncated to int before the Line2D tests, so hits are judged on whole
        // pixels.
        int x1 = (int)EL1.S.x;
        int y1 = (int)EL1.S.y;
        int x2 = (int)EL2.S.x;
        int y2 = (int)EL2.S.y;

        //top
        int x3 = (int)(loc.getX() - tol);
        int y3 = (int)(loc.getY() - tol);
        int x4 = (int)(loc.getX() + tol);
        int y4 = (int)(loc.getY() - tol);           

        // Each test checks the connection against one side of a square of half-width tol centred
        // on loc.
        if (Line2D.linesIntersect(x1, y1, x2, y2, x3, y3, x4, y4)) return true;

        //right
        x3 = (int)(loc.getX() + tol);
        y3 = (int)(loc.getY() - tol);
        x4 = (int)(loc.getX() + tol);
        y4 = (int)(loc.getY() + tol);

        if (Line2D.linesIntersect(x1, y1, x2, y2, x3, y3, x4, y4)) return true;

        //bottom
        x3 = (int)(loc.getX() - tol);
        y3 = (int)(loc.getY() + tol);
        x4 = (int)(loc.getX() + tol);
        y4 = (int)(loc.getY() + tol);

        if (Line2D.linesIntersect(x1, y1, x2, y2, x3, y3, x4, y4)) return true;

        //left
        x3 = (int)(loc.getX() - tol);
        y3 = (int)(loc.getY() - tol);
        x4 = (int)(loc.getX() - tol);
        y4 = (int)(loc.getY() + tol);

        if (Line2D.linesIntersect(x1, y1, x2, y2, x3, y3, x4, y4)) return true;          

        return false;
    }

    /**
     * Returns the value of a signal flowing through this connection. If the
     * signal is flowing to the specified element, the signal will be 0.
     * @param eSource the element that should NOT get the signal 
     * @return the signal
     */
    public double getUpstreamNNSignal(Element eSource) {
        // Stream ends are set lazily from NNDirection. Direction 0 leaves them null, and the
        // signal is then 0.
        if (upStreamEl == null) {
            updateStreamAwareness();
            if (upStreamEl == null) return 0;        
        }
        // The upstream element itself gets 0, so the signal travels only from upstream to
        // downstream.
        if (eSource != upStreamEl) return upStreamEl.NNExternal * NNWeight;
        return 0;
    }
    public synchronized void scaleNNWeight(double scale) { NNWeight *= scale; }
    public synchronized void adjustNNWeight() {
        // The weight does not change until both stream ends are set, and this method does not set
        // them itself.
        if (upStreamEl != null && downStreamEl != null) {
            // The weight moves against the product of upstream output and downstream error.
            // Example: learnRate 0.1, NNExternal 0.5 and NNErr 0.2 lower the weight by 0.01.
            NNWeight -= learnRate * upStreamEl.NNExternal * downStreamEl.NNErr;
            lastDSErr = curDSErr;
            curDSErr = getDSNNErr();
        }
        if (DBG) System.out.println("   Adj: " + learnRate + " * " + upStreamEl.NNErr + " * " + upStreamEl.NNBasis.dEval(upStreamEl.NNExternal));        
    }
    public double getDSNNErr() {
        if (downStreamEl == null) {
            updateStreamAwareness();
            if (downStreamEl == null) return 0;
        }
        return NNWeight * downStreamEl.NNErr;
    }
    public double getDSNNErr(Element e) {
        if (downStreamEl == null) {
            updateStreamAwareness();
            if (downStreamEl == null) return 0;
        } 
        // Error flows back only toward the upstream end, and the downstream element itself gets 0.
        if (e != downStreamEl) return(NNWeight * downStreamEl.NNErr);
        return 0;
    }

    public synchronized void updateStreamAwareness() {
        // 1 means EL1 feeds EL2, -1 means EL2 feeds EL1, and 0 clears both ends. Any other value
        // leaves the current ends unchanged.
        if (NNDirection == 0) {
            upStreamEl = null;
            downStreamEl = null;
            return;
        }
        if (NNDirection == -1) {
            upStreamEl = EL2;
            downStreamEl = EL1;
        }
        if (NNDirection == 1) {
            upStreamEl = EL1;
            downStreamEl = EL2;
        }
    }

}
