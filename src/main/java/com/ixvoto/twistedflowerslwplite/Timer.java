/*
 * Rate-limits work by reporting ready once more than delay milliseconds have passed since the last
 * reset.
 */
package com.ixvoto.twistedflowerslwplite;

public class Timer {
	
	private long timer;
	private long delay;

	public Timer(long delay){
		this.delay = delay;
		setCurrentTime();
	}
	
	public void setCurrentTime(){
		timer = System.currentTimeMillis();
	}
	
	public boolean ready(){
		// The comparison is strict: with a delay of 1000, 1000 ms elapsed gives false and 1001
		// gives true, which also restarts the timer.
		if(System.currentTimeMillis() - timer > delay){
			setCurrentTime();
			return true;
		}
		else return false;
	}
	
}
