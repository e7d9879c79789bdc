package vcom;

import java.nio.ByteBuffer;

// A virtual path to a module: a virtual COM port (Vcom) or a pass-through socket (Vthrough).
public abstract class VPath {
	public static final String PATH_VCOM = "VCOM";
	public static final String PATH_VTHROUGH = "VTHROUGH";

	public String type;
	public long lastBeatTime; // last time the module was heard on the path

	public abstract void connected();

	public abstract void disConnected();

	public abstract void doRecvFromModule(ByteBuffer buffer);
}
