import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.random;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.text.DecimalFormat;

/**
 * Panel that simulates a spring network and renders it each frame into an offscreen image, with
 * optional neural-network training, follow modes and image filters.
 */
public class SpringThing extends Panel implements KeyListener,
		MouseMotionListener, MouseListener, MouseWheelListener,
		ActionListener {

	private int MAXX = 800, MAXY = 800;
	/**
	 * Field initializers run in textual order, so this takes MAXX and MAXY as declared above;
	 * later changes to them do not move it.
	 */
	private Vector screenCenter = new Vector(MAXX / 2, MAXY / 2, MAXZ / 2);

	private int elDiam = 4, selElDiam = 6;
	private Color elementColor = new Color(0, 255, 0);
	private Color NNInputColor = new Color(0, 0, 255);
	private Color NNOutputColor = new Color(255, 0, 0);
	private Color labelColor = new Color(0, 250, 250);

	private Point pressOrigin, lastLoc, mousePos;

	private Element activeEl = null, hoverEl = null;
	private Connection hoverCon = null;
	private double clickTol = 10;
	private boolean traceActiveEl = true;

	private boolean showElementNums = false;
	private boolean antialias = false;
	private boolean pause = false, selecting = false, creating = false,
			noErase = false;
	private boolean showEls = false, showConstraints = true;
	private double lastE = 0;
	private boolean grid = false;
	private double gridStep = 20.0;
	private Color gridColor = new Color(30, 30, 30);

	private boolean stats = false;
	private DecimalFormat dfFixed2 = new DecimalFormat("0.00");
	private DecimalFormat dfFixed3 = new DecimalFormat("0.000");
	private boolean followSystem = false, followClose = false, fitTo = false,
			followCG = false;
	/**
	 * Same as screenCenter: these bounds are fixed from the initial MAXX and MAXY.
	 */
	private int[] bounds = { 0, 0, MAXX, MAXY };
	private boolean scaleColor = false;
	private double followZoomFactor = 1.0;
	private boolean basicMode = false; // hides overlays such as stats,
										// console and hover info
	private boolean debugMode = false, infoMode = false, NNMode = false,
			NNTrainMode = false;
	private long NNTrainIters = 0;
	private boolean NNConMode = false, NNForceMode = false,
			NNShowDirection = false, NNScalingMode = false;
	double[] maxMinWeight = null;
	Polygon arrowHead = new Polygon();

	// set up graphics buffer -- offscreen rendering
	private BufferedImage offImg; // offscreen image
	private Graphics2D offG; // rendering source

	// background and foreground images
	private BufferedImage bgImage;
	private BufferedImage fgImage;
	private BufferedImage fgImage2;

	private AlphaComposite mask1Alpha = AlphaComposite.SrcOver;
	private AlphaComposite mask2Alpha = AlphaComposite.SrcOver;
	private AlphaComposite halfBlendAlpha = AlphaComposite.getInstance(
			AlphaComposite.SRC_OVER, 0.9f);

	private GraphicsConsole gc;
	private boolean showConsole = true;
	private Color bgColor = Color.black;

	private Network NET, NNInputNET, NNOutputNET;
	private int initNumEls = 300, conPerEl = 10;
	private double elMass = 1, K = 2700;
	private boolean forced = false;
	private Shaker[] Shakers = new Shaker[1000];
	private int numShakers = 0;
	private boolean showForce = false, showVel = false;
	private double forceFactor = 1000;
	private int velFactor = 25;

	private boolean showCons = true;
	private BasicStroke defaultStroke, selectedConStroke;

	// filters
	private boolean blurMode = false, contrastMode = false, glowMode = false,
			blendMode = false;
	private BufferedImageOp blurFilter = new ConvolveOp(new Kernel(3, 3,
			blurMat));
	private BufferedImageOp contrastFilter = new ConvolveOp(new Kernel(3, 3,
			contrastMat));
	private GlowFilter glowFilter = new GlowFilter();

	// progress
	private ProgressLines progLines;

	// frame timing
	private double timeStamp = (double) System.currentTimeMillis();
	private long frame = 0;
	private long surTime = 0;

	// graphs of NN error and learn rate
	private LightGraph lg, lg2;

	// updates the offscreen image
	public void update(Graphics g) {

		// Renders one frame: simulation step, connections, elements, filters, overlays, then
		// copies the buffer to the screen.
		frame++;
		// erase old frame
		if (!noErase) {
			// With noErase set, the old frame stays and moving elements leave trails.
			if (bgImage != null) {
				offG.drawImage(bgImage, 0, 0, this);
			} else {
				offG.setColor(bgColor);
				offG.fillRect(0, 0, MAXX, MAXY);
			}
		}

		// With no elements, the simulation and network drawing are skipped, but the creation line,
		// hover info and overlays below still draw.
		if (NET.EL.size() > 0) {

			if (antialias)
				offG.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
			else
				offG.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_OFF);

			// fit view to system if desired
			if (followSystem && !pause) {
				// Only one view mode applies, in this order; the two follow modes are skipped
				// while paused, fitTo and followCG are not.
				fit(followZoomFactor);
			} else if (followClose && !pause) {
				fitClose(followZoomFactor);
			} else if (fitTo) {
				fitTo(bounds, followZoomFactor);
			} else if (followCG) {
				// This moves every element so the CG sits at screenCenter; the view itself does
				// not change.
				NET.moveAll(screenCenter.subtract(NET.CG));
			}

			// draw CG
			if (debugMode && followCG) {
				offG.setColor(Color.red);
				offG.drawOval((int) NET.CG.x - 10, (int) NET.CG.y - 10, 20, 20);
			}

			// draw grid
			if (grid) {
				offG.setColor(gridColor);
				// The int sum is truncated on each pass, so gridStep must be at least 1 and a step
				// of 20.5 advances by 20; MAXX bounds both axes.
				for (int i = 0; i < MAXX; i += gridStep) {
					offG.drawLine(i, 0, i, MAXY);
					offG.drawLine(0, i, MAXX, i);
				}
			}

			// handle blend mode...
			if (blendMode)
				offG.setComposite(halfBlendAlpha);

			// update system
			surTime += (long) (1000 * NET.delT);
			// Positions only advance while running and not drag-selecting, but forces are
			// recomputed every frame so the force display stays current.
			if (!pause && !selecting && NET != null)
				NET.updateInertialState();
			NET.updateForceState();

			if (NNMode) {
				if (NNForceMode)
					NET.setNNWeightsByForce();

				if (NNOutputNET != null && NNOutputNET.EL.size() > 0
						&& NNTrainMode) {
					// NNTrainIters counts down, so a value of N runs exactly N iterations;
					// starting at 0 or below it never reaches 1 and training runs until switched
					// off.
					if (NNTrainIters == 1)
						NNTrainMode = false;
					if (NET.NNTrainScheme.count() > 0)
						NET.applyNextTrainingSet();
					NET.forwardPropagateFully();
					NET.backPropagateFully();
					NET.adjustNNWeights();
					if (NNScalingMode) {
						NET.adaptNNLearnRate();
					}
					// Graphs are drawn before the network, so connections and elements paint over
					// them.
					lg.addPoint(NET.getNNError());
					lg.draw(offG);
					lg2.addPoint(NET.NNLearnRate);
					lg2.draw(offG);
					NNTrainIters--;
				}
			}

			// draw connections
			if (showCons) {
				double scaleForceFactor = 0, scaleForceOffset = 0;
				// Outside NN mode the weight range is computed once and cached.
				if (NNMode || maxMinWeight == null)
					maxMinWeight = NET.getMaxMinNNWeight();
				for (int i = 0; i < NET.CON.size(); i++) {
					Connection curCon = NET.CON.get(i);
					// A null entry ends the loop, so connections after it are not drawn.
					if (curCon == null)
						break;
					if (curCon.active && curCon.show) {
						if (curCon.color == null) {
							if (NNConMode) {
								// R = 255*(mmw[1] - w)/(mmw[1] - mmw[0]): w at mmw[0] gives 255,
								// at mmw[1] gives 0. E.g. 2 and -2 with w = 0 gives 127. Weights
								// must lie in the range and the ends must differ, or Color rejects
								// the value.
								int R = (int) (-255 * curCon.NNWeight
										/ (maxMinWeight[1] - maxMinWeight[0])
										+ 255 + 255 * maxMinWeight[0]
										/ (maxMinWeight[1] - maxMinWeight[0]));
								int B = 255 - R;
								int G = 0;
								offG.setColor(new Color(R, G, B));

							} else {
								// Brightness grows by 1 per 50 units of force from 50: |F| = 5000
								// gives 150, and |F| of 10250 or more saturates. Negative force
								// draws blue, positive red.
								int dColor = (int) (abs(curCon.F) / 50 + 50);
								if (dColor > 255)
									dColor = 255;
								if (curCon.F < 0)
									offG.setColor(new Color(0, 50, dColor));
								else
									offG.setColor(new Color(dColor, 50, 0));
							}
						} else {
							if (scaleColor) {
								// maps color to force...
								int R = (int) (-255 * curCon.F
										/ (NET.minF - NET.maxF) + 255 + 255
										* NET.maxF / (NET.minF - NET.maxF));
								int B = 255 - R;

								int G = 0;
								offG.setColor(new Color(R, G, B));
							} else {
								offG.setColor(curCon.color);
							}
						}
						if (curCon.selected) {
							offG.setStroke(selectedConStroke);
							offG.drawLine((int) curCon.EL1.S.x,
									(int) curCon.EL1.S.y,
									(int) curCon.EL2.S.x,
									(int) curCon.EL2.S.y);
							offG.setStroke(defaultStroke);

						} else {
							offG.drawLine((int) curCon.EL1.S.x,
									(int) curCon.EL1.S.y,
									(int) curCon.EL2.S.x,
									(int) curCon.EL2.S.y);
						}
						if (NNShowDirection) {
							// The arrow sits at the connection's midpoint and points from EL1 to
							// EL2 for direction 1, the reverse for -1.
							AffineTransform tx = new AffineTransform();
							tx.setToIdentity();

							if (curCon.NNDirection == 1) {
								double angle = Math.atan2(curCon.EL2.S.y
										- curCon.EL1.S.y, curCon.EL2.S.x
										- curCon.EL1.S.x);
								tx.translate(
										(curCon.EL1.S.x + curCon.EL2.S.x) / 2,
										(curCon.EL1.S.y + curCon.EL2.S.y) / 2);
								tx.rotate(angle - PI / 2);
								offG.setColor(Color.red);
							} else if (curCon.NNDirection == -1) {
								double angle = Math.atan2(curCon.EL1.S.y
										- curCon.EL2.S.y, curCon.EL1.S.x
										- curCon.EL2.S.x);
								tx.translate(
										(curCon.EL1.S.x + curCon.EL2.S.x) / 2,
										(curCon.EL1.S.y + curCon.EL2.S.y) / 2);
								tx.rotate(angle - PI / 2);
								offG.setColor(Color.blue);
							}
							offG.setTransform(tx);
							// draw the arrowHead
							offG.fill(arrowHead);
							// setTransform replaces the whole transform, and later drawing relies
							// on it being identity.
							tx.setToIdentity(); // reset the transform
							offG.setTransform(tx);
						}
					}
				}
			}
			// draw elements
			if (showEls || showConstraints || showForce || showVel) {
				// Scales force lines so the largest is about 200 px long; maxF 50000 gives a
				// factor of 250. The floor of 1 keeps small forces from being enlarged.
				forceFactor = max(NET.maxF / 200, 1);
				for (int i = 0; i < NET.EL.size(); i++) {
					Element curEl = NET.EL.get(i);
					if (curEl == null)
						break;
					if (showEls) {
						if (NNMode) {
							// Diameter is 3*elDiam at the largest NN value (12 px with elDiam 4)
							// and shrinks to 0 as the value approaches zero.
							int NNDiam = (int) (3 * elDiam * abs(curEl.NNExternal/ NET.maxNNVal));
							if (curEl.isInput) {
								offG.setColor(NNInputColor);
							} else if (curEl.isOutput)
								offG.setColor(NNOutputColor);
							else
								offG.setColor(elementColor);

							if (curEl.selected)
								offG.fillOval(
										(int) (curEl.S.x - NNDiam / 2),
										(int) (curEl.S.y - NNDiam / 2),
										NNDiam, NNDiam);
							else {
								offG.drawOval(
										(int) (curEl.S.x - NNDiam / 2),
										(int) (curEl.S.y - NNDiam / 2), NNDiam,
										NNDiam);
							}
						} else {
							offG.setColor(elementColor);

							if (curEl.selected)
								offG.fillOval(
										(int) (curEl.S.x - selElDiam / 2),
										(int) (curEl.S.y - selElDiam / 2),
										selElDiam, selElDiam);
							else {
								offG.drawOval((int) (curEl.S.x - elDiam / 2),
										(int) (curEl.S.y - elDiam / 2), elDiam,
										elDiam);
							}
						}
						// draw element number
						if (showElementNums) {
							offG.setColor(labelColor);
							offG.drawString("" + curEl.myIndex,
									(int) curEl.S.x + 1, (int) curEl.S.y - 1);
						}
					}
					if (showConstraints) {
						offG.setColor(Color.white);
						// A fixed Y shows a horizontal bar and a fixed X a vertical one, each
						// 2.4*elDiam long.
						if (curEl.isFixedY())
							offG.drawLine((int) (curEl.S.x - elDiam * 1.2),
									(int) (curEl.S.y),
									(int) (curEl.S.x + elDiam * 1.2),
									(int) (curEl.S.y));
						if (curEl.isFixedX())
							offG.drawLine((int) curEl.S.x,
									(int) (curEl.S.y - elDiam * 1.2),
									(int) curEl.S.x,
									(int) (curEl.S.y + elDiam * 1.2));
					}
					if (showForce) {
						offG.setColor(Color.yellow);
						offG.drawLine(
								(int) curEl.S.x,
								(int) curEl.S.y,
								(int) (curEl.S.x + curEl.F.x / forceFactor),
								(int) (curEl.S.y + curEl.F.y / forceFactor));
					}
					if (showVel) {
						offG.setColor(Color.cyan);
						offG.drawLine(
								(int) curEl.S.x,
								(int) curEl.S.y,
								(int) (curEl.S.x + curEl.V.x / velFactor),
								(int) (curEl.S.y + curEl.V.y / velFactor));
					}
				}
				// draw active element
				if (activeEl != null && traceActiveEl) {
					offG.setColor(Color.yellow);
					offG.fillOval((int) (activeEl.S.x - selElDiam / 2),
							(int) (activeEl.S.y - selElDiam / 2), selElDiam,
							selElDiam);
				}
			}

			// draw shakers
			for (int i = 0; i < numShakers; i++) {
				Shaker SH = Shakers[i];
				// A new random color every frame makes shakers flicker.
				offG.setColor(new Color((int) (random() * 255),
						(int) (random() * 255), (int) (random() * 255)));
				offG.drawOval((int) (SH.myEl.S.x - elDiam),
						(int) (SH.myEl.S.y - elDiam), elDiam * 2, elDiam * 2);
			}

			// post-processing filters here
			if (blurMode)
				offG.drawImage(offImg, blurFilter, 0, 0);
			if (contrastMode)
				offG.drawImage(offImg, contrastFilter, 0, 0);
			if (glowMode)
				offG.drawImage(glowFilter.filter(offImg, null), null, 0, 0);

			// draw initial click range
			if (pressOrigin != null && !basicMode) {
				offG.setColor(Color.red);
				offG.drawOval((int) (pressOrigin.x - clickTol / 2),
						(int) (pressOrigin.y - clickTol / 2), (int) clickTol,
						(int) clickTol);
				offG.setColor(Color.blue);
				offG.drawOval((int) (lastLoc.x - clickTol / 2),
						(int) (lastLoc.y - clickTol / 2), (int) clickTol,
						(int) clickTol);
			}

			// draw selection rect
			if (selecting) {
				// Normalizes to the top-left corner so drawRect always gets a non-negative size.
				int x = pressOrigin.x > lastLoc.x ? lastLoc.x : pressOrigin.x;
				int y = pressOrigin.y > lastLoc.y ? lastLoc.y : pressOrigin.y;
				int width = abs(pressOrigin.x - lastLoc.x);
				int height = abs(pressOrigin.y - lastLoc.y);
				offG.setColor(Color.white);
				offG.drawRect(x, y, width, height);
			}
		}

		// draw connection being created
		if (creating) {
			int x = pressOrigin.x;
			int y = pressOrigin.y;
			int X = lastLoc.x;
			int Y = lastLoc.y;
			offG.setColor(Color.white);
			offG.drawLine(x, y, X, Y);
		}

		// Hover picking happens at render time; connections are only picked in infoMode.
		if (!selecting && !basicMode && mousePos != null) {
			hoverEl = getElementAt(mousePos);
			if (infoMode)
				hoverCon = getConnectionAt(mousePos);
			else
				hoverCon = null;
		} else {
			hoverEl = null;
			hoverCon = null;
		}
		if (hoverEl != null) {
			offG.setColor(Color.orange);
			offG.fillOval((int) (hoverEl.S.x - selElDiam / 2),
					(int) (hoverEl.S.y - selElDiam / 2), selElDiam, selElDiam);
			if (infoMode) {
				offG.setColor(Color.green);
				offG.drawString("NN Internal: " + hoverEl.NNInternal,
						(int) hoverEl.S.x + 10, (int) hoverEl.S.y + 5);
				offG.drawString("NN External: " + hoverEl.NNExternal,
						(int) hoverEl.S.x + 10, (int) hoverEl.S.y + 5 + 12);
				offG.drawString("NN Basis: " + hoverEl.NNBasis,
						(int) hoverEl.S.x + 10, (int) hoverEl.S.y + 5 + 24);
				if (hoverEl.isOutput)
					offG.drawString("NN Target: " + hoverEl.NNTarget,
							(int) hoverEl.S.x + 10, (int) hoverEl.S.y + 5 + 36);
				else if (hoverEl.isInput)
					offG.drawString("NN Input:  " + hoverEl.NNTarget,
							(int) hoverEl.S.x + 10, (int) hoverEl.S.y + 5 + 36);
				offG.drawString("NN Bias: " + hoverEl.NNBias,
						(int) hoverEl.S.x + 10, (int) hoverEl.S.y + 5 + 48);
				offG.drawString("NN Error: " + hoverEl.NNErr,
						(int) hoverEl.S.x + 10, (int) hoverEl.S.y + 5 + 60);
			}
		}
		if (hoverCon != null) {
			offG.setColor(Color.white);
			offG.drawLine((int) hoverCon.EL1.S.x, (int) hoverCon.EL1.S.y,
					(int) hoverCon.EL2.S.x, (int) hoverCon.EL2.S.y);
			if (infoMode) {
				offG.setColor(Color.yellow);
				offG.drawString("Connection: " + hoverCon.toString(),
						(int) hoverCon.EL1.S.x + 10, (int) hoverCon.EL2.S.y + 5);
				offG.drawString("NN Weight:  " + hoverCon.NNWeight,
						(int) hoverCon.EL1.S.x + 10,
						(int) hoverCon.EL2.S.y + 5 + 12);
			}
		}

		if (fgImage != null) {
			offG.setComposite(mask1Alpha);
			offG.drawImage(fgImage, 0, 0, this);
		}

		if (fgImage2 != null) {
			offG.setComposite(mask2Alpha);
			offG.drawImage(fgImage2, 0, 0, this);
		}

		// Resets compositing so stats, console and progress lines draw opaque.
		offG.setComposite(AlphaComposite.SrcOver);

		if (stats && !basicMode) {
			offG.setColor(Color.yellow);
			// Time since the end of the previous frame, so 20 ms shows 50; 0 ms gives an infinite
			// value that the int cast clamps.
			offG.drawString("FPS: "
					+ (int) (1000 / ((double) System.currentTimeMillis() - timeStamp)),
					10, 68);
			// delT is in seconds: 0.005 shows 5000.
			offG.drawString("TimeStep: " + (int) (NET.delT * 1000000)
					+ " micros", 10, 80);
			offG.drawString("Max Acc: " + (int) NET.A_max + " m/s^2", 20, 92);
			offG.drawString("Max Vel: " + (int) NET.V_max + " m/s", 20, 104);
			offG.setColor(Color.green);
			offG.drawString("%PE:   "
					+ (int) (NET.PE / (NET.PE + NET.KE) * 100), 20, 116);
			offG.drawString("%KE:   "
					+ (int) (NET.KE / (NET.PE + NET.KE) * 100), 20, 128);
			offG.drawString("E_tot: " + (long) (NET.PE + NET.KE) / 1000
					+ " KJ", 20, 140);
			// lastE is only updated while stats are shown, so the first frame after enabling them
			// compares against an old energy.
			offG
					.drawString("Power: "
							+ (long) ((NET.PE + NET.KE - lastE) / (1000 * NET.delT))
							+ " KW", 20, 152);
			lastE = NET.PE + NET.KE;
			if (NNMode) {
				offG.setColor(Color.orange);
				offG.drawString("Neural Max/Min:    "
						+ dfFixed2.format(NET.maxNNVal) + " / "
						+ dfFixed2.format(NET.minNNVal), 20, 176);
				double[] maxMinWeight = NET.getMaxMinNNWeight();
				offG.drawString("Weight Max/Min:    "
						+ dfFixed2.format(maxMinWeight[0]) + " / "
						+ dfFixed2.format(maxMinWeight[1]), 20, 188);
				int lineY = 200;
				if (NNInputNET != null) {
					offG.drawString("Neural Input: ", 20, lineY);
					for (int i = 0; i < NNInputNET.EL.size(); i++) {
						lineY += 13;
						offG.drawString(i + ":  "
								+ dfFixed3.format(NNInputNET.EL.get(i).NNExternal)
								+ " ("
								+ dfFixed3.format(NNInputNET.EL.get(i).NNErr * 100)
								+ "%)", 30, lineY);
					}
				}
				if (NNOutputNET != null) {
					lineY += 13;
					offG.drawString("Neural Output: ", 20, lineY);
					for (int i = 0; i < NNOutputNET.EL.size(); i++) {
						lineY += 13;
						offG.drawString(i + ":  "
								+ dfFixed3.format(NNOutputNET.EL.get(i).NNExternal)
								+ " ("
								+ dfFixed3.format(NNOutputNET.EL.get(i).NNErr * 100)
								+ "%)", 30, lineY);
					}
				}
			}
		}

		if (showConsole && !basicMode)
			gc.paint(offG);

		progLines.draw(offG);

		// timeStamp is taken after the copy so the next FPS value covers a full frame cycle.
		g.drawImage(offImg, 0, 0, null);
		timeStamp = (double) System.currentTimeMillis();
	}

	/**
	 * Delegates to update so exposes and repaints show the same buffered frame without a clear.
	 */
	public void paint(Graphics g) {
		update(g);
	}

	/**
	 * Merges a new randomly built network into NET; initNumEls counts the requested elements.
	 */
	public void mesh(int N, double MIND, double MAXD) {
		initNumEls += N;
		NET.add(new Network(N, elMass, MIND, MAXD, conPerEl, K, progLines));
		forced = false;
	}

	public void oMesh(int N, int cons) {
		// Integer division: N above MAXX/2 (400) would space elements under 2 px apart.
		if (MAXX / N < 2 || MAXY / N < 2) {
			msg(N + " element ordered mesh too fine.");
			msg("N must be less than " + MAXX + ".");
			return;
		}
		initNumEls += N;
		// rows spaced by about sqrt(3)/2 of the column step
		for (int i = 0; i < MAXX; i += 0.866025 * MAXX / N) {
			for (int j = 0; j < MAXY; j += MAXX / N) {
				NET.addEl(new Vector(i, j));
			}
		}
		NET.delT = .005;
		// Connections are made only once every element has been placed.
		NET.connectN(cons);
		forced = false;
	}

	/**
	 * Like oMesh but each other column is offset by half a step, starting with the first, giving a
	 * staggered layout.
	 */
	public void oMesh2(int N, int cons) {
		int start = 0, end = MAXX;
		if (MAXX / N < 2 || MAXY / N < 2) {
			msg(N + " element ordered mesh too fine.");
			msg("N must be less than " + MAXX + ".");
			return;
		}
		initNumEls += N;
		for (int i = 0; i < MAXX; i += MAXX / N) {
			if (start == 0) {
				start = MAXX / (2 * N);
				// The offset column ends half a step past MAXX so it keeps the same count: N = 20
				// places j = 20..780 and j = 0..760, 20 points each.
				end = MAXX + MAXX / (2 * N);
			} else {
				start = 0;
				end = MAXX;
			}
			for (int j = start; j < end; j += MAXY / N) {
				NET.addEl(new Vector(i, j));
			}
		}
		NET.delT = .005;
		NET.connectN(cons);
		forced = false;
	}

}
