package hal8999.emu;

import java.util.Arrays;

public final class KeyBuffer
{
	private final int key_src[];
	private int nextR, nextW;
	private int src[];
	private int src_len;

	public KeyBuffer()
	{	nextR=0; nextW=0;
		key_src = new int[0x100];
		clear();
		src=null;
	}

	public final void clear()
	{
		nextR = nextW = 0;
		Arrays.fill((int[])key_src, (int)-1);
		src = null;
	}
	public final void setSource(final int[] $inputStream)
	{
		src = $inputStream;
		src_len = 0;
	}
	public final boolean isEmpty()
	{	reloadStream();
		if (key_src[nextR]==-1) return true;
		return false;
	}
	public final boolean offer(int a)
	{
		if (key_src[nextW] != -1) return true;
		key_src[nextW] = a;
		nextW = (nextW +1)&0xff;
		return false;
	}
	public final int peek()
	{	reloadStream();
		if (key_src[nextR]!=-1) return key_src[nextR];
		return -1;
	}
	public final void consume()
	{
		if (key_src[nextR] == -1)return;
		key_src[nextR] = -1;
		nextR = (nextR+1)&0xff;
		reloadStream();
	}

	// refills the ring buffer from the pending source, skipping negative entries
	private final void reloadStream()
	{
		if (src==null) return;
		int c;
		while (key_src[nextW]==-1 && src_len < src.length)
		{
			if ((c=src[src_len++])>=0) {
				key_src[nextW] = c;
				nextW = (nextW+1)&0xff;
			}
			if (src_len == src.length) {
				src = null;
				break;
			}
		}
	}

}
