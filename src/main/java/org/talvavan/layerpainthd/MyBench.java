/*
 * Measures a timed section between beginBench and endBench, and the interval between updateCycle
 * calls. Each is averaged over its last five samples and formatted with frames per second.
 */
package org.talvavan.layerpainthd;

import java.util.ArrayList;

public class MyBench {
	// Benchmark and draw cycle time
	private long mBenchTime;
	private long mBenchTimeTmp;
	private long mCycleTime;
	private long mCycleTimeLast;
	private int mCycleFps;	
	private ArrayList<Integer> mTimeListBench = null;
	private ArrayList<Integer> mTimeListCycle = null;
	public MyBench(){
		mTimeListBench = new ArrayList<Integer>();
		mTimeListCycle = new ArrayList<Integer>();
		mBenchTimeTmp = System.currentTimeMillis();
		mCycleTimeLast = System.currentTimeMillis();
	}
	public int cycleFps(){
		return mCycleFps;
	}
	/**
	 * Keeps at most five samples and returns their integer mean; samples 10, 20 and 30 give 20.
	 */
	private long updateTimeList(ArrayList<Integer> list, long t){
		list.add((int)t);
		if (list.size() > 5) list.remove(0);
		long sum = 0;
		for (int i=0; i<list.size(); i++){
			sum += list.get(i);
		}
		return sum / list.size();
	}
	public void beginBench(){
		mBenchTimeTmp = System.currentTimeMillis();
	}
	public void endBench(){
		long t = System.currentTimeMillis() - mBenchTimeTmp;
		mBenchTime = updateTimeList(mTimeListBench, t);
	}
	public void updateCycle(){
		long cur = System.currentTimeMillis();
		long t = cur - mCycleTimeLast;
		mCycleTime = updateTimeList(mTimeListCycle, t);
		// A 16 ms average gives 62 fps. A zero average leaves the previous fps unchanged.
		if (mCycleTime != 0) mCycleFps = (int)(1000 / mCycleTime);
		mCycleTimeLast = cur;
	}
	public String getString(){
		String benchText =
			String.valueOf(mBenchTime) + " ms ";
		long fps = cycleFps(); 
		String drawText = 
			String.valueOf(mCycleTime) + " ms " +
			String.valueOf(fps) + " fps";
		return "CPU: " + benchText + " - Draw: " + drawText; 
	}
}
