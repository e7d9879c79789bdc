/*
 * Feeds EUtil.splitJsonString a string made of two JSON objects written back to back, then prints
 * each returned piece on its own line.
 */
package test;

import java.util.ArrayList;

import util.EUtil;

public class JsonSplitTest {

	public static void main(String[] args) {
		// The second object nests an array of objects and holds an empty string value, with a tab
		// after every colon.
		String str = "{\"CID\":\t22028,\"SN\":\t1539,\"DevMac\":\t\"ACCF23FF8888\",\"PL\":\t{\"Type\":\t\"jcmdudp\"}}"+
                     "{\"CID\":\t10002,\"RC\":\t0,\"Remain\":\t1,\"PL\":\t{\"SOCK\":\t"+
		             "[{\"SockName\":\t\"netp\",\"Protocol\":\t\"TCP-SERVER\",\"State\":\t\"Server Created\","+
		             "\"ClientIP\":\t\"\",\"RecvBytes\":\t0,\"RecvFrames\":\t0,\"SendBytes\":\t0,\"SentFrames\":\t0,"+
		             "\"FailedBytes\":\t0,\"FailedFrames\":\t0}]}}";
		
		ArrayList<String> splitStr = EUtil.splitJsonString(str);
		for(int i=0;i<splitStr.size();i++) {
			System.out.println(splitStr.get(i));
		}
	}

}
