package com.welletro.pocketcloudfree.stats;

// Computes basic statistics for normal distributions
// Can be used without storing all the data.

public class RunningStats {
    int 		count=0;
    /**
     * newS holds the running sum of squared deviations from the mean, so no samples need to be
     * kept.
     */
    double 		lastX, oldM, newM, oldS, newS;
    
    public void push(double x){
  		count++;
  		lastX 	= x;
  		
  		// Set up the initial run.  
  		if(count == 1){
  			oldM 	= x;
  			newM 	= x;
  			oldS 	= 0.0;
  		}else{
  			// Only pick up here after more than one call to push()
  			newM 	= oldM + (x - oldM)/count;
  			// Uses both the old and new means, which keeps the sum exact. Pushing 2 then 4 gives
  			// mean 3 and newS = (4-2)*(4-3) = 2, so the variance is 2/1 = 2.
  			newS 	= oldS + (x - oldM)*(x - newM);
  			// set up for next iteration
  			oldM		= newM; 
  			oldS 		= newS;
  		}
  	}
    
  	public int count(){
  		return count;
  	}
  	
  	public double mean(){
  		return (count > 0) ? newM : 0.0;
  	}
  	
  	public double variance(){
  		// The divisor count-1 gives the sample variance. With one or no samples it returns 0.
  		return ( (count > 1) ? newS/(count - 1) : 0.0 );
  	}
  	
  	public double standardDeviation(){
  		return Math.sqrt( variance() );
  	}
  	
  	public String toString() {
  		StringBuilder sb = new StringBuilder();
  		sb.append(count()).append(
  		": \n" + 
  		"frame duration = " + lastX + " s\n" +
  		"framerate = " + 1.0/lastX + " fps\n" +
  		"avg frame duration = " + mean() + " s\n" +
  		"avg framerate = " + 1.0/mean() + " fps\n" +
  		"frame dur std dev = " + standardDeviation());
  		return sb.toString();
  	}
  }
