import java.awt.Color;
import java.awt.Panel;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.util.StringTokenizer;

public class SpringThing
	extends Panel
	implements KeyListener, MouseMotionListener, MouseListener, MouseWheelListener, ActionListener
{
   // display parameters
	private int MAXX = 800;
	private int MAXY = 800;
	private Vector screenCenter = new Vector(MAXX / 2, MAXY / 2, MAXZ / 2);
	private boolean fitTo = false;
	private boolean followCG = false;
	private int[] bounds = { 0, 0, MAXX, MAXY }; // min x/y, max x/y

	private SpringScript	logScript = new SpringScript("", "logScript");
	private Network NET;
	private double frameStep = 10.0;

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

			public void run()
			{
				StringTokenizer comm = new StringTokenizer(script, ";");

				while(comm.hasMoreTokens())
				{
					// Commands are separated by ';'. Only "sleep" is handled here; every other
					// command goes to commandLine in order.
					String fullCmd = comm.nextToken();
					StringTokenizer cmdDetails = new StringTokenizer(fullCmd);
					// A segment of only whitespace has no first word, so nextToken throws
					// NoSuchElementException and ends the run.
					if(cmdDetails.nextToken().equals("sleep"))
					{
						try {
							long sleepTime = 0;
							if(cmdDetails.hasMoreElements())
							{
								sleepTime = Long.parseLong(cmdDetails.nextToken());
								// Sleeps go into logScript, so a replay of the log keeps the same
								// pacing.
								logScript.addCommand("sleep " + sleepTime);
								msg("sleep " + sleepTime);
								Thread.sleep(sleepTime);
							}
							else
							{
								// With no argument the pause is frameStep truncated to whole
								// milliseconds.
								logScript.addCommand("sleep " + (int)frameStep);
								Thread.sleep((int)frameStep);
							}
						}
						catch (InterruptedException e)
						{
							msg("Script " + this + " interrupted during wait.");
						}
						catch (NumberFormatException e)
						{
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
				// A null or empty script starts over with s; otherwise s is joined with ';'.
				if(script != null && !script.equals("")) script+= ";" + s;
				else script = s;
			}

		public void updatePreselect()
		{
		}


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
	public void fit(double zoomFactor)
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
		if((Math.abs(NET.maxx - NET.minx) / (double)MAXX) > (Math.abs(NET.maxy - NET.miny) / (double)MAXY))
		{
			scaleToFit = (double)MAXX / (NET.maxx - NET.minx);
		}
		else scaleToFit = (double)MAXY / (NET.maxy - NET.miny);

		NET.scale(scaleToFit * zoomFactor, new Vector(MAXX / 2.0, MAXY / 2.0));
		resetBounds();
	}

	public void resetBounds()
	{
		bounds[0] = 0; bounds[1] = 0; bounds[2] = MAXX; bounds[3] = MAXY;
	}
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
		if((Math.abs(NET.maxx - NET.minx) / (double)MAXX) < (Math.abs(NET.maxy - NET.miny) / (double)MAXY))
		{
			scaleToFit = (double)MAXX / (NET.maxx - NET.minx);
		}
		else scaleToFit = (double)MAXY / (NET.maxy - NET.miny);

		scaleToFit *= factor;
		NET.scale(scaleToFit, new Vector(MAXX / 2.0, MAXY / 2.0));
		resetBounds();
	}

	public void fitTo(int[] minmax, double zoomFactor)
	{

		double scaleToFitX = 1;
		double scaleToFitY = 1;

		if(followCG)
		{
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
			scaleToFitX = ((double)minmax[2] - (double)minmax[0]) / ((double)NET.maxx - (double)NET.minx);
			scaleToFitY = ((double)minmax[3] - (double)minmax[1]) / ((double)NET.maxy - (double)NET.miny);

		NET.scale(scaleToFitX * zoomFactor, scaleToFitY * zoomFactor, new Vector((minmax[0] + minmax[2]) / 2.0, (minmax[1] + minmax[3]) / 2.0));
	}




	public SpringScript morphFit(int[] targetBox, long duration, long numSteps)
	{
		int[] stepBox = { 0, 0, 1, 1 };
		// Per-step offsets from the current bounds. From 0 to 100 over 4 steps gives 25, so the
		// boxes start at 0, 25, 50, 75 and 100.
		double dXMin = (double)(targetBox[0] - bounds[0]) / numSteps; // each step
		double dYMin = (double)(targetBox[1] - bounds[1]) / numSteps;
		double dXMax = (double)(targetBox[2] - bounds[2]) / numSteps;
		double dYMax = (double)(targetBox[3] - bounds[3]) / numSteps;
		SpringScript morphScript = new SpringScript("", "MorphScript");

		// The loop is inclusive, so numSteps+1 boxes are written and the last one equals
		// targetBox.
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
			// numSteps of zero makes this long division throw ArithmeticException.
			morphScript.addCommand("sleep " + (duration / numSteps));
		}
		return morphScript;
	}

	public SpringScript animateOpacity(float startAlpha, float endAlpha, long duration, long numSteps, long layer)
	{
		// timeStep is truncated to whole milliseconds per step. 1000 ms over 3 steps sleeps 333
		// each.
		float timeStep = ((float)duration)/numSteps;
		float dAlpha = (endAlpha - startAlpha) / numSteps;
		SpringScript opaScript = new SpringScript("", "OpacityScript " + layer);

		for(double i = 0; i <= numSteps; i++)
		{
			// Layer 1 drives "mo"; any other layer value drives "mo2".
			if(layer == 1L)
			opaScript.addCommand("mo " + (startAlpha + dAlpha * i));
			else opaScript.addCommand("mo2 " + (startAlpha + dAlpha * i));
			opaScript.addCommand("sleep " + (long)timeStep);
		}
		return opaScript;
	}

	public SpringScript fadeBGColor(Color targetBG, int totalTime, int numSteps)
	{
		Color curBG = getBackground();
		int cR = curBG.getRed();
		int cG = curBG.getGreen();
		int cB = curBG.getBlue();

		SpringScript fadeScript = new SpringScript("", "fadeScript");

		// Integer deltas truncate. 0 to 255 over 10 steps moves 25 each and ends at 250.
		int dR = (targetBG.getRed() - cR) / numSteps;
		int dG = (targetBG.getGreen() - cG) / numSteps;
		int dB = (targetBG.getBlue() - cB) / numSteps;
		int dT = totalTime / numSteps;

		for(int i = 0; i <= numSteps; i++)
		{
			fadeScript.addCommand("bgc " + (cR + i * dR) + " " + (cG + i * dG) + " " + (cB + i * dB));
			fadeScript.addCommand("sleep " + dT);
		}

		return fadeScript;
	}

	public void prt(String s) {
		System.out.println(s);
	}

}
