package com.welronix.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Like DataInputStream, except it's little endian.
 */
public class LittleEndianDataInputStream extends InputStream
{
	private InputStream in;
	/**
	 * Holds the bytes of one fixed-size value. Eight covers the widest read (long and double).
	 */
	private byte[] buffer;

	/**
	 * Creates a <code>LittleEndianDataInputStream</code> that will read
	 * from the specified <code>InputStream</code>.
	 *
	 * @param in the stream from which to read.
	 */
	public LittleEndianDataInputStream(InputStream in)
	{
		buffer = new byte[8];
		this.in = in;
	}

	/**
	 * Loops because read may return fewer bytes than requested. Reaching end of stream before
	 * numBytes throws EOFException, and the bytes already consumed are lost. numBytes must not
	 * exceed 8.
	 */
	private final void readForSure(int numBytes) throws IOException
	{
		int bytesRead = 0;

		while (bytesRead < numBytes)
		{
			int numRead = in.read(buffer, bytesRead, numBytes - bytesRead);
			if (numRead < 0)
			{
				throw new EOFException("End of file reached: trying for "+numBytes
						+" bytes, but only "+bytesRead+" bytes remained in the file.");
			}
			bytesRead += numRead;
		}
	}

	/**
	 * Closes the underlying stream.
	 *
	 * @throws IOException if an error occured attempting to close this stream.
	 */
	public void close() throws IOException
	{
		in.close();
	}

	/**
	 * Sets a mark position in the underlying stream. The parameter <code>readLimit</code>
	 * indicated how many bytes can be read before the mark is invalidated.
	 *
	 * @param readLimit number of byte that can be read from this stream before
	 * the mark is invalidated.
	 * @see #markSupported
	 * @see #reset
	 */
	public void mark(int readLimit)
	{
		in.mark(readLimit);
	}

	/**
	 * Indicates whether the underlying stream supports the <code>mark()</code> and
	 * <code>reset()</code> methods.
	 *
	 * @return <code>false</code> if mark and reset are not supported,
	 * <code>true</code> otherwise.
	 */
	public boolean markSupported()
	{
		return in.markSupported();
	}

	/**
	 * Reads a single byte and returns it as an integer.
	 *
	 * @return the byte read or -1 if the end of the stream has been reached.
	 * @throws IOException if the stream is closed or another IOException occurs.
	 */
	public int read() throws IOException
	{
		return in.read();
	}

	/**
	 * Passes straight through, so unlike the typed reads it may return fewer than len bytes.
	 */
	public int read(byte[] b, int off, int len) throws IOException
	{
		return in.read(b, off, len);
	}

	/**
	 * Reads a boolean stored as one byte from this stream.
	 *
	 * @return <code>true</code> if the byte read is not zero.
	 * @throws IOException if the stream is closed or another IOException occurs.
	 */
	public boolean readBoolean() throws IOException
	{
		readForSure(1);

		// Any nonzero byte reads as true.
		return buffer[0] != 0;
	}

	/**
	 * Reads a signed 8-bit byte from this stream.
	 *
	 * @return the next signed 8-bit byte from the source stream.
	 * @throws IOException if the stream is closed or another IOException occurs.
	 */
	public byte readByte() throws IOException
	{
		readForSure(1);
		return buffer[0];
	}

	/**
	 * Reads a character (16-bit unicode, little-endian) from this stream.
	 *
	 * @return the character read from the stream.
	 * @throws IOException if the stream is closed or another IOException occurs.
	 */
	public char readChar() throws IOException
	{
		readForSure(2);

		// buffer[1] is sign-extended, but the cast to char keeps only the low 16 bits. Bytes 0x34
		// then 0x12 give 0x1234.
		return (char) ((buffer[1] << 8) | (buffer[0] & 255));
	}

	/**
	 * Reads a double value from the channel. The eight bytes are read and
	 * combined by interpreting the first byte as the least significant one. The
	 * value is returned as an IEEE 754 double-precision number.
	 *
	 * @return the double number read.
	 * @throws IOException if the stream is closed or another IOException occurs.
	 */
	public double readDouble() throws IOException
	{
		return Double.longBitsToDouble(readLong());
	}

	/**
	 * Reads a float value from the channel. The four bytes are read and
	 * combined by interpreting the first byte as the least significant one. The
	 * value is returned as an IEEE 754 single-precision float.
	 *
	 * @return the float read.
	 * @throws IOException if the stream is closed or another IOException occurs.
	 */
	public float readFloat() throws IOException
	{
		// Reinterprets the little-endian int bits as an IEEE 754 float.
		return Float.intBitsToFloat(readInt());
	}

	/**
	 * Reads a four byte integer from this stream.
	 *
	 * @return the next four byte integer from the source stream.
	 * @throws IOException may occur reading from the source stream.
	 */
	public int readInt() throws IOException
	{
		readForSure(4);

		// buffer[3] is most significant, so bytes 01 00 00 00 give 1. The masks stop sign
		// extension from filling the higher bytes.
		return (((buffer[3] & 0xff) << 24) | ((buffer[2] & 0xff) << 16) |
			((buffer[1] & 0xff) << 8) | (buffer[0] & 0xff));
	}

	/**
	 * Reads an 8 byte int from this stream.
	 *
	 * @return the next eight byte int from the source stream.
	 * @throws IOException may occur reading from the source stream.
	 */
	public long readLong() throws IOException
	{
		readForSure(8);

		// Each byte is widened to long before shifting. An int shifted by 56 would use a distance
		// of 56 & 31 = 24.
		return ((((long) (buffer[7] & 0xff)) << 56) |
			(((long) (buffer[6] & 0xff)) << 48) |
			(((long) (buffer[5] & 0xff)) << 40) |
			(((long) (buffer[4] & 0xff)) << 32) |
			(((long) (buffer[3] & 0xff)) << 24) |
			(((long) (buffer[2] & 0xff)) << 16) |
			(((long) (buffer[1] & 0xff)) << 8) |
			(((long) (buffer[0] & 0xff))));
	}

	/**
	 * Reads a two byte short from this stream.
	 *
	 * @return the next two byte short from the source stream.
	 * @throws IOException may occur reading from the source stream.
	 */
	public short readShort() throws IOException
	{
		readForSure(2);

		// The cast to short keeps the low 16 bits, with the sign taken from buffer[1]: bytes FF FF
		// give -1.
		return (short) ((buffer[1] << 8) | (buffer[0] & 255));
	}

	/**
	 * Reads bytes up to a zero byte or the end of the stream and decodes
	 * them as a UTF-8 string.
	 *
	 * @return the next UTF-8 string from the source stream.
	 * @throws IOException may occur reading from the source stream.
	 */
	public String readUTF8() throws IOException
	{
		// A local alias. Growth below replaces only the local array, so the field stays 8 bytes.
		byte[] buffer = this.buffer;
		
		int pos = 0, c;
		do {
			c= in.read();
			// Stops at a zero byte, which is consumed but not stored, or at end of stream. A
			// missing terminator is not an error: the bytes read so far are returned.
			if (c > 0) {
				if (pos >= buffer.length) {
					byte[] oldBuff = buffer;
					// Capacity doubles as needed: 8, 16, 32 and so on.
					buffer = new byte[oldBuff.length * 2];
					System.arraycopy(oldBuff, 0, buffer, 0, oldBuff.length);
				}
				buffer[pos++] = (byte) c;
			}
		} while (c > 0);

		return new String(buffer, 0, pos, "UTF-8");
	}

	/**
	 * Reads a unsigned 8-bit byte from this stream.
	 *
	 * @return the next unsigned 8-bit byte from the source stream.
	 * @throws IOException may occur reading from the source stream.
	 */
	public int readUnsignedByte() throws IOException
	{
		readForSure(1);

		return (int) (buffer[0] & 255);
	}

	/**
	 * Reads a unsigned two byte short from this stream.
	 *
	 * @return the next unsigned two byte short from the source stream.
	 * @throws IOException may occur reading from the source stream.
	 */
	public int readUnsignedShort() throws IOException
	{
		readForSure(2);

		// Both bytes are masked, so FF FF gives 65535 rather than -1.
		return (int) ((buffer[1] & 255) << 8) | (buffer[0] & 255);
	}

	/**
	 * Resets the underlying stream back to the position marked by the most recent call
	 * to the method <code>mark()</code>.
	 *
	 * @throws IOException may occur reading from the source stream.
	 * @see #mark
	 * @see #markSupported
	 */
	public void reset() throws IOException
	{
		in.reset();
	}

	/**
	 * Skips the specified number of bytes in the source stream.
	 *
	 * @param cnt number of bytes to skip in the source stream.
	 * @return the number of bytes actually skipped.
	 * @throws IOException may occur reading from the source stream.
	 */
	public long skip(long cnt) throws IOException
	{
		return in.skip(cnt);
	}
}
