/*
 * Stores input/output pairs for training and hands them out at random, repeating each pick for
 * batchSize consecutive requests. Per-set errors recorded by the caller are summarised as a
 * maximum or a root-sum-square.
 */
import java.util.ArrayList;

public class NeuralTrainingScheme {
	
	private int batchSize = 1;
	private int batchCount = 0;
	private IOSet curSet = null;
	
	private ArrayList<IOSet> IOSets = new ArrayList<IOSet>();
	
	/**
	 * Randomized sets.
	 */
	private ArrayList<IOSet> randIOSets = new ArrayList<IOSet>();
	
	private double setError = 0;
	
	public NeuralTrainingScheme() {
		
		
		
	}
	
	public NeuralTrainingScheme( int bs ) {
		batchSize = bs;
	}
	
	public boolean addTrainingSet( IOSet s ) {
		if ( s != null ) {
			IOSets.add( s );
			return true;
		}
		else return false;
	}
	
	/**
	 * The lists are kept by reference and must be non-null.
	 */
	public boolean addTrainingSet( ArrayList<Double> inp,
									ArrayList<Double> out ) {
		
		if ( inp.size() > 0 && out.size() > 0 ) {
			IOSets.add( new IOSet( inp, out ) ); 
			return true;
		}
		else return false;
		
	}
	
	public IOSet getNextIOSet() {
		
		// With batchSize 3, calls one to three return the same set and the fourth draws anew;
		// draws repeat freely, and with no sets curSet stays null so the next call retries.
		if ( batchCount >= batchSize || curSet == null ) {
			curSet = getRandSet();
			batchCount = 0;
		}
		batchCount++;
		
		return curSet;
	}
	
	public IOSet getRandSet() {
		
		if ( IOSets.size() > 0)
			return IOSets.get( (int) (Math.random()*IOSets.size()) );
		else
			return null; 
	}
	
	
	public class IOSet {
		
		protected ArrayList<Double> inputs, outputs;
		protected double err;
		
		public IOSet( ArrayList<Double> inp, ArrayList<Double> out ) {
			inputs = inp;
			outputs = out;
			err = 0;
		}
		
		public double getError() {
			return err;
		}
		
		public void setError(double e) {
			err = e;
		}
		
	}
	
	public int count() {
		return IOSets.size();
	}
	
	public double getMaxError() {
		
		if ( IOSets.size() > 0 ) {
			double maxErr = IOSets.get(0).err;
			for ( IOSet ios : IOSets ) {
				if ( ios.err > maxErr ) {
					maxErr = ios.err;
				}
			}
			
			return maxErr;
		}
		else
			return 0;
	}
	
	public double getSRSSError() {
		
		double errSum = 0;
		
		for ( IOSet set : IOSets ) {
			
			errSum += Math.pow( set.getError(), 2 );
			
		}
		
		// Errors 3 and 4 give sqrt(9+16) = 5; an empty list gives 0.
		return Math.sqrt( errSum );
		
	}
	
	}
