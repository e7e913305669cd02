package it.up.core.tools;

import java.io.ByteArrayOutputStream;

/*
 * This class implements an array of bytes
 * by automatically growing its capacity when needed.
 */

public class ByteArray extends ByteArrayOutputStream
{
	// PUBLIC
	
	public ByteArray() { super(); }
	public ByteArray(int iInitialCapacity) { super(iInitialCapacity); }
	public ByteArray(byte[] aBytes) { write(aBytes, 0, aBytes.length); }
	public ByteArray(byte[] aBytes, int iLen) { write(aBytes, 0, iLen); }
	
	/**
	 * Returns the byte count, not the allocated length of buf.
	 */
	public int currentCapacity() { return size(); }
	@Override
	public int size() { return count; }
	/**
	 * Returns the internal array itself; it may be longer than size(), so only the first size()
	 * bytes hold data.
	 */
	public byte[] buffer() { return buf; }
	public void append(byte[] aData, int iLen) { write(aData, 0, iLen); }
}
