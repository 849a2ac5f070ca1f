/*
 * Turns terminal keys, salts, PINs and other values into fixed binary layouts and hashes each one
 * with SHA-1 into a 20-byte signature. Each Create method sizes an array to its exact field total
 * and fills it through a ByteBuffer whose byte order switches between fields. It then passes the
 * array to SecureHash, so moving a field or changing its byte order changes the signature.
 * dumpBytes separately renders bytes as spaced hex.
 */
package com.peltadex.android.horizoncalllibrary.protocol;

import android.annotation.SuppressLint;

import com.peltadex.android.horizoncalllibrary.support.Convert;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LibSec 
{
	 protected final static Charset utf8charset = Charset.forName("UTF-8");
	    
	/**
	 * Indexed by a nibble, 0 to 15, to give that nibble's uppercase hex digit.
	 */
	private static final byte[] HEX_CHAR = new byte[]
	    {
	    	(byte) '0',
	    	(byte) '1',
	    	(byte) '2',
	    	(byte) '3',
	    	(byte) '4',
	    	(byte) '5',
	    	(byte) '6',
	    	(byte) '7',
	    	(byte) '8',
	    	(byte) '9',
	    	(byte) 'A',
	    	(byte) 'B',
	    	(byte) 'C',
	    	(byte) 'D',
	    	(byte) 'E',
	    	(byte) 'F',
	    };
	  
/**
 * Hashes 44 bytes, all big-endian: the three keys, salt, billingID, then PIN; salt 1 is written 00
 * 00 00 01.
 */
public static byte[] CreateUserInfoSignature(long terminalKey1, long terminalKey2, long terminalKey3, int salt, long billingID, long userPin) throws NoSuchAlgorithmException
{
	
	byte[] tmpArray = new byte[8+8+8+4+8+8] ;
	ByteBuffer bytebuffer = ByteBuffer.wrap(tmpArray);
	
	bytebuffer.order(ByteOrder.BIG_ENDIAN);
	bytebuffer.putLong(terminalKey1);
	bytebuffer.putLong(terminalKey2);
	bytebuffer.putLong(terminalKey3);
	
	bytebuffer.putInt(salt);

	bytebuffer.putLong(billingID);
	bytebuffer.putLong(userPin);
	
	byte[] sha = SecureHash(tmpArray);
	
	return sha;
}
	
/**
 * The buffer reserves exactly 4 bytes for salt, so a longer salt makes put throw
 * BufferOverflowException. Data and salt are copied unchanged, the keys go big-endian and the PIN
 * little-endian.
 */
public static byte[] CreateSignature_v2(byte[] data, byte[] salt, long terminalKey1, long terminalKey2, long terminalKey3, long userPIN) throws NoSuchAlgorithmException
{
	
	byte[] tmpArray = new byte[data.length+4+8+8+8+8] ;
	ByteBuffer bytebuffer = ByteBuffer.wrap(tmpArray);

	bytebuffer.order(ByteOrder.LITTLE_ENDIAN);
	
	bytebuffer.put(data);
	bytebuffer.put(salt);
	
	bytebuffer.order(ByteOrder.BIG_ENDIAN);

	bytebuffer.putLong(terminalKey1);
	bytebuffer.putLong(terminalKey2);
	bytebuffer.putLong(terminalKey3);
	
	
	bytebuffer.order(ByteOrder.LITTLE_ENDIAN);
	
	bytebuffer.putLong(userPIN);
	
	byte[] sha = SecureHash(tmpArray);
	String str = Convert.ByteArrayToHex(tmpArray);
	return sha;
}

/**
 * Hashes 36 bytes: the keys big-endian, then salt and PIN little-endian, so salt 1 is written 01
 * 00 00 00, unlike in CreateUserInfoSignature.
 */
public static byte[] CreateSignature(long terminalKey1, long terminalKey2, long terminalKey3, int salt, long userPIN) throws NoSuchAlgorithmException
{
	byte[] tmpArray = new byte[8+8+8+4+8] ;
	ByteBuffer bytebuffer = ByteBuffer.wrap(tmpArray);	

	bytebuffer.order(ByteOrder.BIG_ENDIAN);

	bytebuffer.putLong(terminalKey1);
	bytebuffer.putLong(terminalKey2);
	bytebuffer.putLong(terminalKey3);
	
	
	bytebuffer.order(ByteOrder.LITTLE_ENDIAN);
	
	bytebuffer.putInt(salt);
	bytebuffer.putLong(userPIN);
	
	byte[] sha = SecureHash(tmpArray);
	
	return sha;
}

/**
 * Sizes the buffer from the UTF-8 byte count rather than the character count, so "é" takes two
 * bytes. The text is followed by the keys big-endian and the PIN little-endian.
 */
@SuppressLint("NewApi")
public static byte[] CreateSignatureWithPIN(String data, long terminalKey1, long terminalKey2, long terminalKey3, long userPIN) throws NoSuchAlgorithmException
{
	byte[] data_bytes = data.getBytes(utf8charset);
	byte[] tmpArray = new byte[data_bytes.length+8+8+8+8];
	ByteBuffer bytebuffer = ByteBuffer.wrap(tmpArray);
	bytebuffer.order(ByteOrder.BIG_ENDIAN);
	
	bytebuffer.put(data_bytes);
	
	bytebuffer.putLong(terminalKey1);
	bytebuffer.putLong(terminalKey2);
	bytebuffer.putLong(terminalKey3);
	
	bytebuffer.order(ByteOrder.LITTLE_ENDIAN);
	bytebuffer.putLong(userPIN);
	
	
	String str = Convert.ByteArrayToHex(bytebuffer.array());
	byte[] sha = SecureHash(tmpArray);
	
	return sha;
}

/**
 * Hashes the UTF-8 text followed by the three keys as 24 big-endian bytes.
 */
@SuppressLint("NewApi")
public static byte[] CreateSignature(String data, long terminalKey1, long terminalKey2, long terminalKey3) throws NoSuchAlgorithmException
{
	byte[] data_bytes = data.getBytes(utf8charset);
	byte[] tmpArray = new byte[data_bytes.length+8+8+8];
	ByteBuffer bytebuffer = ByteBuffer.wrap(tmpArray);
	bytebuffer.order(ByteOrder.BIG_ENDIAN);
	
	bytebuffer.put(data_bytes);
	
	bytebuffer.putLong(terminalKey1);
	bytebuffer.putLong(terminalKey2);
	bytebuffer.putLong(terminalKey3);
	
	String str = Convert.ByteArrayToHex(bytebuffer.array());
	byte[] sha = SecureHash(tmpArray);
	
	return sha;
}

/**
 * Hashes 52 bytes, all big-endian: the terminal keys, salt, then the three vSecKey values.
 */
public static byte[] CreateTopUpSignature(long terminalKey1, long terminalKey2, long terminalKey3, int salt, long vSecKey1, long vSecKey2, long vSecKey3) throws NoSuchAlgorithmException
{
	//8+8+8+4+8+8+8
	byte[] tmpArray = new byte[8+8+8+4+8+8+8];
	ByteBuffer bytebuffer = ByteBuffer.wrap(tmpArray);
	bytebuffer.order(ByteOrder.BIG_ENDIAN);
	
	bytebuffer.putLong(terminalKey1);
	bytebuffer.putLong(terminalKey2);
	bytebuffer.putLong(terminalKey3);

	bytebuffer.putInt(salt);
	
	bytebuffer.putLong(vSecKey1);
	bytebuffer.putLong(vSecKey2);
	bytebuffer.putLong(vSecKey3);

	byte[] sha = SecureHash(tmpArray);
	
	return sha;	
}

/**
 * Writes each byte as two uppercase hex digits, high nibble first, then a space, so {0x0A, 0xFF}
 * gives "0A FF ". Masking before the shift keeps negative bytes within the table's 0 to 15 range.
 * Null gives an empty string.
 */
public static final String dumpBytes(byte[] ba)
{
	String rtn = "";
    if (ba == null)
    {
        rtn = "";
    }
    else
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < ba.length; ++i)
        {
            sb.append((char) HEX_CHAR[(ba[i] & 0xf0) >> 4]).append(
                (char) HEX_CHAR[ba[i] & 0x0f]).append(" ");
        }
        rtn = sb.toString();
    }
    return rtn;
}
	
private static final byte[] SHA_BYTES = new byte[]
	    {
	    	(byte) 'S',
	    	(byte) 'H',
	    	(byte) 'A',
	    	(byte) '-',
	    	(byte) '1',
	    };
	
/**
 * Gets a new MessageDigest on each call, so calls share no digest state. SHA_BYTES gives the
 * algorithm name, and NoSuchAlgorithmException propagates out of every Create method.
 */
public static byte[] SecureHash(byte[] data) throws NoSuchAlgorithmException
{
	String hashString = new String(SHA_BYTES);
	MessageDigest md = MessageDigest.getInstance(hashString);
	md.update(data);
	return md.digest();	
}
}
