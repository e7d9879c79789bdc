package device;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Semaphore;

import util.EUtil;

public class JcmdWaitingMap {
	
	private HashMap<String, JcmdWaiting> jcmdWaitingMap;
	private Semaphore semaphore;
	
	public JcmdWaitingMap() {
		jcmdWaitingMap = new HashMap<String, JcmdWaiting>();
		semaphore = new Semaphore(100);
	}
	
	public JcmdWaiting find(int code) {
		JcmdWaiting jw = null;
		lock("R");
		Iterator iter = jcmdWaitingMap.entrySet().iterator();
		int num = jcmdWaitingMap.size();
		int looped = 0;
		while(iter.hasNext()) {
			@SuppressWarnings("rawtypes")
			Map.Entry entry = (Map.Entry)iter.next();
			jw = (JcmdWaiting)entry.getValue();
			unlock("R");
			if(jw.jcmdCode == code) {
				return jw;
			}
			lock("R");
			
			if(jcmdWaitingMap.size() != num) {
		    	num = jcmdWaitingMap.size();
		    	iter = jcmdWaitingMap.entrySet().iterator();
		    	for(int i = 0; i < looped; i++) {
		    		iter.next();
		    	}
		    	continue;
		    }
		    looped++;  
		}
		unlock("R");
		return null;
	}
	
	public void add(JcmdWaiting jw) {
		if(jw.jcmdCB == null) return;
		lock("W");
		jcmdWaitingMap.put(jw.sid, jw);
		unlock("W");
		System.out.println("***Add jcmd " + jw.jcmdCode);
	}
	
	public void removeBySid(String sid) {
		JcmdWaiting jw = (JcmdWaiting)jcmdWaitingMap.get(sid);
		System.out.println("***remove jcmd " + jw.jcmdCode);
		lock("W");
		jcmdWaitingMap.remove(sid);
		unlock("W");
	}
	
	public void each(JcmdWaitingMapCB cb) {
		if(cb == null) return;
		lock("R");
		Iterator iter = jcmdWaitingMap.entrySet().iterator();
		int num = jcmdWaitingMap.size();
		int looped = 0;
		while(iter.hasNext()) {
			@SuppressWarnings("rawtypes")
			Map.Entry entry = (Map.Entry)iter.next();
			JcmdWaiting jw = (JcmdWaiting)entry.getValue();
			unlock("R");
			cb.cb(jw);
			lock("R");
			
			if(jcmdWaitingMap.size() != num) {
		    	num = jcmdWaitingMap.size();
		    	iter = jcmdWaitingMap.entrySet().iterator();
		    	for(int i = 0; i < looped; i++) {
		    		iter.next();
		    	}
		    	continue;
		    }
		    looped++;  
		}
		unlock("R");
	}
	
	public void time() {
		final long now = EUtil.getNowMillis(); 
		each(new JcmdWaitingMapCB() {
			public void cb(JcmdWaiting jcmdWaiting) {
				if((now - jcmdWaiting.startTime) > (long)jcmdWaiting.timeout) {
					removeBySid(jcmdWaiting.sid);
					if(jcmdWaiting.jcmdCB != null) {
						System.out.println("Jcmd Timeout!!");
						jcmdWaiting.jcmdCB.cb(7, null); //timeout
					}
				}
			}
		});
	}
	
	public void rspSuccess(final Object obj, final int jcmdCode) {
		if(jcmdCode == 90000) {
			System.out.println("connected!");
		}
		
		each(new JcmdWaitingMapCB() {
			public void cb(JcmdWaiting jcmdWaiting) {
				if(jcmdWaiting.jcmdCode == jcmdCode) {
					removeBySid(jcmdWaiting.sid);
					if(jcmdWaiting.jcmdCB != null) {
						jcmdWaiting.jcmdCB.cb(0, obj);
					}
				}
			}
		});
	}
	
	public void rspFailed(final int errCode, final int jcmdCode) {
		each(new JcmdWaitingMapCB() {
			public void cb(JcmdWaiting jcmdWaiting) {
				if(jcmdWaiting.jcmdCode == jcmdCode) {
					removeBySid(jcmdWaiting.sid);
					if(jcmdWaiting.jcmdCB != null) {
						jcmdWaiting.jcmdCB.cb(errCode, null);
					}
				}
			}
		});
	}
	
	private void lock(String type){
		try {
			if(type.equals("W")||type.equals("w")){
				semaphore.acquire(100);
			}else{
				semaphore.acquire();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	private void unlock(String type){
		if(type.equals("W")||type.equals("w")){
			semaphore.release(100);
		}else{
			semaphore.release();
		}	
	}
}
