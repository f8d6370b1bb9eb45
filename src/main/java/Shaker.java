/**
 * Public holder pairing an Element with amplitude, omega and x/y on-switches.
 */
public class Shaker {
	
	public double A = 100, w = 100;
	public boolean xOn = true, yOn = true;
	public Element myEl;
	
	public Shaker( Element el, double Ampl, double omega ) {
		A = Ampl;
		w = omega;
		myEl = el;
	}

}
