/*
 * Holds key codes in a 256-slot ring where -1 marks a free slot, and can trail a pending source
 * array that isEmpty, peek and consume copy into free slots as room appears, so long input never
 * overflows the ring.
 */
package hal8999.emu;

import java.util.Arrays;

public final class KeyBuffer
{
	private final int ring[];
	private int nextR, nextW;
	private int src[];
	private int srcPos;

	public KeyBuffer()
	{	nextR=0; nextW=0;
		ring = new int[0x100];
		clear();
		src=null;
	}

	public final void clear()
	{
		nextR = nextW = 0;
		Arrays.fill(ring, -1);
		src = null;
	}
	public final void setSource(final int[] source)
	{
		src = source;
		srcPos = 0;
	}
	public final boolean isEmpty()
	{	reloadStream();
		if (ring[nextR]==-1) return true;
		return false;
	}
	/**
	 * Returns true when the slot at the write index is still taken: the ring is full and the code
	 * is dropped.
	 */
	public final boolean offer(int code)
	{
		if (ring[nextW] != -1) return true;
		ring[nextW] = code;
		nextW = (nextW +1)&0xff;
		return false;
	}
	public final int peek()
	{	reloadStream();
		if (ring[nextR]!=-1) return ring[nextR];
		return -1;
	}
	public final void consume()
	{
		if (ring[nextR] == -1)return;
		ring[nextR] = -1;
		nextR = (nextR+1)&0xff;
		reloadStream();
	}

	// refills the ring buffer from the pending source, skipping negative entries
	private final void reloadStream()
	{
		if (src==null) return;
		int c;
		while (ring[nextW]==-1 && srcPos < src.length)
		{
			if ((c=src[srcPos++])>=0) {
				ring[nextW] = c;
				nextW = (nextW+1)&0xff;
			}
			if (srcPos == src.length) {
				src = null;
				break;
			}
		}
	}

}
