import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

/**
 * A single AWT Panel that is its own key, mouse, mouse-motion, wheel and action listener.
 */
public class SpringThing extends Panel implements KeyListener, MouseMotionListener, MouseListener, MouseWheelListener, ActionListener
{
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
      COM_MO2      ("mo2",     "maskopacity","#",              "mo 0.5",                               "Sets the opacity of the second-layer mask image applied with 'mf2'", "# is between 0.0 (clear) and 1.0 (opaque). Also see 'opa'."),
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
      
      private String com;
      private String altCom;
      private String param;
      private String usage1, usage2;
      private String example;
      /**
       * Tells isLogable whether this command should be recorded in the command log.
       */
      private boolean logable;
      
      /**
       * Constructor for constants that pass logable explicitly.
       */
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
      
      /**
       * Constructor used by most constants. Commands are logable unless they are declared with the
       * seven-argument form and false, as 'opa', 'bgf', 'log' and 'ss' are.
       */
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
      
      /**
       * Returns the long command name rather than the constant name, so string concatenation and
       * printing show what the user types.
       */
      public String toString() { return com; }
      
      /**
       * Full usage text, with both description lines and a trailing newline.
       */
      public String usage() {
         return "Usage: " + com + " " + param + "\n" + usage1 + "\n" + usage2 + "\n";
      }
      
      /**
       * Same as usage() but drops the second description line.
       */
      public String shortUsage() {
         return "Usage: " + com + " " + param + "\n" + usage1 + "\n";
      }
      
      /**
       * Manual entry: the name, the full usage, then the example. No newline follows the example.
       */
      public String man() {
         return com + ":\n" + usage() + "Example: " + example;
      }
      
      /**
       * Looks up a command by its name or its alternative form and returns its full manual text.
       */
      public static String getHelpFor(String comm)
      {
         ComType[] coms = ComType.values();
         String helpFor = "";
         // The first match in declaration order wins, and the loop stops there. Both COM_MO and
         // COM_MO2 have the alternative form "maskopacity", so that word always gets COM_MO's
         // help. Matching uses String.equals, so it is case-sensitive.
         for (ComType com : coms) {if (com.com.equals(comm) || com.altCom.equals(comm)) {helpFor += com.man(); break;}}
         // An empty result means nothing matched, so an error line is returned instead of a blank
         // one.
         if (helpFor.equals("")) helpFor = comm + ": Invalid command. Use 'help' for a command list.";
         return helpFor;
      }
      
      /**
       * Uses the same first-match lookup as getHelpFor, so an alternative form shared by two
       * constants resolves to the earlier one. Unknown commands report false.
       */
      public static boolean isLogable(String comm) 
      {
         ComType[] coms = ComType.values();
         int i = 0;
         // This loop has an empty body. It only advances i to the first matching constant, or to
         // coms.length if none match.
         for (i=0; i < coms.length && !(coms[i].com.equals(comm) || coms[i].altCom.equals(comm)); i++); 
         if (i < coms.length) { return coms[i].logable; }
         return false;
      }
      
      /**
       * Builds the command list as lines of short names, each followed by three spaces, in
       * declaration order. The trailing spaces count toward maxLineLen. Each name plus its three
       * spaces must fit in maxLineLen, or the retry step never advances.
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
               // singleLine still holds the last text that fitted. The overflowing trialLine is
               // discarded, not emitted.
               wholeList += singleLine + "\n";
               // Stepping back makes the next pass retry this same command on a fresh line, so no
               // command is dropped. With maxLineLen 10, "k   m   " (8 chars) is emitted when
               // adding "fa   " would reach 13, and "fa" then starts the next line.
               i--; // we decrement "i" to reprocess this beyond-the-line com
               trialLine = "";
            }
         }
         // The loop only emits a line when the next name overflows, so whatever fitted after the
         // last overflow is added here.
         wholeList += singleLine + "\n"; // the last, partly filled line
         return wholeList;
      }
         
   };
   
   /**
    * Menu entry that runs a SpringScript when chosen. It is an inner class, so each item holds a
    * reference to its SpringThing.
    */
   private class STMenuItem extends MenuItem implements ActionListener
   {
      private SpringScript command;
      
      /**
       * Label-only item. command stays null, so choosing it starts a thread whose run does
       * nothing, because Thread skips a null target.
       */
      public STMenuItem(String label) {
         super(label);
         // The item listens to its own action events, so no outside listener has to be wired up.
         this.addActionListener(this);
      }
      
      /**
       * The string is wrapped in a new SpringScript when the item is built, not when it is chosen.
       */
      public STMenuItem(String label, String command) {
         super(label);
         this.command = new SpringScript(command);
         this.addActionListener(this);
      }
      
      public STMenuItem(String label, SpringScript command) {
         super(label);
         this.command = command;
         this.addActionListener(this);
      }
      
      /**
       * Each click starts a new thread, so the script does not run on the AWT event thread.
       * Repeated clicks can run the same script object more than once at the same time.
       */
      public void actionPerformed(ActionEvent e) {new Thread(command).start();}
   }
   
}
