/*
 * Keeps the most recent integer deltas, up to a limit, and sums them.
 */
package app.io;

import java.util.ArrayList;

public class CountSave {
	public ArrayList<Integer> deltCountList = new ArrayList<>();
	private int maxListNum=0;
	public CountSave(int maxNum) {
		maxListNum=maxNum;
	}
	public void addDelt(int delt){
		System.out.println("CountSave:addDelt");
		deltCountList.add(delt);
		// For example, with maxNum 3 a fourth add drops index 0, and with maxNum 0 the list keeps
		// none.
		if(deltCountList.size()>maxListNum){
			deltCountList.remove(0);
		}
	}

	public int All(){
		int all=0;
		for(int i=0;i<deltCountList.size();i++){
			all+=deltCountList.get(i);
		}
		return all;
	}

}
