/*
 * Turns an Image into PNG bytes by reading it one row at a time and writing each row as a zero
 * filter byte plus four bytes per pixel. Batches of rows are deflated through a DeflateState in
 * 2048-byte chunks, and finish drains the compressor. The compressed stream is wrapped in fixed
 * chunk headers, and the CRCs are patched in afterwards from the table built at class load.
 */
package teldetec.microedition.lcdui;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

import com.jcraft.jzlib.JZlib;

public class PngEncoder {

    private OutputStream out;
    private DeflateState deflater;
    private int chunkSize = 2048;
    public static int level;    
    private static int[] crcTable;
    private static byte[] pngSignature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
    private static byte[] iendChunk = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    private byte[] chunkBuf = new byte[chunkSize];

    static {
	int n = 0;
	int[] t = new int[256];

	for (n = 0; n < 256; ++n) {
	    int c = n;
	    int k = 8;

	    while (--k >= 0) {
		if ((c & 1) == 0) {
		    c >>>= 1;
		} else {
		    c = -306674912 ^ c >>> 1;
		}
	    }

	    t[n] = c;
	}

	crcTable = t;
    }

    public PngEncoder() {
	deflater = new DeflateState();
    }

    /**
     * Returns null on any failure; because deflater is cleared at the end, each instance encodes
     * only one image.
     */
    public byte[] encode(Image im) {
	try {
	    final int w = im.getWidth();
	    final int h = im.getHeight();

	    final ByteArrayOutputStream o = new ByteArrayOutputStream(2048);
	    final int[] pixel_1 = new int[1 * w];
	    final byte[] unfiltered = new byte[32768];
	    int pos = 0;
	    {
		out = o;
		int wbits = 15;

		deflater.engine = new DeflaterCore();
		deflater.engine.init(deflater, level, wbits);

		for (int y = 0; y < h; ++y) {
		    unfiltered[pos++] = 0;

		    im.getRGB(pixel_1, 0, w, 0, y, w, 1);

		    // The row's filter byte is already queued; if the pixels would not fit, the queue is
		    // compressed first, so at width 240 (961 bytes a row) this happens after 34 rows with
		    // 32675 bytes queued.
		    if (unfiltered.length - pos < (1 * 4) * w) {
			deflateRows(unfiltered, 0, pos);
			pos = 0;
		    }

		    for (int x = 0; x < w; ++x) {
			// Each ARGB int becomes red, green, blue, then alpha bytes.
			unfiltered[pos++] = (byte) (pixel_1[x] >> 16);
			unfiltered[pos++] = (byte) (pixel_1[x] >> 8);
			unfiltered[pos++] = (byte) (pixel_1[x]);
			unfiltered[pos++] = (byte) (pixel_1[x] >> 24);
		    }
		}

		if (pos > 1) {
		    deflateRows(unfiltered, 0, pos);
		}


		finish();
		o.flush();

		if (deflater.engine != null) {
		    deflater.engine.end();
		    deflater.engine = null;
		}

		deflater.inBuf = null;
		deflater.outBuf = null;
		deflater = null;
	    }
	    System.gc();

	    final byte[] compressedData = o.toByteArray();
	    o.reset();

	    {
		final DataOutputStream d = new DataOutputStream(o);

		d.write(pngSignature);
		d.writeInt(13);
		d.writeInt(1229472850);
		d.writeInt(w);
		d.writeInt(h);
		d.writeByte(8);
		d.writeInt(100663296);
		// This zero and the one after the data are CRC placeholders patched below.
		d.writeInt(0);

		final int dataLength = compressedData.length;

		d.writeInt(dataLength);
		d.writeInt(1229209940);
		d.write(compressedData);
		d.writeInt(0);
		d.write(iendChunk);
	    }

	    final byte[] png = o.toByteArray();

	    // The header CRC covers its 4-byte type and 13 data bytes, offsets 12 to 28, and is stored
	    // at 29 to 32.
	    int crc = crc32(png, 12, 17);

	    png[29] = (byte) (crc >> 24);
	    png[30] = (byte) (crc >> 16);
	    png[31] = (byte) (crc >> 8);
	    png[32] = (byte) (crc);

	    // The data chunk's length sits at 33 and its type at 37, so the CRC covers type plus data
	    // and goes at 41 plus the data length.
	    crc = crc32(png, 37, compressedData.length + 4);
	    int crcPos = compressedData.length + 12 + 29;
	    png[crcPos++] = (byte) (crc >> 24);
	    png[crcPos++] = (byte) (crc >> 16);
	    png[crcPos++] = (byte) (crc >> 8);
	    png[crcPos] = (byte) (crc);

	    System.gc();

	    return png;
	} catch (Throwable t) {
	    return null;
	}


    }

    private static int crc32(byte[] buf, int offset, int len) {
	int c = -1;
	final int[] crc_table = crcTable;
	int n = offset;

	for (int k = len; --k >= 0;) {
	    c = crc_table[(c ^ buf[n++]) & 255] ^ c >>> 8;
	}

	c = ~c;
	return c;
    }

    private void deflateRows(byte[] unfilteredData, int offset, int length) throws IOException {
	if (length == 0) {
	    return;
	}
	deflater.inBuf = unfilteredData;
	deflater.inOff = 0;
	deflater.inAvail = length;

	// Repeats while input is left or a chunk came back full, since a full chunk may mean more
	// output is waiting.
	do {
	    deflater.outBuf = chunkBuf;
	    deflater.outOff = 0;
	    deflater.outAvail = chunkSize;

	    deflater.deflate(JZlib.Z_NO_FLUSH);
	    out.write(chunkBuf, 0, chunkSize - deflater.outAvail);
	} while (deflater.inAvail > 0 || deflater.outAvail == 0);

    }

    private void finish() throws IOException {
	// Stops only when a chunk is not filled. Codes other than Z_OK and Z_STREAM_END throw.
	do {
	    deflater.outBuf = chunkBuf;
	    deflater.outOff = 0;
	    deflater.outAvail = chunkSize;

	    int errCode;
	    if ((errCode = deflater.deflate(JZlib.Z_FINISH)) != JZlib.Z_STREAM_END && errCode != JZlib.Z_OK) {
		throw new IOException();
	    }

	    if (chunkSize - deflater.outAvail > 0) {
		out.write(chunkBuf, 0, chunkSize - deflater.outAvail);
	    }
	} while (deflater.inAvail > 0 || deflater.outAvail == 0);

    }
}
