package ikernel;

import java.util.TimerTask;

// Cada execucao do timer e um ciclo da IKernel
public class MyTimerTask extends TimerTask {
	private IKernelApp iKernelApp;

	public MyTimerTask(IKernelApp app) {
		iKernelApp = app;
	}

	public void run() {
		iKernelApp.tick();
	}
}
