/*
 * A fixed ring of reusable frame slots: push copies encoded bytes into the next slot and poll
 * hands slots back in arrival order. Two ever-growing counters track the ends, and their
 * difference is the fill level.
 */
package www.vscomm.net.avdecoder;

public class AVFrameQueue {

    private int fmax ;
    private Frame []  mframe;
    private volatile long ridx = 0;
    private volatile long widx = 0;

    public AVFrameQueue(int max)
    {
        fmax = max;
        mframe = new Frame[fmax];
        for (int i = 0; i<fmax; i++)
        {
            mframe[i] = new Frame();
            mframe[i].size = 0;
        }
    }

    public boolean push( boolean idr, int _id, byte [] buffers, int offset, int len)
    {
        // At most fmax-2 frames are held, so with 8 slots a push fails once 6 are waiting.
        if (  (widx  - ridx) >= (fmax - 2) )
        {
            return false;
        }
        Frame tmp = mframe[ (int) (widx % fmax) ];
        // A slot's buffer only grows, with 64 bytes of headroom, and is reused by later frames.
        if (tmp.size < len)
        {
            tmp.buffer=null;
            tmp.size=len+64;
            tmp.buffer = new byte[ tmp.size  ];
        }
        tmp.lens = len;
        tmp.keyframe = idr;
        tmp.id = _id;
        System.arraycopy(buffers, offset, tmp.buffer, 0, len);
        widx++;
        return true;
    }
    public Frame poll ()
    {
        if ( widx == ridx )
        {
            return  null;
        }
        // The returned Frame is the ring's own slot, so a later push can overwrite it.
        Frame tmp = mframe[ (int)(ridx % fmax) ];
        ridx ++;
        return tmp;
    }
    public  long size()
    {
        return widx - ridx;
    }
    public void clear()
    {
        // Drops every queued frame by moving the reader up to the writer, and slot buffers stay
        // allocated.
        ridx  = widx;
    }

    public class Frame
    {
        public byte [] buffer;
        public int id;
        int size;
        public int lens;
        boolean keyframe;
    }
};
