/*
 * Blocking helpers over socket streams: reading a 4-byte integer, reading an exact number of
 * bytes, and writing whole or partial byte arrays. Failures never throw to the caller; they are
 * logged through Session and reported as a null or "false;…" string, or as false, so every result
 * must be checked. sendBytes also refuses to write unless the user's credit balance in
 * ServerHub.userInfo is above a minimum.
 */
package com.peltadex.android.horizoncalllibrary.leanbrowser;

import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.network.ServerHub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SocketUtils
{
	  /**
	   * Class name used as the tag for every Session.logMessage call here.
	   */
	  private static String logTag = SocketUtils.class.getName(); 
	  /**
	   * Reads a 4-byte int into the start of bytes.
	   * Returns "true;value" when the int was read, "false;uiNewRequest" when the stream
	   * ended before 4 bytes arrived, or null on an I/O error.
	   */
	  public static String receiveInt32(InputStream socketInputStream, byte[] bytes, int uiNewRequest )
	  {
	    try
	    {
	    	/// this is used to get payload length
	      int iBytesReceivedTotal = socketInputStream.read(bytes, 0, 4);
	      // A first read returning -1 at end of stream means nothing arrived, so the caller's own
	      // uiNewRequest is echoed back.
	      if (iBytesReceivedTotal <= 0)
	        return "false;" + uiNewRequest;
	      // read may return fewer bytes than asked, so the loop keeps reading into the next free
	      // slot until all 4 are in.
	      while (iBytesReceivedTotal < 4)
	      {
	        int iBytesReceived = socketInputStream.read(bytes, iBytesReceivedTotal, 4 - iBytesReceivedTotal);
	        if (iBytesReceived <= 0)
	          return "false;" + uiNewRequest;
	        iBytesReceivedTotal += iBytesReceived;
	      }
	      // The decoded value replaces the parameter, so the caller's value only comes back on the
	      // "false;" path.
	      uiNewRequest = ByteUtil.getInt(bytes, 0);
	      return "true;" + uiNewRequest;
	    }
	    catch (IOException e)
	    {
	    	Session.logMessage(logTag, "receiveInt32: " + e ,e);
	    	e.printStackTrace();
	    	// null, unlike "false;…", marks an I/O error rather than end of stream.
	    	return null;
	    }
	  }

	/**
	 * Returns true only when write completes without an IOException.
	 */
	public static boolean send(OutputStream socketOutputStream, byte[] theArray) {
		boolean result = false;
		try {
			socketOutputStream.write(theArray);
			result = true;
		} catch (IOException e) {
			Session.logMessage(logTag, "send: " + e ,e);
			e.printStackTrace();
		}

		return result;
	}

	public static boolean sendBytes(OutputStream socketOutputStream,
			byte[] buffer, int    offset, int    length) {
		boolean result = true;
		// Strictly greater is needed: with a minimum of 5 and a balance of 5 nothing is written
		// and false is returned.
		if(ServerHub.userInfo.getMinUnitsRealTime() < ServerHub.userInfo.GetCreditBalance()) {
			try {
				Session.logMessage(logTag, offset + "--" + length);
				socketOutputStream.write(buffer, offset, length);
			} catch (IOException e) {
				result = false;
				e.printStackTrace();
				Session.logMessage(logTag, "" + e);
			}
		} else {
			result = false;
		}
		return result;
	}
	
	/**
	 * Fills buffer[0..length) and returns true only when every byte arrived; a length of 0 returns
	 * true at once, and on false any bytes already read stay in the buffer.
	 */
	public static boolean receiveBytes(InputStream socketInputStream, byte[] buffer, int length)
	{
	    int totalBytesReceived = 0;
	    // Equals length, since the running total starts at 0.
	    int copyLoopMax = totalBytesReceived + length;
	    
	    while (totalBytesReceived < copyLoopMax)
	    {
	    	int remainingSpaceInBuffer = copyLoopMax - totalBytesReceived;
	    	try {
				// Each read asks only for the bytes still missing, starting where the last one
				// ended.
				int bytesReceived = socketInputStream.read(buffer, totalBytesReceived, remainingSpaceInBuffer);
				if (bytesReceived > 0)
	        	{
		            totalBytesReceived += bytesReceived;
		            continue;
		        }
			} catch (Exception e) {
				
				Session.logMessage(logTag, "receiveBytes: " + e ,e);
				e.printStackTrace();
			}
			// no data or a read error: give up
			return false;
	    }
	    return true;
	}

}
