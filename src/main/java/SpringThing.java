import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.text.DecimalFormat;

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
                // Called from init() after the frame is visible; getGraphics() returns null while
                // the panel is not displayable.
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
            // The loop never ends and the thread is not a daemon, so only System.exit in
            // windowClosing stops the program.
            while(true){
                frameTimer = System.currentTimeMillis();
                // repaint() only posts a paint request to the AWT event queue, so frameTimer
                // measures how long the request takes to post. The frame is painted later on the
                // event thread.
                repaint();
                frameTimer = System.currentTimeMillis() - frameTimer;
                // Worked example: with frameStep 10 and a call taking 3 ms, the thread sleeps 7
                // ms. If the call takes 10 ms or more, sleepTime is zero or negative, no sleep
                // happens and the next frame is requested at once.
                sleepTime = (long)frameStep - frameTimer;
                if (sleepTime > 0) {
                    try {
                        sleep(sleepTime);
                    }
                    catch (InterruptedException e) {
                        // Ignored; the next frame is requested anyway.
                    }
                }
                
            }
        }
    }
    
    
    /**
     * Each item is its own listener and runs its script when chosen.
     */
    private class STMenuItem extends MenuItem implements ActionListener{
        private SpringScript command;
        
        /**
         * Leaves command null, so choosing this item starts a thread that does nothing.
         */
        public STMenuItem(String label){
            super(label);
            addActionListener(this);
        }
        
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
        public void actionPerformed(ActionEvent e) {
            
            // Every click runs its script on a fresh thread, so scripts can overlap each other and
            // the animation loop. If command is null, the thread has no target and ends at once.
            new Thread(command).start();
        }
    }

    
    private int MAXX = 800, MAXY = 800, MAXZ = 800;  // Panel width height.
    /**
     * Integer division, so 800 gives a center of (400, 400, 400).
     */
    private Vector screenCenter = new Vector(MAXX/2, MAXY/2, MAXZ/2); // Vector to screen center.
    private double MIND = 30.;       // Minimal allowed length for undeformed springs.
    private double MAXD = 35.;       // Maximal allowed length for undeformed springs.
    private static double ver = 1.6; // Version
    
    private Anim anim;
    private int elDiam = 4;    // Element diameter.
    private int selElDiam = 6; // Active element diameter.
    private Color  elementColor = new Color(0,255,0);  //Element color
    private Color  NNInputColor = new Color(0,0,255);  //Input neural network color
    private Color  NNOutputColor = new Color(255,0,0);  //Output neural network color
    private Color  labelColor = new Color(0, 250, 250);; // Color to use for element numbers.
    
    private TextField input;            // User Command box.
    private TextArea showScriptTextbox;
    private boolean showEmbedCode = false;
    private Font inpFont;               // Typeface for user input text.
    private Button demoButton;
    private Button scriptOutputButton;
    private int numDemos = 10;    // Number of demo scripts.
    private int currDemo = 0;
    private String lastCommand = "";
    private Button elButton;
    private Button conButton;
    private Button forceButton;
    private Button velButton;
    private Button aaButton;
    
    /**
     * The array length is numDemos (10), and initDemos fills indexes 0 to 9. Adding a demo means
     * raising numDemos first, or the new index is out of bounds.
     */
    private SpringScript[] springDemos = new SpringScript[numDemos];
    private SpringScript paramScript;
    
    private Point pressOrigin; // Position of mouse press.
    private Point lastLoc;  // Position of last mouse press or drag.
    private Point mousePos; // current mouse position.
    private int mouseButton; // current mouse button state.
    private Element activeEl = null; // Element selected.
    private Element hoverEl = null; // Element under the mouse.
    private Connection hoverCon = null;
    private double clickTol = 10.; // Tolerance for distance acceptance when clicking.
    private boolean traceActiveEl = true;
    private boolean showElementNums = false;
    private boolean antialias = false;
    private boolean pause = false;       // Flags application to pause.
    private boolean selecting = false;           // Flags user to select el to add
    private boolean creating = false;        // Flags user to draw elements
    private boolean noErase = false;          // Blocks program from erasing each frame update
    private boolean showEls = false;  // Toggles display of elements.
    private boolean showConstraints = true;
    private int scrollInc = 2;       // Element selection increment.
    private double lastE = 0.;             // Energy in system last update.
    private Vector DOS = new Vector(0,0);  // Offset terms not requiring zoom scaling.
    private Vector zoomCenter;  // Center point for zooming.
    private boolean snap = false;
    private boolean grid = false;
    private double gridStep = 20.;
    private Color gridColor = new Color(30,30,30);
    private boolean stats = false;
    private DecimalFormat dfFixed2 = new DecimalFormat("0.00");
    private DecimalFormat dfFixed3 = new DecimalFormat("0.000");
    private boolean followSystem = false;
    private boolean followClose = false;
    private boolean fitTo = false;
    private boolean followCG = false;
    /**
     * Uses the field defaults of 800 until resetBounds() runs with the measured size.
     */
    private int[] bounds = { 0,0,MAXX,MAXY};
    private boolean scaleColor = false;
    private double followZoomFactor = 1.;
    
    private boolean basicMode = false;
    private boolean debugMode = false; //Flags application to show debugging messages.
    private boolean infoMode = false; //Flags application to show info messages.
    private boolean NNMode = false; //Flags neural network mode.
    private boolean NNTrainMode = false; //Flags neural network training mode.
    private long NNTrainIters = 0;
    private boolean NNConMode = false;
    private boolean NNForceMode = false;
    private Vector NNDir = new Vector(0., 0., 0.);
    private double NNForceAmplitude = 0.;
    private boolean NNShowDirection = false;
    private boolean NNScalingMode = false;
    double[] maxMinWeight = null;
    Polygon arrowHead = new Polygon();
    private SpringScript logScript = new SpringScript("", "logScript");
    
    private BufferedImage offImg;
    private Graphics2D offG;
    private BufferedImage bgImage;
    private BufferedImage fgImage;
    private BufferedImage fgImage2;
    private AlphaComposite mask1Alpha = AlphaComposite.SrcOver;
    private AlphaComposite mask2Alpha = AlphaComposite.SrcOver;
    /**
     * Draws the source over the destination at 90% opacity.
     */
    private AlphaComposite halfBlendAlpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.9f);
    private BufferedImage mapImage;
    private GraphicsConsole gc;
    private boolean showConsole = true;
    
    private Color bgColor = Color.black;
    private Color fgColor = Color.red;
    private Color activeColor = Color.green;
    private Network NET;
    private Network selectedNET;
    private Network NNInputNET;
    private Network NNOutputNET;
    private Network NNHiddenNET;
    
    private int initNumEls = 300;
    private int conPerEl = 10;
    private double elMass = 1.;
    private double K = 2700.;
    private boolean forced = false;
    private double brown = 2.;
    /**
     * Fixed capacity of 1000. numShakers counts the slots in use, and reset() only zeroes the
     * count.
     */
    private Shaker[] Shakers = new Shaker[1000];
    private int numShakers = 0;
    private boolean showForce = false;
    private boolean showVel = false;
    private double forceFactor = 1000;
    private int velFactor = 25;
    private boolean showCons = true;
    private BasicStroke defaultStroke;
    private BasicStroke selectedConStroke;
    /**
     * The nine weights sum to 8 x 0.111 + 0.2 = 1.088, so each blur pass also brightens by about
     * 9%. ConvolveOp built from a bare Kernel zero-fills the outer pixel border.
     */
    private float[] blurMat={ .111f, .111f, .111f, .111f, .2f  , .111f, .111f, .111f, .111f};
    /**
     * The weights sum to 0.888 + 8 = 8.888, so every pass multiplies local intensity strongly and
     * saturates quickly.
     */
    private float[] contrastMat={ .111f, .111f, .111f, .111f, 8.f  , .111f, .111f, .111f, .111f};
    private boolean blurMode = false;
    private boolean gaussBlurMode = false;
    private boolean contrastMode = false;
    private boolean glowMode = false;
    private boolean blendMode = false;
    private BufferedImageOp blurFilter = new ConvolveOp(new Kernel(3, 3, blurMat));
    private BufferedImageOp contrastFilter = new ConvolveOp(new Kernel(3, 3, contrastMat));
    private GlowFilter glowFilter = new GlowFilter();
    
    private ProgressLines progLines;
    private double timeStamp = System.currentTimeMillis();
    private double frameStep = 10.;
    private long frame = 0;
    private long surTime = 0;
    
    private LightGraph lg;  // Graphs drawn near the bottom of the screen
    private LightGraph lg2;
    
    private java.awt.Frame stFrame;
    
    /**
     * The SpringThing application calls SpringThing() with no arguments and then
     * calls init().
     * 
     * 
     * 
     * @param args Arguments are not used in this application so they are ignored.
     */
    public static void main(String[] args) {
        
       // The size is set before init() so that getSize() there returns 800x800. The constructor
       // runs earlier, when the size is still zero.
       SpringThing st = new SpringThing();  // Initialize application.
       st.setPreferredSize(new Dimension(800,800)); // Set screen size.
       st.setSize(800,800);
       st.init();  // Execute custom application initialization commands.
       
    }   
    
    /**
     * Class constructor sets necessary variables to default values.
     */
    public SpringThing(){
               
                reset();

    }
    
    

    
    
    /**
     * Execute custom application initialization commands.  Opens the window,
     * adds components, menus and listeners, creates the networks, runs the
     * startup script and starts the animation loop.
     */
    public void init(){
        
        // Before layout, getSize() can be 0x0, and the 800 fallback keeps screen dimensions
        // positive.
        Dimension mySize = getSize();
        
        MAXX = mySize.width;
        MAXY = mySize.height;
        
        if (MAXX <= 0) {
            MAXX = 800;
        }
        if (MAXY <= 0) {
            MAXY = 800;
        }
        
        zoomCenter = new Vector(MAXX/2., MAXY/2.);
        resetBounds();
        
        // Built again here because MAXX and MAXY may now differ from the values used in reset().
        progLines = new ProgressLines(MAXX, MAXY, 2, 3);
        
        stFrame = new java.awt.Frame();
        stFrame.addWindowListener(new WindowAdapter() {
            // Exiting here also ends the animation thread, which never stops by itself.
            public void windowClosing(WindowEvent e) {
                    System.exit(0);
            }
        });
        
        // Recomputes the drawable size as the frame size minus its insets. The offscreen buffer is
        // rebuilt at that size, because drawing into the old buffer would clip or leave unused
        // area.
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                Insets frameBorders = stFrame.getInsets();
                MAXX = stFrame.getWidth() - (frameBorders.left + frameBorders.right);
                MAXY = stFrame.getHeight() - (frameBorders.top + frameBorders.bottom);
                // NET is already set here, because the constructor's reset() creates it before any
                // resize can fire.
                NET.setBounds(MAXX, MAXY);
                setPreferredSize(new Dimension(MAXX, MAXY)); // Set screen size.
                offImg = (BufferedImage)createImage(MAXX, MAXY);
                offG = (Graphics2D) offImg.getGraphics();
                // gc stays null in basic mode.
                if(gc != null)gc.setScreenSize(MAXX, MAXY);
                stFrame.pack();
            }
        });
        
        stFrame.setTitle("SpringThing v"+ver);
        
        stFrame.add(this);
        
            // pack() below resizes the frame to the panel's preferred 800x800 plus the frame
            // insets, replacing this size.
            stFrame.setSize(800,800);
        stFrame.pack();  
        stFrame.setVisible(true);  //Show window
        
        
    // Paints the background once right after the window opens, before the first animated frame.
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
        
        // The command box and script box exist only outside basic mode, so code using input or
        // showScriptTextbox depends on that mode.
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
            
            showScriptTextbox = new TextArea("", 1, 30, TextArea.SCROLLBARS_NONE);
            inpFont = new Font("sansserif", Font.PLAIN , 10);
            showScriptTextbox.setFont(inpFont);
            showScriptTextbox.setLocation(5, 25);
            showScriptTextbox.setBackground(bgColor.brighter());
            showScriptTextbox.setForeground(Color.red);
            // Added only when showEmbedCode is true, and it starts as false.
            if (showEmbedCode)add(showScriptTextbox);
        }

        
        
        // Initialize demos.
        initDemos();
        
        
        if (!basicMode) {
            
            MenuBar mb = new MenuBar();
            Menu fileM = new Menu("File");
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
            meshM.add(new STMenuItem("Grid Mesh", "om 30 5"));
            meshM.add(new STMenuItem("Staggered Mesh", "om2 30 5"));
            meshM.add(new STMenuItem("Random Mesh", "rm 1000 6;wait 1;fit"));
            mb.add(meshM);
            
            Menu constraintsM = new Menu("Constraints");

            constraintsM.add(new STMenuItem("Fully fixed", "fix"));
            constraintsM.add(new STMenuItem("Fix vertical", "fixy"));
            constraintsM.add(new STMenuItem("Fix Horizontal", "fixx"));
            constraintsM.add(new STMenuItem("Free All", "free"));

            mb.add(constraintsM);
            
            Menu demoM = new Menu("Demos");
            int i = 0;
            // Runs after initDemos, so every entry here already holds a script. An unfilled slot
            // would give a menu item with a null command.
            for(SpringScript sc : springDemos) {
                i++;
                demoM.add(new STMenuItem("Demo "+i, sc));
            }
            mb.add(demoM);
            stFrame.setMenuBar(mb);
        }
        
        addMouseMotionListener(this);
        addMouseListener(this);
        addMouseWheelListener(this);
        addKeyListener(this);
        
        // Created after setVisible because createImage returns null while the panel is not
        // displayable.
        offImg = (BufferedImage)createImage(MAXX, MAXY);
        offG = (Graphics2D) offImg.getGraphics();
        
        selectedConStroke = new BasicStroke(3);
        defaultStroke = new BasicStroke();
        if (!basicMode) {    //  Initialize console
            gc = new GraphicsConsole(MAXX, MAXY);
        }
        
        setBackground(bgColor);
        
        
        // Replaces the networks made in reset() so that they share the ProgressLines created
        // above. Anything still holding the old networks sees stale objects.
        NET = new Network(progLines);
        selectedNET = new Network(progLines);
        NNInputNET = new Network(progLines);
        NNOutputNET = new Network(progLines);
        NNHiddenNET = new Network(progLines);
        
        
        // Load parameter script; run the first demo if it is empty.
        paramScript = new SpringScript("", "paramScript");
    prt("Script: " + paramScript.script);
        // Starts the parameter script if it holds text. Otherwise the first demo starts.
        if(paramScript.script != null && !paramScript.script.equals("")) {
            if (NET == null) NET = new Network(progLines);
            new Thread(paramScript).start();
        }
        else new Thread(springDemos[0]).start();
        
        
        // Arrow shape around the origin: tip at (0,8), barbs at (-4,-4) and (4,-4), notch at
        // (0,-1), so the arrow points along +y.
        arrowHead.addPoint(0, 8);
        arrowHead.addPoint(-4, -4);
        arrowHead.addPoint(0, -1);
        arrowHead.addPoint(4, -4);
        
        // Started last so that every frame finds the buffers, console and networks already built.
        anim = new Anim();
        anim.start();

                       
        prt("} END SpringThing.init()");
        msg("SpringThing v" + ver);
        
        
    }

    /**
     * Restores the simulation and display defaults and replaces all networks and both graphs.
     * basicMode, infoMode and the contents of the Shakers array are left as they are.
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

        // Integer division: a width of 801 gives a center x of 400.
        screenCenter = new Vector(MAXX / 2, MAXY / 2, MAXZ / 2); // Vector to screen center.
        progLines = new ProgressLines(MAXX, MAXY, 2, 3);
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
        NET = new Network(progLines);
        selectedNET = new Network(progLines);
        NNInputNET = new Network(progLines);
        NNOutputNET = new Network(progLines);
        NNHiddenNET = new Network(progLines);
        // With an 800x800 screen the graphs sit at y 680 and 740, each 700 wide and 50 tall,
        // leaving 100 pixels free on the right.
        lg = new LightGraph(0, MAXY - 120, MAXX - 100, 50);
        lg2 = new LightGraph(0, MAXY - 60, MAXX - 100, 50);
        lg2.setColor(Color.yellow);
    }
        
    private void initDemos(){
        
        // Commands are separated by ';' and run in order within one script.
        springDemos[0] = new SpringScript("bgc 0 0 0;aa true;clear;f false;rm 500 8;m 10;k 10000;rcm 4 1 1;", "Demo 1 - Basic random mesh");
        
        springDemos[1] = new SpringScript("aa false;clear;om 30 6;m 10;k 10000;c true;rcm 0 4 4;", "Demo 2 - Basic ordered mesh");
    
        springDemos[2] = new SpringScript("clear;gc f;grid 50;range 10 12;rm 1500 10;m 10;k 10000;c true;f true;fit;f;free;follow;ms 10;t;blur;stat f;cc 0 20 25;fz 1.3;ps 3", "Demo 3/9");
        
        springDemos[3] = new SpringScript("clear;grid 10;range 10 12;rm 1500 10;m 10;k 10000;c true;f true;rcm 4 0 0;", "Demo 4");
        
        
        springDemos[4] = new SpringScript("c false;grid f;k 20000;bgc 0 0 255;blur t", "Demo 4/9");
        
        springDemos[5] = new SpringScript("clear;blur f;grid false;range 5 40;rm 1500 6;m 10;k 10000;c true;f true;rcm 4 0 0;", "Demo 5/9");
        
        springDemos[6] = new SpringScript("clear;ms 6; f false;omvs 100 100;ps 3;follow;","Demo 6/9");
        
        
        
        springDemos[7] = new SpringScript("imgmap2 skull.jpg","Demo 7/9");
        springDemos[8] = new SpringScript("bgf 0 125 200 4000 20;sleep 15000;","Demo 8/9");
        springDemos[9] = new SpringScript("blur;t;sleep 5000;t;sleep 1000;t;", "Demo 9/9");
        
    }
    
}
