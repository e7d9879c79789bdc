/*
 * Process-wide registry of channels keyed by their type string, held in one eagerly created
 * singleton. Insertion order matters: add skips a channel whose type is already registered, and
 * the first one added becomes the main channel.
 */
package dalnovel;

import java.util.ArrayList;

public class ChannelManager {

	private static ChannelManager instance = new ChannelManager();
	private ArrayList<Channel> channelList;
	
	private ChannelManager() {
		channelList = new ArrayList<Channel>();		
	}
	
	public static ChannelManager sharedInstance() {
		return instance;
	}
	
	public void add(Channel ch) {
		Channel tmp = findChannel(ch.type);
		if (tmp == null) {
			channelList.add(ch);
		}
	}
	
	public Channel getMainChannel() {
		if (channelList.size() > 0) {
			return channelList.get(0);
		}
		else {
			return null;
		}
	}

	public Channel findChannel(String type) {
		for (int i = 0; i < channelList.size(); i++) {
			Channel ch = channelList.get(i);
			if (ch.type.equals(type)) {
				return ch;
			}
		}
		return null;
	}


}
