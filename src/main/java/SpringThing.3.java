import java.awt.Color;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;

public class SpringThing extends Panel
        implements KeyListener,  MouseMotionListener,MouseListener,MouseWheelListener,ActionListener {

    private Element activeEl = null;
    private Network NET;
    
    private Vector zoomCenter;
    private double gridStep = 20;
    
    private Network selectedNET;
    private Network NNInputNET;
    private Network NNOutputNET;
    private Network NNHiddenNET;

    private int MAXX=800;
    private int MAXY=800;
    private int MAXZ=800;
    private int initNumEls = 300;
    private double K = 2700;
    
    
    private int numShakers = 0;
    private ProgressLines progLines;
    private boolean forced = false;
    private double frameStep = 10;

    public void oMeshV(int N,int elsPerCol,boolean stabilize){
        Network curCol = new Network(progLines);
        Network lastCol= null;
        // The guard keeps the column spacing xInc at 2 or more, but the column count is
        // ceil(MAXX/xInc) and can exceed N. For example, N=300 gives xInc=2 and 400 columns, while
        // initNumEls still grows by N*elsPerCol.
        if(MAXX/N<2){msg(N + " element ordered mesh too fine.");msg("N must be less than "+MAXX+".");return;}
        initNumEls +=(N*elsPerCol);
        Element e1 = null;
        Element e2 = null;
        Element topEl1 = null;
        Element topEl2 = null;
        Element botEl1 = null;
        Element botEl2 = null;
        int yInc=MAXY/elsPerCol;
        int xInc=MAXX/N;
        int i=0;
        int j=0;
        for(i=0;i<MAXX;i+=xInc){
            j=0;
            // The previous top element is saved before topEl2 is replaced by this column's top.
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
            // This runs after the inner loop, so e1 is the bottom element of the column just
            // built.
            botEl1 = botEl2;
            botEl2 = e1;
            // Neighbouring columns are tied only at their top and bottom elements. Interior
            // elements are linked across only through the hidden stabilize springs below.
            if(topEl1!=null){ //builds horiz connections
                NET.buildCon(topEl1,topEl2);
                NET.buildCon(botEl1,botEl2);
            }
            if(stabilize){
                if(lastCol!=null){
                    // Pairing by index needs every column to hold the same number of elements.
                    // That holds because each column runs the same j loop.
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
    }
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

    
    public void oMeshH(int N,int elsPerRow,boolean stabilize){
        Network curCol = new Network(progLines);
        Network lastCol= null;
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
            // Coordinates are swapped to Vector(j,i), so each chain runs along x and the chains
            // stack down y.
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
        // layers, xStep is 266.67 and the outputs sit at x=800.
        double yStep = (double)MAXY/(inputs-1);
        double xStep = (double)MAXX/(hiddenLayers+1);
        clear();
        NNInputNET = new Network(progLines);
        NNOutputNET = new Network(progLines);
        NNHiddenNET = new Network(progLines);
        for(int i=0;i<inputs;i++){
            Element curEl = new Element(0.0,i*yStep);
            curEl.isInput = true;
            NNInputNET.addEl(curEl);
        }
        for(int hX=0;hX<hiddenLayers;hX++){
            for(int hY=0;hY<inputs;hY++){
                NNHiddenNET.addEl(new Element((hX+1)*xStep,hY*yStep));
            }
        }
        // For example, with 2 outputs and yStep 200 this gives 200, so the outputs sit at y=200
        // and y=400.
        double yOutputStart = MAXY/2.0-outputs*yStep/2.0;
        for(int o=0;o<outputs;o++){
            Element curEl = new Element(MAXX,yOutputStart+o*yStep);
            curEl.isOutput = true;
            NNOutputNET.addEl(curEl);
        }
        NET.add(NNInputNET);
        NET.add(NNHiddenNET);
        NET.add(NNOutputNET);
        if(hiddenLayers>0){
            for(int i=0;i<inputs;i++){
                for(int h=0;h<inputs;h++){
                    Element e1 = NNInputNET.EL.get(i);
                    Element e2 = NNHiddenNET.EL.get(h);
                    // Each connection is registered in NET and in the local nets of both of its
                    // ends.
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
            // Hidden layer L occupies indices L*inputs to L*inputs+inputs-1 in NNHiddenNET.EL.
            // This relies on the layer-major order in which the hidden elements were added.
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
        commandLine("nnd");
        commandLine("fit");
        commandLine("sc 0.75");
    }

    //builds a layered net from a list of layer widths; each layer is fully connected to the one before
    public void oMeshNN(int[] layers){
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
        int rowCenter = MAXX/2;
        for(int l=0;l<layers.length;l++){
            inputRow = l==0;
            outputRow = l==layers.length-1;
            // The layer is centred on rowCenter. For example, layers {4,8,2} give yStep 100, and
            // the 4-wide layer starts at 400-200=200 with elements at 200 to 500.
            int rowTop = rowCenter-(int)(layers[l]*yStep/2.0);
            // The previous layer is kept before curLayer is replaced. For the input row lastLayer
            // stays null and is never read.
            if(!inputRow) lastLayer = curLayer;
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
                        // Connections are stored on curLayer, which is then passed to NET.add,
                        // instead of being added to NET one by one.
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

    private int max(int[] nums){
        // Requires a non-empty array.
        int max = nums[0];
        for(int i=1;i<nums.length;i++){
            if(max<nums[i]) max=nums[i];
        }
        return max;
    }
    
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
        // The outer disk's centre lies at (MAXX/2, MAXY), on the bottom edge. The inner disk, with
        // the same centre, cuts the hole.
        XYg.fillOval(MAXX/2-OD/2,MAXY-OD/2,OD,OD);
        XYg.setColor(Color.black);
        XYg.fillOval(MAXX/2-ID/2,MAXY-ID/2,ID,ID);

        YZg.setColor(Color.black);
        YZg.fillRect(0,0,MAXX,MAXY);
        YZg.setColor(Color.white);
        // These are two circles of diameter (OD-ID)/2=150 at x=100 and x=700, with y from 325 to
        // 475.
        YZg.fillOval(MAXX/2-OD/2,MAXY/2-(OD-ID)/4,(OD-ID)/2,(OD-ID)/2);
        YZg.fillOval(MAXX/2+OD/2,MAXY/2-(OD-ID)/4,(OD-ID)/2,(OD-ID)/2);

        // The ZX view shares the YZ image object rather than holding a copy.
        ZXview = YZview;
        msg("   Torus images created.");
        msg("   Creating DensityTriad...");
        DensityTriad dt = new DensityTriad(XYview,YZview,ZXview);
        msg("   DensityTriad created (~" + dt.volume() + "px^3).");
        int i,j,k;

        Vector pos = null;
        int numFound = 0;
        // The step is MAXX/50=16, so each axis takes 50 samples, about 125000 probes in all.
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
    

    public void clear(){
        // Each net is null-checked, since the NN nets stay null until oMeshNN has run.
        if(NET!=null) NET.clear();
        if(selectedNET!=null) selectedNET.clear();
        if(NNInputNET!=null) NNInputNET.clear();
        if(NNOutputNET!=null) NNOutputNET.clear();
        if(NNHiddenNET!=null) NNHiddenNET.clear();
        
        numShakers=0;
        activeEl = null;
    }

    public void scaleAll(double delta){
        NET.scale(delta,zoomCenter);
        // The grid spacing is scaled with the net, so the grid keeps matching the zoom.
        gridStep*=delta;
    }    

    public void randConstrain(int both,int x,int y){
        if(NET.EL.size()>0){
            // The index is ceil(random*(size-1)). It lands in 1..size-1 and is 0 only when
            // Math.random returns exactly 0 or size is 1. The same element can be picked more than
            // once.
            for(int i=0;i<both;i++) NET.EL.get((int)Math.ceil(Math.random()*(NET.EL.size()-1))).fixAll();
            for(int i=0;i<x;i++) NET.EL.get((int)Math.ceil(Math.random()*(NET.EL.size()-1))).fixX();
            for(int i=0;i<y;i++) NET.EL.get((int)Math.ceil(Math.random()*(NET.EL.size()-1))).fixY();
        }
    }

    public void start(){
    }

    public void stop(){
    }

    public class Anim extends Thread{

        private Graphics stg;
        private long frameTimer = 0;
        private long sleepTime = 0;
        public Anim(){
            stg = getGraphics();
        }

    public void run(){
        while(true){
            frameTimer = System.currentTimeMillis();
            repaint();
            // This measures only the repaint() call. Painting itself happens later on the AWT
            // thread.
            frameTimer = System.currentTimeMillis()-frameTimer;
            // The thread sleeps the rest of frameStep milliseconds. When repaint takes longer than
            // that, the loop goes straight on.
            sleepTime = (long)frameStep-frameTimer;
            if(sleepTime>0){
                try{             
                    // The interrupt is swallowed, so the loop never ends.
                    sleep(sleepTime);
                }catch(InterruptedException e){}
            }
        }
    }
}

 
}
