import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Spring mesh application. Constructs and allows for interactive manipulation of a mesh of springs.
 * @see Element
 * @see Connection
 *
 */
public class SpringThing extends Panel implements KeyListener, MouseMotionListener,MouseListener,
    MouseWheelListener, ActionListener{
    private int MAXX=800; //canvas NX,NY
    private int MAXY=800;
    private double MIND=30; //max/min element connection distance
    private double MAXD=35;
    private static double ver=1.6;
    private TextField input; //user input area (command line)
    private TextArea showScriptTextbox;
    private boolean showEmbedCode=false;
    private String lastCommand="";
    private Element activeEl=null; //last selected element
    private double clickTol=10; //click tolerance range for UI clicks (pixels)
    private boolean showElementNums=false;
    private boolean antialias=false; //antialias graphics
    private boolean pause=false; //pause dynamics
    private boolean noErase=false; //don't erase the screen every animation iteration
    private boolean showEls=false; //display elements
    private boolean grid=false; //draw the grid
    private double gridStep=20; //width of the grid
    private Color gridColor = new Color(30,30,30); //grid color
    private boolean stats=false; //show stats
    private boolean followSystem=false; //follow the system
    private boolean followClose=false; //follow the system close up (as nearby as possible)
    private boolean fitTo=false; //keeps the system fit to bounds (follow, but fill the whole grid)
    private boolean followCG=false; //follow the CG of the system
    /**
     * This array reads MAXX and MAXY during field initialisation, so those two fields must stay
     * declared above it. With the current values it starts as {0,0,800,800}.
     */
    private int[] bounds={0,0,MAXX,MAXY}; //fitto bounds
    private boolean scaleColor=false; //scale color
    private double followZoomFactor=1; //fineness of the follow function
    private boolean basicMode=false; //basic UI mode without console
    private boolean NNMode=false; //neural network evaluation mode
    private boolean NNTrainMode=false; //neural network training mode
    private long NNTrainIters=0; //for how many steps to train the network
    private boolean NNConMode=false; //color the network conenctions by appropriate weights
    private boolean NNForceMode=false; //force the connections of the network to correspond to the NNWeight
    private Vector NNDir=new Vector(0,0,0); //direction of neural flow
    private double NNForceAmplitude=0; //amplitude for neural forcing
    private boolean NNShowDirection=false; //shows the direction of the neural net if this is true
    private boolean NNScalingMode=false; //turn on neural auto-scaling mode
    private SpringScript logScript=new SpringScript("","logScript");
    private BufferedImage bgImage; //image shown behind everything
    private BufferedImage fgImage; //image shown in front of everything
    private BufferedImage fgImage2; //image shown in front of everything
    private AlphaComposite mask1Alpha=AlphaComposite.SrcOver;
    private AlphaComposite mask2Alpha=AlphaComposite.SrcOver;
    private BufferedImage mapImage; //image for assigning element properties
    private GraphicsConsole gc; //graphics console for command output
    private boolean showConsole=true; //shows the graphics console if true
    private Color bgColor = Color.black; //background color
    private Network NET; //main element and connection network, everything generally lives here unless specified otherwise (e.g., selectedNET)
    private Network selectedNET; //selected subnet of NET
    private Network NNInputNET; //network to hold neural inputs
    private Network NNOutputNET; //network to hold neural outputs
    private int initNumEls=300; //number of elements for remeshing
    private int conPerEl=10; //connections per element
    private double elMass=1; //default el mass
    private double K=2700;
    private double brown= 2; //forced value amplitude
    private int numShakers=0; //number of shakers
    private boolean showForce=false; //show the force on each element
    private boolean showVel=false; //show the direction of motion for the element
    private boolean showCons=true; //show the connections between elements
    private boolean blurMode=false, contrastMode=false, glowMode=false, blendMode=false; //modes allowed with graphics console filters

    /**
     * Parses the supplied command line and executes it. Output is sent to the graphics console 'gc'.
     * @param fullCommand Full command string.
     */
    public void commandLine(String fullCommand){
        //hide the old embed text area
        if(showScriptTextbox != null) {
            // Any open script box is removed at the start of every command, so the box shown by
            // "ss" lasts only until the next command is entered.
            this.remove(showScriptTextbox); validate();
            showEmbedCode=false;
        }
        // A null line returns before lastCommand is overwritten.
        if(fullCommand==null) return; //nothing typed
        lastCommand=fullCommand;
        StringTokenizer comParams=new StringTokenizer(fullCommand); //separate out the parameters
        // A blank or whitespace-only line returns before it is logged or echoed to the console.
        if(!comParams.hasMoreTokens()) return;
        String command=comParams.nextToken(); //command keyword (k, m, rm, etc)
        // The whole line is logged before any argument is parsed. A loggable command whose
        // arguments then fail is still recorded in the script.
        if(STCommand.isLogable(command)) logScript.addCommand(fullCommand);

        // In basic mode the typed line is not echoed, because the console is not used.
        if(!basicMode) gc.push("> "+fullCommand, 10000); //show the typed command; 10 sec life

        //simulation parameter controls
        if(command.equals("k")){ //change connection stiffness K
            try{
                double d=Double.parseDouble(comParams.nextToken());
                K=d;
                // K goes to the selected connections when any connection is selected, and
                // otherwise to every connection. The new K is stored either way.
                if(selectedNET.CON.size() >0){
                    selectedNET.setAllK(K);msg("Selected elements set to K = "+K+" N/m");
                }else {
                    NET.setAllK(K);
                    msg("All elements set to K = "+K+" N/m");
                }
            } catch(NumberFormatException er) {
                hlp(command); //bad char
            }
        }else if(command.equals("m")){ //change element's mass
            try{
                double d=Double.parseDouble(comParams.nextToken());
                elMass=d;
                // Mass follows the element selection rather than the connection selection, so
                // selecting only connections still sets the mass of every element.
                if(selectedNET.EL.size() >0) {
                    selectedNET.setMass(elMass); msg("Selected elements set to M = "+elMass+" kg");
                } else {
                    NET.setMass(elMass); msg("All elements set to M = "+elMass+" kg");
                }
            }catch(NumberFormatException er) {
                hlp(command); //bad char
            }
        }else if(command.equals("fa")){ //change forced amplitude (for element value)
            try{
                double d=Double.parseDouble(comParams.nextToken());
                brown= d;
                msg("forced ampl = "+brown+" m");
            }catch(NumberFormatException er) {
                hlp(command); //bad char
            }
        }else if(command.equals("ms")){ //change the max distance an element can move in a frame
            if(comParams.hasMoreTokens()) {
                try {
                    double d=Double.parseDouble(comParams.nextToken());
                    // This limit applies to the whole network, never just the selection.
                    NET.distStepMax=d;
                    msg("Max dist. an element can go in a frame is now "+d+" px");
                }catch(NumberFormatException er) {
                    hlp(command); //bad char
                }
            } else
                hlp(command);
        }else if(command.equals("rm")){ //regen the mesh (number of new elements, number of new connections)
            try{
                initNumEls=Integer.parseInt(comParams.nextToken()); conPerEl=Integer.parseInt(comParams.nextToken());
                // The message reports the square of the first argument: "rm 20 10" announces 400
                // elements.
                msg("Remeshing, "+initNumEls*initNumEls+" new els, "+conPerEl+" cons per el.");
                // mesh() receives only the count and the distance range. conPerEl is stored but
                // not passed. The shaker count restarts at zero for every new mesh.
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
                // Fixing both axes removes two degrees of freedom, and fixing x or y removes one
                // each. For example, "rcm 5 3 2" reports 2*5+3+2 = 15. The message is sent before
                // randConstrain runs.
                msg(2*both+x+y+" DOF removed.");
                randConstrain(both,x,y);
            } catch(NumberFormatException er) {
                hlp(command); //bad char
            } catch(NoSuchElementException er) {
                hlp(command); //not enough params
            }
        }else if(command.equals("fix")){ //fix selected element
            // A multi-element selection takes precedence over the last clicked element. With
            // neither, help is shown.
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
                // Both values are parsed before any field changes, so a bad second number leaves
                // the range and the click tolerance untouched. The tolerance is a third of the
                // sum: "range 30 35" gives 65/3 ≈ 21.67 px.
                clickTol=((min+max)/3.0);
                msg("Range: "+min+" to "+max+"pixels. Use 'rm' to remesh.");
                msg("Click tolerance changed to "+clickTol+".");
                // The new range takes effect only at the next remesh through mesh(); existing
                // connections are not changed here.
                MIND=min; MAXD=max;
            } catch(NumberFormatException er) {
                hlp(command); //bad char
            } catch(NoSuchElementException er) {
                hlp(command); //not enough params
            }
        }else if(command.equals("shake")){ //shake the selected element
            // Force display is switched on before the selected element is checked, so it stays on
            // even when no shaker is added.
            showForce=true; //make sure shaking is being shown
            if(activeEl==null){ //no element selected
                msg("Select an element to shake first, then use shake #A #w command.");
                msg("Use LMB click to select elements.");
                return;
            }
            try{
                // A single token is the amplitude, with w set to 1 rad/s. With no tokens the read
                // at the next step throws NoSuchElementException, which shows help.
                if(comParams.countTokens()==1){ //no freq given, use 1 rad/sec
                    double A=Double.parseDouble(comParams.nextToken());
                    addShaker(activeEl,A,1);
                    msg("Added shaker to EL["+activeEl.myIndex+"]: A: "+A+" [N], w: "+1+" [rad/s]");
                    msg("To set [rad/s] use >shake #A #w");
                    // Returning here skips clearing the input box at the end of the parser.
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
            // The mesh is cleared and reset, and the log script is replaced. The "clear" line just
            // logged to the old script is discarded with it.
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
                // The value is given in milliseconds and stored in seconds: "ts 5" stores 0.005.
                NET.delT=(delta/1000); //given in ms, stored in s
                msg("Time step set to "+delta+"ms");
            } catch(NumberFormatException er) {
                hlp(command); //bad char
            } catch(NoSuchElementException er) {
                hlp(command); //not enough params
            }
        }else if(command.equals("sc")){ //sets the scale of the entire system
            try{
                double delta=Double.parseDouble(comParams.nextToken());
                scaleAll(delta);
                msg("Mesh scaled by "+delta+".");
            } catch(NumberFormatException er) {
                hlp(command); //bad char
            } catch(NoSuchElementException er) {
                hlp(command); //not enough params
            }
        }else if(command.equals("p")){ //pause the dynamics
            if(comParams.hasMoreTokens()) {
                String flag=comParams.nextToken();
                // Only the exact tokens "true" and "t" switch the flag on. Any other token,
                // including "false", "on" or "1", switches it off. With no token the flag is
                // flipped. The same rule holds for every boolean command below.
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
                selectedNET.setComprOnly(true);
            } else
                hlp(command); //nothing selected
        }else if(command.equals("nocontact") || command.equals("nctc")) { //set no-contact mode
            if(selectedNET.EL.size() >0){
                selectedNET.setComprOnly(false);
            } else
                hlp(command); //nothing selected
        }else if(command.equals("e")){ //draw elements
            if(comParams.hasMoreTokens()) {
                String flag=comParams.nextToken();
                showEls=flag.equals("true") || flag.equals("t");
            } else
                showEls=!showEls;
            msg("Draw elements: "+showEls);
        }else if(command.equals("fit")){ //fit the mesh to the screen
            // Fitting is a one-shot placement. Every follow mode is switched off afterwards, so
            // nothing keeps moving the view.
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
                // An explicit flag sets followSystem without touching followClose or fitTo. Only
                // the bare toggle, when it turns following on, clears the other two modes.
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
                // This uses the same rule as "follow": only the bare toggle turning this mode on
                // clears followSystem and fitTo.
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
            // More than three tokens means at least four. Any tokens after the fourth are ignored.
            // fitTo and the follow flags change before parsing, so a bad number still leaves fit
            // mode on, with the bounds entries written so far.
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
                // With fewer than four numbers the mode is toggled. Turning it off restores the
                // default bounds, and turning it on reuses the last bounds.
                fitTo=!fitTo;
                if(fitTo){
                    followSystem=false;
                    followClose=false;
                }else
                    resetBounds();
                // Help is shown even on a successful toggle, to explain the expected four-number
                // form.
                hlp(command); //tell them what's going on
            }
            msg("Fit system to: "+fitTo+" ["+bounds[0]+","+bounds[1]+" - "+bounds[2]+","+bounds[3]+"]");
        }else if(command.equals("morphto") || command.equals("mt")){ //keep view focus on a given spot, but make the transition slowly over time
            // More than five tokens means left, top, right, bottom, total time and steps. Any
            // extra tokens are ignored.
            if(comParams.countTokens() >5){ //frame, total time and steps are given
                fitTo=true; //turn on fit
                try{
                    int[] target={0,0,MAXX,MAXY}; //default starting size
                    target[0]=Integer.parseInt(comParams.nextToken()); //left x
                    target[1]=Integer.parseInt(comParams.nextToken()); //top y
                    target[2]=Integer.parseInt(comParams.nextToken()); //right x
                    target[3]=Integer.parseInt(comParams.nextToken()); //bottom y
                    // Both values are read with Integer.parseInt and then widened, so anything
                    // beyond the int range is rejected as a bad number.
                    long totalTime=Integer.parseInt(comParams.nextToken()); //total time
                    long numSteps=Integer.parseInt(comParams.nextToken()); //number of steps
                    // The morph runs on its own thread, and this method returns at once without
                    // waiting for it.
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
                // Connections are scaled by the reciprocal: "ps 2" scales them by 0.5. A prescale
                // of 0 gives an infinite double factor rather than an exception.
                NET.scaleCons(1/prescale);
            } catch(NumberFormatException er) {
                hlp(command); //bad char
            } catch(NoSuchElementException er) {
                hlp(command); //not enough params
            }
        }else if(command.equals("cc") || command.equals("concol")){ //connection color
            // Three or more tokens are needed. With fewer, for example "cc 255 0", the connection
            // colour is removed instead. Color requires each component in 0–255 and throws
            // IllegalArgumentException outside that range, not NumberFormatException.
            if(comParams.countTokens() > 2){ //three command line parameters follow
                try{
                    int R,G,B; //three RGB values
                    R=Integer.parseInt(comParams.nextToken()); G=Integer.parseInt(comParams.nextToken()); B=Integer.parseInt(comParams.nextToken());
                    NET.setColor(new Color(R,G,B));
                }catch(NumberFormatException e1){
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
                  // An integer token sets the step and enables the grid only when the step is
                  // above 1, so "grid 1" or "grid 0" stores the step but hides the grid.
                  // Non-integers such as "2.5" fall through to the boolean rule and turn the grid
                  // off.
                  gridStep=Integer.parseInt(flag);
                  grid=gridStep>1;
                }catch(NumberFormatException ez){
                    grid=flag.equals("true") || flag.equals("t");
                }
            }else
                grid=!grid;
            msg("Grid: "+grid+" @ "+gridStep);
        }else if(command.equals("gridc") || command.equals("gridcol")){ //grid color
            // Fewer than three tokens resets the grid colour to the default instead of showing
            // help.
            if(comParams.countTokens() > 2){ //three command line parameters follow
                try{
                    int R,G,B; //three RGB values
                    R=Integer.parseInt(comParams.nextToken()); G=Integer.parseInt(comParams.nextToken()); B=Integer.parseInt(comParams.nextToken());
                    gridColor=new Color(R,G,B);
                    msg("Grid color set to ["+R+" "+G+" "+B+"].");
                }catch(NumberFormatException e1){
                    hlp(command); //bad color params
                }
            }else{
                // This is the same gray used to initialise gridColor.
                gridColor=new Color(30,30,30);
                msg("Grid color set to default [30 30 30].");
            }
        }else if(command.equals("f")){ //show force on each element
            if(comParams.hasMoreTokens()){
                String flag=comParams.nextToken();
                showForce=flag.equals("true") || flag.equals("t");
            }else
                showForce=!showForce;
            msg("Show force: "+showForce);
        }else if(command.equals("v")){ //show velocity of each element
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
            // Connections take their rest length from the current distances before the elements
            // are relaxed.
            NET.CON.stream().forEach((c) -> {
                c.relax();
            });
            NET.EL.stream().forEach((e) -> {
                e.relax();
            });
        }else if(command.equals("g")){ //toggle gravity mode
            if(comParams.hasMoreTokens()){ //change value
                try{
                    // The sign is flipped because downward on screen is negative here: "g 9.8"
                    // gives a vector of (0,-9.8,0).
                    Vector G=new Vector(0,-1*Double.parseDouble(comParams.nextToken()),0); //any pixels downwards is considered to be negative
                    NET.setGravity(G);
                    msg("Gravity set to "+G+" m/s^2.");
                    msg("Gravity ON");
                }catch(NumberFormatException e1){
                    hlp(command); //bad number
                }
            }else{
                // With no value, gravity is set to (0,50) before the toggle, so switching it on
                // always uses that default. The status is read back from element 0.
                NET.setGravity(new Vector(0,50));
                NET.toggleGravity(); //toggle gravity
                msg("Gravity: "+NET.EL.get(0).gravOn+" "+NET.EL.get(0).G);
            }
        }else if(command.equals("cn")){ //create n connections to nearby elements; cn 0 - disconnect all
            if(comParams.hasMoreTokens()){
                try{
                    int n=Integer.parseInt(comParams.nextToken());
                    if(selectedNET.EL.size() >0) {
                        // The order matters. Selected connections are removed from NET first, then
                        // the selection is rewired on its own, reselected, and merged back into
                        // NET so the new connections become part of the main network.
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
                // With no count, 10 connections per element is used. The selection is deselected
                // first and is not merged back into NET in this path.
                if(selectedNET.EL.size() >0){
                    selectedNET.deselect();
                    selectedNET.connectN(10); //connect selected elements n times
                }else
                    NET.connectN(10); //number of connections per element
                msg("Meshed with 10 connections/el."); msg("    use cn # to set more/less connections...");
            }
        }else if(command.equals("connect")){ //connect two elements given by index
            try{
              // This holds this panel's monitor while the connection list changes, so it excludes
              // any other code synchronized on the panel.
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
            }
        }else if(command.equals("ss") || command.equals("showscript")){
            showScriptTextbox.setText(logScript.toString());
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
                // A selection-limited clean still finishes with a tolerance-free clean over the
                // whole network. The count reported covers only the first pass.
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
                // Coordinates are parsed as doubles and truncated toward zero: 10.9 becomes 10.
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
                        if(selectedNET.removeCon(nearbyCon)){ //if we find this connection in the selected set
                            nearbyCon.selected=false; //not selected if we're removing it from the set
                            msg("Deselecetd "+nearbyCon+".");
                        } else
                             msg("No connection found there.");
                        // A selected connection always ends up deselected here, whether or not it
                        // was found in the selected set.
                        nearbyCon.selected=false; //not selected if we're removing it from the set
                    }else{
                        nearbyCon.selected=true;
                        selectedNET.addCon(nearbyCon);
                        msg("Selected "+nearbyCon+".");
                    }
                } else {
                    msg("No connection within "+clickTol+".");
                }
            } catch(NumberFormatException er) {
                // Errors in "selectcon" show the help text for "sle".
                hlp("sle"); //bad char
            } catch(NoSuchElementException er) {
                hlp("sle"); //not enough params
            }
        }else if(command.equals("selectel") || command.equals("sle")){ //selects the element at the given point
            try{
                double x=Double.parseDouble(comParams.nextToken());
                double y=Double.parseDouble(comParams.nextToken());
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
            // The flag is mirrored into a static field of Element, so every element sees the same
            // mode.
            Element.NNMode=NNMode;
            msg("Neural Net Mode: "+NNMode); 
            msg("Use 'nnt' to start/stop training.");
        }else if(command.equals("neuraltrain") || command.equals("nnt")){ //neural net train mode toggle
            if(comParams.hasMoreTokens()) {
                try{
                    // Training is switched on before the count is parsed, and switched back off if
                    // parsing fails. The count is read as an int and widened to long.
                    NNTrainMode=true;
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
            // The network-wide clear runs only when selectedNET is null. Otherwise the selection's
            // direction is cleared, even if the selection is empty.
            if(selectedNET!=null){
                selectedNET.clearNNDirection();
            }else if(NET!=null){
                NET.clearNNDirection();
                msg("Cleared the neural direction.");
            } else 
                msg("No connections to act on.");
        }else if(command.equals("nnrd") || command.equals("nnrevdir")){ //reverse direction of neural flow
            // A non-null selection is reversed even when it holds no connections, and the message
            // then reports 0.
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
            // Switching autoscaling off resets the network's neural state. Switching it on resets
            // nothing.
            if(!NNScalingMode) NET.NNReset();
            msg("Neural Net autoscaling mode: " + NNScalingMode);
        } else if (command.equals("neuralbasisfunction") || command.equals("nnbf")) { //set the basis function
            if (comParams.hasMoreTokens()) {
                String NNBasis=comParams.nextToken();
                try{
                      // valueOf needs the exact constant name, including case. An unknown name
                      // throws IllegalArgumentException, which the generic catch turns into help.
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
                    // Errors setting the learning rate show the help for "nnbf".
                    hlp("nnbf"); //bad number format
                }
            } else
                hlp("nnbf"); //no value given
        } else if(command.equals("nnw")){ //set the NN weights to the supplied value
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
        }else if(command.equals("nnrw")){ //randomize the NN weights by the supplied value (1.0 default)
            if(comParams.hasMoreTokens()){
                try{
                    double d=Double.parseDouble(comParams.nextToken());
                    // A bad number falls into an empty catch: the weights stay unchanged and no
                    // message is shown.
                    NET.setNNWeightsRandom(d);
                    msg("Neural weights randomized to \u00B1"+d+".");
                } catch(NumberFormatException e1) {
                }
            }else{
                NET.setNNWeightsRandom(1.0);
                msg("Neural weights randomized to \u00B11.0.");
            }
        }else if(command.equals("nnp") || command.equals("nnprint")){ //print the neural network to the java console
            System.out.println(NET.NNToString()); //prints the neural net to the java console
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
            // Every remaining token is one layer size, and at least two are required. For example,
            // "nnom 3 5 2" builds layers {3,5,2}.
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
            // Exactly two tokens are expected, each a comma-separated list with no spaces. For
            // example, "nnio 0.1,0.9 1" gives two inputs and one output.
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
                      // addTrainingSet returns false when the list lengths do not match the
                      // network's input and output counts, and nothing is added in that case.
                      if(NET.NNTrainScheme.addTrainingSet(inputList, outputList)) {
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
                    // Every selected element receives a value. When the tokens run out, the last
                    // parsed value is reused, starting from 1.0. For example, with four selected
                    // elements, "nni 0.2 0.5" assigns 0.2, 0.5, 0.5, 0.5, and "nni" alone assigns
                    // 1.0 to all four.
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
                // This runs after the try block, so the selection becomes neural inputs even when
                // a value fails to parse partway through. Elements before the bad token keep their
                // new values, and the rest keep whatever they had.
                NNInputNET.add(selectedNET); //add input list to the net
                NNInputNET.deselect(); //set them to deselected (they are still set as neural inputs)
                // The count is read before selectedNET is cleared. After this line the new inputs
                // are reachable only through NNInputNET, not through the selection.
                msg("Set "+selectedNET.EL.size()+" as new neural inputs."); selectedNET.clear();
            } else if(NNInputNET.EL.size() > 0) { //used this command to modify all of the current inputs to a particular value
                try{
                    double inputTarget=1.0;
                    int numInputsApplied=0; int commandVals=0;
                    // With nothing selected, the values are applied to the existing inputs in
                    // their stored order, with the same rule of repeating the last value.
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
                    // This follows the same rule as the input loop: missing tokens repeat the last
                    // value, starting from 1.0. For example, three selected elements and "nno 0"
                    // give 0, 0, 0.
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
                // As with inputs, the selection is registered as outputs even if parsing stopped
                // early, and the selection is emptied afterwards.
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
            // After deletion the selection is emptied so it does not keep deleted entities.
            NET.deleteSelected();
            if(selectedNET!=null) selectedNET.clear();
            msg("Deleted all selected entities.");
        }else if(command.equals("test3D")){ //test out the 3D density triad
            msg("Test3DMesh {");
            // The test mesh is built every time. The optional plane name is case-insensitive and
            // only chooses which slice becomes the background.
            DensityTriad dt=test3DMesh();
            if(comParams.hasMoreTokens()){
                String testParm=comParams.nextToken(); testParm=testParm.toLowerCase();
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
            if(comParams.countTokens() > 2){ //three command line parameters follow
                try{
                    int R,G,B; //three RGB values
                    R=Integer.parseInt(comParams.nextToken()); G=Integer.parseInt(comParams.nextToken()); B=Integer.parseInt(comParams.nextToken());
                    bgColor=new Color(R,G,B);
                } catch(NumberFormatException e1) {
                    hlp(command); //bad color params
                }
            }else
                hlp(command); //no values given
        }else if(command.equals("bgfade") || command.equals("bgf")){ //fades background color over time
          // More than four tokens means R, G, B, total time and steps. The fade runs on its own
          // thread while this method returns.
          if(comParams.countTokens() > 4){
            try{
                int R,G,B; //three RGB values
                R=Integer.parseInt(comParams.nextToken()); G=Integer.parseInt(comParams.nextToken()); B=Integer.parseInt(comParams.nextToken());
                int totalTime=Integer.parseInt(comParams.nextToken()); int numSteps=Integer.parseInt(comParams.nextToken());
                (new Thread(fadeBGColor(new Color(R,G,B), totalTime, numSteps))).start();
            }catch(NumberFormatException e1){
                hlp(command); //bad parameters
            }
          }else
              hlp(command); //needs more parameters to work properly
        }else if(command.equals("mask") || command.equals("fgimg")){ //sets foreground image (masks object)
            if(comParams.hasMoreTokens()){
              // The token is turned into a URL, and the image is scaled by the best-fit
              // transparent variant. "maskfit" uses the close-fit variant instead.
              String imgURL=makeURL(comParams.nextToken());
              Image img=loadImage(imgURL); fgImage=this.scaleTransparentBestFit(img);
              msg("Foreground image loaded and scaled to fit."); if(!basicMode) input.setText("");
            } else if(fgImage!=null) {
              msg("Clearing foreground image."); fgImage=null;
            } else {
              hlp(command); //no image found
            }
        }else if(command.equals("maskfit") || command.equals("mf")){ //sets foreground to a scaled-to-fit image (masks object) that can be in any place
            if(comParams.hasMoreTokens()){
              String imgURL=makeURL(comParams.nextToken());
              Image img=loadImage(imgURL); fgImage=this.scaleTransparentCloseFit(img);
              msg("Foreground image loaded and scaled to large fit."); if(!basicMode) input.setText("");
            } else if(fgImage!=null) {
              msg("Clearing foreground image."); fgImage=null;
            } else {
              hlp(command); //no image found
            }
        }else if(command.equals("maskfit2") || command.equals("mf2")){ //sets 2nd foreground to a scaled-to-fit image (masks object) that can be in any place
            if(comParams.hasMoreTokens()){
              String imgURL=makeURL(comParams.nextToken());
              Image img=loadImage(imgURL); fgImage2=this.scaleTransparentCloseFit(img);
              msg("2nd foreground image loaded and scaled to large fit."); if(!basicMode) input.setText("");
            } else if(fgImage2!=null) {
              msg("Clearing 2nd foreground image."); fgImage2=null;
            } else {
              hlp(command); //no image found
            }
        }else if(command.equals("maskopacity") || command.equals("mo")){ //sets foreground image opacity level
            if(comParams.countTokens() >= 1){
                try{
                    float n=Float.parseFloat(comParams.nextToken());
                    // The range check also rejects NaN, since every comparison with NaN is false.
                    // Out-of-range values are rethrown as NumberFormatException so one handler
                    // covers both cases.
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
                // With no argument, the first mask returns to fully opaque.
                mask1Alpha=AlphaComposite.SrcOver; msg("Mask opacity 1 set to fully opaque.");
            }
        }else if(command.equals("maskopacity2") || command.equals("mo2")){ //sets 2nd foreground image opacity level
            if(comParams.countTokens() >= 1){
                try{
                    float n=Float.parseFloat(comParams.nextToken());
                    // This uses the same 0 to 1 rule as the first mask: 0 is fully transparent and
                    // 1 is fully opaque.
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
            // More than four tokens means start alpha, end alpha, duration, steps and layer. The
            // animation runs on its own thread.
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
              // The stiffness map is built only when the image loaded. It is scaled to fit, while
              // "imgmap2" uses best-fit scaling for colours.
              if(img!=null) {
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
              Image img=loadImage(imgURL); bgImage=scaleToFit(img);
              msg("Background image loaded and scaled to fit."); if(!basicMode) input.setText("");
            }else if(bgImage!=null) {
              msg("Clearing background image."); bgImage=null;
            } else {
              hlp(command); //no image given
            }
        }else if(command.equals("ver")) { //show the version number
            msg("Version "+ver);
        }else if(command.equals("help") || command.equals("man") || command.equals("?")){
            if(comParams.hasMoreTokens()){
               String helpParm=comParams.nextToken();
               hlp(helpParm);
            } else
               msg(STCommand.getCommandList(35), 20000);
        }else {
            // Any unknown keyword falls through to its help entry.
            msg("Help for "+command+":"); hlp(command);
        } //end command parser
        // The input box is cleared only when the parser reaches this point. Branches that return
        // early (null or blank input, shake, clean with a bad tolerance) leave the typed text in
        // place.
        if(!basicMode) input.setText(""); //clear the text box
    }

    
}
