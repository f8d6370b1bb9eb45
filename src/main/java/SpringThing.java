/*
 * Runs an interactive mass-and-spring simulation in an AWT window: the Anim thread asks for a
 * repaint every frameStep ms, and update() advances the network NET one step, may run one neural
 * training step, and draws mesh and overlays into offImg before copying it to the screen. Typed
 * lines, menu items, clicks and SpringScript threads all end in commandLine, which reads the first
 * word and changes fields or networks; drags move elements directly. Scripts are split on ';', run
 * on their own threads and handle 'sleep' themselves, so commandLine and update() touch the same
 * fields from different threads. connect, selectAll, selectWithin and addShaker lock on the panel.
 * init() must run after the panel is sized and before Anim starts, because it builds the frame,
 * offscreen buffer, console and networks that update() reads.
 */
import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.random;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import com.jhlabs.image.GlowFilter;

/**
 * Spring mesh application. Constructs and allows for interactive manipulation of a mesh of springs.
 * <p>
 * Panel that simulates a spring network and renders it each frame into an offscreen image, with
 * optional neural-network training, follow modes and image filters.
 * <p>
 * A single AWT Panel that is its own key, mouse, mouse-motion, wheel and action listener.
 * <p>
 * Panel that turns keyboard and mouse gestures into command strings run through commandLine, and
 * maps images onto the network's stiffness and colour.
 * @see Element
 * @see Connection
 *
 */
public class SpringThing extends Panel implements KeyListener, MouseMotionListener, MouseListener, 
MouseWheelListener, ActionListener {
    
    
    /**
     * 
     * This inner class is used to run the animation.
     *
     */
    public class Anim extends Thread{
        private Graphics stg;
        private long frameTimer = 0;   // Used to track time used by each frame
        private long sleepTime = 0;    // Used to track time needed to sleep.
    
        /**
         * Construct new Anim object using the main class graphics object.
         */
        public Anim(){
                // Component.getGraphics returns null while the component is not displayable;
                // init() constructs Anim only after the frame has been made visible.
                stg = getGraphics();
        }
        
        
        /**
         * 
         * Overridden run() function for the Anim class requests a new frame be 
         * painted every frameStep milliseconds.
         * 
         * If a frame takes longer than frameStep milliseconds to paint, we 
         * can't sleep wait for the next frame.
         * 
         */
        public void run(){
            // The loop never ends on its own. repaint() only asks AWT to schedule a call to
            // update(), so frameTimer measures that request rather than the drawing, and the pace
            // comes mostly from the sleep below.
            while(true){
                frameTimer = System.currentTimeMillis();
                repaint();
                frameTimer = System.currentTimeMillis() - frameTimer;
                // Worked example: with frameStep 10 and a call taking 3 ms, the thread sleeps 7
                // ms. If the call takes 10 ms or more, sleepTime is zero or negative, no sleep
                // happens and the next frame is requested at once.
                // The thread sleeps the rest of frameStep milliseconds. When repaint takes longer than
                // that, the loop goes straight on.
                sleepTime = (long)frameStep - frameTimer;
                if (sleepTime > 0) {
                    try {
                        sleep(sleepTime);
                    }
                    catch (InterruptedException e) {
                        // Ignored; the next frame is requested anyway.
                        // The interrupt is swallowed, so the loop never ends.
                    }
                }
                
            }
        }
    }
    
    
    /**
     * Each item is its own listener and runs its script when chosen.
     * Menu entry that runs a SpringScript when chosen. It is an inner class, so each item holds a
     * reference to its SpringThing.
     */
    private class STMenuItem extends MenuItem implements ActionListener{
        /**
         * The script run on a new thread each time the item is chosen. The reference is stored as
         * given, so the Demos items point at the very SpringScript objects held in springDemos.
         */
        private SpringScript command;
        
        /**
         * Leaves command null, so choosing this item starts a thread that does nothing.
         * Label-only item. command stays null, so choosing it starts a thread whose run does
         * nothing, because Thread skips a null target.
         */
        public STMenuItem(String label){
            super(label);
            addActionListener(this);
        }
        
        /**
         * Wraps the text in a new SpringScript with an empty label; the text may hold several
         * ';'-separated commands, as the Random Mesh entry does.
         */
        public STMenuItem(String label, String command){
            super(label);
            this.command = new SpringScript(command);
            addActionListener(this);
            
        }
        
        public STMenuItem(String label, SpringScript command){
            super(label);
            this.command = command;
            addActionListener(this);
            
        }
        /**
         * Each choice starts its own thread, so a script with sleep steps never holds up the AWT
         * event thread, and choosing two items quickly runs both scripts at the same time.
         */
        public void actionPerformed(ActionEvent e) {
            
            new Thread(command).start();
        }
    }

    
    // display parameters
    /**
     * Panel size; every image buffer and pixel grab is made exactly this size.
     */
    //canvas NX,NY
    private int MAXX = 800, MAXY = 800, MAXZ = 800;  // Panel width height.
    /**
     * Integer division, so 800 gives a center of (400, 400, 400).
     * Field initializers run in textual order, so this takes MAXX and MAXY as declared above;
     * later changes to them do not move it.
     */
    private Vector screenCenter = new Vector(MAXX/2, MAXY/2, MAXZ/2); // Vector to screen center.
    //max/min element connection distance
    private double MIND = 30.;       // Minimal allowed length for undeformed springs.
    private double MAXD = 35.;       // Maximal allowed length for undeformed springs.
    /**
     * Shown in the frame title and by 'ver'; it is static and reset() leaves it alone.
     */
    private static double ver = 1.6; // Version
    
    /**
     * Created and started once at the end of init(); the only way the program stops is System.exit
     * from the window listener.
     */
    private Anim anim;
    private int elDiam = 4;    // Element diameter.
    private int selElDiam = 6; // Active element diameter.
    private Color  elementColor = new Color(0,255,0);  //Element color
    private Color  NNInputColor = new Color(0,0,255);  //Input neural network color
    private Color  NNOutputColor = new Color(255,0,0);  //Output neural network color
    private Color  labelColor = new Color(0, 250, 250); // Color to use for element numbers.
    
    //user input area (command line)
    private TextField input;            // User Command box.
    /**
     * Holds the embed markup produced by 'ss'. commandLine takes it off the panel again at the
     * start of every later command.
     */
    private TextArea showScriptTextbox;
    private boolean showEmbedCode = false;
    private Font inpFont;               // Typeface for user input text.
    private Button demoButton;
    private Button scriptOutputButton;
    /**
     * Sets the length of springDemos and so the number of Demos menu items; initDemos assigns
     * indices 0 through 9.
     */
    private int numDemos = 10;    // Number of demo scripts.
    private int currDemo = 0;
    /**
     * The last text handed to commandLine, including commands run by scripts and clicks; the Up
     * key puts it back into the input box.
     */
    private String lastCommand = "";
    private Button elButton;
    private Button conButton;
    private Button forceButton;
    private Button velButton;
    private Button aaButton;
    
    private SpringScript[] springDemos = new SpringScript[numDemos];
    /**
     * Startup script. init() builds it with empty text, so the first demo runs instead.
     */
    private SpringScript paramScript;
    
    private Point pressOrigin; // Position of mouse press.
    /**
     * Also the base for drag steps: each mouseDragged moves things by the distance from this point
     * and then stores the new point here.
     */
    private Point lastLoc;  // Position of last mouse press or drag.
    private Point mousePos; // current mouse position.
    /**
     * Button from the last mousePressed; mouseDragged reads it to choose between box selection
     * (BUTTON3) and moving.
     */
    private int mouseButton; // current mouse button state.
    //last selected element
    private Element activeEl = null; // Element selected.
    /**
     * Recomputed by update() every frame from mousePos; null while box-selecting, in basic mode,
     * or when no element is within clickTol.
     */
    private Element hoverEl = null; // Element under the mouse.
    /**
     * Looked up only while infoMode is on; update() clears it on every other frame.
     */
    private Connection hoverCon = null;
    /**
     * Tolerance passed to element and connection hit tests.
     */
    //click tolerance range for UI clicks (pixels)
    private double clickTol = 10.; // Tolerance for distance acceptance when clicking.
    /**
     * When true, update() marks activeEl with a filled yellow dot, but only while one of the
     * element displays is on.
     */
    private boolean traceActiveEl = true;
    private boolean showElementNums = false;
    //antialias graphics
    private boolean antialias = false;
    //pause dynamics
    private boolean pause = false;       // Flags application to pause.
    private boolean selecting = false;           // Flags user to select el to add
    private boolean creating = false;        // Flags user to draw elements
    //don't erase the screen every animation iteration
    private boolean noErase = false;          // Blocks program from erasing each frame update
    //display elements
    private boolean showEls = false;  // Toggles display of elements.
    private boolean showConstraints = true;
    private int scrollInc = 2;       // Element selection increment.
    private double lastE = 0.;             // Energy in system last update.
    private Vector DOS = new Vector(0,0);  // Offset terms not requiring zoom scaling.
    /**
     * Pivot for scaleAll. init() places it at the panel centre; a wheel zoom moves it to the
     * cursor for that one scale and then puts it back.
     */
    private Vector zoomCenter;  // Center point for zooming.
    private boolean snap = false;
    //draw the grid
    private boolean grid = false;
    //width of the grid
    private double gridStep = 20.;
    //grid color
    private Color gridColor = new Color(30,30,30);
    //show stats
    private boolean stats = false;
    /**
     * Formats for the neural figures in the stats overlay: 0.5 shows as 0.50 here and 0.500 with
     * dfFixed3.
     */
    private DecimalFormat dfFixed2 = new DecimalFormat("0.00");
    private DecimalFormat dfFixed3 = new DecimalFormat("0.000");
    //follow the system
    private boolean followSystem = false;
    //follow the system close up (as nearby as possible)
    private boolean followClose = false;
    //keeps the system fit to bounds (follow, but fill the whole grid)
    private boolean fitTo = false;
    //follow the CG of the system
    private boolean followCG = false;
    /**
     * Uses the field defaults of 800 until resetBounds() runs with the measured size.
     * Same as screenCenter: these bounds are fixed from the initial MAXX and MAXY.
     * This array reads MAXX and MAXY during field initialisation, so those two fields must stay
     * declared above it. With the current values it starts as {0,0,800,800}.
     */
    //fitto bounds
    // min x/y, max x/y
    private int[] bounds = { 0,0,MAXX,MAXY};
    //scale color
    private boolean scaleColor = false;
    //fineness of the follow function
    private double followZoomFactor = 1.;
    
    //basic UI mode without console
    // hides overlays such as stats,
    // console and hover info
    private boolean basicMode = false;
    private boolean debugMode = false; //Flags application to show debugging messages.
    /**
     * True only while Shift is held; hover then shows each element's neural values and the
     * connection under the mouse.
     */
    private boolean infoMode = false; //Flags application to show info messages.
    //neural network evaluation mode
    private boolean NNMode = false; //Flags neural network mode.
    //neural network training mode
    private boolean NNTrainMode = false; //Flags neural network training mode.
    //for how many steps to train the network
    private long NNTrainIters = 0;
    //color the network conenctions by appropriate weights
    private boolean NNConMode = false;
    //force the connections of the network to correspond to the NNWeight
    private boolean NNForceMode = false;
    //direction of neural flow
    private Vector NNDir = new Vector(0., 0., 0.);
    //amplitude for neural forcing
    private double NNForceAmplitude = 0.;
    //shows the direction of the neural net if this is true
    private boolean NNShowDirection = false;
    //turn on neural auto-scaling mode
    private boolean NNScalingMode = false;
    /**
     * Two-entry weight range used to colour connections in 'nnc' mode. update() refetches it every
     * frame in NN mode; otherwise it is fetched once when null and then reused.
     */
    double[] maxMinWeight = null;
    /**
     * Filled in init() with a four-point arrow whose tip is at (0,8); update() turns and moves it
     * onto each directed connection.
     */
    Polygon arrowHead = new Polygon();
    /**
     * Collects every logable command that commandLine receives, plus the sleeps that scripts
     * perform. 'log' prints it, 'ss' wraps it as embed markup, and 'clear' replaces it with an
     * empty one.
     */
    private SpringScript logScript = new SpringScript("", "logScript");
    
    // set up graphics buffer -- offscreen rendering
    // offscreen image
    private BufferedImage offImg;
    // rendering source
    private Graphics2D offG;
    // background and foreground images
    //image shown behind everything
    private BufferedImage bgImage;
    //image shown in front of everything
    private BufferedImage fgImage;
    //image shown in front of everything
    private BufferedImage fgImage2;
    /**
     * Composites for the two mask images. SrcOver draws them fully opaque until 'mo', 'mo2', 'opa'
     * or setMaskAlpha set an alpha.
     */
    private AlphaComposite mask1Alpha = AlphaComposite.SrcOver;
    private AlphaComposite mask2Alpha = AlphaComposite.SrcOver;
    /**
     * Applied in blend mode to everything drawn from the connections onward in that frame, so
     * those strokes land at 90% opacity over whatever is beneath them.
     */
    private AlphaComposite blendAlpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.9f);
    //image for assigning element properties
    private BufferedImage mapImage;
    //graphics console for command output
    private GraphicsConsole gc;
    //shows the graphics console if true
    private boolean showConsole = true;
    
    //background color
    private Color bgColor = Color.black;
    private Color fgColor = Color.red;
    private Color activeColor = Color.green;
    //main element and connection network, everything generally lives here unless specified otherwise (e.g., selectedNET)
    private Network NET;
    //selected subnet of NET
    private Network selectedNET;
    //network to hold neural inputs
    private Network NNInputNET;
    //network to hold neural outputs
    private Network NNOutputNET;
    /**
     * Hidden-layer elements of a mesh built by oMeshNN; they are also merged into NET.
     */
    private Network NNHiddenNET;
    
    //number of elements for remeshing
    private int initNumEls = 300;
    //connections per element
    private int conPerEl = 10;
    //default el mass
    private double elMass = 1.;
    /**
     * Stiffness for connections built in this class, and the value 'k' stores before applying it.
     */
    private double K = 2700.;
    private boolean forced = false;
    //forced value amplitude
    private double brown = 2.;
    /**
     * Fixed capacity of 1000; addShaker writes at index numShakers, so a 1001st shaker throws
     * ArrayIndexOutOfBoundsException.
     */
    private Shaker[] Shakers = new Shaker[1000];
    //number of shakers
    private int numShakers = 0;
    //show the force on each element
    private boolean showForce = false;
    //show the direction of motion for the element
    private boolean showVel = false;
    /**
     * Divisor for force arrows. update() overwrites it with max(maxF/200, 1) whenever elements are
     * drawn, so this start value is soon replaced.
     */
    private double forceFactor = 1000;
    private int velFactor = 25;
    //show the connections between elements
    private boolean showCons = true;
    private BasicStroke defaultStroke;
    /**
     * Selected connections are drawn with this 3 px stroke; defaultStroke is put back right after
     * each one.
     */
    private BasicStroke selectedConStroke;
    /**
     * Blur kernel: eight neighbours at 0.111 and the centre at 0.2. The nine weights sum to 1.088,
     * so each pass also brightens the frame slightly.
     */
    private float[] blurMat={ .111f, .111f, .111f, .111f, .2f  , .111f, .111f, .111f, .111f};
    /**
     * Same neighbours with a centre weight of 8; the weights sum to 8.888, so the pass strongly
     * boosts the pixel itself against its surroundings.
     */
    private float[] contrastMat={ .111f, .111f, .111f, .111f, 8.f  , .111f, .111f, .111f, .111f};
    // filters
    //modes allowed with graphics console filters
    private boolean blurMode = false;
    private boolean gaussBlurMode = false;
    private boolean contrastMode = false;
    private boolean glowMode = false;
    private boolean blendMode = false;
    /**
     * A ConvolveOp built without an edge condition uses its default, which zero-fills the
     * one-pixel border the 3x3 kernel cannot cover.
     */
    private BufferedImageOp blurFilter = new ConvolveOp(new Kernel(3, 3, blurMat));
    private BufferedImageOp contrastFilter = new ConvolveOp(new Kernel(3, 3, contrastMat));
    /**
     * Glow effect from the com.jhlabs.image library; update() runs it over the whole frame while
     * 'glow' is on.
     */
    private GlowFilter glowFilter = new GlowFilter();
    
    // progress
    private ProgressLines progLines;
    // frame timing
    private double timeStamp = System.currentTimeMillis();
    /**
     * Target frame period in ms for Anim, and also the pause used for a bare 'sleep' in scripts.
     */
    private double frameStep = 10.;
    /**
     * Number of update() calls since the last reset().
     */
    private long frame = 0;
    /**
     * Simulated time in ms, advanced by delT every frame with elements; shakers and 'nnfi' forcing
     * use it as their clock. reset() leaves it running.
     */
    private long surTime = 0;
    
    // graphs of NN error and learn rate
    private LightGraph lg;  // Graphs drawn near the bottom of the screen
    /**
     * Second graph, drawn in yellow 60 px above the bottom; it plots the learning rate while lg
     * plots the error.
     */
    private LightGraph lg2;
    
    /**
     * Window holding this panel; on every resize its border insets are taken off its size to get
     * MAXX and MAXY.
     */
    private Frame stFrame;
    
    /**
     * The SpringThing application calls SpringThing() with no arguments and then
     * calls init().
     * 
     * 
     * 
     * @param args Arguments are not used in this application so they are ignored.
     */
    public static void main(String[] args) {
        
       SpringThing st = new SpringThing();  // Initialize application.
       // The size is set before init() because init() reads getSize() to pick MAXX and MAXY.
       st.setPreferredSize(new Dimension(800,800)); // Set screen size.
       st.setSize(800,800);
       st.init();  // Execute custom application initialization commands.
       
    }   
    
    /**
     * Class constructor sets necessary variables to default values.
     */
    public SpringThing(){
               
                // Runs before the panel has a size, so getSize() reports 0 by 0 and reset() falls
                // back to 800 by 800; init() reads the real size later.
                reset();

    }
    
    

    
    
    /**
     * Execute custom application initialization commands.  Opens the window,
     * adds components, menus and listeners, creates the networks, runs the
     * startup script and starts the animation loop.
     */
    public void init(){
        
        // Picks up the size main() set. A zero or negative size falls back to 800, so the later
        // divisions by MAXX and MAXY have a sensible divisor.
        Dimension mySize = getSize();
        
        MAXX = mySize.width;
        MAXY = mySize.height;
        
        if (MAXX <= 0) {
            MAXX = 800;
        }
        if (MAXY <= 0) {
            MAXY = 800;
        }
        
        // Zoom pivot at the exact centre using floating division: 800 gives (400.0, 400.0).
        zoomCenter = new Vector(MAXX/2., MAXY/2.);
        resetBounds();
        
        progLines = new ProgressLines(MAXX, MAXY, ProgressLines.PL_RIGHT, ProgressLines.PL_GOUP);
        
        stFrame = new Frame();
        // Closing the window ends the whole program, Anim thread included.
        stFrame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                    System.exit(0);
            }
        });
        
        // On each resize the drawing area is the frame size minus its borders. The offscreen image
        // and its graphics are rebuilt at that size because update() fills and copies MAXX by
        // MAXY, and the network and console are told the new size.
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                Insets frameBorders = stFrame.getInsets();
                MAXX = stFrame.getWidth() - (frameBorders.left + frameBorders.right);
                MAXY = stFrame.getHeight() - (frameBorders.top + frameBorders.bottom);
                NET.setBounds(MAXX, MAXY);
                setPreferredSize(new Dimension(MAXX, MAXY)); // Set screen size.
                offImg = (BufferedImage)createImage(MAXX, MAXY);
                offG = (Graphics2D) offImg.getGraphics();
                if(gc != null)gc.setScreenSize(MAXX, MAXY);
                stFrame.pack();
            }
        });
        
        stFrame.setTitle("SpringThing v"+ver);
        
        stFrame.add(this);
        
            stFrame.setSize(800,800);
        // pack sizes the frame around the panel's preferred 800 by 800 plus the frame borders.
        stFrame.pack();  
        stFrame.setVisible(true);  //Show window
        
        
    // Paints the background once straight to the screen, so the window is not blank before the
    // first frame arrives.
    Graphics g = getGraphics();
    g.setColor(bgColor);
    g.fillRect(0, 0, MAXX, MAXY);
    
    String runMode = null;
    
        if (runMode != null) {
            basicMode = runMode.equals("basic");
        }
        
        
        prt("SpringThing.Init() {");
        prt("   Version:    " + ver);
        prt("   Basic Mode: " + basicMode);
        
        // In basic mode no input box, script box, menus or console are created, so input,
        // showScriptTextbox and gc stay null.
        if (!basicMode) {
            input = new TextField(30);
            inpFont = new Font("sansserif", Font.BOLD, 16);
            input.setFont(inpFont);
            input.setLocation(5, 5);
            input.setBackground(bgColor.brighter());
            input.setForeground(Color.YELLOW);
            input.addActionListener(this);
            input.addKeyListener(this);
            add(input);
            
            // Box used by 'ss' to show embed markup; it is added to the panel only while
            // showEmbedCode is set.
            showScriptTextbox = new TextArea("", 1, 30, TextArea.SCROLLBARS_NONE);
            inpFont = new Font("sansserif", Font.PLAIN , 10);
            showScriptTextbox.setFont(inpFont);
            showScriptTextbox.setLocation(5, 25);
            showScriptTextbox.setBackground(bgColor.brighter());
            showScriptTextbox.setForeground(Color.red);
            if (showEmbedCode)add(showScriptTextbox);
        }

        
        
        // Initialize demos.
        initDemos();
        
        
        // initDemos() has already run above, so the Demos menu below can wrap each filled
        // SpringScript.
        if (!basicMode) {
            
            MenuBar mb = new MenuBar();
            Menu fileM = new Menu("File");
            // These four items are built without a script, so choosing them starts a thread that
            // does nothing.
            STMenuItem openMeshMI = new STMenuItem("Open Mesh...");
            STMenuItem openScriptMI = new STMenuItem("Open script...");
            STMenuItem saveMeshMI = new STMenuItem("Save Mesh...");
            STMenuItem saveScriptMI = new STMenuItem("Save script...");
            STMenuItem clearMI = new STMenuItem("Clear", "clear");
            fileM.add(openMeshMI);
            fileM.add(openScriptMI);
            fileM.add(saveMeshMI);
            fileM.add(saveScriptMI);
            fileM.add(clearMI);
            mb.add(fileM);
            
            Menu meshM = new Menu("Mesh");
            // Each item carries its command text; 'om 30 5' builds the ordered grid with N 30 and
            // 5 connections per element.
            meshM.add(new STMenuItem("Grid Mesh", "om 30 5"));
            meshM.add(new STMenuItem("Staggered Mesh", "om2 30 5"));
            // Three commands in a row: random mesh, a 1 ms pause, then fit.
            meshM.add(new STMenuItem("Random Mesh", "rm 1000 6;sleep 1;fit"));
            mb.add(meshM);
            
            Menu constraintsM = new Menu("Constraints");

            constraintsM.add(new STMenuItem("Fully fixed", "fix"));
            constraintsM.add(new STMenuItem("Fix vertical", "fixy"));
            constraintsM.add(new STMenuItem("Fix Horizontal", "fixx"));
            constraintsM.add(new STMenuItem("Free All", "free"));

            mb.add(constraintsM);
            
            Menu demoM = new Menu("Demos");
            int i = 0;
            // Items are numbered from 1 in array order, so 'Demo 1' runs springDemos[0].
            for(SpringScript sc : springDemos) {
                i++;
                demoM.add(new STMenuItem("Demo "+i, sc));
            }
            mb.add(demoM);
            stFrame.setMenuBar(mb);
        }
        
        // The panel listens to its own mouse and keys; the input box also sends its keys here.
        addMouseMotionListener(this);
        addMouseListener(this);
        addMouseWheelListener(this);
        addKeyListener(this);
        
        // Made only now because Component.createImage returns null for a component that is not yet
        // displayable.
        offImg = (BufferedImage)createImage(MAXX, MAXY);
        offG = (Graphics2D) offImg.getGraphics();
        
        // Width 3 for selected connections; the default stroke is kept so drawing can return to
        // it.
        selectedConStroke = new BasicStroke(3);
        defaultStroke = new BasicStroke();
        if (!basicMode) {    //  Initialize console
            // Console sized to the panel; the resize listener keeps its size in step.
            gc = new GraphicsConsole(MAXX, MAXY);
        }
        
        setBackground(bgColor);
        
        
        // New networks replace those reset() made in the constructor, now built with the progLines
        // created in init().
        NET = new Network(progLines);
        selectedNET = new Network(progLines);
        NNInputNET = new Network(progLines);
        NNOutputNET = new Network(progLines);
        NNHiddenNET = new Network(progLines);
        
        
        // Load parameter script; run the first demo if it is empty.
        paramScript = new SpringScript("", "paramScript");
    prt("Script: " + paramScript.script);
        // paramScript was just built with empty text, so this branch is skipped and the first demo
        // runs on its own thread.
        if(paramScript.script != null && !paramScript.script.equals("")) {
            if (NET == null) NET = new Network(progLines);
            new Thread(paramScript).start();
        }
        else new Thread(springDemos[0]).start();
        
        
        // Arrow outline with its tip at (0,8), pointing along +y; update() rotates it by the
        // connection angle minus PI/2.
        arrowHead.addPoint(0, 8);
        arrowHead.addPoint(-4, -4);
        arrowHead.addPoint(0, -1);
        arrowHead.addPoint(4, -4);
        
        // Started last, so the first frames find the offscreen image, networks, console and arrow
        // already in place.
        anim = new Anim();
        anim.start();

                       
        prt("} END SpringThing.init()");
        msg("SpringThing v" + ver);
        
        
    }

    /**
     * Puts every display, physics and neural setting back to its default and builds new empty
     * networks and graphs. It leaves the background and mask images, mask composites, console,
     * surTime and the Shaker array contents as they are, so those survive a 'clear'.
     */
    public void reset() {
        Dimension mySize = getSize();

        MAXX = mySize.width;
        MAXY = mySize.height;

        if (MAXX <= 0) {
            MAXX = 800;
        }
        if (MAXY <= 0) {
            MAXY = 800;
        }

        // Rebuilt from the current MAXX and MAXY, so followCG centres on the size known at the
        // last reset.
        screenCenter = new Vector(MAXX / 2, MAXY / 2, MAXZ / 2); // Vector to screen center.
        progLines = new ProgressLines(MAXX, MAXY, ProgressLines.PL_RIGHT, ProgressLines.PL_GOUP);
        MIND = 30.;       // Minimal allowed length for undeformed springs.
        MAXD = 35.;       // Maximal allowed length for undeformed springs.
        elDiam = 4;    // Element diameter.
        selElDiam = 6; // Active element diameter.
        elementColor = new Color(0, 255, 0);  //Element color
        NNInputColor = new Color(0, 0, 255);  //Input neural network color
        NNOutputColor = new Color(255, 0, 0);  //Output neural network color
        labelColor = new Color(0, 250, 250); // Color to use for element numbers.
        showEmbedCode = false;
        activeEl = null;
        hoverEl = null;
        clickTol = 10.; // Tolerance for distance acceptance when clicking.
        traceActiveEl = true;
        showElementNums = false;
        antialias = false;
        pause = false;       // Flags application to pause.
        selecting = false;           // Flags user to select el to add
        creating = false;        // Flags user to draw elements
        noErase = false;          // Blocks program from erasing each frame update
        showEls = false;  // Toggles display of elements.
        showConstraints = true;
        scrollInc = 2;       // Element selection increment.
        lastE = 0.;             // Energy in system last update.
        DOS = new Vector(0, 0);  // Offset terms not requiring zoom scaling.
        snap = false;
        grid = false;
        gridStep = 20.;
        gridColor = new Color(30, 30, 30);
        stats = false;
        followSystem = false;
        followClose = false;
        fitTo = false;
        followCG = false;
        // bounds becomes {0, 0, MAXX, MAXY} for the current size, so a later 'ft' toggle starts
        // from the whole panel.
        resetBounds();
        scaleColor = false;
        followZoomFactor = 1.;
        debugMode = false; //Flags application to show debugging messages.
        NNMode = false;
        NNTrainMode = false;
        NNTrainIters = 0;
        NNConMode = false;
        NNForceMode = false;
        NNShowDirection = false;
        NNForceAmplitude = 0.;
        NNScalingMode = false;
        showConsole = true;
        bgColor = Color.black;
        fgColor = Color.red;
        activeColor = Color.green;
        initNumEls = 300;
        conPerEl = 10;
        elMass = 1.;
        K = 2700.;
        forced = false;
        brown = 2.;
        // Only the count is cleared; old Shaker objects stay in the array until new 'shake'
        // commands overwrite their slots.
        numShakers = 0;
        showForce = false;
        showVel = false;
        forceFactor = 1000;
        velFactor = 25;
        showCons = true;
        blurMode = false;
        gaussBlurMode = false;
        contrastMode = false;
        glowMode = false;
        blendMode = false;
        frameStep = 10.;
        frame = 0;
        // New networks drop every element and connection; 'clear' empties the old ones before
        // calling this.
        NET = new Network(progLines);
        selectedNET = new Network(progLines);
        NNInputNET = new Network(progLines);
        NNOutputNET = new Network(progLines);
        NNHiddenNET = new Network(progLines);
        // Graphs 50 px tall and MAXX-100 wide, 120 px and 60 px above the bottom edge: at 800 by
        // 800 they sit at y 680 and 740.
        lg = new LightGraph(0, MAXY - 120, MAXX - 100, 50);
        lg2 = new LightGraph(0, MAXY - 60, MAXX - 100, 50);
        lg2.setColor(Color.yellow);
    }
        
    /**
     * Fills springDemos[0..9] with command scripts. Each runs on its own thread when chosen, so a
     * 'sleep' step pauses only that script.
     */
    private void initDemos(){
        
        springDemos[0] = new SpringScript("bgc 0 0 0;aa true;clear;f false;rm 500 8;m 10;k 10000;rcm 4 1 1;", "Demo 1 - Basic random mesh");
        
        springDemos[1] = new SpringScript("aa false;clear;om 30 6;m 10;k 10000;c true;rcm 0 4 4;", "Demo 2 - Basic ordered mesh");
    
        springDemos[2] = new SpringScript("clear;gc f;grid 50;range 10 12;rm 1500 10;m 10;k 10000;c true;f true;fit;f;free;follow;ms 10;t;blur;stat f;cc 0 20 25;fz 1.3;ps 3", "Demo 3/9");
        
        springDemos[3] = new SpringScript("clear;grid 10;range 10 12;rm 1500 10;m 10;k 10000;c true;f true;rcm 4 0 0;", "Demo 4");
        
        
        springDemos[4] = new SpringScript("c false;grid f;k 20000;bgc 0 0 255;blur t", "Demo 4/9");
        
        springDemos[5] = new SpringScript("clear;blur f;grid false;range 5 40;rm 1500 6;m 10;k 10000;c true;f true;rcm 4 0 0;", "Demo 5/9");
        
        springDemos[6] = new SpringScript("clear;ms 6; f false;omvs 100 100;ps 3;follow;","Demo 6/9");
        
        
        
        // A bare file name; makeURL puts the image host from the springthing.images property in
        // front of it.
        springDemos[7] = new SpringScript("imgmap2 skull.jpg","Demo 7/9");
        // Fades the background to (0,125,200) over 4000 ms in 20 steps, then waits 15 s.
        springDemos[8] = new SpringScript("bgf 0 125 200 4000 20;sleep 15000;","Demo 8/9");
        springDemos[9] = new SpringScript("blur;t;sleep 5000;t;sleep 1000;t;", "Demo 9/9");
        
    }
    

	// updates the offscreen image
	public void update(Graphics g) {

		// Builds the whole frame in offImg and copies it to g only at the end, so the screen never
		// shows a half-drawn frame. The physics step happens here too, so the simulation advances
		// once per painted frame and only when the network has elements.
		frame++;
		// erase old frame
		if (!noErase) {
			// With 'trace' on (noErase) this is skipped and each frame draws over the last one.
			if (bgImage != null) {
				offG.drawImage(bgImage, 0, 0, this);
			} else {
				offG.setColor(bgColor);
				offG.fillRect(0, 0, MAXX, MAXY);
			}
		}

		// With no elements, none of the mesh drawing or physics below runs; only the creation
		// line, hover, masks, stats, console and progress lines still paint.
		if (NET.EL.size() > 0) {

			// Set on every frame because 'aa' can change the flag between frames.
			if (antialias)
				offG.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
			else
				offG.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_OFF);

			// fit view to system if desired
			if (followSystem && !pause) {
				// Only the first mode that is on runs, in the order follow, close follow, fit to
				// bounds, centre on CG. The first two also stop while paused; the last two keep
				// adjusting the view.
				fit(followZoomFactor);
			} else if (followClose && !pause) {
				fitClose(followZoomFactor);
			} else if (fitTo) {
				fitTo(bounds, followZoomFactor);
			} else if (followCG) {
				// Shifts every element by screenCenter minus CG, so the centre of gravity lands on
				// screenCenter.
				NET.moveAll(screenCenter.subtract(NET.CG));
			}

			// draw CG
			if (debugMode && followCG) {
				offG.setColor(Color.red);
				// A red 20 px circle centred on the CG, drawn only in debug mode.
				offG.drawOval((int) NET.CG.x - 10, (int) NET.CG.y - 10, 20, 20);
			}

			// draw grid
			if (grid) {
				offG.setColor(gridColor);
				// i is an int and gridStep a double, so each step is truncated: a spacing of 20.7
				// draws lines every 20 px. Both sets of lines share i and stop at MAXX, so
				// horizontal lines also stop at y = MAXX.
				for (int i = 0; i < MAXX; i += gridStep) {
					offG.drawLine(i, 0, i, MAXY);
					offG.drawLine(0, i, MAXX, i);
				}
			}

			// handle blend mode...
			if (blendMode)
				offG.setComposite(blendAlpha);

			// update system
			surTime += (long) (1000 * NET.delT);
			// Each shaker ('shake') forces its element with A*sin(w*t), t in s, as a velocity change
			// of F/M*delT on each enabled axis while the simulation runs.
			for (int i = 0; i < numShakers && !pause && !selecting; i++) {
				Shaker SH = Shakers[i];
				// Example: A 1000, w 1, M 10 and delT 0.005 at surTime 1570 ms give dV =
				// 1000·sin(1.57)/10·0.005, about 0.5.
				double dV = SH.A * Math.sin(SH.w * surTime / 1000.) / SH.myEl.M * NET.delT;
				if (SH.xOn && !SH.myEl.isFixedX()) SH.myEl.V.x += dV;
				if (SH.yOn && !SH.myEl.isFixedY()) SH.myEl.V.y += dV;
			}
			// updateInertialState is skipped while paused or box-selecting, but updateForceState
			// runs every frame regardless.
			if (!pause && !selecting && NET != null)
				NET.updateInertialState();
			NET.updateForceState();

			if (NNMode) {
				// 'nnfi' forces the neural inputs with A*sin(t), t in s.
				if (NNForceAmplitude != 0)
					NET.setNNInputValue(NNForceAmplitude * Math.sin(surTime / 1000.));
				// With 'nnf' on, the weights are set from the forces on every frame.
				if (NNForceMode)
					NET.setNNWeightsByForce();

				// One training step per frame: maybe load the next training set, propagate fully
				// forward and back, adjust the weights, then plot error and learning rate.
				if (NNOutputNET != null && NNOutputNET.EL.size() > 0
						&& NNTrainMode) {
					// Training switches off on the step where the counter reads 1, so 'nnt 3' runs
					// exactly three steps. After a toggle with no count the counter is 0 or below;
					// it only falls from there and never meets 1, so training runs until toggled
					// off.
					if (NNTrainIters == 1)
						NNTrainMode = false;
					// With no sets added by 'nnio' this is skipped and the inputs and targets
					// already on the elements are used.
					if (NET.NNTrainScheme.count() > 0)
						NET.applyNextTrainingSet();
					NET.forwardPropagateFully();
					NET.backPropagateFully();
					NET.adjustNNWeights();
					if (NNScalingMode) {
						NET.adaptNNLearnRate();
					}
					// The graphs are drawn before the mesh, so connections and elements can paint
					// over them.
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
				// Refetched every frame in NN mode; outside it, fetched once when the cache is
				// null and then reused.
				if (NNMode || maxMinWeight == null)
					maxMinWeight = NET.getMaxMinNNWeight();
				for (int i = 0; i < NET.CON.size(); i++) {
					Connection curCon = NET.CON.get(i);
					// A null entry ends the walk over the list early.
					if (curCon == null)
						break;
					// Inactive or hidden connections are skipped, including the stabiliser links
					// from 'omvs' and 'omhs', which have show set to false.
					if (curCon.active && curCon.show) {
						if (curCon.color == null) {
							if (NNConMode) {
								// Rewritten, R = 255 - 255·(w - a0)/(a1 - a0), with a0 and a1 the
								// two maxMinWeight entries: a weight equal to a0 is pure red, one
								// equal to a1 pure blue, and the midpoint gives R 127 and B 128.
								int R = (int) (-255 * curCon.NNWeight
										/ (maxMinWeight[1] - maxMinWeight[0])
										+ 255 + 255 * maxMinWeight[0]
										/ (maxMinWeight[1] - maxMinWeight[0]));
								int B = 255 - R;
								int G = 0;
								offG.setColor(new Color(R, G, B));

							} else {
								// Default scheme: brightness is |F|/50 + 50, blue for negative F
								// and red otherwise. F of -5000 gives (0,50,150); F of 12000 gives
								// 290, capped to 255.
								int dColor = (int) (abs(curCon.F) / 50 + 50);
								if (dColor > 255)
									dColor = 255;
								if (curCon.F < 0)
									offG.setColor(new Color(0, 50, dColor));
								else
									offG.setColor(new Color(dColor, 50, 0));
							}
						} else {
							// Only connections that carry a colour, set by 'cc' or 'imgmap2',
							// reach this branch; scale mode then ignores that colour.
							if (scaleColor) {
								// maps color to force...
								int R = (int) (-255 * curCon.F
										/ (NET.minF - NET.maxF) + 255 + 255
										* NET.maxF / (NET.minF - NET.maxF));
								// R works out to 255 - 255·(maxF - F)/(maxF - minF): F at maxF is
								// red and at minF blue. With minF 0, maxF 1000 and F 250, R is 63
								// and B 192.
								int B = 255 - R;

								int G = 0;
								offG.setColor(new Color(R, G, B));
							} else {
								offG.setColor(curCon.color);
							}
						}
						// Selected connections are drawn 3 px wide, then the stroke goes back so
						// the next line is thin again.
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
						// Arrows sit at the midpoint of each connection whose NNDirection is 1
						// (red, pointing from EL1 to EL2) or -1 (blue, from EL2 to EL1).
						if (NNShowDirection) {
							AffineTransform tx = new AffineTransform();
							tx.setToIdentity();

							if (curCon.NNDirection == 1) {
								double angle = Math.atan2(curCon.EL2.S.y
										- curCon.EL1.S.y, curCon.EL2.S.x
										- curCon.EL1.S.x);
								tx.translate(
										(curCon.EL1.S.x + curCon.EL2.S.x) / 2,
										(curCon.EL1.S.y + curCon.EL2.S.y) / 2);
								// atan2 gives the connection's direction; subtracting PI/2 turns
								// the +y arrow onto it. A connection pointing right has angle 0,
								// the rotation is -PI/2, and the tip (0,8) moves to (8,0).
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
							// The transform goes back to identity, since all other drawing in the
							// frame uses plain screen coordinates.
							tx.setToIdentity(); // reset the transform
							offG.setTransform(tx);
						}
					}
				}
			}
			// draw elements
			if (showEls || showConstraints || showForce || showVel) {
				// Scales force arrows so the largest force draws about 200 px long; below a maxF
				// of 200 the divisor stays 1, one pixel per unit. With maxF 50000 the divisor is
				// 250.
				forceFactor = Math.max(NET.maxF / 200, 1);
				for (int i = 0; i < NET.EL.size(); i++) {
					Element curEl = NET.EL.get(i);
					if (curEl == null)
						break;
					if (showEls) {
						if (NNMode) {
							// In NN mode the circle size shows NNExternal relative to maxNNVal: an
							// element at the maximum is 3·elDiam, 12 px, across, and one at zero
							// gets diameter 0.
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

							// selElDiam/2 and elDiam/2 are integer halves, 3 and 2, taken before
							// they are subtracted from the double position.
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
							// Shows myIndex, the number that element messages such as those from
							// shift-drag quote.
							offG.drawString("" + curEl.myIndex,
									(int) curEl.S.x + 1, (int) curEl.S.y - 1);
						}
					}
					// Constraint marks are white bars 2.4·elDiam long: horizontal when Y is fixed,
					// vertical when X is fixed, so a fully fixed element shows a cross.
					if (showConstraints) {
						offG.setColor(Color.white);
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
					// Force arrows start at the element and point along F, shrunk by forceFactor.
					if (showForce) {
						offG.setColor(Color.yellow);
						offG.drawLine(
								(int) curEl.S.x,
								(int) curEl.S.y,
								(int) (curEl.S.x + curEl.F.x / forceFactor),
								(int) (curEl.S.y + curEl.F.y / forceFactor));
					}
					// Velocity arrows are V divided by velFactor: V of (250,0) draws 10 px to the
					// right.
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
					// Drawn inside this block, so the active element is marked only while one of
					// the four element displays is on.
					offG.setColor(Color.yellow);
					offG.fillOval((int) (activeEl.S.x - selElDiam / 2),
							(int) (activeEl.S.y - selElDiam / 2), selElDiam,
							selElDiam);
				}
			}

			// draw shakers
			for (int i = 0; i < numShakers; i++) {
				// Shaker rings, twice elDiam across, get a new random colour on every frame.
				Shaker SH = Shakers[i];
				offG.setColor(new Color((int) (random() * 255),
						(int) (random() * 255), (int) (random() * 255)));
				offG.drawOval((int) (SH.myEl.S.x - elDiam),
						(int) (SH.myEl.S.y - elDiam), elDiam * 2, elDiam * 2);
			}

			// post-processing filters here
			if (blurMode)
				offG.drawImage(offImg, blurFilter, 0, 0);
			// Filters run over the finished mesh image and draw the result back over it, in the
			// order blur, contrast, glow, so several modes compound. Overlays drawn after this
			// point stay sharp.
			if (contrastMode)
				offG.drawImage(offImg, contrastFilter, 0, 0);
			if (glowMode)
				offG.drawImage(glowFilter.filter(offImg, null), null, 0, 0);

			// draw initial click range
			if (pressOrigin != null && !basicMode) {
				// A red circle clickTol across at the press point and a blue one at the latest
				// drag point show the pick tolerance.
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
				// The rectangle is normalised so dragging up or left still works: from (300,200)
				// to (100,50) gives x 100, y 50, 200 wide and 150 tall.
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
			// Drawn outside the element check, so a first connection can be dragged out on an
			// empty canvas.
			int x = pressOrigin.x;
			int y = pressOrigin.y;
			int X = lastLoc.x;
			int Y = lastLoc.y;
			offG.setColor(Color.white);
			offG.drawLine(x, y, X, Y);
		}

		// The hover lookup repeats every frame at the last mouse position, so the highlight
		// follows the mesh even while the mouse is still.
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
			// With Shift held, the neural values are listed 12 px apart, starting 10 px right of
			// the element; the fourth line appears only for inputs and outputs.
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
		// The connection found under the mouse is redrawn white and, with Shift held, described in
		// two lines.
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

		// The two mask images lie over everything drawn so far, each with the alpha set by 'mo' or
		// 'mo2'.
		if (fgImage != null) {
			offG.setComposite(mask1Alpha);
			offG.drawImage(fgImage, 0, 0, this);
		}

		if (fgImage2 != null) {
			offG.setComposite(mask2Alpha);
			offG.drawImage(fgImage2, 0, 0, this);
		}

		// Resetting to SrcOver also ends the 90% blend composite, so stats, console and progress
		// lines draw opaque and the next frame's erase is opaque.
		offG.setComposite(AlphaComposite.SrcOver);

		// Stats are drawn after the masks, so they stay readable over them.
		if (stats && !basicMode) {
			offG.setColor(Color.yellow);
			// FPS is 1000 over the ms since the previous frame was copied: a 25 ms gap shows 40.
			offG.drawString("FPS: "
					+ (int) (1000 / (System.currentTimeMillis() - timeStamp)),
					10, 68);
			// delT is in seconds, so 0.005 s shows as 5000 micros.
			offG.drawString("TimeStep: " + (int) (NET.delT * 1000000)
					+ " micros", 10, 80);
			offG.drawString("Max Acc: " + (int) NET.A_max + " m/s^2", 20, 92);
			offG.drawString("Max Vel: " + (int) NET.V_max + " m/s", 20, 104);
			offG.setColor(Color.green);
			// With no energy at all 0/0 is NaN, and casting NaN to int gives 0, so both
			// percentages show 0.
			offG.drawString("%PE:   "
					+ (int) (NET.PE / (NET.PE + NET.KE) * 100), 20, 116);
			offG.drawString("%KE:   "
					+ (int) (NET.KE / (NET.PE + NET.KE) * 100), 20, 128);
			offG.drawString("E_tot: " + (long) (NET.PE + NET.KE) / 1000
					+ " KJ", 20, 140);
			// Power is the change in total energy since lastE divided by 1000·delT, in kW: a rise
			// of 5000 J with delT 0.005 shows 1000 KW.
			offG
					.drawString("Power: "
							+ (long) ((NET.PE + NET.KE - lastE) / (1000 * NET.delT))
							+ " KW", 20, 152);
			// lastE moves only while stats are shown, so the first Power figure after turning
			// stats back on covers the whole gap since they were last shown.
			lastE = NET.PE + NET.KE;
			if (NNMode) {
				offG.setColor(Color.orange);
				offG.drawString("Neural Max/Min:    "
						+ dfFixed2.format(NET.maxNNVal) + " / "
						+ dfFixed2.format(NET.minNNVal), 20, 176);
				// This local shadows the field, so the colour cache used for connections is not
				// replaced here.
				double[] maxMinWeight = NET.getMaxMinNNWeight();
				offG.drawString("Weight Max/Min:    "
						+ dfFixed2.format(maxMinWeight[0]) + " / "
						+ dfFixed2.format(maxMinWeight[1]), 20, 188);
				// Rows are 13 px apart; the first input is at y 213, and the 'Neural Output'
				// heading takes the row after the last input.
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

		// gc exists only outside basic mode, which this check also covers.
		if (showConsole && !basicMode)
			gc.paint(offG);

		// Progress lines are drawn in every mode.
		progLines.draw(offG);

		// Only now does the finished frame reach the screen, in a single copy.
		g.drawImage(offImg, 0, 0, null);
		// Stamped after the copy, so the next FPS figure covers a whole frame including its
		// drawing.
		timeStamp = System.currentTimeMillis();
	}

	public void paint(Graphics g) {
		// AWT's paint comes here too, so exposing the window draws a full frame and, with elements
		// present, advances the simulation one step.
		update(g);
	}

	/**
	 * Builds a Network from N, elMass, MIND, MAXD, conPerEl and K and merges it into NET, leaving
	 * existing elements in place.
	 */
	public void mesh(int N, double MIND, double MAXD) {
		initNumEls += N;
		NET.add(new Network(N, elMass, MIND, MAXD, conPerEl, K, progLines));
		forced = false;
	}

	public void oMesh(int N, int cons) {
		// Refuses an N that makes the integer step MAXX/N or MAXY/N less than 2 px: at 800 px, N
		// up to 400 is accepted and 401 is refused.
		if (MAXX / N < 2 || MAXY / N < 2) {
			msg(N + " element ordered mesh too fine.");
			msg("N must be less than " + MAXX + ".");
			return;
		}
		initNumEls += N;
		// rows spaced by about sqrt(3)/2 of the column step
		for (int i = 0; i < MAXX; i += 0.866025 * MAXX / N) {
			// The outer step is stored into an int, so it truncates: at 800 px and N 30 x moves by
			// 23 (from 23.09) and y by MAXX/N = 26, giving 35 columns of 31 elements, 1085 in all,
			// before connectN links them.
			for (int j = 0; j < MAXY; j += MAXX / N) {
				NET.addEl(new Vector(i, j));
			}
		}
		// Ordered meshes set a 0.005 s time step.
		NET.delT = .005;
		NET.connectN(cons);
		forced = false;
	}

	/**
	 * Staggered grid: every other column is shifted down by half a step.
	 */
	public void oMesh2(int N, int cons) {
		int start = 0, end = MAXX;
		if (MAXX / N < 2 || MAXY / N < 2) {
			msg(N + " element ordered mesh too fine.");
			msg("N must be less than " + MAXX + ".");
			return;
		}
		initNumEls += N;
		// At 800 px and N 30 the step is 26. Columns alternate, the first running from y 13 to 793
		// and the next from 0 to 780, 31 elements each.
		for (int i = 0; i < MAXX; i += MAXX / N) {
			if (start == 0) {
				start = MAXX / (2 * N);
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


    /**
     * Builds N vertical chains of elements linked top to bottom and joins neighbouring chains only
     * at their top and bottom elements. With stabilize, element n of each chain is also tied to
     * element n of the previous chain by a hidden connection of stiffness K.
     */
    public void oMeshV(int N,int elsPerCol,boolean stabilize){
        Network curCol = new Network(progLines);
        Network lastCol= null;
        // The same 2 px minimum step as oMesh, checked on x only.
        if(MAXX/N<2){msg(N + " element ordered mesh too fine.");msg("N must be less than "+MAXX+".");return;}
        initNumEls +=(N*elsPerCol);
        Element e1 = null;
        Element e2 = null;
        Element topEl1 = null;
        Element topEl2 = null;
        Element botEl1 = null;
        Element botEl2 = null;
        // At 800 by 800, 'omv 100 100' gives 8 px steps both ways: 100 columns of 100 elements.
        int yInc=MAXY/elsPerCol;
        int xInc=MAXX/N;
        int i=0;
        int j=0;
        for(i=0;i<MAXX;i+=xInc){
            j=0;
            // topEl1 and botEl1 keep the previous column's end elements and topEl2 and botEl2 the
            // current column's, so the ends of neighbouring columns can be linked once a column is
            // complete.
            topEl1 = topEl2;
            topEl2 = e1 = new Element(new Vector(i,j));
            NET.addEl(e1);
            if(stabilize) curCol.addEl(e1);
           for(j=yInc;j<MAXY;j+=yInc){
                e2 = e1;
                e1 = new Element(new Vector(i,j));
                NET.addEl(e1);
               if(stabilize) curCol.addEl(e1);
               NET.buildCon(e1,e2);
            }
            botEl1 = botEl2;
            botEl2 = e1;
            // Skipped for the first column, which has no left neighbour yet.
            if(topEl1!=null){ //builds horiz connections
                NET.buildCon(topEl1,topEl2);
                NET.buildCon(botEl1,botEl2);
            }
            // curCol collects this column's elements. Every column has the same count, so index n
            // lines up across columns.
            if(stabilize){
                if(lastCol!=null){
                    long len = lastCol.EL.size();
                    for(int n=0;n<len;n++){
                        // Built directly instead of through buildCon, registered with both
                        // elements and with NET, and hidden with show = false so update() does not
                        // draw it.
                        Connection curCon = new Connection(curCol.EL.get(n),lastCol.EL.get(n),K);
                        lastCol.EL.get(n).addCon(curCon);
                        curCol.EL.get(n).addCon(curCon);
                        curCon.show = false;
                        NET.addCon(curCon);
                    }
                }
                lastCol = curCol;
                curCol = new Network(progLines);
            }
        }
        NET.delT=0.005;
    }
    /**
     * Like oMeshV with no links between columns: N separate hanging chains, each linked top to
     * bottom.
     */
    public void oMeshV2(int N,int elsPerCol){
        if(MAXX/N<2){msg(N + " element ordered mesh too fine.");msg("N must be less than "+MAXX+".");return;}
        initNumEls +=(N*elsPerCol);
        Element e1 = null;
        Element e2 = null;
        int yInc=MAXY/elsPerCol;
        int xInc=MAXX/N;
        int i=0;
        int j=0;
        for(i=0;i<MAXX;i+=xInc){
            j=0;
            e1 = new Element(new Vector(i,j));
            NET.addEl(e1);
            for(j=yInc;j<MAXY;j+=yInc){
                e2 = e1;
                e1 = new Element(new Vector(i,j));
                NET.addEl(e1);
                NET.buildCon(e1,e2);
            }
        }
        NET.delT=0.005;
        forced = false;
    }

    
    /**
     * Horizontal version of oMeshV: rows yInc = MAXY/N apart, each split by xInc = MAXX/elsPerRow,
     * joined only at their left and right ends, with stabilize adding hidden ties between matching
     * elements of neighbouring rows. Here curCol holds a row.
     */
    public void oMeshH(int N,int elsPerRow,boolean stabilize){
        Network curCol = new Network(progLines);
        Network lastCol= null;
        // The 2 px minimum step is checked on y, the direction rows are stacked in.
        if(MAXY/N<2){msg(N + " element ordered mesh too fine.");msg("N must be less than "+MAXY+".");return;}
        initNumEls +=(N*elsPerRow);
        Element e1 = null;
        Element e2 = null;
        Element topEl1 = null;
        Element topEl2 = null;
        Element botEl1 = null;
        Element botEl2 = null;
        int yInc=MAXY/N;
        int xInc=MAXX/elsPerRow;
        int i=0;
        int j=0;
        for(i=0;i<MAXY;i+=yInc){
            j=0;
            topEl1 = topEl2;
            // Coordinates are swapped from oMeshV: j is x and i is y.
            topEl2 = e1 = new Element(new Vector(j,i));
            NET.addEl(e1);
            if(stabilize) curCol.addEl(e1);
            for(j=xInc;j<MAXX;j+=xInc){
                e2 = e1;
                e1 = new Element(new Vector(j,i));
                NET.addEl(e1);
                if(stabilize) curCol.addEl(e1);
                NET.buildCon(e1,e2);
            }
            botEl1 = botEl2;
            botEl2 = e1;
            if(topEl1!=null){ //as opposed to oMeshV, this block builds vertical connections instead of horiz 
                NET.buildCon(topEl1,topEl2);
                NET.buildCon(botEl1,botEl2);
            }
            if(stabilize){
                if(lastCol!=null){
                    long len = lastCol.EL.size();
                    for(int n=0;n<len;n++){
                        Connection curCon = new Connection(curCol.EL.get(n),lastCol.EL.get(n),K);
                        lastCol.EL.get(n).addCon(curCon);
                        curCol.EL.get(n).addCon(curCon);
                        curCon.show = false;
                        NET.addCon(curCon);
                    }
                }
                lastCol = curCol;
                curCol = new Network(progLines);
            }
        }
        NET.delT=0.005;
        forced = false;
    }

    //builds a fully connected layered net; every hidden layer is as wide as the input layer
    public void oMeshNN(int inputs,int hiddenLayers,int outputs){
        // For example, 5 inputs give yStep 200 and inputs at y 0, 200, ..., 800. With 2 hidden
        // layers, xStep is 266.67 and the outputs sit at x=800. A single input takes the full
        // height as its step.
        double yStep = (double)MAXY/Math.max(1,inputs-1);
        double xStep = (double)MAXX/(hiddenLayers+1);
        // clear() empties NET and every subnet, drops the shakers and forgets the active element
        // before the layers are built.
        clear();
        // The neural subnets are replaced with new empty ones that hold only this mesh's layers.
        NNInputNET = new Network(progLines);
        NNOutputNET = new Network(progLines);
        NNHiddenNET = new Network(progLines);
        for(int i=0;i<inputs;i++){
            Element curEl = new Element(0.0,i*yStep);
            curEl.isInput = true;
            NNInputNET.addEl(curEl);
        }
        // All hidden layers share one list, layer k taking indices k·inputs to k·inputs + inputs -
        // 1; the connection loops below rely on that layout.
        for(int hX=0;hX<hiddenLayers;hX++){
            for(int hY=0;hY<inputs;hY++){
                NNHiddenNET.addEl(new Element((hX+1)*xStep,hY*yStep));
            }
        }
        // Outputs are centred on the panel's middle: 2 outputs with yStep 200 start at 400 - 200 =
        // 200 and sit at y 200 and 400.
        double yOutputStart = MAXY/2.0-outputs*yStep/2.0;
        for(int o=0;o<outputs;o++){
            Element curEl = new Element(MAXX,yOutputStart+o*yStep);
            curEl.isOutput = true;
            NNOutputNET.addEl(curEl);
        }
        // Each subnet is merged into NET so physics and drawing see all layers.
        NET.add(NNInputNET);
        NET.add(NNHiddenNET);
        NET.add(NNOutputNET);
        if(hiddenLayers>0){
            // Input i is linked to every element of hidden layer 0 with weight 0.05; each link
            // goes into NET and into both endpoints' localNet.
            for(int i=0;i<inputs;i++){
                for(int h=0;h<inputs;h++){
                    Element e1 = NNInputNET.EL.get(i);
                    Element e2 = NNHiddenNET.EL.get(h);
                    Connection con = new Connection(e1,e2,K);
                    con.NNWeight = 0.05;
                    NET.addCon(con);
                    e1.localNet.addCon(con);
                    e2.localNet.addCon(con);
                }
            }
            int curLayer = 0;
            int firstIndexLayer1 = 0;
            int firstIndexLayer2 = inputs;
            // Joins each hidden layer to the next: with 3 hidden layers of 5, indices 0–4 link to
            // 5–9, then 5–9 to 10–14.
            for(int nextLayer=1;nextLayer<hiddenLayers;nextLayer++){
                firstIndexLayer1 = curLayer*inputs;
                firstIndexLayer2 = nextLayer*inputs;
                for(int i=firstIndexLayer1;i<firstIndexLayer1+inputs;i++){
                    for(int h=firstIndexLayer2;h<firstIndexLayer2+inputs;h++){
                        Element e1 = NNHiddenNET.EL.get(i);
                        Element e2 = NNHiddenNET.EL.get(h);
                        Connection con = new Connection(e1,e2,K);
                        con.NNWeight = 0.05;
                        NET.addCon(con);
                        e1.localNet.addCon(con);
                        e2.localNet.addCon(con);
                    }
                }
                curLayer++;
            }
            // The last hidden layer starts at (hiddenLayers-1)·inputs; every output links to each
            // of its elements.
            int firstIndexLastHiddenLayer = (hiddenLayers-1)*inputs;
            for(int o=0;o<outputs;o++){
                for(int h=firstIndexLastHiddenLayer;h<firstIndexLastHiddenLayer+inputs;h++){
                    Element e1 = NNOutputNET.EL.get(o);
                    Element e2 = NNHiddenNET.EL.get(h);
                    Connection con = new Connection(e1,e2,K);
                    con.NNWeight = 0.05;
                    NET.addCon(con);
                    e1.localNet.addCon(con);
                    e2.localNet.addCon(con);
                }
            }
        }else{
            // With no hidden layers, outputs link straight to the inputs.
            for(int o=0;o<outputs;o++){
                for(int i=0;i<inputs;i++){
                    Element e1 = NNOutputNET.EL.get(o);
                    Element e2 = NNInputNET.EL.get(i);
                    Connection con = new Connection(e1,e2,K);
                    con.NNWeight = 0.05;
                    NET.addCon(con);
                    e1.localNet.addCon(con);
                    e2.localNet.addCon(con);
                }
            }
        }
        // Run as commands, so they are echoed and logged: default left-to-right neural direction,
        // fit to screen, then shrink to 0.75.
        commandLine("nnd");
        commandLine("fit");
        commandLine("sc 0.75");
    }

    //builds a layered net from a list of layer widths; each layer is fully connected to the one before
    public void oMeshNN(int[] layers){
        // Vertical step comes from the widest layer and horizontal step from the layer count:
        // {3,5,2} at 800 by 800 gives yStep 160 and xStep 266.67, placing layers at x 0, 266.67
        // and 533.33.
        double yStep = (double)MAXY/max(layers);
        double xStep = (double)MAXX/layers.length;
        clear();
        NNInputNET = new Network(progLines);
        NNOutputNET = new Network(progLines);
        NNHiddenNET = new Network(progLines);
        Network curLayer = null;
        Network lastLayer = null;
        boolean inputRow = false;
        boolean outputRow = false;
        // Each layer is centred about y = MAXX/2, 400 on an 800 panel: the 5-wide layer starts at
        // 400 - 400 = 0 and the 3-wide one at 400 - 240 = 160.
        int rowCenter = MAXX/2;
        for(int l=0;l<layers.length;l++){
            // The first layer is marked input and the last output; in a single-layer list the
            // elements get both flags and are filed with the inputs.
            inputRow = l==0;
            outputRow = l==layers.length-1;
            int rowTop = rowCenter-(int)(layers[l]*yStep/2.0);
            // lastLayer keeps the previous layer so each new element can be linked to all of it.
            if(!inputRow) lastLayer = curLayer;
            // Built without progLines, unlike the subnets above.
            curLayer = new Network();
            for(int w=0;w<layers[l];w++){
                Element curEl = new Element(l*xStep,w*yStep+rowTop);
                curEl.isInput = inputRow;
                curEl.isOutput = outputRow;
                curLayer.addEl(curEl);
                if(!inputRow){
                    for(int e=0;e<lastLayer.EL.size();e++){
                        Element e1 = lastLayer.EL.get(e);
                        Element e2 = curEl;
                        Connection con = new Connection(e1,e2,K);
                        con.NNWeight = 0.05;
                        e1.localNet.addCon(con);
                        e2.localNet.addCon(con);
                        // Connections go into the layer's own list and reach NET through
                        // NET.add(curLayer); both endpoints' localNet get them as well.
                        curLayer.addCon(con);
                    }
                }
            }
            NET.add(curLayer);
            if(inputRow) NNInputNET.add(curLayer);
            else if(outputRow) NNOutputNET.add(curLayer);
            else NNHiddenNET.add(curLayer);
        }
        commandLine("nnd");
        commandLine("fit");
        commandLine("sc 0.75");
    }

    /**
     * Largest entry of nums. nums needs at least one entry, else nums[0] throws
     * ArrayIndexOutOfBoundsException; 'nnom' only calls this with two or more layers.
     */
    private int max(int[] nums){
        int max = nums[0];
        for(int i=1;i<nums.length;i++){
            if(max<nums[i]) max=nums[i];
        }
        return max;
    }
    
    /**
     * Draws silhouette images of a torus, wraps them in a DensityTriad, and adds an element to NET
     * at each sampled grid point where the triad reports a positive value. The triad is returned
     * so 'test3D' can show one view as the background.
     */
    public DensityTriad test3DMesh(){
        int ID=300;
        int OD=600;
        BufferedImage XYview = new BufferedImage(MAXX,MAXY,BufferedImage.TYPE_INT_ARGB);
        BufferedImage YZview = new BufferedImage(MAXX,MAXY,BufferedImage.TYPE_INT_ARGB);
        BufferedImage ZXview = new BufferedImage(MAXX,MAXY,BufferedImage.TYPE_INT_ARGB);
        
        Graphics XYg = XYview.getGraphics();
        Graphics YZg = YZview.getGraphics();
        
        XYg.setColor(Color.black);
        XYg.fillRect(0,0,MAXX,MAXY);
        XYg.setColor(Color.white);
        // XY view: a white ring 600 across with a 300 black hole, centred at mid x on the bottom
        // edge, so only its upper half is in the image.
        XYg.fillOval(MAXX/2-OD/2,MAXY-OD/2,OD,OD);
        XYg.setColor(Color.black);
        XYg.fillOval(MAXX/2-ID/2,MAXY-ID/2,ID,ID);

        YZg.setColor(Color.black);
        YZg.fillRect(0,0,MAXX,MAXY);
        YZg.setColor(Color.white);
        // These are two circles of diameter (OD-ID)/2=150 at x=100 and x=550, with y from 325 to
        // 475.
        YZg.fillOval(MAXX/2-OD/2,MAXY/2-(OD-ID)/4,(OD-ID)/2,(OD-ID)/2);
        YZg.fillOval(MAXX/2+OD/2-(OD-ID)/2,MAXY/2-(OD-ID)/4,(OD-ID)/2,(OD-ID)/2);

        // ZX reuses the YZ image, so the two side views are identical.
        ZXview = YZview;
        msg("   Torus images created.");
        msg("   Creating DensityTriad...");
        DensityTriad dt = new DensityTriad(XYview,YZview,ZXview);
        msg("   DensityTriad created (~" + dt.volume() + "px^3).");
        int i,j,k;

        Vector pos = null;
        int numFound = 0;
        // Steps of MAXX/50, 16 px at 800, up to 50 positions per axis, so at most 125000 points
        // are tested.
        for(i=0;i<MAXX;i+=(MAXX/50)){
            for(j=0;j<MAXY;j+=(MAXY/50)){
                for(k=0;k<MAXZ;k+=(MAXZ/50)){
                    pos = new Vector(i,j,k);
                    if(dt.getValueAt(pos)>0){
                        NET.addEl(new Element(pos));
                        numFound++;
                    }
                }
            }   
        }
        msg("   " + numFound + " points placed.");
        return dt;
    }
    

    /**
     * Empties every network in place, drops the shakers and forgets the active element; settings
     * are untouched. The 'clear' command calls reset() right after this.
     */
    public void clear(){
        if(NET!=null) NET.clear();
        if(selectedNET!=null) selectedNET.clear();
        if(NNInputNET!=null) NNInputNET.clear();
        if(NNOutputNET!=null) NNOutputNET.clear();
        if(NNHiddenNET!=null) NNHiddenNET.clear();
        
        numShakers=0;
        activeEl = null;
    }

    /**
     * Scales NET about zoomCenter by delta and the grid spacing with it, so the grid keeps its
     * size relative to the mesh: 'sc 0.5' halves both.
     */
    public void scaleAll(double delta){
        NET.scale(delta,zoomCenter);
        gridStep*=delta;
    }    

    public void randConstrain(int both,int x,int y){
        if(NET.EL.size()>0){
            // The index is random*size truncated, so every element from 0 to size-1 is equally
            // likely. The same element can be picked more than once.
            for(int i=0;i<both;i++) NET.EL.get((int)(Math.random()*NET.EL.size())).fixAll();
            for(int i=0;i<x;i++) NET.EL.get((int)(Math.random()*NET.EL.size())).fixX();
            for(int i=0;i<y;i++) NET.EL.get((int)(Math.random()*NET.EL.size())).fixY();
        }
    }

    public void start(){
    }

    public void stop(){
    }

   // List of commands
   public static enum ComType
   {
      //            (command, short-command, params,           example,                description,                                   usage)
      COM_K        ("k",       "",           "#",               "k 2700",              "Set the stiffness of the selected connections.", "Applies to all if none selected."),
      COM_M        ("m",       "",           "#",               "m 10",                "Set the mass of the selected elements.", "Applies to all if none selected."),
      COM_FA       ("fa",      "",           "#",               "fa 15000",            "Sets the forcing amplitude of a shaker.", "Shakers are deprecated."),
      COM_MS       ("ms",      "",           "#",               "ms 10",               "Sets the maximum distance (px) an element can travel per frame.", ""),
      COM_RM       ("rm",      "",           "# #",             "rm 3500 6",           "Creates a 'random mesh' with # elements and # connections between each.", "Use the range command to set the element max and min spacing."),
      COM_OM       ("om",      "",           "#1 #2",           "om 50 10",            "Creates an #1x#1 ordered grid mesh with #2 connections per element.", "Mesh is only square if applet is square."),
      COM_OM2      ("om2",     "",           "#1 #2",           "om2 50 10",           "Creates an #1x#1 ordered staggered grid mesh with #2 connections.", ""),
      COM_OMV      ("omv",     "",           "# #",             "omv 50 50",           "Creates mesh of # vertical strings, each with # divisions.", "Strings are attached at top and bottom."),
      COM_OMV2     ("omv2",    "",           "# #",             "omv2 50 50",          "Creates mesh of # separate vertical strings, each with # divisions.", ""),
      COM_OMVS     ("omvs",    "",           "# #",             "omvs 50 50",          "Creates mesh of # vertical strings, each with # divisions.", "Each has invisible lateral connections to neighboring strings."),
      COM_OMH      ("omh",     "",           "# #",             "omh 50 50",           "Creates mesh of # horizontal strings, each with # divisions.", "Strings are attached at left and right ends."),
      COM_OMHS     ("omhs",    "",           "# #",             "omhs 50 50",          "Creates a mesh of # horizontal strings, each with # divisions.", "Each has invisible lateral connections to neighboring strings."),
      COM_RCM      ("rcm",     "",           "# # #",           "rcm 10 0 5",          "Randomly restrain # elements in both X and Y, # in X and # in Y.", "All three fields must be entered."),
      COM_FIX      ("fix",     "",           "",                "fix",                 "Fix the selected elements in X and Y.", ""),
      COM_FIXX     ("fixx",    "",           "",                "fixx",                "Fix the selected elements in X only.", ""),
      COM_FIXY     ("fixy",    "",           "",                "fixy",                "Fix the selected elements in Y only.", ""),
      COM_FIXZ     ("fixz",    "",           "",                "fixz",                "Fix the selected elements in Z only.", "3D not yet supported."),
      COM_RANGE    ("range",   "",           "# #",             "range 15 25",         "Sets the range of spacing the 'rm' random mesher command.", "# min distance between elements, # max distance between elements."),
      COM_SHAKE    ("shake",   "",           "# #",             "shake 150000 0.001",  "Vibrate the selected element with # force at # rad/s frequency.",  "Also see 'fa'."),
      COM_CLEAR    ("clear",   "reset",      "",                "clear",               "Clears all mesh data and stops SpringThing from 'following' the mesh.", "Also resets all settings. Also see 'free'."),
      COM_FREE     ("free",    "",           "",                "free",                "Removes the restraints applied to the selected [or all] elements.", "Also see 'rcm', 'fix', 'relax'."),
      COM_TS       ("ts",      "",           "#",               "ts 0.005",            "Sets the simulation time step, in seconds.", "Note that 'ms' can also be used to control the timestep automatically."),
      COM_SC       ("sc",      "scale",      "#",               "scale 0.5",           "Scales the system by a factor of #.", "Similar to a zoom operation."),
      COM_P        ("p",       "pause",      "[t | f]",         "pause t",             "Pauses the simulation. Takes t or f (boolean), or toggles without paramaters.", ""),
      COM_T        ("t",       "trace",      "[t | f]",         "trace t",             "Traces the path of selected entities.", "The screen is not cleared between frames."),
      COM_EN       ("en",      "elnum",      "[t | f]",         "elnum t",             "Show numbers on each element.", "Elements must be shown with 'e' first."),
      COM_GRID     ("grid",    "",           "[# | t/f]",       "grid 25",             "Show a gridded background. If number specified, sets grid spacing.", "If boolean specified, turns on/off. If nothing, toggles on/off."),
      COM_GRIDC    ("gridc",   "gridcol",    "[R G B]",         "gridc 40 20 10",      "Set the grid color to the RGB values.", "See also 'grid'."),
      COM_F        ("f",       "force",      "[t | f]",         "force t",             "Turns force vectors on or off.", "Can specify boolean (t or f), else toggles."),
      COM_V        ("v",       "velocity",   "[t | f]",         "velocity t",          "Turns velocity vectors on or off.", "Can specify boolean (t or f), else toggles."),
      COM_C        ("c",       "",           "[t | f]",         "c t",                 "Turns connection drawing on or off.", "Can specify boolean (t or f), else toggles.  Also see 'e', 'cc', 'ctc'."),
      COM_STAT     ("stat",    "status",     "[t | f]",         "status f",            "Turns status text on/off.", "Specify boolean (t or f), else toggles."),
      COM_RELAX    ("relax",   "",           "",                "relax",               "Takes all force and velocity out of the mesh, essentially removing all energy.", ""),
      COM_G        ("g",       "",           "#",               "g 9.807",             "Applies gravity to the elements.", "Gravity is always in the - vertical direction."),
      COM_CN       ("cn",      "",           "#",               "cn 10",               "Connect all elements [or selected set] with # connections each.", "Deletes existing connections."),
      COM_D        ("d",       "damp",       "#",               "d 10",                "Applies damping force to all elements.", "Larger values slow the motions more. Negative values force the mesh."),
      COM_CTC      ("ctc",     "contact",    "",                "contact",             "Sets the selected connections to be compression-only (like contact elements).", ""),
      COM_NCTC     ("nctc",    "nocontact",  "",                "nocontact",           "Removes all contact elements, reverting them to normal connections.", "Operates on selected set if selection exists."),
      COM_E        ("e",       "",           "[t | f]",         "e t",                 "Toggles the draing of elements on/off.", "Supply t or f (boolean) or it toggles on/off."),
      COM_FIT      ("fit",     "",           "",                "fit",                 "Fits the mesh to the screen.", "Also see 'follow', fz', 'ft', ff' and 'mt'."),
      COM_FOLLOW   ("follow",  "",           "[t | f]",         "follow t",            "Turn follow mode on. Each frame is scaled to fit in the screen.", "Also see 'fit', 'ft', ff', 'mt'."),
      COM_FF       ("ff",      "followfit",  "[t | f]",         "followfit t",         "Turn close follow mode on. Each frame is scaled to fit the smallest dimension.", "Similar to 'follow' but more zoomed in."),
      COM_FCG      ("fcg",     "followcg",   "[t | f]",         "followcg true",       "Toggles the follwing of the system centred on the CG.", "Also see 'ff,'follow','fc'."),
      COM_FZ       ("fz",      "followzoom", "#",               "followzoom 1.5",      "Sets the zoom factor # for when the mesh is being followed.", "Applies when 'follow', 'ft', or 'ff' are applied."),
      COM_FT       ("ft",      "fitto",      "# # # #",         "fitto 100 50 300 550", "Fit the model into a region of the screen.", "# # # # defines minx, miny, maxx, maxy of the region."),
      COM_MT       ("mt",      "morphto",    "# # # # #",       "morphto 100 50 300 550 20, 150", "Morph the region which the model is constrained in from the current bounds to new bounds (# # # #) over # milliseconds in # steps.", "morphto minx miny maxx maxy duration steps"),
      COM_BL       ("bl",      "blur",       "[t | f]",         "blur t",              "Turns on/off blur filter.",  "If t or f not specified, toggles blur on/off."),
      COM_HC       ("hc",      "highcontrast","[t | f]",        "hc t",                "Turns on/off contrast filter.",  "If t or f not specified, toggles contrast on/off."),
      COM_GLOW     ("glow",    "",           "[t | f]",         "glow t",              "Turns on/off glow filter.",  "If t or f not specified, toggles glow on/off."),
      COM_BLEND    ("blend",   "",           "[t | f]",         "blend t",             "Turns on/off translucent blending filter.",  "If t or f not specified, toggles blend on/off."),
      COM_BGIMG    ("bgimg",   "",           "[URL]",           "bgimg http://images.example/mygif.gif", "Places a background image, fitting largest dimension.", "All major graphics formats supported. See 'fgimg', 'mf', 'mf2', 'mo', 'mo2', 'opa'."),
      COM_FGIMG    ("fgimg",   "",           "[URL]",           "fgimg http://images.example/mygif.gif", "Places a foreground (mask) image, fitting largest dimension.", "Best used with trasnparent GIF iamges. See 'bgimg', 'mf', 'mf2', 'mo', 'mo2', 'opa'."),
      COM_MF       ("mf",      "maskfit",    "[URL]",           "maskfit http://images.example/mygif.gif", "Places a foreground (mask) image, fitting smallest dimension.", "Best used with trasnparent GIF iamges. See 'bgimg', 'fgimg', 'mf2', 'mo', 'mo2', 'opa'."),
      COM_MF2      ("mf2",     "maskfit2",   "[URL]",           "maskfit2 http://images.example/mygif.gif", "Places a second-layer foreground (mask) image, fitting smallest dimension.", "Best used with trasnparent GIF iamges. See 'bgimg', 'fgimg', 'mf2', 'mo', 'mo2', 'opa'."),
      COM_MO       ("mo",      "maskopacity","#",              "mo 0.5",                               "Sets the opacity of the mask image applied with 'mf'",         "# is between 0.0 (clear) and 1.0 (opaque)."),
      COM_MO2      ("mo2",     "maskopacity2","#",             "mo 0.5",                               "Sets the opacity of the second-layer mask image applied with 'mf2'", "# is between 0.0 (clear) and 1.0 (opaque). Also see 'opa'."),
      COM_OPA      ("opa",     "opanim",     "alpha1 alpha2 duration steps [1 | 2]", "opa 1.0 0.0 20000 100 2",       "Animates the opacity of the mask images (see mf, mf2).", "opa alpha1 alpha2 duration steps maskLayer - duration is in milliseconds.", false),
      COM_IMGMAP   ("imgmap",  "",           "[URL]",           "imgmap http://images.example/mygif.gif","Maps the colors of the image onto the mesh.","Image is fit to largest dimension. Also see imgmap2."),
      COM_IMGMAP2  ("imgmap2", "",           "[URL]",           "imgmap http://images.example/mygif.gif","Maps the colors of the image onto the mesh.","Image is fit to smallest dimension. Also see imgmap."),
      COM_CC       ("cc",      "conol",      "R G B",           "cc 0 255 0",          "Sets the color of all connections to an R G B value.", "If no RGB supplied, resets to default red/blue scheme. Also see 'sc'."),
      COM_BGC      ("bgc",     "",           "R G B",           "BGC 0 0 255",         "Sets the background color to an R G B color.",         "See also 'cc', 'bgimg'."),
      COM_BGF      ("bgf",     "bgfade",     "R G B duration steps","bgfade 0 0 255 15000 150","Animates the background color to change to R G B over duration in steps.", "Duration is in milliseconds.", false),
      COM_SCOL     ("scol",    "scalecol",   "[t | f]",          "scalecol true",      "Toggles scaled color mode, where the connections brighten with tension.",       "Also see 'cc', 'imgmap', 'imgmap2'."),
      COM_PS       ("ps",      "prescale",   "#",                "ps 3",               "Applies a 'prescale' to the connections, effectively shortening or lengthening them.", "Can be used to destabilise the mesh. See also 'ff', 'p', 'relax'."),
      COM_GC       ("gc",      "",           "[t | f]",          "gc true",            "Shows or hides the graphic console, which shows a list of recent commands.",    "Also see 'stat'."),
      COM_TEST3D   ("test3D",  "",           "[xy | yz | zx]",   "test3D xy",          "Dev code for 3D mapping of images to the mesh.", "Not yet functional. Also see 'dt'."),
      COM_AA       ("aa",      "alias",      "[t | f]",          "aa true",            "Toggles anti-aliasing.  Also see 'blur', 'glow', 'hc'.", ""),
      COM_DSL      ("dsl",     "deselect",   "",                 "dsl",                "Deselect all connections and elements.", "Also see 'sla', 'select'."),
      COM_SL       ("sl",      "select",     "minx miny maxx maxy", "select 0 0 350 500",  "Select all elements and connections within the region.", "Also see 'dsl','sla'."),
      COM_CONNECT  ("connect", "",           "el1 el2",          "connect 20 63",      "Connects two elements. Usually done with the mouse shift+click action.", ""),
      COM_SLE      ("sle",     "selectel",   "x y",              "sle 423 270",        "Selects the element closest to [x, y].", "Also see 'sla', 'sl', 'dsl', 'slc'."),
      COM_SLA      ("sla",     "selectall",  "",                 "selectall",          "Selects all elements and connections.",  "Also see 'sle', 'dsl', 'sl'."),
      COM_LOG      ("log",     "",           "",                 "log",               "Writes the log of commands entered since the start of the program.", "The log is written to the Java Console (right-click in your systray).", false),
      COM_SS       ("ss",      "showscript", "",                 "ss",                 "Presents recorded script in a texbox for copy/paste.", "Also see 'log' and 'clear'.", false),
      COM_CLEAN    ("clean",   "",           "[tol]",            "clean 0.001",        "Removes elements and connections which have zero (or near zero) stiffness.", "Parameter tol specifies the cutoff, as a proportion of the largest stiffness found."),
      COM_COUNT    ("count",   "",           "",                 "count",              "Displays the count of elements and connections in the console.", "Console must be displayed.  See 'gc' for the console toggle."),
      COM_NNI      ("nni",     "nninput",    "[inp1] [inp2] ...", "nni 10.1 1.5 2.3",  "Sets selected elements to be neural network inputs with values [inp#].", "Default value is 1.0. If less values than inputs, last value continued."),
      COM_NNO      ("nno",     "nnoutput",   "[targ1] [targ2] ...","nno 10",           "Sets selected elements to be neural network outputs with target values [targ#].", "Default value is 1.0. If less values than outputs, last value continued."),
      COM_NN       ("nn",      "neuralnet",  "",                 "nn",                 "Sets Neural Network mode.", "See 'nnom', nni', 'nno', 'nnt'."),
      COM_NNT      ("nnt",     "neuraltrain","[iters]",          "nnt 1000",           "Trains the neural net to match current inputs and outputs.", "Must first start the net with 'nn'.  See also 'nni', 'nno'."),

      COM_NNSW     ("nnsw",    "neuralscale","scaleFactor",      "nnsw 1.25",          "Scales the selected neural weights by a scaleFactor.", "If none selected, applies to all connections.  See 'nn', 'nnt'."),
      COM_NNF      ("nnf",     "neuralforce","[t/f]",            "nnf",                "Mode to scale the connection weights by the forces.", "See also 'nnsw', 'nn', 'nnc'."),
      COM_NNC      ("nnc",     "neuralcol",  "[t/f]",            "nc true",            "Draws connections colored by NN weight.", "See 'cc', 'scol', 'nn'."),
      COM_NND      ("nnd",     "neuraldir",  "[x y z]",          "nnd 1 0 0",          "Assigns directionality of the neural network based on the unit vector of [x y z].", "If omitted, unit vector set to [1 0 0].  See 'nn', 'nnt'."),
      COM_NNRD     ("nnrd",    "nnrevdir",  "",                  "nnrd",               "Reverses the directionality of selected neural connectiona.", "See also 'nnd'."),
      COM_NNSD     ("nnsd",    "neuralshowdir", "[t | f]",       "nnsd t",             "Toggles the display of the neural net connection directionality.", "See also 'nn'."),
      COM_NNDC     ("nndc",    "neuraldirclear", "",             "nndc",               "Clears the directionality of the neural net.", "Sets cons back to bi-directional.  See 'nnd', 'nnsd', 'nn'."),
      COM_NNFI     ("nnfi",    "neuralforcein","[A]",            "nnfi 10",            "Forces the neural input nodes with A*sin(t).", "Must be in 'nn' mode.  See also 'nnf', 'nnd', 'nnsd'."),
      COM_NNOM     ("nnom",    "",           "I [H1 H2 ... Hn] O", "nnom 100 120 50 10", "Classical feed-fwd neural net mesh with I input nodes,", "arbitrary dimension hidden layers and O output nodes.  See 'nn', 'nnt'."),
      COM_NNBP     ("nnbp",    "nnbackprop", "",                  "nnpb",               "Take a single neural back-prapagation step.", "Step 2 / 3 of back-proagation cycle.  See also 'nnadj', 'nn', 'nni', 'nno'."),
      COM_NNBPF    ("nnbpf",   "nnbackpropfull", "",              "nnbpf",              "Backpropagate error until no longer changing.", "Neural weights are unchanged during this process."),
      COM_NNFP     ("nnfp",    "nnfwdprop",  "",                  "nnfp",               "Take a single neural forward-prapagation step.", "Step 1 / 3 of back-proagation cycle.  See also 'nnbp', 'nnadj', 'nn', 'nni', 'nno'."),
      COM_NNFPF    ("nnfpf",   "nnfwdpropfull", "",               "nnfpf",              "Forward propagate signal until outputs no longer changing.", "Neural weights are unchanged during this process."),
      COM_NNADJ    ("nnadj",   "nnadjust",   "",                  "nnadj",              "Adjust neural weights based on the current error estimate.", "Step 3 / 3 of back-propagation cycle.  See also 'nnfp', nnbp', 'nn', 'nni', 'nno'."),
      COM_NNP      ("nnp",     "nnprint",    "",                  "nnprint",            "Print out the neural weights, error input and output", "to the Java console."),
      COM_NNW      ("nnw",     "neuralweight","#",                "nnw 1.5",            "Sets the weight of all connections to #.", "See also 'nnrw', 'nnom', 'nnt'."),
      COM_NNRW     ("nnrw",    "neuralrandomweight","[#]",        "nnrw",               "Sets the weight of all connections between 0.0 and # (default is 1.0).", "See also 'nnsw', nnw', 'nnom', 'nnt'."),
      COM_SLC      ("slc",     "selectcon",  "x y",               "slc 102 251",        "Selects connection near point x y on the screen.", "See also 'sle'."),
      COM_NNIR     ("nnir",    "neuralinrand", "",                "nnir",               "Sets all inputs to random(1.0).", "See also 'nnor', 'nni', 'nno'."),
      COM_NNOR     ("nnor",    "neuraloutrand","",                "nnor",               "Sets all outputs to random(1.0).", "See also 'nnir', 'nni', 'nno'."),
      COM_NNAS     ("nnas",    "neuralautoscale", "[t | f]",      "nnas t",             "Sets neural learning parameter autoscaling mode.", "Attempts to avoid divergence and speed up convergence."),
      COM_DS       ("ds",      "delsel",     "",                  "ds",                 "Deletes all selected entities.", "When an element is deleted, all of it's connections are also deleted, regardless of selected status."),
      COM_NNBF     ("nnbf",    "neuralbasisfunction",
                               "[NN_THRESH | NN_LINEAR | NN_ATAN | NN_TANH | NN_LOG | NN_SIGMOID | NN_SYMSIG]", 
                                                                  "nnbf NN_ATAN",       "Sets neural basis function for selected elements. Case sensitive.", "If none selected, all elements' basis functions are set."),
      COM_NNIO     ("nnio",    "neuralinputoutput", "input output", "nnio 1.0,2.6,0.5,0.01,0.0 1.3,0.1,0.5",    "Defines a neural training set consisting of inputs and outputs.", "Values must be comma delimited with no spaces."),
      COM_HELP     ("help",    "?",          "[command]",        "help imgmap2",       "Shows help for the specified comment, or a list of commands if none supplied.", "Help is written to the console - see 'gc'."),
      COM_VER      ("ver",     "",           "",                 "ver",                "Displays the SpringThing version in the console.", "Console must be enabled with 'gc true' if not already visible.");
      
      /**
       * Each constant holds its command word, alternate word, parameter pattern, example and two
       * help lines; toString gives the command word.
       */
      private String com;
      private String altCom;
      private String param;
      private String usage1, usage2;
      private String example;
      /**
       * False for opa, bgf, log and ss; the six-argument constructor sets true.
       */
      private boolean logable;
      
      ComType(String command, String altCommand, String param, String example, String usage1, String usage2, boolean logable)
      {
         com = command;
         altCom = altCommand;
         this.param = param;
         this.usage1 = usage1;
         this.usage2 = usage2;
         this.example = example;
         this.logable = logable;
      }
      
      ComType(String command, String altCommand, String param, String example, String usage1, String usage2)
      {
         com = command;
         altCom = altCommand;
         this.param = param;
         this.usage1 = usage1;
         this.usage2 = usage2;
         this.example = example;
         this.logable = true;
      }
      
      public String toString() { return com; }
      
      /**
       * Three lines: for k, 'Usage: k #', then the two help lines, each ending in a newline.
       */
      public String usage() {
         return "Usage: " + com + " " + param + "\n" + usage1 + "\n" + usage2 + "\n";
      }
      
      /**
       * usage() without the second help line.
       */
      public String shortUsage() {
         return "Usage: " + com + " " + param + "\n" + usage1 + "\n";
      }
      
      /**
       * Command word, the three usage lines, then the example.
       */
      public String man() {
         return com + ":\n" + usage() + "Example: " + example;
      }
      
      public static String getHelpFor(String comm)
      {
         ComType[] coms = ComType.values();
         String helpFor = "";
         // The first match in declaration order wins, and the loop stops there. Matching uses
         // String.equals, so it is case-sensitive.
         for (ComType com : coms) {if (com.com.equals(comm) || com.altCom.equals(comm)) {helpFor += com.man(); break;}}
         if (helpFor.equals("")) helpFor = comm + ": Invalid command. Use 'help' for a command list.";
         return helpFor;
      }
      
      /**
       * Finds the first constant whose word or alternate equals comm; the loop has an empty body
       * and only moves i. An unknown word gives false.
       */
      public static boolean isLogable(String comm) 
      {
         ComType[] coms = ComType.values();
         int i = 0;
         for (i=0; i < coms.length && !(coms[i].com.equals(comm) || coms[i].altCom.equals(comm)); i++); 
         if (i < coms.length) { return coms[i].logable; }
         return false;
      }
      
      /**
       * Packs command words into lines of at most maxLineLen characters, each word followed by
       * three spaces; when a word would overflow, the line so far is flushed and the word is
       * retried on a fresh line. The final line is always appended.
       */
      public static String getCommandList(int maxLineLen) 
      { 
         String wholeList = "";
         String singleLine = "";
         String trialLine = "";
         ComType[] coms = ComType.values();
         for (int i = 0; i < coms.length; i++) {
            trialLine += coms[i].com + "   ";
            if (trialLine.length() <= maxLineLen) {singleLine = trialLine;}
            else {
               wholeList += singleLine + "\n";
               i--; // we decrement "i" to reprocess this beyond-the-line com
               trialLine = "";
            }
         }
         wholeList += singleLine + "\n"; // the last, partly filled line
         return wholeList;
      }
         
   };

	/**
	 * Enter in the input box runs its text as a script on a new thread, so ';'-separated commands
	 * and sleeps work here, then empties the box.
	 */
	public void actionPerformed(ActionEvent e) {
		if (!basicMode && e.getSource() == input) {
			new Thread(new SpringScript(input.getText())).start();
			input.setText("");
		}
	}

	/**
	 * Runs ';'-separated commands one after another on the caller's thread. It has no 'sleep'
	 * handling, so a 'sleep' segment reaches commandLine, which answers with help.
	 */
	public void scriptParser (String commands) {
		StringTokenizer comm = new StringTokenizer(commands, ";");
		while (comm.hasMoreTokens()) {
			String cmd = comm.nextToken();
			prt(cmd);
			commandLine(cmd);
		}
	}

	/**
	 * Command table that commandLine and hlp consult: isLogable decides what enters logScript, and
	 * getHelpFor and getCommandList produce help text. It includes nnlr, which ComType lacks.
	 */
	public enum STCommand {
		COM_K("k", "", "#", "k 2700", "Set the stiffness of the selected connections.", "Applies to all if none selected."),
		COM_M("m", "", "#", "m 10", "Set the mass of the selected elements.", "Applies to all if none selected."),
		COM_FA("fa", "", "#", "fa 15000", "Sets the forcing amplitude of a shaker.", "Shakers are deprecated."),
		COM_MS("ms", "", "#", "ms 10", "Sets the maximum distance (px) an element can travel per frame.", ""),
		COM_RM("rm", "", "# #", "rm 3500 6", "Creates a 'random mesh' with # elements and # connections between each.", "Use the range command to set the element max and min spacing."),
		COM_OM("om", "","#1 #2", "om 50 10", "Creates an #1x#1 ordered grid mesh with #2 connections per element.", "Mesh is only square if applet is square."),
		COM_OM2("om2","", "#1 #2", "om2 50 10", "Creates an #1x#1 ordered staggered grid mesh with #2 connections.",""),
		COM_OMV("omv","" , "# #", "omv 50 50", "Creates mesh of # vertical strings, each with # divisions.",	"Strings are attached at top and bottom."),
		COM_OMV2("omv2", "","# #", "omv2 50 50", "Creates mesh of # separate vertical strings, each with # divisions.",""),
		COM_OMVS("omvs", "","# #", "omvs 50 50", "Creates mesh of # vertical strings, each with # divisions.", "Each has invisible lateral connections to neighboring strings."),
		COM_OMH("omh", "","# #", "omh 50 50", "Creates mesh of # horizontal strings, each with # divisions.", "Strings are attached at left and right ends."),
		COM_OMHS("omhs", "","# #", "omhs 50 50", "Creates a mesh of # horizontal strings, each with # divisions.", "Each has invisible lateral connections to neighboring strings."),
		COM_RCM("rcm", "","# # #", "rcm 10 0 5", "Randomly restrain # elements in both X and Y, # in X and # in Y.", "All three fields must be entered."),
		COM_FIX("fix", "","","fix", "Fix the selected elements in X and Y.",""),
		COM_FIXX("fixx", "","","fixx", "Fix the selected elements in X only.",""),
		COM_FIXY("fixy", "","","fixy", "Fix the selected elements in Y only.",""),
		COM_FIXZ("fixz", "","","fixz", "Fix the selected elements in Z only.", "3D not yet supported."),
		COM_RANGE("range", "", "# #", "range 15 25", "Sets the range of spacing the 'rm' random mesher command.", "# min distance between elements, # max distance between elements."),
		COM_SHAKE("shake", "","# #", "shake 150000 0.001", "Vibrate the selected element with # force at # rad/s frequency.", "Also see 'fa'."),
		COM_CLEAR("clear", "reset", "", "clear", "Clears all mesh data and stops SpringThing from 'following' the mesh.", "Also resets all settings. Also see 'free'."),
		COM_FREE("free", "", "", "free", "Removes the restraints applied to the selected [or all] elements.", "Also see 'rcm', 'fix', 'relax'."),
		COM_TS("ts", "", "#", "ts 0.005", "Sets the simulation time step, in seconds.", "Note that 'ms' can also be used to control the timestep automatically."),
		COM_SC("sc", "scale", "#", "scale 0.5", "Scales the system by a factor of #.", "Similar to a zoom operation."),
		COM_P("p", "pause", "[t | f]", "pause t", "Pauses the simulation. Takes t or f (boolean), or toggles without paramaters.", ""),
		COM_T("t", "trace", "[t | f]", "trace t", "Traces the path of selected entities.", "The screen is not cleared between frames."),
		COM_EN("en", "elnum", "[t | f]", "elnum t", "Show numbers on each element.", "Elements must be shown with 'e' first."),
		COM_GRID("grid","","[# | t/f]", "grid 25", "Show a gridded background. If number specified, sets grid spacing.", "If boolean specified, turns on/off. If nothing, toggles on/off."),
		COM_GRIDC("gridc", "gridcol", "[R G B]", "gridc 40 20 10", "Set the grid color to the RGB values.", "See also 'grid'."),
		COM_F("f", "force", "[t | f]", "force t", "Turns force vectors on or off.", "Can specify boolean (t or f), else toggles."),
		COM_V("v", "velocity", "[t | f]", "velocity t", "Turns velocity vectors on or off.", "Can specify boolean (t or f), else toggles."),
		COM_C("c", "", "[t | f]", "c t", "Turns connection drawing on or off.", "Can specify boolean (t or f), else toggles.  Also see 'e', 'cc', 'ctc'."),
		COM_STAT("stat", "status", "[t | f]", "status f", "Turns status text on/off.", "Specify boolean (t or f), else toggles."),
		COM_RELAX("relax", "","","relax", "Takes all force and velocity out of the mesh, essentially removing all energy.",	""),
		COM_G("g", "","#", "g 9.807", "Applies gravity to the elements.", "Gravity is always in the - vertical direction."),
		COM_CN("cn", "","#", "cn 10", "Connect all elements [or selected set] with # connections each.", "Deletes existing connections."),
		COM_D("d", "damp", "#", "d 10", "Applies damping force to all elements.", "Larger values slow the motions more. Negative values force the mesh."),
		COM_CTC("ctc", "contact","", "contact", "Sets the selected connections to be compression-only (like contact elements).",""),
		COM_NCTC("nctc", "nocontact","","nocontact", "Removes all contact elements, reverting them to normal connections.", "Operates on selected set if selection exists."),
		COM_E("e", "", "[t | f]", "e t", "Toggles the draing of elements on/off.",  "Supply t or f (boolean) or it toggles on/off."), 
		COM_FIT("fit", "","","fit", "Fits the mesh to the screen.", "Also see 'follow', fz', 'ft', ff' and 'mt'."),  
		COM_FOLLOW("follow","","[t | f]", "follow t", "Turn follow mode on. Each frame is scaled to fit in the screen.", "Also see 'fit', 'ft', ff', 'mt'."),
		COM_FF("ff", "followfit", "[t | f]", "followfit t", "Turn close follow mode on. Each frame is scaled to fit the smallest dimension.", "Similar to 'follow' but more zoomed in."), 
		COM_FCG("fcg", "followcg", "[t | f]", "followcg true", "Toggles the follwing of the system centred on the CG.", "Also see 'ff,'follow','fc'."), 
		COM_FZ("fz", "followzoom","#", "followzoom 1.5", "Sets the zoom factor # for when the mesh is being followed.", "Applies when 'follow', 'ft', or 'ff' are applied."), 
		COM_FT("ft", "fitto","# # # #", "fitto 100 50 300 550", "Fit the model into a region of the screen.", "# # # # defines minx, miny, maxx, maxy of the region."), 
		COM_MT("mt", "morphto","# # # # #", "morphto 100 50 300 550 20, 150", "Morph the region which the model is constrained in from the current bounds to new bounds (# # # #) over # milliseconds in # steps.", "morphto minx miny maxx maxy duration steps"), 
		// image processing commands
		COM_BL("bl", "blur", "[t | f]", "blur t", "Turns on/off blur filter.", "If t or f not specified, toggles blur on/off."), 
		COM_HC("hc", "highcontrast", "[t | f]", "hc t", "Turns on/off contrast filter.", "If t or f not specified, toggles contrast on/off."), 
		COM_GLOW("glow","", "[t | f]", "glow t", "Turns on/off glow filter.", "If t or f not specified, toggles glow on/off."), 
		COM_BLEND("blend","", "[t | f]", "blend t", "Turns on/off translucent blending filter.", "If t or f not specified, toggles blend on/off."), 
		COM_BGIMG("bgimg", "", "[URL]", "bgimg http://images.example/mygif.gif", "Places a background image, fitting largest dimension.", "All major graphics formats supported. See 'fgimg', 'mf', 'mf2', 'mo', 'mo2', 'opa'."), 
		COM_FGIMG("fgimg","","[URL]", "fgimg http://images.example/mygif.gif", "Places a foreground (mask) image, fitting largest dimension.", "Best used with trasnparent GIF iamges. See 'bgimg', 'mf', 'mf2', 'mo', 'mo2', 'opa'."), 
		COM_MF("mf","maskfit","[URL]", "maskfit http://images.example/mygif.gif", "Places a foreground (mask) image, fitting smallest dimension.", "Best used with trasnparent GIF iamges. See 'bgimg', 'fgimg', 'mf2', 'mo', 'mo2', 'opa'."), 
		COM_MF2("mf2","maskfit2","[URL]", "maskfit2 http://images.example/mygif.gif", "Places a second-layer foreground (mask) image, fitting smallest dimension.", "Best used with trasnparent GIF iamges. See 'bgimg', 'fgimg', 'mf2', 'mo', 'mo2', 'opa'."), 
		COM_MO("mo","maskopacity","#", "mo 0.5", "Sets the opacity of the mask image applied with 'mf'", "# is between 0.0 (clear) and 1.0 (opaque)."), 
		/**
		 * Its alternate name "maskopacity2" is the one the command parser accepts for the second
		 * mask.
		 */
		COM_MO2("mo2","maskopacity2","#", "mo 0.5", "Sets the opacity of the second-layer mask image applied with 'mf2'", "# is between 0.0 (clear) and 1.0 (opaque). Also see 'opa'."), 
		COM_OPA("opa","opanim","alpha1 alpha2 duration steps [1 | 2]", "opa 1.0 0.0 20000 100 2", 
				"Animates the opacity of the mask images (see mf, mf2).", "opa alpha1 alpha2 duration steps maskLayer - duration is in milliseconds.", false), 
		COM_IMGMAP("imgmap", "","[URL]", "imgmap http://images.example/mygif.gif", "Maps the colors of the image onto the mesh.", "Image is fit to largest dimension. Also see imgmap2."), 
		COM_IMGMAP2("imgmap2", "","[URL]", "imgmap http://images.example/mygif.gif", "Maps the colors of the image onto the mesh.", "Image is fit to smallest dimension. Also see imgmap."), 
		COM_CC("cc", "conol","R G B", "cc 0 255 0", "Sets the color of all connections to an R G B value.", "If no RGB supplied, resets to default red/blue scheme. Also see 'sc'."),
		COM_BGC("bgc", "","R G B", "BGC 0 0 255", "Sets the background color to an R G B color.", "See also 'cc', 'bgimg'."), 
		COM_BGF("bgf", "bgfade","R G B duration steps","bgfade 0 0 255 15000 150", "Animates the background color to change to R G B over duration in steps.", "Duration is in milliseconds.", false), 
		COM_SCOL("scol", "scalecol","[t | f]","scalecol true", "Toggles scaled color mode, where the connections brighten with tension.", "Also see 'cc', 'imgmap', 'imgmap2'."), 
		COM_PS("ps","prescale","#","ps 3", "Applies a 'prescale' to the connections, effectively shortening or lengthening them.", "Can be used to destabilise the mesh. See also 'ff', 'p', 'relax'."), 
		COM_GC("gc","","[t | f]", "gc true", "Shows or hides the graphic console, which shows a list of recent commands.", "Also see 'stat'."), 
		COM_TEST3D("test3D","","[xy | yz | zx]", "test3D xy", "Dev code for 3D mapping of images to the mesh.", "Not yet functional. Also see 'dt'."),
		COM_AA("aa", "alias", "[t | f]", "aa true", "Toggles anti-aliasing.  Also see 'blur', 'glow', 'hc'.", ""),
		COM_DSL("dsl", "deselect","","dsl", "Deselect all connections and elements.", "Also see 'sla', 'select'."),
		COM_SL("sl", "select","minx miny maxx maxy", "select 0 0 350 500", "Select all elements and connections within the region.", "Also see 'dsl','sla'."),
		COM_CONNECT("connect", "","el1 el2", "connect 20 63", "Connects two elements. Usually done with the mouse shift+click action.", ""), 
		COM_SLE("sle", "selectel","x y", "sle 423 270", "Selects the element closest to [x, y].", "Also see 'sla', 'sl', 'dsl', 'slc'."), 
		COM_SLA("sla", "selectall","", "selectall", "Selects all elements and connections.", "Also see 'sle', 'dsl', 'sl'."),
		COM_LOG("log", "", "", "log", "Writes the log of commands entered since the start of the program.", "The log is written to the Java Console (right-click in your systray).", false),
		COM_SS("ss", "showscript", "", "ss", "Presents recorded script in a texbox for copy/paste.", "Also see 'log' and 'clear'.", false),
		COM_CLEAN("clean", "","[tol]", "clean 0.001", "Removes elements and connections which have zero (or near zero) stiffness.", "Parameter tol specifies the cutoff, as a proportion of the largest stiffness found."),
		COM_COUNT("count", "","", "count", "Displays the count of elements and connections in the console.", "Console must be displayed.  See 'gc' for the console toggle."), 
		COM_NNI("nni", "nninput","[inp1] [inp2] ...", "nni 10.1 1.5 2.3", "Sets selected elements to be neural network inputs with values [inp#].", "Default value is 1.0. If less values than inputs, last value continued."), 
		COM_NNO("nno", "nnoutput","[targ1] [targ2] ...","nno 10", "Sets selected elements to be neural network outputs with target values [targ#].", "Default value is 1.0. If less values than outputs, last value continued."), 
		COM_NN("nn", "neuralnet", "", "nn", "Sets Neural Network mode.", "See 'nnom', nni', 'nno', 'nnt'."), 
		COM_NNT("nnt", "neuraltrain", "[iters]", "nnt 1000", "Trains the neural net to match current inputs and outputs.", "Must first start the net with 'nn'.  See also 'nni', 'nno'."), 
		COM_NNSW("nnsw", "neuralscale", "scaleFactor", "nnsw 1.25", "Scales the selected neural weights by a scaleFactor.", "If none selected, applies to all connections.  See 'nn', 'nnt'."), 
		COM_NNF("nnf","neuralforce","[t/f]", "nnf", "Mode to scale the connection weights by the forces.", "See also 'nnsw', 'nn', 'nnc'."), 
		COM_NNC("nnc","neuralcol","[t/f]", "nc true", "Draws connections colored by NN weight.", "See 'cc', 'scol', 'nn'."), 
		COM_NND("nnd","neuraldir","[x y z]", "nnd 1 0 0", "Assigns directionality of the neural network based on the unit vector of [x y z].", "If omitted, unit vector set to [1 0 0].  See 'nn', 'nnt'."), 
		COM_NNRD("nnrd", "nnrevdir","", "nnrd", "Reverses the directionality of selected neural connectiona.", "See also 'nnd'."),
		COM_NNSD("nnsd", "neuralshowdir","[t | f]","nnsd t", "Toggles the display of the neural net connection directionality.", "See also 'nn'."), 
		COM_NNDC("nndc", "neuraldirclear","","nndc", "Clears the directionality of the neural net.", "Sets cons back to bi-directional.  See 'nnd', 'nnsd', 'nn'."), 
		COM_NNFI("nnfi", "neuralforcein","[A]","nnfi 10", "Forces the neural input nodes with A*sin(t).", "Must be in 'nn' mode.  See also 'nnf', 'nnd', 'nnsd'."), 
		COM_NNOM("nnom","","I [H1 H2 ... Hn] O", "nnom 100 120 50 10", "Classical feed-fwd neural net mesh with I input nodes,", "arbitrary dimension hidden layers and O output nodes.  See 'nn', 'nnt'."), 
		COM_NNBP("nnbp","nnbackprop","","nnpb", "Take a single neural back-prapagation step.", "Step 2 / 3 of back-proagation cycle.  See also 'nnadj', 'nn', 'nni', 'nno'."), 
		COM_NNBPF("nnbpf","nnbackpropfull","","nnbpf", "Backpropagate error until no longer changing.", "Neural weights are unchanged during this process."), 
		COM_NNFP("nnfp","nnfwdprop","","nnfp", "Take a single neural forward-prapagation step.", "Step 1 / 3 of back-proagation cycle.  See also 'nnbp', 'nnadj', 'nn', 'nni', 'nno'."), 
		COM_NNFPF("nnfpf","nnfwdpropfull","","nnfpf", "Forward propagate signal until outputs no longer changing.", "Neural weights are unchanged during this process."), 
		COM_NNADJ("nnadj","nnadjust","","nnadj", "Adjust neural weights based on the current error estimate.", "Step 3 / 3 of back-propagation cycle.  See also 'nnfp', nnbp', 'nn', 'nni', 'nno'."), 
		COM_NNP("nnp","nnprint","","nnprint", "Print out the neural weights, error input and output", "to the Java console."), 
		COM_NNW("nnw","neuralweight","#", "nnw 1.5", "Sets the weight of all connections to #.", "See also 'nnrw', 'nnom', 'nnt'."), 
		COM_NNRW("nnrw","neuralrandomweight","[#]", "nnrw", "Sets the weight of all connections between 0.0 and # (default is 1.0).", "See also 'nnsw', nnw', 'nnom', 'nnt'."), 
		COM_SLC("slc", "selectcon","x y", "slc 102 251", "Selects connection near point x y on the screen.", "See also 'sle'."),
		COM_NNIR("nnir","neuralinrand","", "nnir", "Sets all inputs to random(1.0).", "See also 'nnor', 'nni', 'nno'."), 
		COM_NNOR("nnor","neuraloutrand","", "nnor", "Sets all outputs to random(1.0).", "See also 'nnir', 'nni', 'nno'."), 
		COM_NNAS("nnas","neuralautoscale","[t | f]", "nnas t", "Sets neural learning parameter autoscaling mode.", "Attempts to avoid divergence and speed up convergence."), 
		COM_DS("ds", "delsel","", "ds", "Deletes all selected entities.", "When an element is deleted, all of it's connections are also deleted, regardless of selected status."), 
		COM_NNBF("nnbf", "neuralbasisfunction","[NN_THRESH | NN_LINEAR | NN_ATAN | NN_TANH | NN_LOG | NN_SIGMOID | NN_SYMSIG]", "nnbf NN_ATAN", "Sets neural basis function for selected elements. Case sensitive.", "If none selected, all elements' basis functions are set."), 
		COM_NNIO("nnio", "neuralinputoutput","input output", "nnio 1.0,2.6,0.5,0.01,0.0 1.3,0.1,0.5", "Defines a neural training set consisting of inputs and outputs.", "Values must be comma delimited with no spaces."),
		COM_NNLR("nnlr", "neurallearnrate","#", "nnlr 0.2", "Defines the neural training parameter.", "Values < 1 retard learning, > 1 speeds / destabilizes learning."), 
		COM_HELP("help", "?","[command]", "help imgmap2", "Shows help for the specified comment, or a list of commands if none supplied.", "Help is written to the console - see 'gc'."),
		COM_VER("ver", "","", "ver", "Displays the SpringThing version in the console.", "Console must be enabled with 'gc true' if not already visible.");

		private String com, altCom, param, example, usage1, usage2;
		private boolean logable;

		private STCommand (String command, String altCommand, String param, String ex, String usage1, String usage2, boolean logable) { 
			com = command; altCom = altCommand; this.param = param; this.usage1 = usage1; this.usage2 = usage2; example = ex; 
			this.logable = logable;
		}
		private STCommand (String command, String altCommand, String param, String ex, String usage1, String usage2) { 
			com = command; altCom = altCommand; this.param = param; this.usage1 = usage1; this.usage2 = usage2; example = ex; 
			this.logable = true;
		}
		public String toString() {	return com; }
		public String usage() { return "Usage: " + com + " " + param + "\n" + usage1 + "\n" + usage2 + "\n"; } 
		public String shortUsage() { return "Usage: " + com + " " + param + "\n" + usage1 + "\n"; } 
		public String man() { return (com + ":\n" + usage() + "Example: " + example); }
		/**
		 * Help for the first entry whose word or alternate equals comm. Matching is
		 * case-sensitive, so 'K' gets the invalid-command line.
		 */
		public static String getHelpFor (String comm) {
			STCommand[] coms = STCommand.values();
			String helpFor = "";
			for (int i = 0; i < coms.length; i++) 
				if (coms[i].com.equals(comm) || coms[i].altCom.equals(comm)) { helpFor += coms[i].man(); break; }
			if (helpFor.equals("")) helpFor += comm + ": Invalid command. Use 'help' for a command list.";
			return helpFor;
		}
		/**
		 * Words not in the table give false, so aliases missing from it, such as 'man' or
		 * 'console', are never logged.
		 */
		public static boolean isLogable (String comm) {
			STCommand[] coms = STCommand.values();
			int i = 0;
			for (i = 0; i < coms.length; i++)
				if (coms[i].com.equals(comm) || coms[i].altCom.equals(comm)) break;
			if (i < coms.length) return coms[i].logable;
			return false;
		}
		/**
		 * Example with 35: 'k   m   fa   ms   rm   om   om2   ' is 34 characters and adding 'omv
		 * ' would make 40, so 'omv' starts the second line.
		 */
		public static String getCommandList (int maxLineLen) {
			String wholeList = "", singleLine = "", trialLine = "";
			STCommand[] coms = STCommand.values();
			for (int i = 0; i < coms.length; i++) {
				trialLine += coms[i].com + "   ";
				if (trialLine.length() <= maxLineLen) singleLine = trialLine;
				// line is full: flush it and retry the current command on a new line
				else { wholeList += singleLine + "\n"; i--; trialLine = "";	}
			}
			// the last, partly filled line
			if (!trialLine.equals("")) wholeList += singleLine + "\n";

			return wholeList;
		}
	}

    /**
     * Parses the supplied command line and executes it. Output is sent to the graphics console 'gc'.
     * @param fullCommand Full command string.
     */
    public void commandLine(String fullCommand){
        //hide the old embed text area
        if(showScriptTextbox != null) {
            // The embed box from 'ss' is taken down by the next command of any kind, including
            // those run by scripts and mouse clicks.
            this.remove(showScriptTextbox); validate();
            showEmbedCode=false;
        }
        if(fullCommand==null) return; //nothing typed
        lastCommand=fullCommand;
        StringTokenizer comParams=new StringTokenizer(fullCommand); //separate out the parameters
        if(!comParams.hasMoreTokens()) return;
        String command=comParams.nextToken(); //command keyword (k, m, rm, etc)
        // Logging happens before the command runs, so a logable command that later fails to parse
        // is still recorded.
        if(STCommand.isLogable(command)) logScript.addCommand(fullCommand);

        if(!basicMode) gc.push("> "+fullCommand, 10000); //show the typed command; 10 sec life

        //simulation parameter controls
        if(command.equals("k")){ //change connection stiffness K
            try{
                double d=Double.parseDouble(comParams.nextToken());
                K=d;
                // Applies to the selected connections when there are any, else to all of NET; K is
                // stored either way, so connections built later use it.
                if(selectedNET.CON.size() >0){
                    selectedNET.setAllK(K);msg("Selected elements set to K = "+K+" N/m");
                }else {
                    NET.setAllK(K);
                    msg("All elements set to K = "+K+" N/m");
                }
            } catch(NumberFormatException er) {
                hlp(command); //bad char
            }catch(NoSuchElementException er){
                hlp(command); //not enough params
            }
        }else if(command.equals("m")){ //change element's mass
            try{
                double d=Double.parseDouble(comParams.nextToken());
                elMass=d;
                if(selectedNET.EL.size() >0) {
                    selectedNET.setMass(elMass); msg("Selected elements set to M = "+elMass+" kg");
                } else {
                    NET.setMass(elMass); msg("All elements set to M = "+elMass+" kg");
                }
            }catch(NumberFormatException er) {
                hlp(command); //bad char
            }catch(NoSuchElementException er){
                hlp(command); //not enough params
            }
        }else if(command.equals("fa")){ //change forced amplitude (for element value)
            try{
                double d=Double.parseDouble(comParams.nextToken());
                brown= d;
                msg("forced ampl = "+brown+" m");
            }catch(NumberFormatException er) {
                hlp(command); //bad char
            }catch(NoSuchElementException er){
                hlp(command); //not enough params
            }
        }else if(command.equals("ms")){ //change the max distance an element can move in a frame
            if(comParams.hasMoreTokens()) {
                try {
                    double d=Double.parseDouble(comParams.nextToken());
                    NET.distStepMax=d;
                    msg("Max dist. an element can go in a frame is now "+d+" px");
                }catch(NumberFormatException er) {
                    hlp(command); //bad char
                }
            } else
                hlp(command);
        }else if(command.equals("rm")){ //regen the mesh (number of new elements, number of new connections)
            try{
                // initNumEls is assigned before conPerEl is parsed, so 'rm 20 x' leaves initNumEls
                // at 20 without building a mesh.
                initNumEls=Integer.parseInt(comParams.nextToken()); conPerEl=Integer.parseInt(comParams.nextToken());
                msg("Remeshing, "+initNumEls+" new els, "+conPerEl+" cons per el.");
                // Existing shakers are dropped once the new mesh has been added.
                mesh(initNumEls,MIND,MAXD); numShakers=0;
            }catch(NumberFormatException er){
                hlp(command); //bad char
            }catch(NoSuchElementException er){
                hlp(command); //not enough params
            }
        }else if(command.equals("om")){ //regen orthogonal mesh (number els/side, number of new connections)
            try{
                initNumEls=Integer.parseInt(comParams.nextToken()); conPerEl=Integer.parseInt(comParams.nextToken());
                msg("Remeshing, "+initNumEls+" els per side, "+conPerEl+" cons per el.");
                oMesh(initNumEls,conPerEl); numShakers=0; //create orthogonal mesh
            }catch(NumberFormatException er){
                hlp(command); //bad char
            }catch(NoSuchElementException er){
                hlp(command); //not enough params
            }
        }else if(command.equals("om2")){ //regen alternat. orthogonal mesh (number els/side, number of new connections)
            try{
                initNumEls=Integer.parseInt(comParams.nextToken()); conPerEl=Integer.parseInt(comParams.nextToken());
                msg("Remeshing, "+initNumEls+" els per side, "+conPerEl+" cons per el.");
                oMesh2(initNumEls,conPerEl); numShakers=0; //create orthogonal mesh
            }catch(NumberFormatException er){
                hlp(command); //bad char
            }catch(NoSuchElementException er){
                hlp(command); //not enough params
            }
        }else if(command.equals("omv")){ //regen vertical line orthogonal mesh (number of lines, number els in line)
            int numLines=80; int elsPerLine=numLines;
            try{
                numLines=Integer.parseInt(comParams.nextToken());
                elsPerLine=Integer.parseInt(comParams.nextToken());
                msg("Vertical line mesh, "+numLines+" lines, "+elsPerLine+" elements each.");
                oMeshV(numLines,elsPerLine,false);
            } catch(NumberFormatException er) {
                hlp(command); //bad char
            } catch(NoSuchElementException er) {
                hlp(command); //not enough params
            }
        }else if(command.equals("omv2")){ //regen vertical line orthogonal mesh (number of lines, number els in line)
            int numLines=80; int elsPerLine=numLines;
            try{
                numLines=Integer.parseInt(comParams.nextToken());
                elsPerLine=Integer.parseInt(comParams.nextToken());
                msg("Vertical line mesh, "+numLines+" lines, "+elsPerLine+" elements each.");
                oMeshV2(numLines,elsPerLine);
            } catch(NumberFormatException er) {
                hlp(command); //bad char
            } catch(NoSuchElementException er) {
                hlp(command); //not enough params
            }
        }else if(command.equals("omvs")){ //regen vertical line orthogonal mesh STABILIZED (number of lines, number els in line)
            int numLines=80; int elsPerLine=numLines;
            try{
                numLines=Integer.parseInt(comParams.nextToken());
                elsPerLine=Integer.parseInt(comParams.nextToken());
                msg("Vertical line mesh, "+numLines+" lines, "+elsPerLine+" elements each, stabilized.");
                oMeshV(numLines,elsPerLine,true);
            } catch(NumberFormatException er) {
                hlp(command); //bad char
            } catch(NoSuchElementException er) {
                hlp(command); //not enough params
            }
        }else if(command.equals("omh")){ //regen horz. line orthogonal mesh (number of lines, number els in line)
            int numLines=80; int elsPerLine=numLines;
            try{
                numLines=Integer.parseInt(comParams.nextToken());
                elsPerLine=Integer.parseInt(comParams.nextToken());
                msg("Horz. line mesh, "+numLines+" lines, "+elsPerLine+" elements each.");
                oMeshH(numLines,elsPerLine,false);
            } catch(NumberFormatException er) {
                hlp(command); //bad char
            } catch(NoSuchElementException er) {
                hlp(command); //not enough params
            }
        }else if(command.equals("omhs")){ //regen horz. line orthogonal mesh STABILIZED (number of lines, number els in line)
            int numLines=80; int elsPerLine=numLines;
            try{
                numLines=Integer.parseInt(comParams.nextToken());
                elsPerLine=Integer.parseInt(comParams.nextToken());
                msg("Horz. line mesh, "+numLines+" lines, "+elsPerLine+" elements each, stabilized.");
                oMeshH(numLines,elsPerLine,true);
            } catch(NumberFormatException er) {
                hlp(command); //bad char
            } catch(NoSuchElementException er) {
                hlp(command); //not enough params
            }
        }else if(command.equals("rcm")){ //randomly constrain degrees of freedom (fix both, fix x, fix y)
            try{
                int both=Integer.parseInt(comParams.nextToken());
                int x   =Integer.parseInt(comParams.nextToken());
                int y   =Integer.parseInt(comParams.nextToken());
                // Reports removed degrees of freedom, a fully fixed element counting twice: 'rcm 4
                // 1 1' reports 10.
                msg(2*both+x+y+" DOF removed.");
                randConstrain(both,x,y);
            } catch(NumberFormatException er) {
                hlp(command); //bad char
            } catch(NoSuchElementException er) {
                hlp(command); //not enough params
            }
        }else if(command.equals("fix")){ //fix selected element
            // The selection wins; with none, the element last picked is fixed alone; with neither,
            // help is shown. fixx, fixy and fixz follow the same order.
            if(selectedNET.EL.size() >0){
                selectedNET.fixAll();
                msg("Fixed "+selectedNET.EL.size()+" selected elements.");
            } else if(activeEl!=null) {
                activeEl.fixAll(); //fix the currently selected element
            } else
                hlp(command); //no element to fix
        }else if(command.equals("fixx")){ //fix selected element
            if(selectedNET.EL.size() >0){
                selectedNET.fixAllX();
                msg("Fixed "+selectedNET.EL.size()+" selected elements in X.");
            } else if(activeEl!=null) {
                activeEl.fixX(); //fix the currently selected element
            } else
                hlp(command); //no element to fix
        }else if(command.equals("fixy")){ //fix selected element
            if(selectedNET.EL.size() >0){
                selectedNET.fixAllY();
                msg("Fixed "+selectedNET.EL.size()+" selected elements in Y.");
            } else if(activeEl!=null) {
                activeEl.fixY(); //fix the currently selected element
            } else
                hlp(command); //no element to fix
        }else if(command.equals("fixz")){ //fix selected element
            if(selectedNET.EL.size() >0){
                selectedNET.fixAllZ();
                msg("Fixed "+selectedNET.EL.size()+" selected elements in Z.");
            } else if(activeEl!=null) {
                activeEl.fixZ(); //fix the currently selected element
            } else
                hlp(command); //no element to fix
        }else if(command.equals("range")){ //set the max size and the min-size elements for remeshing
            try{
                double min=Double.parseDouble(comParams.nextToken());
                double max=Double.parseDouble(comParams.nextToken());
                // 'range 10 12' sets clickTol to 7.33, a third of the sum; MIND and MAXD only
                // affect the next 'rm'.
                clickTol=((min+max)/3.0);
                msg("Range: "+min+" to "+max+"pixels. Use 'rm' to remesh.");
                msg("Click tolerance changed to "+clickTol+".");
                MIND=min; MAXD=max;
            } catch(NumberFormatException er) {
                hlp(command); //bad char
            } catch(NoSuchElementException er) {
                hlp(command); //not enough params
            }
        }else if(command.equals("shake")){ //shake the selected element
            showForce=true; //make sure shaking is being shown
            if(activeEl==null){ //no element selected
                msg("Select an element to shake first, then use shake #A #w command.");
                msg("Use LMB click to select elements.");
                return;
            }
            try{
                // One number means amplitude only, with w of 1 rad/s; no number throws
                // NoSuchElementException and shows help.
                if(comParams.countTokens()==1){ //no freq given, use 1 rad/sec
                    double A=Double.parseDouble(comParams.nextToken());
                    addShaker(activeEl,A,1);
                    msg("Added shaker to EL["+activeEl.myIndex+"]: A: "+A+" [N], w: "+1+" [rad/s]");
                    msg("To set [rad/s] use >shake #A #w");
                    return;
                }
                double A=Double.parseDouble(comParams.nextToken());
                double w=Double.parseDouble(comParams.nextToken());
                addShaker(activeEl,A,w);
                msg("Added shaker to EL["+activeEl.myIndex+"]: A: "+A+" [N], w: "+w+" [rad/s]");
                return;
            } catch(NumberFormatException er) {
                hlp(command); //bad char
            } catch(NoSuchElementException er) {
                hlp(command); //not enough params
            }
        }else if(command.equals("clear") || command.equals("reset")) { //clear all
            // clear() empties the old networks, then reset() swaps in new ones and default
            // settings; the log restarts empty.
            clear();
            reset();
            logScript=new SpringScript("","logScript");
            msg("Mesh Cleared and reset.");
        }else if(command.equals("free")) { //free selected elements from fixed constraints
            if(selectedNET.EL.size() >0){
                selectedNET.freeAll();
                msg("Selected elements freed from contraints.");
            }else{
                NET.freeAll();
                msg("All elements freed from constraints.");
            }
        }else if(command.equals("ts")){ //sets the time step
            try{
                double delta=Double.parseDouble(comParams.nextToken());
                NET.delT=(delta/1000); //given in ms, stored in s
                msg("Time step set to "+delta+"ms");
            } catch(NumberFormatException er) {
                hlp(command); //bad char
            } catch(NoSuchElementException er) {
                hlp(command); //not enough params
            }
        }else if(command.equals("sc") || command.equals("scale")){ //sets the scale of the entire system
            try{
                double delta=Double.parseDouble(comParams.nextToken());
                scaleAll(delta);
                msg("Mesh scaled by "+delta+".");
            } catch(NumberFormatException er) {
                hlp(command); //bad char
            } catch(NoSuchElementException er) {
                hlp(command); //not enough params
            }
        }else if(command.equals("p") || command.equals("pause")){ //pause the dynamics
            if(comParams.hasMoreTokens()) {
                String flag=comParams.nextToken();
                // Only 'true' and 't' switch on; any other word, such as 'yes', switches off.
                // Every flag command below follows the same rule.
                pause=flag.equals("true") || flag.equals("t");
            } else
                pause=!pause;
            msg("Pause: "+pause);

        }else if(command.equals("t") || command.equals("trace")) { //trace the paths (don't erase each frame)
            if(comParams.hasMoreTokens()) {
                String flag=comParams.nextToken();
                noErase=flag.equals("true") || flag.equals("t");
            } else
                noErase=!noErase;
            msg("No erase: "+noErase);
        }else if(command.equals("en") || command.equals("elnum")) { //show element numbers
            if(comParams.hasMoreTokens()) {
                String flag=comParams.nextToken();
                showElementNums=flag.equals("true") || flag.equals("t");
            } else
                showElementNums=!showElementNums;
            msg("Tracking numbers: "+showElementNums);
        }else if(command.equals("status") || command.equals("stat")) { //show status
            if(comParams.hasMoreTokens()) {
                String flag=comParams.nextToken();
                stats=flag.equals("true") || flag.equals("t");
            } else
                stats=!stats;
            msg("Show status: "+stats);
        }else if(command.equals("d") || command.equals("damp")) { //add damping
            if(comParams.hasMoreTokens()){
                try{
                    double C=Double.parseDouble(comParams.nextToken()); //get the damping constant
                    if(selectedNET.EL.size() >0){
                        selectedNET.setDamping(C);
                        msg("Added "+C+" [Ns/m] damping to "+selectedNET.EL.size()+" selected elements.");
                    }else{
                        NET.setDamping(C);
                        msg("Added "+C+" [Ns/m] damping to all elements.");
                    }
                }catch(NumberFormatException e1){
                    hlp(command); //bad char
                }
            }else
                hlp(command); //no damping value goven
        }else if(command.equals("contact") || command.equals("ctc")) { //set contact mode
            if(selectedNET.EL.size() >0){
                // Contact mode needs a selection; unlike 'nctc' there is no fallback to all of
                // NET.
                selectedNET.setComprOnly(true);
            } else
                hlp(command); //nothing selected
        }else if(command.equals("nocontact") || command.equals("nctc")) { //set no-contact mode
            if(selectedNET.EL.size() >0){
                selectedNET.setComprOnly(false);
            } else
                NET.setComprOnly(false);
        }else if(command.equals("e")){ //draw elements
            if(comParams.hasMoreTokens()) {
                String flag=comParams.nextToken();
                showEls=flag.equals("true") || flag.equals("t");
            } else
                showEls=!showEls;
            msg("Draw elements: "+showEls);
        }else if(command.equals("fit")){ //fit the mesh to the screen
            // A single fit now; all four follow modes are then switched off so the view stays
            // where it is.
            fit(followZoomFactor);
            followSystem=false;
            followClose=false;
            fitTo=false;
            followCG=false;
            msg("Fit to screen with zoom factor "+followZoomFactor+".");
            msg("Use 'fz' to set the zoom factor.");
        }else if(command.equals("follow")){ //follow the system
            if(comParams.hasMoreTokens()) {
                String flag=comParams.nextToken();
                // An explicit flag sets only followSystem; the toggle form also clears close and
                // bounds follow. update() runs only the first active mode anyway.
                followSystem=flag.equals("true") || flag.equals("t");
            }else{
                followSystem=!followSystem;
                if(followSystem){
                    followClose=false;
                    fitTo=false;
                }
            }
            msg("Follow system: "+followSystem);
        }else if(command.equals("followfit") || command.equals("ff")){ //follow the system closely
            if(comParams.hasMoreTokens()) {
                String flag=comParams.nextToken();
                followClose=flag.equals("true") || flag.equals("t");
            }else{
                followClose=!followClose;
                if(followClose){
                    followSystem=false;
                    fitTo=false;
                }
            }
            msg("Follow system closely: "+followClose);
        }else if(command.equals("fcg") || command.equals("followcg")){ //follow the system CG center
            if(comParams.hasMoreTokens()) {
                String flag=comParams.nextToken();
                followCG=flag.equals("true") || flag.equals("t");
            }else{
                followCG=!followCG;
            }
            msg("Follow system center of gravity: "+followCG+" "+NET.CG);
        }else if(command.equals("followzoom") || command.equals("fz")){ //tune the follow zoom factor
            if(comParams.hasMoreTokens()) {
                String flag=comParams.nextToken();
                try{
                    followZoomFactor=Double.parseDouble(flag);
                }catch(NumberFormatException e1){
                    hlp(command); //not a valid number
                }
            }else{
                hlp(command); //no zoom value
            }
            msg("Follow zoom factor: "+followZoomFactor);
        }else if(command.equals("fitto") || command.equals("ft")){ //keep view focus on a given spot
            // Four numbers pin the view to a screen box. A bad number stops the parse midway and
            // keeps entries already assigned: 'ft 10 20 x 40' changes only bounds[0] and
            // bounds[1].
            if(comParams.countTokens() >3){ //four args are given
                fitTo=true; //turn on fit
                followSystem=false;
                followClose=false;
                try{
                    bounds[0]=Integer.parseInt(comParams.nextToken()); //left x
                    bounds[1]=Integer.parseInt(comParams.nextToken()); //top y
                    bounds[2]=Integer.parseInt(comParams.nextToken()); //right x
                    bounds[3]=Integer.parseInt(comParams.nextToken()); //bottom y
                }catch(NumberFormatException e1){
                    hlp(command); //not a valid number
                }
            }else{ //just toggle to last or default bounds
                // Toggling off puts bounds back to the whole panel.
                fitTo=!fitTo;
                if(fitTo){
                    followSystem=false;
                    followClose=false;
                }else
                    resetBounds();
                hlp(command); //tell them what's going on
            }
            msg("Fit system to: "+fitTo+" ["+bounds[0]+","+bounds[1]+" - "+bounds[2]+","+bounds[3]+"]");
        }else if(command.equals("morphto") || command.equals("mt")){ //keep view focus on a given spot, but make the transition slowly over time
            // Six numbers: the box, a duration and a step count. The morph script is built from
            // the current bounds and runs as 'ft' and 'sleep' steps on its own thread.
            if(comParams.countTokens() >5){ //frame, total time and steps are given
                fitTo=true; //turn on fit
                try{
                    int[] target={0,0,MAXX,MAXY}; //default starting size
                    target[0]=Integer.parseInt(comParams.nextToken()); //left x
                    target[1]=Integer.parseInt(comParams.nextToken()); //top y
                    target[2]=Integer.parseInt(comParams.nextToken()); //right x
                    target[3]=Integer.parseInt(comParams.nextToken()); //bottom y
                    long totalTime=Integer.parseInt(comParams.nextToken()); //total time
                    long numSteps=Integer.parseInt(comParams.nextToken()); //number of steps
                    new Thread(morphFit(target, totalTime, numSteps)).start(); //morph the view
                  } catch(NumberFormatException e1) {
                    hlp(command); //bad char
                  }
            }else
                hlp(command); //not enough params
        }else if(command.equals("scol") || command.equals("scalecol")){ //toggle color scaling
            if(comParams.hasMoreTokens()){
                String flag=comParams.nextToken();
                scaleColor=flag.equals("true") || flag.equals("t");
            }else
                scaleColor=!scaleColor;
            msg("Scale color: "+scaleColor);
        }else if(command.equals("ps") || command.equals("prescale")){ //overall prescale
            try{
                double prescale=Double.parseDouble(comParams.nextToken());
                msg("Prescale: "+prescale);
                // 'ps 3' passes 1/3 to scaleCons.
                NET.scaleCons(1/prescale);
            } catch(NumberFormatException er) {
                hlp(command); //bad char
            } catch(NoSuchElementException er) {
                hlp(command); //not enough params
            }
        }else if(command.equals("cc") || command.equals("concol")){ //connection color
            // Three or more tokens are needed. With fewer, for example "cc 255 0", the connection
            // colour is removed instead. Color requires each component in 0–255 and throws
            // IllegalArgumentException outside that range, which shows help like a bad number.
            if(comParams.countTokens() > 2){ //three command line parameters follow
                try{
                    int R,G,B; //three RGB values
                    R=Integer.parseInt(comParams.nextToken()); G=Integer.parseInt(comParams.nextToken()); B=Integer.parseInt(comParams.nextToken());
                    NET.setColor(new Color(R,G,B));
                }catch(IllegalArgumentException e1){
                    hlp(command); //bad color params
                }
            }else{
                NET.setColor(null); //no longer set to color
                msg("Connection color removed.");
            }
        }else if(command.equals("gc") || command.equals("console")){ //toggle the graphics console
            if(comParams.hasMoreTokens()){
                String flag=comParams.nextToken();
                showConsole=flag.equals("true") || flag.equals("t");
            }else
                showConsole=!showConsole;
            msg("Console: "+showConsole);
        }else if(command.equals("grid")){ //toggle the grid on and off, with a given step size
            if(comParams.hasMoreTokens()){
                String flag=comParams.nextToken();
                try{
                  // An integer sets the spacing and turns the grid on when above 1; a non-integer
                  // such as '20.5' fails to parse and is read as a flag, which turns the grid off.
                  gridStep=Integer.parseInt(flag);
                  grid=gridStep>1;
                }catch(NumberFormatException ez){
                    grid=flag.equals("true") || flag.equals("t");
                }
            }else
                grid=!grid;
            msg("Grid: "+grid+" @ "+gridStep);
        }else if(command.equals("gridc") || command.equals("gridcol")){ //grid color
            // Fewer than three values restore the default dark grey.
            if(comParams.countTokens() > 2){ //three command line parameters follow
                try{
                    int R,G,B; //three RGB values
                    R=Integer.parseInt(comParams.nextToken()); G=Integer.parseInt(comParams.nextToken()); B=Integer.parseInt(comParams.nextToken());
                    gridColor=new Color(R,G,B);
                    msg("Grid color set to ["+R+" "+G+" "+B+"].");
                }catch(IllegalArgumentException e1){
                    hlp(command); //bad color params
                }
            }else{
                gridColor=new Color(30,30,30);
                msg("Grid color set to default [30 30 30].");
            }
        }else if(command.equals("f") || command.equals("force")){ //show force on each element
            if(comParams.hasMoreTokens()){
                String flag=comParams.nextToken();
                showForce=flag.equals("true") || flag.equals("t");
            }else
                showForce=!showForce;
            msg("Show force: "+showForce);
        }else if(command.equals("v") || command.equals("velocity")){ //show velocity of each element
            if(comParams.hasMoreTokens()){
                String flag=comParams.nextToken();
                showVel=flag.equals("true") || flag.equals("t");
            }else
                showVel=!showVel;
            msg("Show velocity: "+showVel);
        }else if(command.equals("c")){ //show connections
            if(comParams.hasMoreTokens()) {
                String flag=comParams.nextToken();
                showCons=flag.equals("true") || flag.equals("t");
                prt(flag);
            } else
                showCons=!showCons;
            msg("Show connections: "+showCons);
        }else if(command.equals("relax")){ //relax the system and get the connection length from current distance
            NET.CON.stream().forEach((c) -> {
                c.relax();
            });
            NET.EL.stream().forEach((e) -> {
                e.relax();
            });
        }else if(command.equals("g")){ //toggle gravity mode
            if(comParams.hasMoreTokens()){ //change value
                try{
                    // Screen y grows downward, so "g 9.8" gives a vector of (0,9.8,0) that pulls
                    // the mesh down the screen.
                    Vector G=new Vector(0,Double.parseDouble(comParams.nextToken()),0);
                    NET.setGravity(G);
                    msg("Gravity set to "+G+" m/s^2.");
                    msg("Gravity ON");
                }catch(NumberFormatException e1){
                    hlp(command); //bad number
                }
            }else if(NET.EL.isEmpty()){
                hlp(command); //no element to read the gravity state from
            }else{
                // With no value, gravity switches on with the default (0,50), or off when element
                // 0 has it on. The status is read back from element 0.
                boolean wasOn=NET.EL.get(0).gravOn;
                NET.setGravity(new Vector(0,50));
                if(wasOn) NET.toggleGravity(); //toggle gravity
                msg("Gravity: "+NET.EL.get(0).gravOn+" "+NET.EL.get(0).G);
            }
        }else if(command.equals("cn")){ //create n connections to nearby elements; cn 0 - disconnect all
            if(comParams.hasMoreTokens()){
                try{
                    int n=Integer.parseInt(comParams.nextToken());
                    if(selectedNET.EL.size() >0) {
                        // With a selection, NET's selected connections are deleted, the selected
                        // elements are rewired among themselves, reselected and merged back into
                        // NET.
                        NET.deleteSelected(); //delete any selected connections
                        selectedNET.connectN(n); //connect selected elements n times
                        selectedNET.selectAll(); //reselect the elements
                        NET.add(selectedNET); //re-add them to the network
                    } else
                        NET.connectN(n); //number of connections per element
                }catch(NumberFormatException e1){
                    hlp(command); //bad number
                }
            }else{
                // With no count, 10 connections per element is used. The selection is rewired
                // as above, deselected, and merged back into NET.
                if(selectedNET.EL.size() >0){
                    NET.deleteSelected(); //delete any selected connections
                    selectedNET.deselect();
                    selectedNET.connectN(10); //connect selected elements n times
                    NET.add(selectedNET); //re-add them to the network
                }else
                    NET.connectN(10); //number of connections per element
                msg("Meshed with 10 connections/el."); msg("    use cn # to set more/less connections...");
            }
        }else if(command.equals("connect")){ //connect two elements given by index
            try{
              // Locks on the panel like selectAll and selectWithin. The indices are positions in
              // NET.EL, and an index out of range shows help.
              synchronized(this){
                int idx1=Integer.parseInt(comParams.nextToken()); //element index 1
                int idx2=Integer.parseInt(comParams.nextToken()); //element index 2
                NET.buildCon(NET.EL.get(idx1), NET.EL.get(idx2));
                msg("Connected elements "+idx1+" and "+idx2+".");
              }
            }catch(NumberFormatException er){
                hlp(command); //bad char
            }catch(NoSuchElementException er){
                hlp(command); //not enough params 
            }catch(IndexOutOfBoundsException er){
                hlp(command); //no such element
            }
        }else if(command.equals("ss") || command.equals("showscript")){
            // showScriptTextbox exists only outside basic mode.
            showScriptTextbox.setText(logScript.getEmbedCode());
            add(showScriptTextbox); validate(); 
            showScriptTextbox.requestFocus();
            showScriptTextbox.selectAll();
            msg("Embed code displayed.  Use Ctrl+C to copy.");
            showEmbedCode=true;
        }else if(command.equals("log")){
            prt(logScript.script);
            msg("Log script written to Java console.");
        }else if(command.equals("clean")){ //clean connections at the given tolerance
            long numCleaned=0;
            double cleanTol;
            // Default cutoff 0.001; a bad number shows help and returns before anything is
            // cleaned.
            if(comParams.hasMoreTokens()){
                try{
                    cleanTol=Double.parseDouble(comParams.nextToken());
                }catch(NumberFormatException er){
                    hlp(command); //bad char
                    return;
                }
            }else
                cleanTol=0.001; //default tolerance
            if(selectedNET.CON.size() >0){
                numCleaned=selectedNET.clean(cleanTol);
                NET.clean();
                msg("Selected connections cleaned at "+cleanTol+": "+numCleaned);
            }else{
                numCleaned=NET.clean(cleanTol);
                NET.clean();
                msg("All connections cleaned at "+cleanTol+": "+numCleaned);
            }
        }else if(command.equals("count")){ //count elements and connections
            msg("Elements: "+NET.EL.size()+"  Connections: "+NET.CON.size());
            msg("Selected: "+selectedNET.EL.size()+"               "+selectedNET.CON.size());
        }else if(command.equals("select") || command.equals("sl")){ //selects everything within the given bounds
            try{
                double minx=Double.parseDouble(comParams.nextToken());
                double miny=Double.parseDouble(comParams.nextToken());
                double maxx=Double.parseDouble(comParams.nextToken());
                double maxy=Double.parseDouble(comParams.nextToken());
                selectWithin(new Point((int)minx,(int)miny), new Point((int)maxx,(int)maxy));
                msg("Selected from ["+minx+", "+miny+"]-["+maxx+", "+maxy+"]");
            } catch(NumberFormatException er) {
                hlp(command); //bad char
            } catch(NoSuchElementException er) {
                hlp(command); //not enough params
            }
        }else if(command.equals("deselect") || command.equals("dsl")){ //deselects everything
            deselect();
            msg("Delected All.");
        }else if(command.equals("selectall") || command.equals("sla")){ //selects all connections
            selectAll();
            msg("All connections and elements selected.");
        }else if(command.equals("selectcon") || command.equals("slc")){ //toggles selection of the connection at the given point
            try{
                double minx=Double.parseDouble(comParams.nextToken());
                double miny=Double.parseDouble(comParams.nextToken());
                Connection nearbyCon=getConnectionAt(new Point((int)minx,(int)miny));
                if(nearbyCon!=null) {
                    if(nearbyCon.selected){
                        // A selected connection is deselected and taken out of selectedNET; it is
                        // marked unselected even when it was not found there.
                        if(selectedNET.removeCon(nearbyCon)){ //if we find this connection in the selected set
                            nearbyCon.selected=false; //not selected if we're removing it from the set
                            msg("Deselecetd "+nearbyCon+".");
                        } else
                             msg("No connection found there.");
                        nearbyCon.selected=false; //not selected if we're removing it from the set
                    }else{
                        // An unselected connection joins the selection, so clicking the same spot
                        // again toggles it.
                        nearbyCon.selected=true;
                        selectedNET.addCon(nearbyCon);
                        msg("Selected "+nearbyCon+".");
                    }
                } else {
                    msg("No connection within "+clickTol+".");
                }
            } catch(NumberFormatException er) {
                hlp("sle"); //bad char
            } catch(NoSuchElementException er) {
                hlp("sle"); //not enough params
            }
        }else if(command.equals("selectel") || command.equals("sle")){ //selects the element at the given point
            try{
                double x=Double.parseDouble(comParams.nextToken());
                double y=Double.parseDouble(comParams.nextToken());
                // activeEl becomes null when no element lies within clickTol of the point.
                activeEl=getElementAt(new Point((int)x,(int)y));
            } catch(NumberFormatException er) {
                hlp("sle"); //bad char
            } catch(NoSuchElementException er) {
                hlp("sle"); //not enough params
            }
        }else if(command.equals("neuralnet") || command.equals("nn")){ //neural net toggle
            if(comParams.hasMoreTokens()){
                String flag=comParams.nextToken();
                NNMode=flag.equals("true") || flag.equals("t");
            }else
                NNMode=!NNMode;
            // The static Element.NNMode follows this flag, so every element sees the same mode.
            Element.NNMode=NNMode;
            msg("Neural Net Mode: "+NNMode); 
            msg("Use 'nnt' to start/stop training.");
        }else if(command.equals("neuraltrain") || command.equals("nnt")){ //neural net train mode toggle
            if(comParams.hasMoreTokens()) {
                try{
                    NNTrainMode=true;
                    // 'nnt 500' turns training on for 500 frames; update() counts them down.
                    NNTrainIters=Integer.parseInt(comParams.nextToken());
                    msg("Neural training for "+NNTrainIters+" iterations."); if(!NNMode) msg("Use 'nn' to begin training.");
                } catch(NumberFormatException e1) {
                    NNTrainMode=false; //something bad was given
                    hlp(command); //bad char
                }
            } else {
                NNTrainMode=!NNTrainMode; //toggle
                if(NNTrainMode) {
                    msg("Neural training activated."); if(!NNMode) msg("Use 'nn' to begin training.");
                } else
                    msg("Neural training deactivated.");
            }
        }else if(command.equals("neuralscale") || command.equals("nnsw")){ //scale neural weights on selected connections by the given value
            double scaleFactor=1.0;
            if (comParams.hasMoreTokens()) { //scaling factor was givnen
                try{
                    scaleFactor=Double.parseDouble(comParams.nextToken());
                    if(selectedNET.CON.size() > 0) {
                        selectedNET.scaleNNWeights(scaleFactor);
                        msg("Scaled "+selectedNET.CON.size()+" weights by "+scaleFactor+".");
                    } else {
                        NET.scaleNNWeights(scaleFactor);
                        msg("Scaled "+NET.CON.size()+" (all) weights by "+scaleFactor+".");
                    }
                } catch(NumberFormatException e1) {
                    hlp(command); //bad number format
                }
            } else
                hlp(command); //no scale value given
        }else if(command.equals("neuralcol") || command.equals("nnc")){ //neural color connection toggle
            if(comParams.hasMoreTokens()){
                String flag=comParams.nextToken();
                NNConMode=flag.equals("true") || flag.equals("t");
            }else
                NNConMode=!NNConMode;
            msg("Neural Net weight contour mode: "+NNConMode);
            msg("'cc' or 'nnc' sets the mode back to force contour.");
        }else if(command.equals("neuralforce") || command.equals("nnf")){ //force according to neural direction
            if(comParams.hasMoreTokens()){
                String flag=comParams.nextToken();
                NNForceMode=flag.equals("true") || flag.equals("t");
            }else
                NNForceMode=!NNForceMode;
            msg("Neural Net force weights mode: "+NNForceMode);
        }else if(command.equals("neuraldir") || command.equals("nnd")){ //set_up direction of neural flow
            // Three numbers set the direction; with fewer, flow defaults to +x.
            if(comParams.countTokens()>2){ //all command line parameters follow ("nnd x y z")
                try{
                    double x=Double.parseDouble(comParams.nextToken());
                    double y=Double.parseDouble(comParams.nextToken());
                    double z=Double.parseDouble(comParams.nextToken());
                    NNDir=new Vector(x,y,z); //store the new direction
                    if(NET!=null){
                        NET.setNNDirection(NNDir);
                        msg("Neural direction set to "+NNDir);
                    }else
                        msg("No connections to assign neural direction.");
                } catch(NumberFormatException e1) {
                    hlp(command); //bad char
                }
            }else{ //defaults to left->right flow
                NNDir=new Vector(1,0,0);
                if(NET!=null) NET.setNNDirection(NNDir);
                msg("Neural flow defaulted from left to right."); 
            }
        }else if(command.equals("nndc") || command.equals("neuraldirclear")){ //clear the direction of neural flow
            // Selected connections are cleared when there are any, else the whole network.
            if(selectedNET.CON.size()>0){
                selectedNET.clearNNDirection();
            }else if(NET!=null){
                NET.clearNNDirection();
                msg("Cleared the neural direction.");
            } else 
                msg("No connections to act on.");
        }else if(command.equals("nnrd") || command.equals("nnrevdir")){ //reverse direction of neural flow
            if(selectedNET!=null){
                selectedNET.reverseNNDirection();
                msg(selectedNET.CON.size()+" connection direction reversed.");
            } else
                msg("Must select connections to reverse neural direction.");
        }else if(command.equals("neuralshowdir") || command.equals("nnsd")){ //toggle show neural direction
            if(comParams.hasMoreTokens()){
                String flag=comParams.nextToken();
                NNShowDirection=flag.equals("true") || flag.equals("t");
            }else
                NNShowDirection=!NNShowDirection;
            msg("Neural Net show directions: "+NNShowDirection); msg("Use 'nnsd' to toggle.");
        }else if(command.equals("nnfi") || command.equals("neuralforcein")){ //force neural inputs sinusoidally
            // No value sets amplitude 1; a bad number shows help and sets 0, which turns the
            // forcing off in update().
            if(comParams.hasMoreTokens()){
                try{
                    NNForceAmplitude=Double.parseDouble(comParams.nextToken()); //get the intended amplitude
                }catch(NumberFormatException er){
                    hlp(command); //bad number
                    NNForceAmplitude=0;
                }
            }else
                NNForceAmplitude=1;
            msg("Forcing neural inputs with "+NNForceAmplitude+"*sin(t).");
        }else if(command.equals("nnir") || command.equals("neuralinrand")){ //neural random in
            NET.setNNInputRandom(); //randomize the input
            msg("Randomized all nueral inputs.");
        }else if(command.equals("nnor") || command.equals("neuraloutrand")){ //neural random out
            NET.setNNOutputRandom(); //randomize the output
            msg("Randomized all nueral outputs.");
        } else if (command.equals("neuralautoscale") || command.equals("nnas")) { //toggle auto-scaling mode
            if (comParams.hasMoreTokens()) {
                String flag = comParams.nextToken();
                NNScalingMode = flag.equals("true") || flag.equals("t");
            } else {
                NNScalingMode = !NNScalingMode;
            }
            // Turning autoscale off also calls NNReset on NET.
            if(!NNScalingMode) NET.NNReset();
            msg("Neural Net autoscaling mode: " + NNScalingMode);
        } else if (command.equals("neuralbasisfunction") || command.equals("nnbf")) { //set the basis function
            if (comParams.hasMoreTokens()) {
                String NNBasis=comParams.nextToken();
                try{
                      // valueOf needs the exact constant name, e.g. NN_ATAN; anything else throws
                      // and shows help.
                      Element.NN_BASIS nnb=Element.NN_BASIS.valueOf(NNBasis);
                      if(selectedNET.EL.size() >0) {
                          for(Element e1:selectedNET.EL)
                              e1.setBasis(nnb);
                          msg("Set "+selectedNET.EL.size()+" selected element's basis function to "+NNBasis+".");
                      } else {
                          for(Element e1:NET.EL)
                              e1.setBasis(nnb);
                          msg("Set all "+NET.EL.size()+" element's basis function to "+NNBasis+".");
                      }
                } catch(Exception ex){ //no match on enum
                    hlp("nnbf"); //show the enum choices
                }
            } else {
                hlp("nnbf"); //show the options
            }
        } else if(command.equals("neurallearnrate") || command.equals("nnlr")){ //set the neural learning rate
            if(comParams.hasMoreTokens()) {
                try{
                    double lr=Double.parseDouble(comParams.nextToken()); //get the learning rate
                    NET.setNNLearnRate(lr);
                    msg("Set neural learning rate to "+lr);
                } catch(Exception ex) {
                    hlp("nnbf"); //bad number format
                }
            } else
                hlp("nnbf"); //no value given
        } else if(command.equals("nnw") || command.equals("neuralweight")){ //set the NN weights to the supplied value
            if(comParams.hasMoreTokens()){
                try{
                    double d=Double.parseDouble(comParams.nextToken());
                    if(selectedNET.CON.size() > 0) {
                        selectedNET.setNNWeights(d);
                        msg("Selected connection ("+selectedNET.CON.size()+") neural weights set to "+d+".");
                    } else {
                        NET.setNNWeights(d);
                        msg("Neural weights all set to "+d+".");
                    }
                } catch(NumberFormatException e1) {
                    hlp(command); //bad number format
                }
            }else
                hlp(command); //no value given
        }else if(command.equals("nnrw") || command.equals("neuralrandomweight")){ //randomize the NN weights by the supplied value (1.0 default)
            if(comParams.hasMoreTokens()){
                try{
                    double d=Double.parseDouble(comParams.nextToken());
                    // A bad number leaves the weights unchanged and shows help.
                    NET.setNNWeightsRandom(d);
                    msg("Neural weights randomized to \u00B1"+d+".");
                } catch(NumberFormatException e1) {
                    hlp(command); //bad number format
                }
            }else{
                NET.setNNWeightsRandom(1.0);
                msg("Neural weights randomized to \u00B11.0.");
            }
        }else if(command.equals("nnp") || command.equals("nnprint")){ //print the neural network to the java console
            System.out.println(NET.NNToString()); //prints the neural net to the java console
            msg("Neural net printed to Java console.");
        }else if(command.equals("nnfp") || command.equals("nnfwdprop")){ //tells the network to forward feed each of its nerual elements
            NET.forwardPropagate();
            msg("Forward propagated the input signal.");
        }else if(command.equals("nnbp") || command.equals("nnbackprop")){ //tells the network to backpropagate errors
            NET.backPropagateRev();
            msg("Backpropagated the output error.");
        }else if (command.equals("nnadj") || command.equals("nnadjust")) { //tells the network to make adjustments to the network weights
            NET.adjustNNWeights();
            msg("Adjusted weights based on error estimates.");
        } else if (command.equals("nnom")) { //builds a neural mesh with the given layer sizes
            // Every remaining token is a layer width: 'nnom 4 6 2' builds 4 inputs, one hidden
            // layer of 6 and 2 outputs.
            int depth = comParams.countTokens();
            if (depth > 1) { // at least 2 layers
                try {
                    int[] layers = new int[depth];
                    for (int i = 0; i < depth; ++i) {
                        layers[i] = Integer.parseInt(comParams.nextToken());
                    }
                    oMeshNN(layers);
                } catch (NumberFormatException ex) {
                    msg("Poorly formatted nubmers - expecting space-separated list of integers.");
                    hlp(command);
                }
            } else {
                msg("Network must have at least two layers.");
                hlp(command);
            }
        }else if(command.equals("nnfpf") || command.equals("nnfwdpropfull")){ //tells the network to forward feed each of its nerual elements
            double err=NET.forwardPropagateFully();
            msg("Forward propagated the input signal fully within "+err+".");
        }else if(command.equals("nnbpf") || command.equals("nnbackpropfull")){ //tells the network to backpropagate errors
            double err=NET.backPropagateFully();
            msg("Backpropagated the input signal fully within "+err+".");
        } else if(command.equals("nnio") || command.equals("neuralinputoutput")){ //creates a new input vector/output target for later neural training of the network
            // Exactly two tokens, each a comma list without spaces: 'nnio 1.0,0.5 0.2' adds one
            // set for a net with 2 inputs and 1 output.
            if(comParams.countTokens() == 2) { //command line parameters follow
                  ArrayList<Double> inputList=new ArrayList<>();
                  ArrayList<Double> outputList=new ArrayList<>();
                  String inputStr=comParams.nextToken(); //comma-delimited list of numbers
                  String outputStr=comParams.nextToken();
                  
                  try {
                      for(String val:inputStr.split(",")) { //get all of the inputs and convert to values
                          inputList.add(Double.parseDouble(val));
                      }
                      for(String val:outputStr.split(",")) { //get all of the outputs and convert to values
                          outputList.add(Double.parseDouble(val));
                      }
                      // Nothing is added when the list lengths do not match the network's input and
                      // output counts.
                      if(inputList.size()==NET.getNumInputs() && outputList.size()==NET.getNumOutputs()
                              && NET.NNTrainScheme.addTrainingSet(inputList, outputList)) {
                          msg("Added iput/output set ("+inputList.size()+"/"+outputList.size()+").");
                      } else {
                          msg("Input or output dimension doesn't match network.");
                          msg("Expecting "+NET.getNumInputs()+" inputs and "+NET.getNumOutputs()+" outputs."); hlp(command); //bad parameters
                      }
                    } catch(NumberFormatException ex) {
                        msg("Check number format - failed to parse double.");
                        hlp(command); //bad parameters
                    }
            } else {
                hlp(command); //needs a list of inputs and outputs
            }
        } else if(command.equals("nni") || command.equals("nninput")){ //assign inputs to the neural net; e.g., nni 0.2 1 0 0.1 0.9 1 0...
            if(selectedNET.EL.size() > 0){
                selectedNET.setNNInput(true); //set as input to a neural net
                double inputTarget=1.0;
                int numInputsApplied=0; int commandVals=0;
                try{
                    // Values are used in order; once they run out the last one repeats, and 1.0 is
                    // used when none was given. With 4 selected elements, 'nni 0.5 2' sets 0.5, 2,
                    // 2, 2.
                    while(selectedNET.EL.size()>numInputsApplied && selectedNET.EL.size()>0){ //continue to apply input targets until the numInputs are exhausted
                        if(comParams.hasMoreTokens()) {
                            inputTarget=Double.parseDouble(comParams.nextToken()); //use the given parameter to set this neural input
                            commandVals++;
                        }
                        selectedNET.EL.get(numInputsApplied).setNNInput(inputTarget);
                        numInputsApplied++;
                   }
                    msg("Set "+numInputsApplied+" neural inputs with "+commandVals+" values.");
                } catch(NumberFormatException e1) {
                    msg("Poorly formatted input.");
                    hlp(command); //bad char
                }
                // The selection moves into NNInputNET and is then emptied, so a later 'nni' with
                // nothing selected edits these inputs.
                NNInputNET.add(selectedNET); //add input list to the net
                NNInputNET.deselect(); //set them to deselected (they are still set as neural inputs)
                msg("Set "+selectedNET.EL.size()+" as new neural inputs."); selectedNET.clear();
            } else if(NNInputNET.EL.size() > 0) { //used this command to modify all of the current inputs to a particular value
                try{
                    double inputTarget=1.0;
                    int numInputsApplied=0; int commandVals=0;
                    while(NNInputNET.EL.size()>numInputsApplied){ //continue to apply input targets until the numInputs are exhausted
                        if(comParams.hasMoreTokens()) {
                            inputTarget=Double.parseDouble(comParams.nextToken()); //use the given parameter to set this neural input
                            commandVals++;
                        }
                        NNInputNET.EL.get(numInputsApplied).setNNInput(inputTarget);
                        numInputsApplied++;
                    }
                    msg("Set "+numInputsApplied+" neural inputs with "+commandVals+" values.");
                } catch(NumberFormatException e1) {
                    msg("Poorly formatted input.");
                    hlp(command); //bad char
                }
                msg("Assigned "+NNInputNET.EL.size()+" neural input values.");
            } else {
                msg("No elements selected, and no neural inputs found. No new inputs created.");
                hlp("nni");
            }
        } else if(command.equals("nno") || command.equals("nnoutput")){ //assign outputs to the neural net; e.g., nno 0.2 1 0 0.1 0.9 1 0...
            if(selectedNET.EL.size() > 0) {
                selectedNET.setNNOutput(true); //set as an output to a neural net
                double outputTarget=1.0;
                int numOutputsApplied=0; int commandVals=0;
                try{
                    // Same rule as 'nni': values in order, the last one repeated, 1.0 if none.
                    while(selectedNET.EL.size()>numOutputsApplied){ //continue to apply output targets until the numOutputs are exhausted
                        if(comParams.hasMoreTokens()) {
                            outputTarget=Double.parseDouble(comParams.nextToken()); //use the given parameter to set this neural output
                            commandVals++;
                        }
                        selectedNET.EL.get(numOutputsApplied).setNNOutput(outputTarget);
                        numOutputsApplied++;
                    }
                    msg("Set "+numOutputsApplied+" neural outputs with "+commandVals+" values.");
                } catch(NumberFormatException e1) {
                    msg("Poorly formatted input.");
                    hlp(command); //bad char
                }
                // The selection moves into NNOutputNET and is emptied, so a later 'nno' with
                // nothing selected edits these targets.
                NNOutputNET.add(selectedNET); //add output list to the net
                NNOutputNET.deselect(); //set them to deselected (they are still set as neural outputs)
                msg("Set "+selectedNET.EL.size()+" as new neural outputs."); selectedNET.clear();
            } else if(NNOutputNET.EL.size() > 0) { //used this command to modify all of the current outputs to a particular value
                try{
                    double outputTarget=1.0;
                    int numOutputsApplied=0; int commandVals=0;
                    while(NNOutputNET.EL.size()>numOutputsApplied){ //continue to apply output targets until the numOutputs are exhausted
                        if(comParams.hasMoreTokens()) {
                            outputTarget=Double.parseDouble(comParams.nextToken()); //use the given parameter to set this neural output
                            commandVals++;
                        }
                        NNOutputNET.EL.get(numOutputsApplied).setNNOutput(outputTarget);
                        numOutputsApplied++;
                    }
                    msg("Set "+numOutputsApplied+" neural outputs with "+commandVals+" values.");
                } catch(NumberFormatException e1) {
                    msg("Poorly formatted input.");
                    hlp(command); //bad char
                }
                msg("Assigned "+NNOutputNET.EL.size()+" neural output values.");
            } else {
                msg("No elements selected, and no neural outputs found. No new outputs created.");
                hlp("nno");
            }
        }else if(command.equals("delsel") || command.equals("ds")){ //delete selected connections and/or elements
            // NET removes whatever is selected, then the selection list is emptied so it keeps no
            // deleted items.
            NET.deleteSelected();
            if(selectedNET!=null) selectedNET.clear();
            msg("Deleted all selected entities.");
        }else if(command.equals("test3D")){ //test out the 3D density triad
            msg("Test3DMesh {");
            // test3DMesh adds its elements to NET before the plane argument is checked, even when
            // that argument is invalid.
            DensityTriad dt=test3DMesh();
            if(comParams.hasMoreTokens()){
                String testParm=comParams.nextToken(); testParm=testParm.toLowerCase();
                // The optional plane argument, lower-cased first, shows that view image as the
                // background.
                if(testParm.equals("xy")){
                    msg("Set XY plane image to background.");
                    bgImage=dt.XY;
                }else if(testParm.equals("yz")){
                    msg("Set YZ plane image to background.");
                    bgImage=dt.YZ;
                }else if(testParm.equals("zx")){
                    msg("Set ZX plane image to background.");
                    bgImage=dt.ZX;
                }else{
                    msg("Invalid plane specified (xy, yz, zx)."); hlp(command);
                }
            }
            msg("} Test3DMesh");
        }else if(command.equals("antialias") || command.equals("aa")) { //anti-alias graphics
            if(comParams.hasMoreTokens()) {
                String flag=comParams.nextToken();
                antialias=flag.equals("true") || flag.equals("t");
            } else
                antialias=!antialias;
            msg("Anti-Alias: "+antialias);
        }else if(command.equals("bgcolor") || command.equals("bgc")){ //sets background color
            // Needs three values; Color rejects any outside 0–255 with IllegalArgumentException,
            // which shows help.
            if(comParams.countTokens() > 2){ //three command line parameters follow
                try{
                    int R,G,B; //three RGB values
                    R=Integer.parseInt(comParams.nextToken()); G=Integer.parseInt(comParams.nextToken()); B=Integer.parseInt(comParams.nextToken());
                    bgColor=new Color(R,G,B);
                } catch(IllegalArgumentException e1) {
                    hlp(command); //bad color params
                }
            }else
                hlp(command); //no values given
        }else if(command.equals("bgfade") || command.equals("bgf")){ //fades background color over time
          // Five numbers: target colour, duration in ms and step count; the fade script starts
          // from the current bgColor.
          if(comParams.countTokens() > 4){
            try{
                int R,G,B; //three RGB values
                R=Integer.parseInt(comParams.nextToken()); G=Integer.parseInt(comParams.nextToken()); B=Integer.parseInt(comParams.nextToken());
                int totalTime=Integer.parseInt(comParams.nextToken()); int numSteps=Integer.parseInt(comParams.nextToken());
                (new Thread(fadeBGColor(new Color(R,G,B), totalTime, numSteps))).start();
            }catch(IllegalArgumentException e1){
                hlp(command); //bad parameters
            }
          }else
              hlp(command); //needs more parameters to work properly
        }else if(command.equals("mask") || command.equals("fgimg")){ //sets foreground image (masks object)
            if(comParams.hasMoreTokens()){
              // makeURL turns a bare file name into a full address; a failed load leaves the old
              // image in place.
              String imgURL=makeURL(comParams.nextToken());
              Image img=loadImage(imgURL);
              if(img!=null) {
                  fgImage=this.scaleTransparentBestFit(img);
                  msg("Foreground image loaded and scaled to fit.");
              } else
                  msg("Image not found.");
              if(!basicMode) input.setText("");
            } else if(fgImage!=null) {
              msg("Clearing foreground image."); fgImage=null;
            } else {
              hlp(command); //no image found
            }
        }else if(command.equals("maskfit") || command.equals("mf")){ //sets foreground to a scaled-to-fit image (masks object) that can be in any place
            if(comParams.hasMoreTokens()){
              String imgURL=makeURL(comParams.nextToken());
              Image img=loadImage(imgURL);
              if(img!=null) {
                  // Close fit covers the whole panel and crops the side that overflows.
                  fgImage=this.scaleTransparentCloseFit(img);
                  msg("Foreground image loaded and scaled to large fit.");
              } else
                  msg("Image not found.");
              if(!basicMode) input.setText("");
            } else if(fgImage!=null) {
              msg("Clearing foreground image."); fgImage=null;
            } else {
              hlp(command); //no image found
            }
        }else if(command.equals("maskfit2") || command.equals("mf2")){ //sets 2nd foreground to a scaled-to-fit image (masks object) that can be in any place
            if(comParams.hasMoreTokens()){
              String imgURL=makeURL(comParams.nextToken());
              Image img=loadImage(imgURL);
              if(img!=null) {
                  fgImage2=this.scaleTransparentCloseFit(img);
                  msg("2nd foreground image loaded and scaled to large fit.");
              } else
                  msg("Image not found.");
              if(!basicMode) input.setText("");
            } else if(fgImage2!=null) {
              msg("Clearing 2nd foreground image."); fgImage2=null;
            } else {
              hlp(command); //no image found
            }
        }else if(command.equals("maskopacity") || command.equals("mo")){ //sets foreground image opacity level
            if(comParams.countTokens() >= 1){
                try{
                    float n=Float.parseFloat(comParams.nextToken());
                    // Out-of-range opacity is thrown as NumberFormatException so it reaches the
                    // same help path as a bad number.
                    if(0<=n && n<=1) {
                        mask1Alpha=AlphaComposite.getInstance(AlphaComposite.SRC_OVER, n); //1.0 is 100% opacity (no see-through)
                    }else{
                        throw new NumberFormatException(); //bad range
                    }
                    msg("Mask 1 opacity set to "+n+".");
                }catch(NumberFormatException e1){
                    hlp(command); //bad param
                }
            }else{
                // No value puts the mask back to full opacity.
                mask1Alpha=AlphaComposite.SrcOver; msg("Mask opacity 1 set to fully opaque.");
            }
        }else if(command.equals("maskopacity2") || command.equals("mo2")){ //sets 2nd foreground image opacity level
            if(comParams.countTokens() >= 1){
                try{
                    float n=Float.parseFloat(comParams.nextToken());
                    if(0<=n && n<=1) {
                        mask2Alpha=AlphaComposite.getInstance(AlphaComposite.SRC_OVER, n); //1.0 is 100% opacity (no see-through)
                    }else{
                        throw new NumberFormatException(); //bad range
                    }
                    msg("Mask 2 opacity set to "+n+".");
                }catch(NumberFormatException e1){
                    hlp(command); //bad param
                }
            }else{
                mask2Alpha=AlphaComposite.SrcOver; msg("Mask opacity 2 set to fully opaque.");
            }
        }else if(command.equals("opa") || command.equals("opanim")){
            // Five values: start and end alpha, duration in ms, step count, and layer (1 for the
            // first mask, any other number for the second).
            if(comParams.countTokens() > 4){ //needs a few parameters
                try{
                    float a1=Float.parseFloat(comParams.nextToken());
                    float a2=Float.parseFloat(comParams.nextToken());
                    long duration=Long.parseLong(comParams.nextToken());
                    long steps=Long.parseLong(comParams.nextToken());
                    long layer=Long.parseLong(comParams.nextToken());
                    (new Thread(animateOpacity(a1,a2,duration,steps,layer))).start();
                } catch(NumberFormatException e1) {
                    hlp(command); //bad parameters
                }
            } else {
                hlp(command); //needs more parameters to work properly
            }
        }else if(command.equals("imgmap")){ //maps an image onto the element stiffness
            if(comParams.hasMoreTokens()){
              String imgURL=makeURL(comParams.nextToken());
              msg("Mapping image "+imgURL);
              Image img=loadImage(imgURL);
              if(img!=null) {
                  // Fitted to the largest dimension without enlarging, then the image brightness
                  // rescales each connection's K.
                  mapImage=this.scaleToFit(img);
                  msg("Mapping image loaded and scaled to fit.");
                  mapStiffnessImage(mapImage);
                  msg("Image mapped.");
              } else
                  msg("Image not found.");
            } else {
              hlp(command); //no image given
            }
        }else if(command.equals("imgmap2")){ //maps an image's colors onto the mesh
            if(comParams.hasMoreTokens()){
              String imgURL=makeURL(comParams.nextToken());
              msg("Mapping image "+imgURL);
              Image img=loadImage(imgURL);
              if(img!=null) {
                  // Fitted so the image touches both edges along its wider side, then connection
                  // colours are taken from it.
                  mapImage=this.scaleBestFit(img);
                  msg("Mapping image loaded and scaled to fit.");
                  mapColorImage(mapImage);
                  msg("Image mapped.");
              } else
                  msg("Image not found.");
            } else {
              hlp(command); //no image given
            }
        //tools used with graphics console filters
        }else if(command.equals("bl") || command.equals("blur")){
            if(comParams.hasMoreTokens()){
              String flag=comParams.nextToken();
              blurMode=flag.equals("t") || flag.equals("true");
            }else
              blurMode=!blurMode;
            msg("Blur Filter: "+blurMode);
        }else if(command.equals("hc") || command.equals("highcontrast")){
            if(comParams.hasMoreTokens()){
              String flag=comParams.nextToken();
              contrastMode=flag.equals("t") || flag.equals("true");
            }else
              contrastMode=!contrastMode;
            msg("Contrast Filter: "+contrastMode);
        }else if(command.equals("glow")){
            if(comParams.hasMoreTokens()){
              String flag=comParams.nextToken();
              glowMode=flag.equals("t") || flag.equals("true");
            }else
              glowMode=!glowMode;
            msg("Glow Filter: "+glowMode);
        }else if(command.equals("blend") || command.equals("ble")){
            if(comParams.hasMoreTokens()){
              String flag=comParams.nextToken();
              blendMode=flag.equals("t") || flag.equals("true");
            }else
              blendMode=!blendMode;
            msg("Alpha Blending Filter: "+blendMode);
        }else if(command.equals("bgimg")){ //sets background image
            if(comParams.hasMoreTokens()){
              String imgURL=makeURL(comParams.nextToken());
              Image img=loadImage(imgURL);
              if(img!=null) {
                  // Background images are shrunk only when larger than the panel and centred on
                  // bgColor.
                  bgImage=scaleToFit(img);
                  msg("Background image loaded and scaled to fit.");
              } else
                  msg("Image not found.");
              if(!basicMode) input.setText("");
            }else if(bgImage!=null) {
              msg("Clearing background image."); bgImage=null;
            } else {
              hlp(command); //no image given
            }
        }else if(command.equals("ver")) { //show the version number
            msg("Version "+ver);
        }else if(command.equals("help") || command.equals("man") || command.equals("?")){
            // With an argument, shows that command's help; without, lists every command in lines
            // up to 35 characters, kept for 20 s.
            if(comParams.hasMoreTokens()){
               String helpParm=comParams.nextToken();
               hlp(helpParm);
            } else
               msg(STCommand.getCommandList(35), 20000);
        }else {
            // An unknown word gets the invalid-command line from getHelpFor.
            msg("Help for "+command+":"); hlp(command);
        } //end command parser
        // input is null in basic mode, so the clear is skipped there.
        if(!basicMode) input.setText(""); //clear the text box
    }

    

    /**
     * Prints to standard output and pushes to the console with its default life, and only outside
     * basic mode.
     */
    public void msg(String s) {
        if (!basicMode) {
            prt(s);
            gc.push(s);
        }
    }

    /**
     * Same with a console life in ms; this form also prints to standard output in basic mode.
     */
    public void msg(String s, long life) {
        if (!basicMode) {
            prt(s);
            gc.push(s, life);
        }
        System.out.println(s);
    }

    /**
     * Help text stays on the console for 17 s.
     */
    void hlp(String cmd) {
        msg(STCommand.getHelpFor(cmd), 17000);
    }

    // Bare names go to the image host that the springthing.images system property names.
    public String makeURL(String picURL) {
        if ((picURL.indexOf('.') == picURL.lastIndexOf('.')) && (picURL.indexOf('.') > -1)) {
            picURL = System.getProperty("springthing.images", "http://www.images.example/") + picURL;
        } else {
            int http = picURL.indexOf("http://");
            if (http == -1 && !picURL.startsWith("https://")) {
                picURL = "http://" + picURL;
            }
        }
        return picURL;
    }

    /**
     * Shrinks the image to fit inside the panel keeping its aspect ratio, never enlarges it, and
     * centres it on a panel-sized image filled with bgColor. A 1600 by 800 image in an 800 by 800
     * panel has ratio 2 and scales by 0.5 to 800 by 400 at y 200; a 400 by 300 image stays as is
     * at (200, 250).
     */
    public BufferedImage scaleToFit(Image i) {
        int w = i.getWidth(this);
        int h = i.getHeight(this);
        msg("Image dims: " + w + ", " + h);

        double imageAR = ((double) w) / h;
        double appletAR = ((double) MAXX) / MAXY;
        double scalingFactor = 1;
        int xOffset = 0, yOffset = 0;
        if (h > MAXY || w > MAXX) {
            if (imageAR > appletAR) {
                scalingFactor = ((double) MAXX) / w;
            } else {
                scalingFactor = ((double) MAXY) / h;
            }
        }
        w = (int) (w * scalingFactor);
        h = (int) (h * scalingFactor);

        xOffset = (int) (MAXX / 2. - w / 2.);
        yOffset = (int) (MAXY / 2. - h / 2.);

        BufferedImage bi = new BufferedImage(MAXX, MAXY, BufferedImage.TYPE_INT_ARGB);
        Graphics2D appletSizedGraphics = bi.createGraphics();
        appletSizedGraphics.setColor(bgColor);
        appletSizedGraphics.fillRect(0, 0, MAXX, MAXY);
        appletSizedGraphics.drawImage(i, xOffset, yOffset, w, h, this);
        msg("Scaled image dims: " + w + ", " + h);
        return bi;
    }

    /**
     * Same sizing as scaleToFit, but the rest of the new ARGB image keeps its initial zero pixels,
     * which are fully transparent.
     */
    public BufferedImage scaleTransparentToFit(Image i) {
        int w = i.getWidth(this);
        int h = i.getHeight(this);
        msg("Image dims: " + w + ", " + h);

        double imageAR = ((double) w) / h;
        double appletAR = ((double) MAXX) / MAXY;
        double scalingFactor = 1;
        int xOffset = 0, yOffset = 0;
        if (h > MAXY || w > MAXX) {
            if (imageAR > appletAR) {
                scalingFactor = ((double) MAXX) / w;
            } else {
                scalingFactor = ((double) MAXY) / h;
            }
        }
        w = (int) (w * scalingFactor);
        h = (int) (h * scalingFactor);

        xOffset = (int) (MAXX / 2. - w / 2.);
        yOffset = (int) (MAXY / 2. - h / 2.);

        BufferedImage bi = new BufferedImage(MAXX, MAXY, BufferedImage.TYPE_INT_ARGB);
        Graphics2D appletSizedGraphics = bi.createGraphics();
        appletSizedGraphics.drawImage(i, xOffset, yOffset, w, h, this);
        msg("Scaled image dims: " + w + ", " + h);
        return bi;
    }

    /**
     * Always scales so the image spans the panel along its relatively wider side, enlarging if
     * needed: 400 by 300 at 800 by 800 has ratio 1.33, scales by 2 to 800 by 600 and sits at y
     * 100.
     */
    public BufferedImage scaleBestFit(Image i) {
        int w = i.getWidth(this);
        int h = i.getHeight(this);
        msg("Image dims: " + w + ", " + h);

        double imageAR = ((double) w) / h;
        double appletAR = ((double) MAXX) / MAXY;
        double scalingFactor = 1;
        int xOffset = 0, yOffset = 0;
        if (imageAR > appletAR) { //fill x
            scalingFactor = ((double) MAXX) / w;
        } else { //fill y
            scalingFactor = ((double) MAXY) / h;
        }
        w = (int) (w * scalingFactor);
        h = (int) (h * scalingFactor);

        xOffset = (int) (MAXX / 2. - w / 2.);
        yOffset = (int) (MAXY / 2. - h / 2.);

        BufferedImage bi = new BufferedImage(MAXX, MAXY, BufferedImage.TYPE_INT_ARGB);
        Graphics2D appletSizedGraphics = bi.createGraphics();
        appletSizedGraphics.setColor(bgColor);
        appletSizedGraphics.fillRect(0, 0, MAXX, MAXY);
        appletSizedGraphics.drawImage(i, xOffset, yOffset, w, h, this);
        msg("Scaled image dims: " + w + ", " + h);
        return bi;
    }

    /**
     * Same fit as scaleBestFit on a transparent background; the Clear composite wipes every pixel
     * before the image is drawn.
     */
    public BufferedImage scaleTransparentBestFit(Image i) {
        int w = i.getWidth(this);
        int h = i.getHeight(this);
        msg("Image dims: " + w + ", " + h);

        double imageAR = ((double) w) / h;
        double appletAR = ((double) MAXX) / MAXY;
        double scalingFactor = 1;
        int xOffset = 0, yOffset = 0;
        if (imageAR > appletAR) { //fill x
            scalingFactor = ((double) MAXX) / w;
        } else { //fill y
            scalingFactor = ((double) MAXY) / h;
        }
        w = (int) (w * scalingFactor);
        h = (int) (h * scalingFactor);

        xOffset = (int) (MAXX / 2. - w / 2.);
        yOffset = (int) (MAXY / 2. - h / 2.);

        BufferedImage bi = new BufferedImage(MAXX, MAXY, BufferedImage.TYPE_INT_ARGB);
        Graphics2D appletSizedGraphics = bi.createGraphics();
        appletSizedGraphics.setComposite(AlphaComposite.Clear);
        appletSizedGraphics.fillRect(0, 0, MAXX, MAXY);
        appletSizedGraphics.setComposite(AlphaComposite.SrcOver);
        appletSizedGraphics.drawImage(i, xOffset, yOffset, w, h, this);
        msg("Scaled image dims: " + w + ", " + h);
        return bi;
    }

    /**
     * The ratio test is reversed from the best fit, so the image covers the whole panel and its
     * longer side is cropped: 400 by 300 scales by 800/300 to 1066 by 800 at x offset -133.
     */
    public BufferedImage scaleTransparentCloseFit(Image i) {
        int w = i.getWidth(this);
        int h = i.getHeight(this);
        msg("Image dims: " + w + ", " + h);

        double imageAR = ((double) w) / h;
        double appletAR = ((double) MAXX) / MAXY;
        double scalingFactor = 1;
        int xOffset = 0, yOffset = 0;
        if (imageAR < appletAR) { //fill x
            scalingFactor = ((double) MAXX) / w;
        } else { //fill y
            scalingFactor = ((double) MAXY) / h;
        }
        w = (int) (w * scalingFactor);
        h = (int) (h * scalingFactor);

        xOffset = (int) (MAXX / 2. - w / 2.);
        yOffset = (int) (MAXY / 2. - h / 2.);

        BufferedImage bi = new BufferedImage(MAXX, MAXY, BufferedImage.TYPE_INT_ARGB);
        Graphics2D appletSizedGraphics = bi.createGraphics();
        appletSizedGraphics.setComposite(AlphaComposite.Clear);
        appletSizedGraphics.fillRect(0, 0, MAXX, MAXY);
        appletSizedGraphics.setComposite(AlphaComposite.SrcOver);
        appletSizedGraphics.drawImage(i, xOffset, yOffset, w, h, this);
        msg("Scaled image dims: " + w + ", " + h);
        return bi;
    }

    /**
     * Rescales each connection's K by the image brightness under its two endpoints, and deletes
     * connections whose K ends at 0 or that have an endpoint outside the panel.
     */
    public void mapStiffnessImage(BufferedImage img) {
        msg("Mapping stiffness to image brightness.");
        msg("Image dims [" + img.getWidth() + ", " + img.getHeight() + "]");

        // PixelGrabber fills pix row by row, MAXX values per row; pix2D and bright are then
        // indexed [x][y]. Their extra row and column are never filled.
        int[] pix = new int[MAXX * MAXY];
        int[][] pix2D = new int[MAXX + 1][MAXY + 1];
        double[][] bright = new double[MAXX + 1][MAXY + 1];
        // These starting limits are replaced by the first pixel, since brightness always lies
        // between 0 and 1.
        double maxBright = 0, minBright = 1;
        PixelGrabber pg = new PixelGrabber(img, 0, 0, MAXX, MAXY, pix, 0, MAXX);
        try {
            // If interrupted, pix stays all 0, every brightness is 0 and the range is empty, so no
            // K is changed; connections outside the panel are still deleted.
            pg.grabPixels();
        } catch (InterruptedException e) {
            msg("Pixel grabbing interrupted!");
        }
        for (int x = 0; x < MAXX; x++) {
            for (int y = 0; y < MAXY; y++) {
                pix2D[x][y] = pix[y * MAXX + x];
                bright[x][y] = brightness(pix2D[x][y]);
                if (bright[x][y] > maxBright) {
                    maxBright = bright[x][y];
                }
                if (bright[x][y] < minBright) {
                    minBright = bright[x][y];
                }
            }
        }
        msg("MaxBright " + maxBright);
        msg("MinBright " + minBright);
        // The walk goes over a copy, since connections are deleted from NET.CON on the way.
        for (Connection con : new ArrayList<>(NET.CON)) {
            Vector e1 = con.EL1.S;
            Vector e2 = con.EL2.S;
            // The bounds are strict, so an endpoint on row or column 0 counts as outside and its
            // connection is deleted.
            if (e1.x < MAXX && e1.x > 0 && e1.y < MAXY && e1.y > 0
                    && e2.x < MAXX && e2.x > 0 && e2.y < MAXY && e2.y > 0) {
                // Rescales K by the connection's mean endpoint brightness normalised to [0,1]: K *
                // (avg - min) / (max - min). With min 0.2, max 0.8 and avg 0.5, K is halved; a
                // connection between the darkest pixels gets K = 0 and is deleted below.
                // A single-brightness image has no range to normalise by and leaves K as it is.
                if (maxBright > minBright) {
                    con.K = (con.K / (maxBright - minBright))
                            * ((bright[(int) e1.x][(int) e1.y] + bright[(int) e2.x][(int) e2.y]) / 2.)
                            - con.K * minBright / (maxBright - minBright);
                }
                if (con.K == 0) {
                    NET.deleteCon(con);
                }
            } else {
                NET.deleteCon(con);
            }
        }
        msg("Stiffness has been mapped.");
    }

    /**
     * Colours each connection with the image pixel at its midpoint and deletes connections with an
     * endpoint outside the panel.
     */
    public void mapColorImage(BufferedImage img) {
        msg("Mapping color to connections.");
        msg("Image dims [" + img.getWidth() + ", " + img.getHeight() + "]");

        int[] pix = new int[MAXX * MAXY];
        int[][] pix2D = new int[MAXX + 1][MAXY + 1];
        double[][] bright = new double[MAXX + 1][MAXY + 1];
        double maxBright = 0, minBright = 1;
        PixelGrabber pg = new PixelGrabber(img, 0, 0, MAXX, MAXY, pix, 0, MAXX);
        try {
            pg.grabPixels();
        } catch (InterruptedException e) {
            msg("Pixel grabbing interrupted!");
        }
        for (int x = 0; x < MAXX; x++) {
            for (int y = 0; y < MAXY; y++) {
                pix2D[x][y] = pix[y * MAXX + x];
                bright[x][y] = brightness(pix2D[x][y]);
                if (bright[x][y] > maxBright) {
                    maxBright = bright[x][y];
                }
                if (bright[x][y] < minBright) {
                    minBright = bright[x][y];
                }
            }
        }
        msg("MaxBright " + maxBright);
        msg("MinBright " + minBright);
        // The walk goes over a copy, since connections are deleted from NET.CON on the way.
        for (Connection con : new ArrayList<>(NET.CON)) {
            Vector e1 = con.EL1.S;
            Vector e2 = con.EL2.S;
            // Here row and column 0 are allowed, unlike in mapStiffnessImage.
            if (e1.x < MAXX && e1.x >= 0 && e1.y < MAXY && e1.y >= 0
                    && e2.x < MAXX && e2.x >= 0 && e2.y < MAXY && e2.y >= 0) {
                int colorHere = pix2D[(int) ((e1.x + e2.x) / 2.)][(int) ((e1.y + e2.y) / 2.)];
                // Color(int) keeps only the red, green and blue bits and makes the colour fully
                // opaque.
                con.color = new Color(colorHere);
            } else {
                NET.deleteCon(con);
            }
        }
        msg("Color has been mapped.");
    }

    /**
     * Reads the image synchronously. ImageIO.read gives null when no installed reader understands
     * the data, and a malformed address is an IOException too.
     */
    public Image loadImage(String imgURL) {
        msg("Getting image from " + imgURL + "...");
        Image img = null;

        try {
            // On an IOException the failure is logged, and the method returns null for the caller
            // to report.
            img = ImageIO.read(new URL(imgURL));
        } catch (IOException ex) {
            Logger.getLogger(SpringThing.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (img != null) msg("Loaded image " + imgURL);
        return img;
    }

    /**
     * Mean of red, green and blue scaled to 0..1: 0xFF808080 gives 384/765 = 0.502.
     */
    public double brightness(int pixel) {
        int alpha = pixel >> 24 & 0xff;
        int red = pixel >> 16 & 0xff;
        int green = pixel >> 8 & 0xff;
        int blue = pixel & 0xff;
        return (red + green + blue) / (255.0 * 3);
    }

    /**
     * Sets both mask opacities at once; AlphaComposite.getInstance throws IllegalArgumentException
     * for an alpha outside 0..1.
     */
    public void setMaskAlpha(float alpha_1, float alpha_2) {
        mask1Alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha_1);
        mask2Alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha_2);
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // A letter or digit pressed while the panel has focus, without Ctrl, moves focus to the
        // input box so commands can be typed without clicking it first.
        if (!input.hasFocus() && !e.isControlDown() && Character.isLetterOrDigit(e.getKeyChar())) {
            input.requestFocus();
        }
        // Shift turns infoMode on until keyReleased turns it off.
        if (e.getKeyCode() == KeyEvent.VK_SHIFT) {
            infoMode = true;
        }
        // Up recalls the last command; key-typed events carry no key code, so this is read here.
        if (e.getKeyCode() == KeyEvent.VK_UP) {
            input.setText(lastCommand);
            input.requestFocus();
        }
        // Delete and Backspace edit the text being typed; with the field empty they delete the
        // selection. The field is read here, before the key changes it.
        if ((e.getKeyCode() == KeyEvent.VK_DELETE
                || e.getKeyCode() == KeyEvent.VK_BACK_SPACE) && input.getText().isEmpty()) {
            commandLine("ds");
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_SHIFT) {
            infoMode = false;
        }
    }

    @Override
    public void keyTyped(KeyEvent e) {
        // Same focus move for typed characters, outside basic mode only.
        if (!basicMode && !input.hasFocus()) {
            if (!e.isControlDown() && Character.isLetterOrDigit(e.getKeyChar())) {
                input.requestFocus();
            }
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        prt("MouseClicked: " + e.getButton());
        int numClicks = e.getClickCount();
        pressOrigin = e.getPoint();
        // A single left click runs 'sle' and 'slc' through commandLine, so clicks are echoed and
        // logged like typed commands: the element under the point becomes active and a connection
        // there toggles its selection.
        if (numClicks == 1 && e.getButton() == MouseEvent.BUTTON1) {
            commandLine("sle " + pressOrigin.x + " " + pressOrigin.y);
            commandLine("slc " + pressOrigin.x + " " + pressOrigin.y);
            if (activeEl == null && selectedNET == null) {
                commandLine("deselect");
            }
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
        mouseButton = e.getButton();
        pressOrigin = e.getPoint();
        lastLoc = pressOrigin;
        if (mouseButton == MouseEvent.BUTTON1) {
            // Shift plus left button starts drawing a connection and pauses the simulation until
            // release; the source is the element under the cursor or a new element created there.
            if (e.isShiftDown()) {
                //create connection or select second element
                creating = true;
                pause = true;
                activeEl = getElementAt(pressOrigin);
                if (activeEl == null) {
                    //build new source element here
                    activeEl = new Element(pressOrigin.x, pressOrigin.y);
                    NET.addEl(activeEl);
                    msg("Created new source element " + activeEl.myIndex + ".");
                }
                msg("Creating connection from element " + activeEl.myIndex + "...");
            } else {
                //select element under the cursor
                activeEl = getElementAt(pressOrigin);
            }
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        lastLoc = e.getPoint();
        // A box selection ends with a 'select' command over the dragged rectangle.
        if (selecting) {
            commandLine("select " + pressOrigin.x + " " + pressOrigin.y
                    + " " + lastLoc.x + " " + lastLoc.y);
            prt("Selection ended.");
            selecting = false;
        } else if (creating) {
            //create connection to second element
            if (activeEl == null) {
                msg("Error: first element not selected or created.");
                msg("       Cannot create connection.");
            } else {
                Element lastActiveEl = activeEl;
                // The destination is the element under the release point or a new one; 'connect'
                // then joins the two by their myIndex values.
                activeEl = getElementAt(lastLoc);
                if (activeEl == null) {
                    activeEl = new Element(lastLoc.x, lastLoc.y);
                    NET.addEl(activeEl);
                    msg("Created new destination element " + activeEl.myIndex + ".");
                }
                commandLine("connect " + lastActiveEl.myIndex + " " + activeEl.myIndex);
            }
            // The pause set on press is lifted whatever happened.
            pause = false;
            creating = false;
        } else if (e.getButton() == MouseEvent.BUTTON1 && e.isShiftDown()) {
            if (activeEl == null) {
                msg("Create Connection: Must select an element to connect w/ shift+click.");
                msg("Don't hold shift to select first element.");
            } else {
                msg("Creating connection from " + activeEl.myIndex + "...");
                Element origEl = activeEl;
                activeEl = getElementAt(pressOrigin);
                if (activeEl == null) {
                    msg("No element selected to connect to.");
                    msg("Try again.");
                } else {
                    msg("... to " + activeEl.myIndex + ".");
                    if (origEl == activeEl) {
                        msg("Error: Cannot connect to self.");
                    } else if (!NET.conExists(activeEl, origEl)) {
                        NET.buildCon(activeEl, origEl);
                        msg("Existing elements " + activeEl.myIndex + " and " + origEl.myIndex + " connected.");
                    } else {
                        msg("Connection from " + activeEl.myIndex + " to " + origEl.myIndex + " redundant.");
                        msg("Connection not created.");
                    }
                }
            }
        }
        // Dragging one element clears its update flag; release sets it again.
        if (activeEl != null) {
            activeEl.update = true;
        }
        // Undoes the deactivate that dragging a selection applies.
        selectedNET.activate();
        // Clearing pressOrigin stops update() drawing the click circles.
        pressOrigin = null;
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        Point loc = e.getPoint();
        mousePos = loc;
        // A BUTTON3 drag only sets selecting; update() draws the box and mouseReleased performs
        // the selection.
        if (mouseButton == MouseEvent.BUTTON3) {
            prt("Selecting...");
            selecting = true;
        } else if (!creating) {
            // DOS is the step since the last event: from (100,100) to (104,97) it is (4,-3).
            DOS = new Vector(loc).subtract(new Vector(lastLoc));
            // With no active element the whole mesh pans; with one inside the selection the
            // selection moves; otherwise only that element follows the cursor.
            if (activeEl == null) {
                NET.moveAll(DOS);
            } else if (selectedNET.EL.size() > 0 && selectedNET.contains(activeEl)) {
                selectedNET.moveAll(DOS);
                selectedNET.deactivate();
            } else {
                activeEl.update = false;
                //move element around
                activeEl.S.x = loc.x;
                activeEl.S.y = loc.y;
            }
        }
        lastLoc = loc;
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        mousePos = e.getPoint();
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        int notches = e.getWheelRotation();
        if (followSystem || followClose || followCG) {
            // In a follow mode each notch changes the zoom factor by 0.08; two notches one way add
            // 0.16.
            followZoomFactor += 0.08 * notches;
        } else {
            Point rollPoint = e.getPoint();
            zoomCenter.x = rollPoint.x;
            zoomCenter.y = rollPoint.y;
            // Otherwise zooms about the cursor by 8% per notch: +1 scales by 1.08 and -2 by 0.84.
            // The pivot then returns to the panel centre, computed with integer division.
            scaleAll(1 + 0.08 * notches);
            zoomCenter.x = MAXX / 2;
            zoomCenter.y = MAXY / 2;
        }
    }

    /**
     * First element in list order whose position passes quickIn against the point and clickTol; a
     * null entry ends the search. Gives null when nothing matches.
     */
    public Element getElementAt(Point click) {
        for (int i = 0; i < NET.EL.size(); i++) {
            if (NET.EL.get(i) != null) {
                if (NET.EL.get(i).S.quickIn(click, clickTol)) {
                    return NET.EL.get(i);
                }
            } else {
                break;
            }
        }
        return null;
    }

    /**
     * First connection in NET order that isIn accepts within clickTol, or null.
     */
    public Connection getConnectionAt(Point click) {
        for (Connection c : NET.CON) {
            if (c.isIn(click, clickTol)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Clears selection flags, empties selectedNET and forgets the active element.
     */
    public void deselect() {
        if (selectedNET != null) {
            selectedNET.deselect();
            selectedNET.clear();
        }
        activeEl = null;
    }

    /**
     * Adds every element and connection of NET to selectedNET and flags each; map is used only for
     * its side effect. Locks on the panel, as connect and selectWithin do.
     */
    public void selectAll() {
        synchronized (this) {
            NET.EL.stream().map((e) -> {
                selectedNET.addEl(e);
                return e;
            }).forEach((e) -> {
                e.selected = true;
            });
            NET.CON.stream().map((c) -> {
                selectedNET.addCon(c);
                return c;
            }).forEach((c) -> {
                c.selected = true;
            });
        }
    }

    /**
     * Replaces the selection with everything inside the box given by two corners in any order:
     * (300,50) and (100,200) become x 100..300 and y 50..200. Elements must pass isIn; connections
     * must pass isAllIn.
     */
    public void selectWithin(Point from, Point to) {
        deselect();
        double maxx = 0, minx = 0, maxy = 0, miny = 0;
        if (from.x >= to.x) {
            maxx = from.x;
            minx = to.x;
        } else {
            maxx = to.x;
            minx = from.x;
        }
        if (from.y >= to.y) {
            maxy = from.y;
            miny = to.y;
        } else {
            maxy = to.y;
            miny = from.y;
        }
        prt("   Select within: (" + minx + ", " + miny + ") - (" + maxx + ", "
                + maxy + ") {");
        synchronized (this) {
            for (int i = 0; i < NET.EL.size(); i++) {
                if (NET.EL.get(i).isIn(minx, miny, maxx, maxy)) {
                    prt("      Selected element " + i + ".");
                    selectedNET.addEl(NET.EL.get(i));
                    NET.EL.get(i).selected = true;
                }
            }
            for (Connection c : NET.CON) {
                if (c.isAllIn(minx, miny, maxx, maxy)) {
                    prt("      Selected connection " + c + ".");
                    selectedNET.addCon(c);
                    c.selected = true;
                }
            }
        }
        msg("Selected " + selectedNET.EL.size() + " elements and "
                + selectedNET.CON.size() + " connections.");
    }

    /**
     * Appends at index numShakers; synchronized, so two script threads cannot claim the same slot.
     */
    public synchronized void addShaker(Element el, double A, double w) {
        Shakers[numShakers] = new Shaker(el, A, w);
        numShakers++;
    }

    /**
     * Euclidean distance truncated to an int: (0,0) to (3,4) is 5, and to (1,1) is 1.
     */
    public int dist(Point p1, Point P2) {
        int dx = p1.x - P2.x;
        int dy = p1.y - P2.y;
        return (int) (Math.sqrt(((dx * dx) + (dy * dy))));
    }

	/**
	 * Named command script: a ';'-separated string that runs on its own thread through
	 * commandLine, with 'sleep' handled here instead.
	 */
	public class SpringScript implements Runnable
	{
			public String label;
			public int index;

			public String script;

			public SpringScript()
			{
				label = "";
				index = -1;
				script = "";
			}
			public SpringScript(String scr)
			{
				label = "";
				index = -1;
				script = scr;
			}

			public SpringScript(String scr, String lab)
			{
				label = lab;
				script = scr;
				index = -1;
			}

			public SpringScript(String scr, String lab, int idx)
			{
				index = idx;
				label = lab;
				script = scr;
			}

			/**
			 * Splits only on ';' and passes each segment whole to commandLine; a 'sleep' segment
			 * blocks only this thread.
			 */
			public void run()
			{
				StringTokenizer comm = new StringTokenizer(script, ";");

				while(comm.hasMoreTokens())
				{
					String fullCmd = comm.nextToken();
					StringTokenizer cmdDetails = new StringTokenizer(fullCmd);
					// A segment of only whitespace has no first word and is skipped.
					if(!cmdDetails.hasMoreTokens()) continue;
					if(cmdDetails.nextToken().equals("sleep"))
					{
						try {
							long sleepTime = 0;
							// 'sleep' with a number waits that many ms; a bare 'sleep' waits
							// frameStep. Both are written to logScript, so recorded scripts replay
							// the pauses.
							if(cmdDetails.hasMoreElements())
							{
								sleepTime = Long.parseLong(cmdDetails.nextToken());
								logScript.addCommand("sleep " + sleepTime);
								msg("sleep " + sleepTime);
								Thread.sleep(sleepTime);
							}
							else
							{
								logScript.addCommand("sleep " + (int)frameStep);
								Thread.sleep((int)frameStep);
							}
						}
						catch (InterruptedException e)
						{
							// An interrupt during a sleep ends the whole script.
							msg("Script " + this + " interrupted during wait.");
							return;
						}
						catch (NumberFormatException e)
						{
							// A bad number skips the pause and carries on with the next segment.
							msg("Usage: sleep [ms] - pauses the script for ms between commands.");
						}
					}
					else
					{
						commandLine(fullCmd);
					}
				}
			}

			public void addCommand(String s)
			{
				// Appends with a ';' separator; on null or empty text the command becomes the
				// whole script, so no leading ';' appears.
				if(script != null && !script.equals("")) script+= ";" + s;
				else script = s;
			}

		public void updatePreselect()
		{
		}


			/**
			 * Wraps the script as the value of a 'script' param in applet markup and also prints
			 * it to standard output; the script text is inserted as it stands.
			 */
			public String getEmbedCode()
			{
				String embedCode = "<applet codebase=\"http://applets.example/java/springthing/\"\n"
					+ "\tcode=\"SpringThing\"\n"
					+ "\tarchive=\"SpringThing.jar\"\n"
					+ "\twidth=\"95%\" height=\"95%\">\n"
					+ "\t\t<param name=\"script\" value=\"" + script + "\">\n"
					+ "</applet>";
				System.out.println("Embed:  " + embedCode);
				return embedCode;
			}

			public String getScriptParam()
			{
					return "<param name=\"script\" value=\"" + script + "\">";
			}
	}
	/**
	 * Centres the mesh, then scales it about the panel centre so its relatively larger extent
	 * fills the panel, times zoomFactor. A mesh spanning x 100..300 and y 200..600 at 800 by 800
	 * moves by (200, 0); since 400/800 beats 200/800 it scales by 800/400 = 2 to fill the height.
	 */
	public void fit(double zoomFactor)
	{
		double scaleToFit = 1;

		// In CG mode the centre of gravity, not the bounding box, is moved to screenCenter.
		if(followCG)
		{
			NET.moveAll(screenCenter.subtract(NET.CG));
		}
		else
		{
			Vector toCenter = new Vector((MAXX - (NET.maxx + NET.minx)) / 2, (MAXY - (NET.maxy + NET.miny)) / 2);
			NET.moveAll(toCenter);
		}
		// scale accordingly
		if((Math.abs(NET.maxx - NET.minx) / MAXX) > (Math.abs(NET.maxy - NET.miny) / MAXY))
		{
			scaleToFit = MAXX / (NET.maxx - NET.minx);
		}
		else scaleToFit = MAXY / (NET.maxy - NET.miny);

		NET.scale(scaleToFit * zoomFactor, new Vector(MAXX / 2.0, MAXY / 2.0));
		// Full-panel bounds follow, so a later 'ft' toggle starts from the whole panel.
		resetBounds();
	}

	public void resetBounds()
	{
		bounds[0] = 0; bounds[1] = 0; bounds[2] = MAXX; bounds[3] = MAXY;
	}
	/**
	 * Like fit but scales by the relatively smaller extent, so the mesh fills the panel that way
	 * and overflows the other: the mesh from fit's example scales by 800/200 = 4 and becomes 1600
	 * px tall.
	 */
	public void fitClose(double factor)
	{
		double scaleToFit = 1;

		if(followCG)
		{
			NET.moveAll(screenCenter.subtract(NET.CG));
		}
		else
		{
			Vector toCenter = new Vector((MAXX - (NET.maxx + NET.minx)) / 2, (MAXY - (NET.maxy + NET.miny)) / 2);
			NET.moveAll(toCenter);
		}
		// scale accordingly
		if((Math.abs(NET.maxx - NET.minx) / MAXX) < (Math.abs(NET.maxy - NET.miny) / MAXY))
		{
			scaleToFit = MAXX / (NET.maxx - NET.minx);
		}
		else scaleToFit = MAXY / (NET.maxy - NET.miny);

		scaleToFit *= factor;
		NET.scale(scaleToFit, new Vector(MAXX / 2.0, MAXY / 2.0));
		resetBounds();
	}

	/**
	 * Centres the mesh in the box and scales x and y separately, so the mesh is stretched to the
	 * box's shape. Box {100,50,300,550} and a 400 by 400 mesh give x scale 0.5 and y scale 1.25
	 * about (200, 300). Unlike fit, bounds are left alone.
	 */
	public void fitTo(int[] minmax, double zoomFactor)
	{

		double scaleToFitX = 1;
		double scaleToFitY = 1;

		if(followCG)
		{
			// In CG mode the box centre is the target for the CG.
			Vector boundsCenter = new Vector((minmax[0] + minmax[2]) / 2.0, (minmax[1] + minmax[3]) / 2.0);
			NET.moveAll(boundsCenter.subtract(NET.CG));
		}
		else
		{
			Vector toCenter = new Vector((minmax[0] + minmax[2] - (NET.maxx + NET.minx)) / 2,
				(minmax[1] + minmax[3] - (NET.maxy + NET.miny)) / 2);
			NET.moveAll(toCenter);
		}

		// scale accordingly
			scaleToFitX = ((double)minmax[2] - minmax[0]) / (NET.maxx - NET.minx);
			scaleToFitY = ((double)minmax[3] - minmax[1]) / (NET.maxy - NET.miny);

		NET.scale(scaleToFitX * zoomFactor, scaleToFitY * zoomFactor, new Vector((minmax[0] + minmax[2]) / 2.0, (minmax[1] + minmax[3]) / 2.0));
	}




	/**
	 * Builds a script of numSteps+1 'ft' commands stepping linearly from the current bounds to
	 * targetBox, each followed by a sleep of duration/numSteps ms. From {0,0,800,800} to
	 * {100,50,300,550} in 2 steps it emits 0 0 800 800, then 50 25 550 675, then 100 50 300 550.
	 */
	public SpringScript morphFit(int[] targetBox, long duration, long numSteps)
	{
		// Start values are overwritten on every pass.
		int[] stepBox = { 0, 0, 1, 1 };
		double dXMin = (double)(targetBox[0] - bounds[0]) / numSteps; // each step
		double dYMin = (double)(targetBox[1] - bounds[1]) / numSteps;
		double dXMax = (double)(targetBox[2] - bounds[2]) / numSteps;
		double dYMax = (double)(targetBox[3] - bounds[3]) / numSteps;
		SpringScript morphScript = new SpringScript("", "MorphScript");

		for(double i = 0; i <= numSteps; i++)
		{
			stepBox[0] = bounds[0] + (int)(dXMin * i);
			stepBox[1] = bounds[1] + (int)(dYMin * i);
			stepBox[2] = bounds[2] + (int)(dXMax * i);
			stepBox[3] = bounds[3] + (int)(dYMax * i);
			morphScript.addCommand("ft " + stepBox[0] + " "
										+ stepBox[1] + " "
										+ stepBox[2] + " "
										+ stepBox[3]);
			morphScript.addCommand("sleep " + (duration / numSteps));
		}
		return morphScript;
	}

	/**
	 * Builds a script of numSteps+1 opacity commands from startAlpha to endAlpha, each followed by
	 * a sleep of duration/numSteps ms truncated to a long. From 1.0 to 0.0 in 4 steps over 2000
	 * ms: 1.0, 0.75, 0.5, 0.25, 0.0, each with 'sleep 500'.
	 */
	public SpringScript animateOpacity(float startAlpha, float endAlpha, long duration, long numSteps, long layer)
	{
		float timeStep = ((float)duration)/numSteps;
		float dAlpha = (endAlpha - startAlpha) / numSteps;
		SpringScript opaScript = new SpringScript("", "OpacityScript " + layer);

		for(double i = 0; i <= numSteps; i++)
		{
			// The last step is endAlpha itself, since the float sum can miss it and leave [0, 1].
			double alpha = (i == numSteps) ? endAlpha : startAlpha + dAlpha * i;
			// Layer 1 drives the first mask with 'mo'; any other number drives the second with
			// 'mo2'.
			if(layer == 1L)
			opaScript.addCommand("mo " + alpha);
			else opaScript.addCommand("mo2 " + alpha);
			opaScript.addCommand("sleep " + (long)timeStep);
		}
		return opaScript;
	}

	/**
	 * Builds a script that steps bgColor from its value now to targetBG in numSteps+1 'bgc'
	 * commands, each followed by a sleep. The arithmetic is integer: black to (0,125,200) in 20
	 * steps gives G 62 and B 100 at step 10.
	 */
	public SpringScript fadeBGColor(Color targetBG, int totalTime, int numSteps)
	{
		Color curBG = bgColor;
		int cR = curBG.getRed();
		int cG = curBG.getGreen();
		int cB = curBG.getBlue();

		SpringScript fadeScript = new SpringScript("", "fadeScript");

		// Step i moves i/numSteps of the whole change, so the last step lands on the target.
		int dR = targetBG.getRed() - cR;
		int dG = targetBG.getGreen() - cG;
		int dB = targetBG.getBlue() - cB;
		// 4000 ms over 20 steps sleeps 200 ms each; the division truncates.
		int dT = totalTime / numSteps;

		for(int i = 0; i <= numSteps; i++)
		{
			fadeScript.addCommand("bgc " + (cR + i * dR / numSteps) + " " + (cG + i * dG / numSteps) + " " + (cB + i * dB / numSteps));
			fadeScript.addCommand("sleep " + dT);
		}

		return fadeScript;
	}

	/**
	 * Standard output only, in every mode.
	 */
	public void prt(String s) {
		System.out.println(s);
	}

}
