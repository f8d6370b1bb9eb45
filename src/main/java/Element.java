/** Represents an element (spherical mass) */
public class Element {
    /**
     * Integrated by update: A is set to F / M per axis, V grows by A * delT, and S moves by the
     * new V * delT plus half A * delT squared.
     */
    public volatile Vector S;
    public volatile Vector V;
    public volatile Vector A;
    /**
     * Per-axis damping factor: update adds a force of -V * C on each axis, so larger values bleed
     * off motion faster.
     */
    public volatile Vector C;
    /**
     * Divides the net force in update, so a mass of zero gives infinite or NaN acceleration.
     */
    public volatile double M = 1;
    private boolean
        fixedX = false,
        fixedY = false,
        fixedZ = false;
    public boolean update = true;
    /**
     * Holds the connections whose forces and neural signals this element sums; its CON list is
     * walked by update, updateNNExternalSignals and sumDSNNError.
     */
    public Network localNet = new Network();
    public int myIndex;

    public boolean gravOn = false;
    public boolean selected = false;
    /**
     * Used only while gravOn is true, scaled by M and added to the net force each step; it points
     * along +y.
     */
    public volatile Vector G = new Vector(0,9.81,0);
    public volatile Vector F = new Vector(0,0,0);
    
    /**
     * NNInternal is the weighted input sum plus bias, NNExternal the basis output passed on
     * through connections, and NNErr the back-propagated error term.
     */
    public double NNInternal = 1;
    public double NNExternal = 1;
    public double lastNNExternal = 1;    
    public double NNBias = 0;
    public double NNTarget = 1;
    public double NNErr = 0;
    public double lastNNErr = 0;
    public boolean isInput = false;
    public boolean isOutput = false;    
    public static double learnRate = 0.1;
    public static boolean NNMode = false;
    public static boolean DBG = false;

    public NN_BASIS NNBasis;
    
    /**
     * Each constant is a single shared instance, so its NNA and NNB are shared by every element
     * using that basis.
     */
    public enum NN_BASIS {

        NN_THRESH(1, 0) {

            @Override
            public double eval(double N) {
                // With the defaults NNA = 1 and NNB = 0, an input of 0.5 gives 0 and 2 gives 2;
                // dEval is 0, so back-propagation passes no error through this basis.
                return (N > NNA ? N : NNB);
            }

            @Override
            public double dEval(double N) {
                return 0;
            }

            @Override
            public String toString() {
                return "NN_THRESH : X > " + NNA + " gives X, else " + NNB;
            }
        },
        NN_LINEAR(1, 0) {

            @Override
            public double eval(double N) {
                return (N * NNA + NNB);
            }

            @Override
            public double dEval(double N) {
                return NNA;
            }

            @Override
            public String toString() {
                return "NN_LINEAR: gives " + NNA + " * X + " + NNB;
            }
        },
        NN_ATAN(1, 0) {

            @Override
            public double eval(double N) {
                return (Math.atan(N + NNA) + NNB);
            }

            @Override
            public double dEval(double N) {
                // Slope of atan(N + NNA); the constant NNB drops out.
                return (1.0 / ((N + NNA) * (N + NNA) + 1));
            }

            @Override
            public String toString() {
                return "NN_ATAN: gives atan(X + " + NNA + ") + " + NNB;
            }
        },
        NN_TANH(0, 0) {

            @Override
            public double eval(double N) {
                return Math.tanh(N + NNA) + NNB;
            }

            @Override
            public double dEval(double N) {
                // The tanh slope written through the output, 1 - eval(N) squared.
                return (1 - eval(N) * eval(N));
            }

            @Override
            public String toString() {
                return "NN_TANH: gives tanh(X + " + NNA + ") + " + NNB;
            }
        },
        NN_LOG(0, 0) {

            @Override
            public double eval(double N) {
                // Math.log returns NaN below zero and negative infinity at zero, so N + NNA must
                // stay positive; with the default NNA = 0 that means N > 0.
                return Math.log(N + NNA) + NNB;
            }

            @Override
            public double dEval(double N) {
                return 1 / (N + NNA);
            }

            @Override
            public String toString() {
                return "NN_LOG: gives log(X + " + NNA + ") + " + NNB;
            }
        },
        NN_SIGMOID(1, 0) {

            @Override
            public double eval(double N) {
                // NNB is not used here; with NNA = 1, an input of 0 gives 0.5 and a slope of 0.25.
                return 1 / (1 + Math.exp(-NNA * N));
            }

            @Override
            public double dEval(double N) {
                double q = eval(N);
                return q * (1 - q);
            }

            @Override
            public String toString() {
                return "NN_SIGMOID: gives 1 / (1 + e^(-" + NNA + "*X)";
            }
        },
        NN_SYMSIG(1, 0) {

            @Override
            public double eval(double N) {
                // Output lies between -1 and 1, with 0 mapping to 0.
                return 2 / (1 + Math.exp(-NNA * N)) - 1;
            }

            @Override
            public double dEval(double N) {
                // In terms of the symmetric output q, the slope is (1 - q^2) / 2: 0.5 at zero.
                double q = eval(N);
                return (1 - q * q) / 2;
            }

            @Override
            public String toString() {
                return "NN_SYMSIG: gives 2 / (1 + e^(-" + NNA + "*X) - 1";
            }
        };
        
        public double NNA;
        public double NNB;

        abstract public double eval(double N);
        abstract public double dEval(double N);

        @Override
        abstract public String toString();

        NN_BASIS(double nna, double nnb) {
            NNA = nna;
            NNB = nnb;
        }

        /**
         * Changes the shared constant, so every element whose NNBasis is this constant sees the
         * new parameters at once.
         */
        public void setAB(double nna, double nnb) {
            NNA = nna;
            NNB = nnb;
        }
    } 

  
    /** Constructor
     * @param pos - initial 3-vector position 
     */
    public Element(Vector pos) {
        // The given vector is stored, not copied, so update moves the caller's object too.
        S = pos;
        V = new Vector(0,0,0);
        A = new Vector(0,0,0);
        // Default damping of 2 on every axis.
        C = new Vector(2,2,2);
        M = 1;
        localNet.clear();
        // Every constructor starts elements on the sigmoid basis.
        NNBasis = NN_BASIS.NN_SIGMOID;
    }    

    /** Constructor
     * @param pos - initial 3-vector position
     * @param m - mass
     */
    public Element(Vector pos, double m) {
        S = pos;
        V = new Vector(0,0,0);
        A = new Vector(0,0,0);
        C = new Vector(2,2,2);
        M = m;
        localNet.clear();
        NNBasis = NN_BASIS.NN_SIGMOID;
    }

    /** Constructor
     * @param x - initial x position
     * @param y - initial y position
     */
    public Element(double x, double y) {
        S = new Vector(x,y);
        V = new Vector(0,0,0);
        A = new Vector(0,0,0);
        C = new Vector(2,2,2);
        M = 1;
        localNet.clear();
        NNBasis = NN_BASIS.NN_SIGMOID;
    }

    /** Constructor
     * @param x - initial x position
     * @param y - initial y position
     * @param m - mass
     */
    public Element(double x, double y, double m) {
        S = new Vector(x,y);
        V = new Vector(0,0,0);
        A = new Vector(0,0,0);
        C = new Vector(2,2,2);
        M = m;
        localNet.clear();
        NNBasis = NN_BASIS.NN_SIGMOID;
    }

   public synchronized void setBasis(NN_BASIS nnb) {
       NNBasis = nnb;
   }
   
    /** Attaches a connection to this element. This changes the accelerations 
     * experienced by this element
     * @param c - connection to add
     */
    public synchronized void addCon(Connection c) { localNet.addCon(c); }

    /** Removes all connections from this element */
    public synchronized void clearCons() { localNet.clear(); }

    /** Performs updates based on current data. Moves object a step forward.
     * @param delT - time step
     */
    public synchronized void update(double delT) {
        // Clearing update freezes the element entirely: no forces are summed and no axis moves.
        if (!this.update) return;
        // A fresh vector each step keeps forces from piling up across steps.
        F = new Vector(0,0,0);
        localNet.CON.stream().forEach((c) -> {
        // forceOn returns a zero vector for a connection not attached to this element, so such
        // entries add nothing.
        F.addTo(c.forceOn(this));
               });
        if (gravOn) F.addTo(new Vector(M*G.x,M*G.y,M*G.z));
        // Damping opposes the velocity on each axis, scaled by C.
        F.addTo(new Vector(-1 * V.x * C.x, -1 * V.y * C.y, -1 * V.z * C.z));

        // Velocity is updated before position, so the position step uses the new velocity.
        // Example: A.x = 2, V.x = 0, delT = 0.1 gives V.x = 0.2 and S.x advanced by 0.02 + 0.01 =
        // 0.03. A fixed axis keeps its A, V and S untouched.
        if (!fixedX) {
            A.x = F.x / M;
            V.x += A.x * delT;
            S.x += V.x * delT + .5 * A.x * delT * delT;
        }         
        if (!fixedY) {
            A.y = F.y / M;
            V.y += A.y * delT;
            S.y += V.y * delT + .5 * A.y * delT * delT;
        }        
        if (!fixedZ) {
            A.z = F.z / M;          
            V.z += A.z * delT;      
            S.z += V.z * delT + .5 * A.z * delT * delT;  
        }
    }

    /** Simple test to see if the element's position is within a square area
     * @param minx - square corner 1
     * @param miny - square corner 1
     * @param maxx - square corner 2
     * @param maxy - square corner 2
     * @return true if the position of the element falls within the box
     */
    public boolean isIn(double minx, double miny, double maxx, double maxy) {
        // Strict comparisons leave points on the border outside; z is not checked.
        return ( S.x > minx && S.x < maxx &&
                S.y > miny && S.y < maxy );
    }

    /**
     * Fixing an axis stops integration on it, but the stored velocity on that axis is kept.
     */
    public synchronized void fixX() { fixedX = true; }

    public synchronized void freeX() { fixedX = false; }

    public synchronized void fixY() { fixedY = true; }

    public synchronized void freeY() { fixedY = false; }

    public synchronized void fixZ() { fixedZ = true; }

    public synchronized void freeZ() { fixedZ = false; }

    public synchronized void fixAll() { fixedX = true; fixedY = true; fixedZ = true; }

    public synchronized void freeAll() { fixedX = false; fixedY = false; fixedZ = false; }

    public boolean isFixedX() { return fixedX; }

    public boolean isFixedY() { return fixedY; }

    public boolean isFixedZ() { return fixedZ; }

    /** Resets the velocity to 0, used in case unneeded acceleration information 
     * is reported during startup, for example */
    public synchronized void relax() { V.x = 0; V.y = 0; V.z = 0; }

    public synchronized void delCON(Connection c) {
        localNet.deleteCon(c);
    }
    
    public synchronized void updateNNExternalSignals() {
        // The previous output is saved before it is overwritten, on inputs too.
        this.lastNNExternal = NNExternal;            
        // Non-input elements sum every connection's upstream signal; a connection returns 0 when
        // this element is its upstream end or its direction is unset, so only incoming weighted
        // outputs count before the bias and basis are applied. Inputs simply repeat NNTarget.
        if (!isInput) {
            this.NNInternal = 0;
            for (Connection c : localNet.CON) this.NNInternal += c.getUpstreamNNSignal(this);
            this.NNInternal += NNBias;            
            NNExternal = NNBasis.eval(NNInternal);            
        }
        else NNExternal = NNTarget;
    }
    
    public synchronized void setNNInput(double val) {
        if (isInput) {
            // Setting internal, external and target together keeps the seeded value through later
            // updateNNExternalSignals calls, which copy NNTarget for inputs.
            NNInternal = val;
            this.lastNNExternal = NNExternal;            
            NNExternal = val;
            NNTarget = val;
        }
        else if (DBG) System.out.println("! Element " + this + " is not an input node but you tried to seed it.");
    }
    
    public synchronized void setNNOutput(double val) {
        if (isOutput) {
            this.NNTarget = val;
            // A zero target is skipped, leaving NNErr unchanged; otherwise the error is relative,
            // for example an output of 1.2 against a target of 1 gives 0.2.
            if (NNTarget != 0) {
                lastNNErr = 0;
                NNErr = (NNExternal / NNTarget) - 1.0;
            }
        }
        else if (DBG) System.out.println("! Element " + this + " is not an output node but you tried to set a target.");
    }
    
    public double getNNErr() {
        // Squared error, for example an output of 0.8 against a target of 1 gives 0.04.
        return ((NNExternal - NNTarget) * (NNExternal - NNTarget));
    }
    
    public synchronized void backPropagate() {
        if (isOutput)  {
            lastNNErr = NNErr;
            // For a sigmoid node with internal 0, output 0.5 and target 1: (0.5 - 1) * 0.25 =
            // -0.125.
            NNErr = (NNExternal - NNTarget) * NNBasis.dEval(NNInternal);
            if (DBG) System.out.println("   bp: Set output err to " + NNErr);
        }
        else {
            lastNNErr = NNErr;
            // Reads the NNErr of downstream elements, so those elements must be back-propagated
            // first for this value to use their current errors. Input elements also take this
            // branch.
            NNErr = sumDSNNError() * NNBasis.dEval(NNInternal);
            if (DBG) System.out.println("   bp: " + localNet.CON.size() + " local connections gave error of " + NNErr + ".");
        }
    }
    private double sumDSNNError() {
        double DSErr = 0;
        // getDSNNErr(this) returns 0 when this element is the connection's downstream end, so only
        // connections leading away from it add weighted error.
        for (Connection c : localNet.CON) DSErr += c.getDSNNErr(this);     
        return DSErr;
    }
    public synchronized void updateBias() {
        // A gradient step on the bias for hidden elements only; inputs and outputs keep their
        // bias.
        if (!isOutput && !isInput) this.NNBias -= learnRate * this.NNErr;
    }
}
