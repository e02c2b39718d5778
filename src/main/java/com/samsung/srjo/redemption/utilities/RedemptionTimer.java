/*
 * Keeps a millisecond start time taken at construction, with a tag that defaults to a fixed
 * string; reset moves the start to the current time.
 */
package com.samsung.srjo.redemption.utilities;

public class RedemptionTimer {
	long start = System.currentTimeMillis();
	private static final String DEFAULT_TAG = "***Redemption Timer***";
	
	public RedemptionTimer()
	{
		TAG = DEFAULT_TAG;
	}
	
	public RedemptionTimer(String tag)
	{
		TAG = tag;
	}
	
	private final String  TAG;
	
    public void reset() {
        this.start = System.currentTimeMillis();
    }
    
    public void measure(String message){
		
	}
	
	public void measure(long start, String message) {
        
	}
}
