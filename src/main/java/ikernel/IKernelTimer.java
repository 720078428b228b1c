/*
 * Runs MyTimerTask for the given app at once, then at a fixed rate of Configuration.ikerneltimer
 * milliseconds.
 */
package ikernel;

import java.util.Timer;

public class IKernelTimer {
	  public Timer t;
	  private IKernelApp iKernelApp;
	  private Configuration conf;
	  
	  public IKernelTimer(IKernelApp app){
		  iKernelApp=app;
		  t=new Timer();
		  Logger.Log("Setando IKernelTimer...");
		  t.scheduleAtFixedRate(new MyTimerTask(iKernelApp),0,Configuration.ikerneltimer);
	  }
}
