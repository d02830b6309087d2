/*
 * Holds the input window, the output window and the running counters that a DeflaterCore engine
 * works on, and computes an Adler-32 checksum. The caller sets inBuf, inOff and inAvail plus
 * outBuf, outOff and outAvail, then calls deflate, which passes this state to the attached engine.
 * copyPending moves the engine's pending bytes into the output window.
 */
package teldetec.microedition.lcdui;

import com.jcraft.jzlib.JZlib;

final class DeflateState {

    public byte[] outBuf;
    public int outOff;
    public int outAvail;
    DeflaterCore engine;
    public byte[] inBuf;
    public int inOff;
    public int inAvail;
    public long totalIn;
    public long totalOut;
    public long checksum;

    /**
     * Without a buffer it returns 1; otherwise it adds each byte to s1 and each new s1 to s2,
     * reduces both modulo 65521 after at most 5552 bytes, and packs s2 above s1; adler 1 with the
     * single byte 1 gives 131074.
     */
    static final long adler32(long adler, byte[] buf, int off, int len) {
	if (buf == null) {
	    return 1L;
	} else {
	    long s1 = adler & 0xffff;
	    long s2 = adler >> 16 & 0xffff;

	    while (len > 0) {
		int k = len < 5552 ? len : 5552;
		len -= k;

		while (k >= 16) {
		    s1 += buf[off++] & 255;
		    s2 += s1;
		    s1 += buf[off++] & 255;
		    s2 += s1;
		    s1 += buf[off++] & 255;
		    s2 += s1;
		    s1 += buf[off++] & 255;
		    s2 += s1;
		    s1 += buf[off++] & 255;
		    s2 += s1;
		    s1 += buf[off++] & 255;
		    s2 += s1;
		    s1 += buf[off++] & 255;
		    s2 += s1;
		    s1 += buf[off++] & 255;
		    s2 += s1;
		    s1 += buf[off++] & 255;
		    s2 += s1;
		    s1 += buf[off++] & 255;
		    s2 += s1;
		    s1 += buf[off++] & 255;
		    s2 += s1;
		    s1 += buf[off++] & 255;
		    s2 += s1;
		    s1 += buf[off++] & 255;
		    s2 += s1;
		    s1 += buf[off++] & 255;
		    s2 += s1;
		    s1 += buf[off++] & 255;
		    s2 += s1;
		    s1 += buf[off++] & 255;
		    s2 += s1;
		    k -= 16;
		}

		if (k != 0) {
		    do {
			s1 += buf[off++] & 0xff;
			s2 += s1;
		    } while (--k != 0);
		}

		s1 %= 65521L;
		s2 %= 65521L;
	    }

	    return s2 << 16 | s1;
	}
    }

    /**
     * Returns Z_STREAM_ERROR while no engine is attached.
     */
    public final int deflate(int flush) {
	if (engine == null) {
	    return JZlib.Z_STREAM_ERROR;
	} else {
	    return engine.deflate(this, flush);
	}
    }

    /**
     * Copies at most outAvail bytes: with 3000 pending and 2048 free, 2048 move and 952 stay, and
     * pendingOff returns to 0 only once nothing is pending.
     */
    final void copyPending() {
	int len = engine.pendingLen;
	if (len > outAvail) {
	    len = outAvail;
	}

	if (len == 0) {
	    return;
	}

	System.arraycopy(engine.pendingBuf,
		engine.pendingOff, this.outBuf, this.outOff, len);

	this.outOff += len;
	engine.pendingOff += len;
	this.totalOut += len;
	this.outAvail -= len;
	engine.pendingLen -= len;
	if (engine.pendingLen == 0) {
	    engine.pendingOff = 0;
	}

    }
}
