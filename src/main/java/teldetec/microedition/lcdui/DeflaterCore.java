package teldetec.microedition.lcdui;

import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZStream;

/**
 * The deflate engine behind DeflateState. JZlib compresses into pendingBuf, and
 * DeflateState.copyPending moves that output on to the caller's buffer.
 */
final class DeflaterCore {

    byte[] pendingBuf;
    int pendingOff;
    int pendingLen;
    private ZStream z;

    int init(DeflateState s, int level, int wbits) {
	z = new ZStream();
	pendingBuf = new byte[4096];
	return z.deflateInit(level, wbits);
    }

    /**
     * Output left pending from the last call goes out first. The engine runs again only once all of
     * it is taken, and runs on while it fills pendingBuf and the caller has room.
     */
    int deflate(DeflateState s, int flush) {
	int err = JZlib.Z_OK;
	s.copyPending();
	while (pendingLen == 0 && s.outAvail > 0) {
	    z.next_in = s.inBuf;
	    z.next_in_index = s.inOff;
	    z.avail_in = s.inAvail;
	    z.next_out = pendingBuf;
	    z.next_out_index = 0;
	    z.avail_out = pendingBuf.length;
	    err = z.deflate(flush);
	    s.totalIn += s.inAvail - z.avail_in;
	    s.inOff = z.next_in_index;
	    s.inAvail = z.avail_in;
	    pendingLen = z.next_out_index;
	    s.copyPending();
	    if (err != JZlib.Z_OK || z.avail_out > 0) {
		break;
	    }
	}
	return err;
    }

    int end() {
	pendingBuf = null;
	return z.deflateEnd();
    }
}
