/*
 * Tracks commands awaiting a reply, keyed by sid, and completes each through its callback on
 * success, failure or timeout. The lock uses the same 100-permit reader/writer scheme as the
 * device registry. Each path removes the entry before calling back, so a reply racing a timeout
 * fires the callback once.
 */
package device;

import java.util.HashMap;
import java.util.concurrent.Semaphore;

import util.EUtil;

public class JcmdWaitingMap {
	
	private HashMap<String, JcmdWaiting> jcmdWaitingMap;
	private Semaphore semaphore;
	
	public JcmdWaitingMap() {
		jcmdWaitingMap = new HashMap<String, JcmdWaiting>();
		semaphore = new Semaphore(100);
	}
	
	/**
	 * Returns the first waiting entry with this code, or null.
	 */
	public JcmdWaiting find(int code) {
		lock("R");
		JcmdWaiting[] list = jcmdWaitingMap.values().toArray(new JcmdWaiting[0]);
		unlock("R");
		for(JcmdWaiting jw : list) {
			if(jw.jcmdCode == code) {
				return jw;
			}
		}
		return null;
	}
	
	public void add(JcmdWaiting jw) {
		// An entry without a callback is never stored, and a repeated sid replaces the earlier
		// entry.
		if(jw.jcmdCB == null) return;
		lock("W");
		jcmdWaitingMap.put(jw.sid, jw);
		unlock("W");
		System.out.println("***Add jcmd " + jw.jcmdCode);
	}
	
	// true for the one caller that took it out: only that one calls its callback
	public boolean removeBySid(String sid) {
		lock("W");
		JcmdWaiting jw = jcmdWaitingMap.remove(sid);
		unlock("W");
		if(jw == null) return false;
		System.out.println("***remove jcmd " + jw.jcmdCode);
		return true;
	}
	
	public void each(JcmdWaitingMapCB cb) {
		if(cb == null) return;
		// the callbacks run unlocked, over a copy: others add and remove meanwhile
		lock("R");
		JcmdWaiting[] list = jcmdWaitingMap.values().toArray(new JcmdWaiting[0]);
		unlock("R");
		for(JcmdWaiting jw : list) {
			cb.cb(jw);
		}
	}
	
	public void time() {
		final long now = EUtil.getNowMillis(); 
		each(new JcmdWaitingMapCB() {
			public void cb(JcmdWaiting jcmdWaiting) {
				// The check is strictly greater: with startTime 1000 and timeout 3000, now 4000
				// keeps the entry and a tick at 5000 expires it.
				if((now - jcmdWaiting.startTime) > jcmdWaiting.timeout) {
					if(removeBySid(jcmdWaiting.sid) && jcmdWaiting.jcmdCB != null) {
						System.out.println("Jcmd Timeout!!");
						jcmdWaiting.jcmdCB.cb(Jcmd.JCMD_ERR_TIMEOUT, null); //timeout
					}
				}
			}
		});
	}
	
	public void rspSuccess(final Object obj, final int jcmdCode) {
		if(jcmdCode == Jcmd.JCMD_CONNECTED) {
			System.out.println("connected!");
		}
		
		each(new JcmdWaitingMapCB() {
			public void cb(JcmdWaiting jcmdWaiting) {
				// Every entry with a matching code completes, not only the first.
				if(jcmdWaiting.jcmdCode == jcmdCode) {
					if(removeBySid(jcmdWaiting.sid) && jcmdWaiting.jcmdCB != null) {
						jcmdWaiting.jcmdCB.cb(Jcmd.JCMD_ERR_SUCCUSS, obj);
					}
				}
			}
		});
	}
	
	public void rspFailed(final int errCode, final int jcmdCode) {
		each(new JcmdWaitingMapCB() {
			public void cb(JcmdWaiting jcmdWaiting) {
				if(jcmdWaiting.jcmdCode == jcmdCode) {
					if(removeBySid(jcmdWaiting.sid) && jcmdWaiting.jcmdCB != null) {
						jcmdWaiting.jcmdCB.cb(errCode, null);
					}
				}
			}
		});
	}
	
	private void lock(String type){
		if(type.equals("W")||type.equals("w")){
			semaphore.acquireUninterruptibly(100);
		}else{
			semaphore.acquireUninterruptibly();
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
