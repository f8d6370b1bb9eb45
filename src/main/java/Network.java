import java.awt.Color;
import java.util.ArrayList;

public class Network {

    /**
     * List order matters: updateForceState copies each element's position into myIndex,
     * forwardPropagate sweeps front to back, and backPropagateRev sweeps back to front.
     */
    public ArrayList<Element> EL = new ArrayList();
    public double elementMass = 1;
    /**
     * Size of the field in which simpleMesh places its first element at the centre; setBounds
     * changes it.
     */
    private double MAXX = 800;
    private double MAXY = 800;
    /**
     * Bounding box of the elements; simpleMesh pads it by 1.2·maxD around each placed element, and
     * updateInertialState rebuilds it unpadded from current positions.
     */
    public double maxx = 0;
    public double maxy = 0;
    public double minx = 0;
    public double miny = 0;
    /**
     * Spacing range for simpleMesh: each new element lies between minD and maxD from its parent
     * and no closer than minD to any element.
     */
    private double minD = 25;
    private double maxD = 30;
    /**
     * Counts rejected candidate positions across every simpleMesh call on this instance, since
     * nothing shown resets it.
     */
    public long failedPoints = 0;
    /**
     * Holds the start time in milliseconds while simpleMesh runs and the elapsed milliseconds
     * after it returns.
     */
    public long elementPlacementTime = 0;

    /**
     * Peak acceleration, peak speed and kinetic energy from the last updateInertialState;
     * distStepMax is the distance used in that method's time-step formula.
     */
    public double A_max = 0,
            V_max = 0,
            distStepMax = 1000,
            KE = 0;
    public Vector CG = new Vector();

    /**
     * Range of NNExternal values from the last forwardPropagate.
     */
    public double maxNNVal=0,minNNVal=0;
    
    public ArrayList<Connection> CON = new ArrayList();
    public double connectionStiffness = 2700;
    public long meshTime = 0;
    /**
     * Only checked while fail is true: any connection whose force exceeds this value is set
     * inactive by updateForceState.
     */
    public double tensileStrength = 2E6;
    public boolean fail = false;
    public double PE = 0;
    /**
     * Force range from the last updateForceState; setNNWeightsByForce divides by it.
     */
    public double maxF, minF;
    public boolean DBG = false;
    /**
     * Stays null with the no-argument constructor; connectN checks for null but simpleMesh calls
     * addLine on it directly, so meshing needs one of the constructors that sets it.
     */
    private ProgressLines progLines;

    public boolean inTraining = false;
    /**
     * maxNNErr is the largest connection curDSErr from the last adjustNNWeights, and lastMaxNNErr
     * the value before it; adaptNNLearnRate compares the two.
     */
    public double maxNNErr = 0,
            lastMaxNNErr = 0,
            NNLearnRate = 0.1;
    /**
     * Both propagation loops stop when the largest relative change is at most NNconvTol or after
     * NNiterLimit + 1 sweeps, whichever comes first.
     */
    public long NNiterLimit = 500;
    public double NNconvTol = 0.000010;
    public NeuralTrainingScheme NNTrainScheme = new NeuralTrainingScheme(2);
    /**
     * Set only by applyNextTrainingSet; backPropagateFully writes its summed output error into
     * whatever set is held here.
     */
    private NeuralTrainingScheme.IOSet trainSet = null;

    /**
     * Integration step passed to each element; updateInertialState adapts it and caps it at 5e-3.
     */
    public double delT = 1e-3;

    public Network() {
    }

    public Network(ProgressLines pl) {
        progLines = pl;
    }

    public Network(ProgressLines pl, double dt) {
        progLines = pl;
        delT = dt;
    }


    /**
     * Builds a full mesh: totalElements = N new elements around a centre one (N + 1 in all), then
     * each element linked to its conPerEl nearest neighbours with stiffness K.
     */
    public Network(int N, double elMass, double MIND, double MAXD, int conPerEl, double K, ProgressLines progress) {
        elementMass = elMass;
        minD = MIND;
        maxD = MAXD;
        connectionStiffness = K;
        progLines = progress;
        simpleMesh(N);
        connectN(conPerEl);
    }

    public void add(Network N) {
        // Merges without duplicates by contains(); addEl skips elements already here. The bounds
        // grow to take in the new elements, so a fit right after the merge sees them.
        N.EL.stream().forEach((e) -> {
            addEl(e);
        });
        // Connections are shared by reference and only appended to CON; their elements' own
        // connection lists are not touched here.
        N.CON.stream().filter((c) -> (!CON.contains(c))).forEach((c) -> {
            CON.add(c);
        });
    }

    public void setBounds(int X, int Y) {
        MAXX = X;
        MAXY = Y;
    }

    /**
     * Fills input elements from trainSet.inputs and output elements from trainSet.outputs, both in
     * EL order, so the i-th input element gets inputs[i]. On a size mismatch it returns false and
     * changes nothing. The parameter shadows the field, so the trainSet field keeps its old value
     * and backPropagateFully will not record an error for this set.
     */
    public synchronized boolean applyTrainingSet(NeuralTrainingScheme.IOSet trainSet) {
        if (trainSet.inputs.size() != getNumInputs()
                || trainSet.outputs.size() != getNumOutputs()) {
            return false;
        }

        int curInput = 0;
        int curOutput = 0;

        for (Element e : EL) {
            if (e.isInput) {
                e.setNNInput(trainSet.inputs.get(curInput));
                curInput++;
            } else if (e.isOutput) {
                e.setNNOutput(trainSet.outputs.get(curOutput));
                curOutput++;
            }
        }
        return true;
    }

    public synchronized boolean applyNextTrainingSet() {
        // The field is overwritten before the checks, so it keeps this set even when its sizes
        // don't match and the method returns false.
        trainSet = NNTrainScheme.getNextIOSet();

        if (trainSet == null
                || trainSet.inputs.size() != getNumInputs()
                || trainSet.outputs.size() != getNumOutputs()) {
            return false;
        }

        int curInput = 0;
        int curOutput = 0;

        for (Element e : EL) {
            if (e.isInput) {
                e.setNNInput(trainSet.inputs.get(curInput));
                curInput++;
            } else if (e.isOutput) {
                e.setNNOutput(trainSet.outputs.get(curOutput));
                curOutput++;
            }
        }
        return true;
    }

    /**
     * learnRate is static on Element and Connection, so this reaches every network in the process,
     * not just this one.
     */
    public synchronized void setNNLearnRate(double lr) {
        Element.learnRate = lr;
        Connection.learnRate = lr;
        NNLearnRate = lr;
    }

    public synchronized void simpleMesh(int totalElements) {
        if (DBG) {
            System.out.println("        Network.simpleMesh() {");
        }
        elementPlacementTime = System.currentTimeMillis();
        long lastTimePlaced = elementPlacementTime;
        long elementsPlaced = 0;
        // The mesh starts at the field centre with a box padded by 1.2·maxD; with an 800 × 800
        // field and maxD 30 the box is 364..436 on both axes.
        EL.add(new Element(new Vector(MAXX / 2, MAXY / 2), elementMass));
        minx = MAXX / 2 - 1.2 * maxD;
        miny = MAXY / 2 - 1.2 * maxD;
        maxx = MAXX / 2 + 1.2 * maxD;
        maxy = MAXY / 2 + 1.2 * maxD;
        // The progress line runs up to totalElements, one step for each accepted element.
        ProgressLines.ProgressLine pl = progLines.addLine(totalElements, 6, new Color(25, 100, 50));
        while (true) {
            pl.update(elementsPlaced);

            // A candidate lies at a random angle and at a distance drawn evenly from [minD, maxD),
            // for example 25 to 30, measured from a randomly chosen existing element.
            double angle = 2 * Math.PI * Math.random();
            double distance = minD + (maxD - minD) * Math.random();

            boolean tooClose = false;

            // The index (int)((size − 1)·random) ranges over 0..size − 2, so with one element it
            // is always 0 and later the newest element is not picked as the parent.
            Element randEl = EL.get((int) ((EL.size() - 1) * Math.random()));
            Vector newPos = new Vector(randEl.S.x + Math.cos(angle) * distance,
                    randEl.S.y + Math.sin(angle) * distance);
            // Each candidate is checked against every element, so the cost of one attempt grows
            // with the size of the list.
            for (Element e : EL) {
                if (e.S.dist(newPos) < minD) {
                    tooClose = true;
                    break;
                }
            }
            if (!tooClose) {
                EL.add(new Element(newPos, elementMass));
                if (DBG) {
                    System.out.println("    From " + randEl + ": Placed element at " + angle + " rad, " + distance + " px");
                }
                lastTimePlaced = System.currentTimeMillis();
                // The box grows to the new position padded by 1.2·maxD on each side, matching the
                // padding of the first element.
                if (minx > newPos.x - 1.2 * maxD) {
                    minx = newPos.x - 1.2 * maxD;
                }
                if (miny > newPos.y - 1.2 * maxD) {
                    miny = newPos.y - 1.2 * maxD;
                }
                if (maxx < newPos.x + 1.2 * maxD) {
                    maxx = newPos.x + 1.2 * maxD;
                }
                if (maxy < newPos.y + 1.2 * maxD) {
                    maxy = newPos.y + 1.2 * maxD;
                }
                elementsPlaced++;
            } else {
                failedPoints++;
            }
            // The loop stops once elementsPlaced reaches totalElements. So totalElements elements
            // are added after the centre one. Rejected candidates are only counted, and there is
            // no cap on attempts.
            if (elementsPlaced >= totalElements) {
                break;
            }
        }
        pl.kill();

        // Start time is replaced by the elapsed time here.
        elementPlacementTime = System.currentTimeMillis() - elementPlacementTime;
        if (DBG) {
            System.out.println("            Placed " + elementsPlaced + " elements in " + elementPlacementTime + "ms");
        }
        if (DBG) {
            System.out.println("        } END Elements.initArray()");
        }
    }

    public synchronized void addEls(ArrayList<Element> els) {
        els.stream().forEach((e) -> {
            addEl(e);
        });
    }

    /**
     * Adds a new element at s without a duplicate check or a myIndex, and widens the bounds to s
     * itself, with no padding.
     */
    public synchronized void addEl(Vector s) {
        EL.add(new Element(s));
        // update maxs...
        if (s.x > maxx) {
            maxx = s.x;
        }
        if (s.y > maxy) {
            maxy = s.y;
        }
        if (s.x < minx) {
            minx = s.x;
        }
        if (s.y < miny) {
            miny = s.y;
        }
    }

    public synchronized void addEl(Element e) {
        // contains() goes through equals, so an element already in the list, by that test, is
        // neither re-added nor renumbered.
        if (EL.contains(e)) {
            return;
        }
        // The number it gets here holds until the main network renumbers in updateForceState.
        e.myIndex = EL.size();
        EL.add(e);
        Vector s = e.S;
        // update maxs...
        if (s.x > maxx) {
            maxx = s.x;
        }
        if (s.y > maxy) {
            maxy = s.y;
        }
        if (s.x < minx) {
            minx = s.x;
        }
        if (s.y < miny) {
            miny = s.y;
        }
    }

    public boolean elementExists(Element e) {
        return EL.contains(e);
    }

    public synchronized void deleteAll() {
        // Each element's connections are deleted first; the later pass then deletes any connection
        // that was not attached to an element of this list.
        EL.stream().map((e) -> {
            if (CON != null) {
                deleteConsByEl(e);
            }
            return e;
        }).forEach((e) -> {
            e = null;
        });
        EL.clear();
        // Iterates over a copy because deleteCon removes from CON while the loop runs.
        new ArrayList<>(CON).stream().forEach((c) -> {
            deleteCon(c);
        });
        CON.clear();
    }

    public synchronized void deleteEls(ArrayList<Element> gonerEls) {
        gonerEls.stream().forEach((e) -> {
            deleteEl(e);
        });
    }

    public synchronized void deleteSelected() {
        // Both passes iterate over copies because deleteEl and deleteCon shrink the lists.
        // Selected elements go first with all their connections, then any selected connection
        // still left.
        new ArrayList<>(EL).stream().filter((e) -> (e != null)).filter((e) -> (e.selected)).forEach((e) -> {
            deleteEl(e);
        });
        new ArrayList<>(CON).stream().filter((c) -> (c.selected)).forEach((c) -> {
            deleteCon(c);
        });
    }

    /**
     * Connections go first so none stays in CON pointing at the removed element.
     */
    private synchronized void deleteEl(Element eDel) {
        deleteConsByEl(eDel);
        EL.remove(eDel);
    }

    public synchronized void updateInertialState() {
        // Every statistic is rebuilt from scratch; the bounds start at ±100000 so the first
        // element's position replaces them.
        V_max = 0;
        A_max = 0;
        KE = 0;
        double vmag, amag;
        miny = 100000;
        minx = 100000;
        maxy = -100000;
        maxx = -100000;
        CG = new Vector();

        Vector currPos;
        Element currEl;
        // numEls counts every slot, null or not, while CG sums only non-null elements; an empty
        // list leads to a division by zero in the CG scale factor.
        long numEls = EL.size();

        for (int i = 0; i < EL.size(); i++) {
            // get velocity, acceleration, position
            currEl = EL.get(i);
            if (currEl != null) {
                // Steps the element with the current delT; a new delT computed below takes effect
                // only on the next call.
                currEl.update(delT);

                // performance measures
                vmag = currEl.V.mag();
                amag = currEl.A.mag();
                currPos = currEl.S;
                CG.addTo(currPos);
                // Kinetic energy ½·m·v², summed over the elements.
                KE += 0.5 * currEl.M * vmag * vmag;
                if (vmag > V_max) {
                    V_max = vmag;
                }
                if (amag > A_max) {
                    A_max = amag;
                }
                if (currPos.x > maxx) {
                    maxx = currPos.x;
                }
                if (currPos.x < minx) {
                    minx = currPos.x;
                }
                if (currPos.y > maxy) {
                    maxy = currPos.y;
                }
                if (currPos.y < miny) {
                    miny = currPos.y;
                }
            }
        }

        CG = CG.scaled(1.0 / numEls);

        if ((A_max != 0 && V_max != 0)) {
            // (sqrt(V² + 2·A·d) − V) / A is the time to cover d = distStepMax from speed V at
            // constant acceleration A, and it is averaged with the old step. Example: V = 10, A =
            // 100, d = 1000 gives (447.33 − 10) / 100 ≈ 4.37, averaged with 0.001 to ≈ 2.19, which
            // the cap below cuts to 0.005.
            delT = (((Math.sqrt(V_max * V_max + 2 * A_max * distStepMax) - V_max) / A_max + delT) / 2);
        }
        // Only an upper cap is applied; nothing here sets a lower limit on delT.
        if (delT > 5e-3) {
            delT = 5e-3;
        }

    }

    /**
     * Shifts positions only; the bounds and CG stay stale until the next updateInertialState.
     */
    public synchronized void moveAll(Vector os) {
        EL.stream().forEach((e) -> {
            e.S.addTo(os);
        });
    }

    /**
     * Scales each position about zoomCenter, so x = 500 with centre 400 and factor 2 becomes 600.
     * Velocity and acceleration are scaled by the same factor, and scaleCons scales each
     * connection's L.
     */
    public synchronized void scale(double factor, Vector zoomCenter) {

        EL.stream().map((e) -> {
            e.S.x = (e.S.x - zoomCenter.x) * factor + zoomCenter.x;
            return e;
        }).map((e) -> {
            e.S.y = (e.S.y - zoomCenter.y) * factor + zoomCenter.y;
            return e;
        }).map((e) -> {
            e.S.z = (e.S.z - zoomCenter.z) * factor + zoomCenter.z;
            return e;
        }).map((e) -> {
            e.V.mult(factor);
            return e;
        }).forEach((e) -> {
            e.A.mult(factor);
        });
        scaleCons(factor);
    }

    // Scale x and y separately, centered on zoomCenter
    public synchronized void scale(double factorX, double factorY,
            Vector zoomCenter) {

        EL.stream().map((e) -> {
            e.S.x = (e.S.x - zoomCenter.x) * factorX + zoomCenter.x;
            return e;
        }).map((e) -> {
            e.S.y = (e.S.y - zoomCenter.y) * factorY + zoomCenter.y;
            return e;
        }).map((e) -> {
            e.V.x *= factorX;
            return e;
        }).map((e) -> {
            e.V.y *= factorY;
            return e;
        }).map((e) -> {
            e.A.x *= factorX;
            return e;
        }).forEach((e) -> {
            e.A.y *= factorY;
        });
    }

    /**
     * Returns the N elements nearest to targetEl, excluding it. The comparator truncates
     * 1000·(distance difference) to int, so distances closer than 0.001 compare equal. subList
     * needs N at most the size of the copy, which connectN ensures. If the target is absent the
     * message is printed and the first N elements are returned in list order, unsorted.
     */
    public synchronized ArrayList<Element> closestN(Element targetEl, int N) {
        Vector pos = targetEl.S;
        ArrayList<Element> ELcopy = new ArrayList(EL);
        if (ELcopy.remove(targetEl)) {
            ELcopy.sort((e1, e2) -> (int) (1000 * (e1.S.dist(pos) - e2.S.dist(pos))));
        } else {
            System.out.println("    closestN: target element not found in proximity list!");
        }
        return new ArrayList<>(ELcopy.subList(0, N));
    }

    public synchronized void setMass(double newM) {
        EL.stream().forEach((e) -> {
            e.M = newM;
        });
    }

    /**
     * All elements share the one G object, so a later change to G reaches every element.
     */
    public synchronized void setGravity(Vector G) {
        EL.stream().forEach((e) -> {
            e.G = G;
            e.gravOn = true;
        });
    }

    /**
     * Flips each element's flag separately, so a mix of on and off stays mixed.
     */
    public synchronized void toggleGravity() {
        EL.stream().forEach((e) -> {
            e.gravOn = !e.gravOn;
        });
    }

    public synchronized void clear() {
        EL.clear();
        CON.clear();
    }

    public synchronized void deselect() {
        EL.stream().forEach((e) -> {
            e.selected = false;
        });
        CON.stream().forEach((c) -> {
            c.selected = false;
        });
    }

    public synchronized void fixAll() {
        EL.stream().forEach((e) -> {
            e.fixAll();
        });
    }

    public synchronized void fixAllX() {
        EL.stream().forEach((e) -> {
            e.fixX();
        });
    }

    public synchronized void fixAllY() {
        EL.stream().forEach((e) -> {
            e.fixY();
        });
    }

    public synchronized void fixAllZ() {
        EL.stream().forEach((e) -> {
            e.fixZ();
        });
    }

    /**
     * Also re-enables updating, which fixAll does not touch.
     */
    public synchronized void freeAll() {
        EL.stream().forEach((e) -> {
            e.update = true;
            e.freeAll();
        });
    }

    public synchronized void setDamping(double C) {
        EL.stream().forEach((e) -> {
            // Each element gets its own damping Vector, unlike setGravity's shared G.
            e.C = new Vector(C, C, C);
        });
    }

    public boolean contains(Element e) {
        return EL.contains(e);
    }

    public synchronized void activate() {
        EL.stream().forEach((e) -> {
            e.update = true;
        });
    }

    public synchronized void deactivate() {
        EL.stream().forEach((e) -> {
            e.update = false;
        });
    }

    /**
     * Scales positions about the origin, not a zoom centre; velocity, acceleration and connection
     * L are left unchanged.
     */
    public synchronized void preScale(Double ps) {
        EL.stream().forEach((e) -> {
            e.S.mult(ps);
        });
    }

    public synchronized void delConFromEls(Connection c) {
        EL.stream().forEach((e) -> {
            e.delCON(c);
        });
    }

    /**
     * Removes every element whose localNet holds no connections, iterating over a copy because
     * deleteEl shrinks EL.
     */
    public synchronized void clean() {
        new ArrayList<>(EL).stream().forEach((e) -> {
            if (e.localNet.CON.size() <= 0) {
                deleteConsByEl(e);
                deleteEl(e);
            }
        });
    }

    public void setNNMode(boolean nn) {
        Element.NNMode = nn;
    }

    /**
     * Setting true makes every element an input and clears its output flag; setting false clears
     * only the input flag.
     */
    public synchronized void setNNInput(boolean isInput) {
        EL.stream().forEach((e) -> {
            e.isInput = isInput;
            if (isInput) {
                e.isOutput = false;
            }
        });
    }

    public synchronized void setNNInputValue(double val) {
        EL.stream().forEach((e) -> {
            if (e.isInput) {
                e.setNNInput(val);
            }
        });
    }

    public synchronized void setNNOutput(boolean isOutput) {
        EL.stream().forEach((e) -> {
            e.isOutput = isOutput;
            if (isOutput) {
                e.isInput = false;
            }
        });
    }

    /**
     * One sweep in list order. The range is seeded from element 0's value before its update, so
     * that old value can widen the range, and an empty EL makes get(0) throw. Returns the largest
     * relative change of NNExternal.
     */
    public synchronized double forwardPropagate() {
        maxNNVal = EL.get(0).NNExternal;
        minNNVal = EL.get(0).NNExternal;
        
        for (Element e : EL) {
            e.updateNNExternalSignals();
            if(e.NNExternal > maxNNVal) maxNNVal = e.NNExternal;
            if(e.NNExternal < minNNVal) minNNVal = e.NNExternal;
        }

        return getMaxNNExternalChange();
    }

    private double getMaxNNErrorChange() {
        double curDelta = 0.0, maxDelta = 0.0;
        for (Element e : EL) {
            if (e.lastNNErr != 0 && e.NNErr != 0) {
                // Relative change |new / old − 1|, for example 0.5 to 0.55 gives 0.1, or 10%;
                // elements with a zero in either value are skipped, and if all are skipped the
                // result is 0.
                curDelta = Math.abs((e.NNErr / e.lastNNErr) - 1.0);
                if (curDelta > maxDelta) {
                    maxDelta = curDelta;
                }
            }
        }
        return maxDelta;
    }

    private double getMaxNNExternalChange() {
        double curDelta = 0.0, maxDelta = 0.0;
        for (Element e : EL) {
            if (e.lastNNExternal != 0 && e.NNExternal != 0) {
                // Same measure as the error version; a result of 0 ends forwardPropagateFully
                // after one sweep.
                curDelta = Math.abs((e.NNExternal / e.lastNNExternal) - 1.0);
                if (curDelta > maxDelta) {
                    maxDelta = curDelta;
                }
            }
        }
        return maxDelta;
    }

    public synchronized double forwardPropagateFully() {
        // Starts above the tolerance so at least one sweep always runs; with NNiterLimit 500 the
        // loop runs at most 501 sweeps.
        double deltaErr = 10 * this.NNconvTol;
        for (int iters = 0; deltaErr > NNconvTol && iters <= NNiterLimit; iters++) {
            deltaErr = forwardPropagate();
            if (DBG) {
                System.out.println("FwdProp: " + (iters + 1) + ": Max change in external value: " + deltaErr * 100 + "%");
            }
        }
        return deltaErr;

    }

    public synchronized double backPropagateRev() {

        // Runs from the last element to the first, the reverse of forwardPropagate's order.
        for (int i = EL.size() - 1; i > -1; i--) {
            EL.get(i).backPropagate();
        }

        return getMaxNNErrorChange();
    }

    public synchronized double backPropagateFully() {
        // 1e0 only has to exceed NNconvTol so the first sweep runs.
        double deltaErr = 1e0;
        for (int iters = 0; deltaErr > NNconvTol && iters <= NNiterLimit; iters++) {
            deltaErr = backPropagateRev();
            if (DBG) {
                System.out.println("BackProp " + (iters + 1) + ": Max change in element error: " + deltaErr * 100 + "%");
            }
        }

        if (trainSet != null) {
            // Stores the plain sum of the output elements' errors, not squared, in the current
            // training set.
            trainSet.setError(EL.stream()
                    .filter((e) -> (e.isOutput))
                    .map((e) -> e.getNNErr())
                    .reduce(0.0, (accumulator, item) -> accumulator + item));
        }

        return deltaErr;
    }

    public String NNToString() {
        // One tab-separated row per element, in list order, then one row per connection.
        String NNString = "EL\tExt\tInt\tTarget\tErr\tBasis\tOut?\tIn?\n";
        for (int i = 0; i < EL.size(); i++) {
            Element e = EL.get(i);
            NNString += "[" + i + "]\t" + e.NNExternal + "\t" + e.NNInternal + "\t"
                    + e.NNTarget + "\t" + e.NNErr + "\t" + e.NNBasis + "\t"+e.isOutput+"\t"+e.isInput+"\n";
        }
        NNString += "CON\tWeight\tIncrement\n";
        for (int i = 0; i < CON.size(); i++) {
            NNString += "[" + i + "]   " + CON.get(i).NNWeight + "   " + CON.get(i).NNIncrement + "\n";
        }
        return NNString;
    }

    public double getNNError() {
        return NNTrainScheme.getSRSSError();
    }

    /**
     * Applies to every element whatever its flags, each with its own value in [0, 1).
     */
    public void setNNInputRandom() {
        EL.stream().forEach((e) -> {
            e.setNNInput(Math.random());
        });
    }

    public void setNNOutputRandom() {
        EL.stream().forEach((e) -> {
            e.setNNOutput(Math.random());
        });
    }

    public int getNumInputs() {
        // Counts by mapping each match to 1 and summing.
        return EL.stream()
                .filter((e) -> (e.isInput))
                .map(item -> 1)
                .reduce(0, Integer::sum);
    }

    public int getNumOutputs() {
        return EL.stream()
                .filter((e) -> (e.isOutput))
                .map(item -> 1)
                .reduce(0, Integer::sum);
    }

    public synchronized void updateForceState() {
        // Each frame numbers the elements by their place in this list, after adds and deletes.
        for (int i = 0; i < EL.size(); i++) EL.get(i).myIndex = i;
        if (CON.size() < 1 || CON == null) {
            return;
        }

        PE = 0;
        // Seeded from the first connection's force before its update this frame. When CON is empty
        // the method returns above, so PE keeps its previous value.
        maxF = CON.get(0).F;
        minF = CON.get(0).F;

        CON.stream().filter((curCon) -> (curCon != null)).map((curCon) -> {
            curCon.update();
            return curCon;
        }).forEach((curCon) -> {
            // A broken connection is set inactive but stays in CON and is still updated each call;
            // it is left out of PE and the force range.
            if (fail && curCon.F > tensileStrength) {
                curCon.active = false;
            } else {
                PE += 0.5 * curCon.K * curCon.X * curCon.X;
                if (curCon.F > maxF) {
                    maxF = curCon.F;
                }
                if (curCon.F < minF) {
                    minF = curCon.F;
                }
            }
        });
    }

    public synchronized void buildCon(Element el1, Element el2) {
        // Self-links and pairs already joined in either orientation are skipped, so each pair has
        // at most one connection.
        if (el1 == el2) {
            return;
        }
        if (conExists(el1, el2)) {
            return;
        }

        Connection newCon = new Connection(el1, el2, connectionStiffness);

        CON.add(newCon);

        // Both elements get the connection, so deleteCon can later remove it from each of them.
        el1.addCon(newCon);
        el2.addCon(newCon);
    }

    /**
     * Adds to CON only; unlike buildCon, the connection is not registered with its elements.
     */
    public synchronized void addCon(Connection c) {
        if (CON.contains(c)) {
            return;
        }
        CON.add(c);
    }

    public synchronized void addCons(ArrayList<Connection> cs) {
        cs.stream().filter((c) -> (!CON.contains(c))).forEach((c) -> {
            CON.add(c);
        });
    }

    public boolean exists(Connection c) {
        return CON.contains(c);
    }

    /**
     * Removes the connection from every element's list, not just its two ends, then from CON.
     */
    public synchronized void deleteCon(Connection c) {
        if (EL != null) {
            delConFromEls(c);
        }
        CON.remove(c);
    }

    /**
     * Indexes at or past the end are ignored; a negative index still reaches CON.get and throws.
     */
    public synchronized void deleteCon(int conPos) {
        if (conPos < CON.size()) {
            if (EL != null) {
                delConFromEls(CON.get(conPos));
            }
            CON.remove(conPos);
        }
    }

    public synchronized void deleteCons(ArrayList<Connection> cons) {
        cons.stream().forEach((c) -> {
            deleteCon(c);
        });
    }

    public void selectAll() {
        selectAllCons();
        selectAllEls();
    }

    public synchronized void selectAllCons() {
        CON.stream().forEach((c) -> {
            c.selected = true;
        });
    }

    public synchronized void selectAllEls() {
        EL.stream().forEach((e) -> {
            e.selected = true;
        });
    }

    /**
     * Replaces every connection with nearest-neighbour links. Each element keeps at least N
     * connections, its own picks, and pairs chosen from both ends are built once, so n elements
     * give between n·N/2 and n·N connections; for example 5 elements with N = 2 give 5 to 10.
     */
    public synchronized void connectN(int N) {
        if (DBG) {
            System.out.println("        Connections.connectN(int N) {");
        }
        // each element has at most EL.size() - 1 neighbours
        if (EL.size() <= N) {
            if (DBG) {
                System.out.println("        \tError: Number of elements is less than number of desired connections per element.");
            }
            if (DBG) {
                System.out.println("        \tAdjusting cons / el.");
            }
            // Clamped so closestN never asks for more elements than the others available.
            N = EL.size() - 1;
        }

        // The old connections are taken off their elements too, so no element keeps pulling on
        // a spring that its network no longer holds.
        CON.stream().forEach((c) -> {
            c.EL1.delCON(c);
            c.EL2.delCON(c);
        });
        CON.clear();
        meshTime = System.currentTimeMillis();

        ArrayList<Element> closeEls = new ArrayList();

        if (progLines != null) {
            ProgressLines.ProgressLine pl = progLines.addLine(EL.size(), 6, new Color(100, 50, 25));
            for (int i = 0; i < EL.size(); i++) {
                Element e1 = EL.get(i);
                pl.update(i);
                closeEls = closestN(e1, N);
                for (Element e2 : closeEls) {
                    buildCon(e1, e2);
                }
            }
            pl.kill();
        } else {
            for (int i = 0; i < EL.size(); i++) {
                Element e1 = EL.get(i);
                closeEls = closestN(e1, N);
                for (Element e2 : closeEls) {
                    buildCon(e1, e2);
                }
            }
        }

        meshTime = System.currentTimeMillis() - meshTime;
        if (DBG) {
            System.out.println("\t        " + CON.size() + " connections, meshTime: " + meshTime);
        }
        if (DBG) {
            System.out.println("        } END buildMesh.");
        }
    }

    /**
     * Checks both orientations by identity with a linear scan; for el1 == el2 it returns true as
     * soon as CON holds any connection.
     */
    public boolean conExists(Element el1, Element el2) {
        return CON.stream()
                .filter((c) -> (c != null))
                .anyMatch((c) -> ((c.EL1 == el1 && c.EL2 == el2)
                || (c.EL2 == el1 && c.EL1 == el2)
                || el1 == el2));
    }

    /**
     * Scales only each connection's L, not its stiffness.
     */
    public synchronized void scaleCons(double factor) {
        CON.stream().forEach((c) -> {
            c.L *= factor;
        });
    }

    /**
     * Also becomes the stiffness for later buildCon calls.
     */
    public synchronized void setAllK(double k) {
        connectionStiffness = k;
        CON.stream().forEach((c) -> {
            c.K = k;
        });
    }

    public synchronized void setComprOnly(boolean bt) {
        CON.stream().forEach((c) -> {
            c.compressionOnly = bt;
        });
    }

    public synchronized void setColor(Color C) {
        CON.stream().forEach((c) -> {
            c.color = C;
        });
    }

    /**
     * Deletes connections with K below tol · maxK; with maxK 2700 and tol 0.1 the limit is 270, so
     * K = 200 goes. An empty CON gives maxK = −1, a negative limit for positive tol, and nothing
     * is deleted.
     */
    public synchronized long clean(double tol) {
        long numCleaned = 0;
        double minK = getMaxK() * tol;

        if (minK < 0) {
            return numCleaned;
        }
        for (Connection c : new ArrayList<>(CON)) {
            if (c.K < minK) {
                deleteCon(c);
                numCleaned++;
            }
        }
        return numCleaned;
    }

    /**
     * Returns −1 when there are no connections.
     */
    public double getMaxK() {
        double maxK = -1;
        for (Connection c : CON) {
            if (c.K > maxK) {
                maxK = c.K;
            }
        }
        return maxK;
    }

    public synchronized void deleteConsByEl(Element e) {
        new ArrayList<>(CON).stream().filter((c) -> (c.EL1 == e || c.EL2 == e)).forEach((c) -> {
            deleteCon(c);
        });
    }

    /**
     * Removes from CON only; the elements keep their reference to it, unlike deleteCon.
     */
    public synchronized boolean removeCon(Connection c) {
        return CON.remove(c);
    }

    /**
     * Also resets the learning rates and error trackers through NNReset.
     */
    public synchronized void scaleNNWeights(double factor) {
        CON.stream().forEach((c) -> {
            c.NNWeight *= factor;
        });
        NNReset();
    }

    /**
     * Index 0 holds the maximum and index 1 the minimum; both are 0 when there are no connections.
     */
    public double[] getMaxMinNNWeight() {
        double maxMin[] = new double[2];
        maxMin[1] = 0;
        maxMin[0] = 0;
        if (CON.size() > 0) {
            maxMin[0] = maxMin[1] = CON.get(0).NNWeight;
        }
        CON.stream().map((c) -> {
            if (c.NNWeight > maxMin[0]) {
                maxMin[0] = c.NNWeight;
            }
            return c;
        }).filter((c) -> (c.NNWeight < maxMin[1])).forEach((c) -> {
            maxMin[1] = c.NNWeight;
        });
        return maxMin;
    }

    public synchronized void setNNWeightsByForce() {
        // With every force equal there is no range to divide by, and the weights stay as they are.
        if (maxF == minF) return;
        CON.stream().forEach((c) -> {
            // Divides each force by half the force range: with maxF 10 and minF −10 the divisor is
            // 10, so F = 5 gives weight 0.5. The range comes from the last updateForceState.
            c.NNWeight = c.F / Math.abs((maxF - minF) / 2.0);
        });
    }

    public synchronized void setNNDirection(Vector dir) {
        // about 2 degrees either side of perpendicular counts as orthogonal
        double orthoTol = 0.03490655555555555;
        for (Connection c : CON) {
            // Below the lower literal the connection points along dir and gets +1, above the upper
            // one against it and gets −1; the band between them is 2·orthoTol wide and centred
            // near π/2, giving 0.
            double relAng = (c.EL2.S.subtract(c.EL1.S)).angleTo(dir);
            if (relAng < 1.5358884444444445) {
                c.NNDirection = 1;
            } else if (relAng > 1.6057015555555554) {
                c.NNDirection = -1;
            } else {
                c.NNDirection = 0;
            }
            c.updateStreamAwareness();
        }
    }

    public synchronized void setNNDirection(int dir) {
        // Only −1, 0 and 1 are accepted; any other value leaves the directions unchanged.
        if (dir < 2 && dir > -2) {
            CON.stream().map((c) -> {
                c.NNDirection = dir;
                return c;
            }).forEach((c) -> {
                c.updateStreamAwareness();
            });
        }
    }

    public synchronized void reverseNNDirection() {
        CON.stream().map((c) -> {
            // Negation keeps 0 at 0, so orthogonal connections stay neutral.
            c.NNDirection = -c.NNDirection;
            return c;
        }).forEach((c) -> {
            c.updateStreamAwareness();
        });
    }

    public synchronized void clearNNDirection() {
        CON.stream().map((c) -> {
            c.NNDirection = 0;
            return c;
        }).forEach((c) -> {
            c.updateStreamAwareness();
        });
    }

    // one level of correction
    public void adjustNNWeights() {
        // Keeps the previous peak error for adaptNNLearnRate before collecting the new one.
        lastMaxNNErr = maxNNErr;
        maxNNErr = 0;
        Connection c;
        Element e;

        for (int i = 0; i < CON.size(); i++) {
            c = CON.get(i);
            c.adjustNNWeight();
            if (c.curDSErr > maxNNErr) {
                maxNNErr = c.curDSErr;
            }
        }
        // Biases are updated after every connection weight has been adjusted.
        for (int i = 0; i < EL.size(); i++) {
            e = EL.get(i);
            e.updateBias();
        }
    }

    public synchronized void setNNWeights(double wt) {
        CON.stream().forEach((c) -> {
            c.NNWeight = wt;
        });
    }

    /**
     * Magnitude in [0, 1) with a random sign; unlike the bounded version, this one does not call
     * NNReset.
     */
    public synchronized void setNNWeightsRandom() {
        CON.stream().forEach((c) -> {
            c.NNWeight = Math.random();
            if (Math.random() > 0.5) {
                c.NNWeight = -c.NNWeight;
            }
        });
    }

    public synchronized void setNNWeightsRandom(double d) {
        CON.stream().forEach((c) -> {
            // Uniform in [−d, d): for d = 0.5 the range is −0.5 to 0.5.
            c.NNWeight = 2.0 * d * Math.random() - d;
        });
        NNReset();
    }

    public synchronized void adaptNNLearnRate() {

        // Shrinks the rate by 10% when the peak error grew and raises it by 5% otherwise, equal
        // included, so 0.1 becomes 0.09 or 0.105, and the result is clamped to [0.001, 2].
        NNLearnRate *= (maxNNErr > lastMaxNNErr) ? 0.9 : 1.05;
        if (NNLearnRate > 2.0) {
            NNLearnRate = 2.0;
        }
        if (NNLearnRate < 0.001) {
            NNLearnRate = 0.001;
        }
        Connection.learnRate = NNLearnRate;
        Element.learnRate = NNLearnRate;
    }

    /**
     * Resets the static rates to 0.1 but leaves the NNLearnRate field as it was, so the next
     * adaptNNLearnRate scales from the field's value.
     */
    public synchronized void NNReset() {
        lastMaxNNErr = 0;
        maxNNErr = 0;
        Connection.learnRate = 0.1;
        Element.learnRate = 0.1;
    }
}
