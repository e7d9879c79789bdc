package dalnovel;

import java.nio.ByteBuffer;
import java.util.TimerTask;

import util.AESCrypt;
import util.EUtil;

class UdpChannelClosure  extends TimerTask {

	final UdpChannel owner;
	
	UdpChannelClosure(UdpChannel channel){
		owner = channel;
	}
	
	@Override
	public void run() {	
		if(UdpChannel.access$0(owner) > 0){
			int leftBuf = UdpChannel.access$0(owner);
			long now = EUtil.getNowMillis();
			for(int i=0;i<UdpChannel.access$0(owner);i++){
				UdpChannel.RecvBuffer recvBuf = UdpChannel.access$1(owner, i);
				
				if(recvBuf.buffer.position() <= 0)
					leftBuf--;
				else if(now - recvBuf.lastTime >= 400 || recvBuf.buffer.position() > 19456){
					ByteBuffer tmpBuffer = UdpChannel.access$2(owner, recvBuf);
					byte[] b = new byte[tmpBuffer.remaining()];
					tmpBuffer.get(b);
					
					if((recvBuf.fromIp.equals(MainChannel.dalnoVelAddr) || recvBuf.fromIp.equals(MainChannel.dalnoVelIp))
							&& recvBuf.fromPort == MainChannel.dalnoVelPort){
						b = AESCrypt.HFDecrypt(b);
						if(b == null){
							leftBuf--;
							continue;
						}
					}
					
					owner.readCB.cb(2, b, recvBuf.fromIp, recvBuf.fromPort, null);
					leftBuf--;
				}
			}
			
			if(leftBuf > 0){
				UdpChannel.access$3(owner, true);
			}else{
				owner.timerStarted = false;
			}
		}
		else{
			owner.timerStarted = false;
		}
	}

}
