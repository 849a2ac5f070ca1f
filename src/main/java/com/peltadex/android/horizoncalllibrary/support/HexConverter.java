/*
 * Converts a hexadecimal string to bytes, two characters per byte, in input order.
 */
package com.peltadex.android.horizoncalllibrary.support;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HexConverter {
    
    public static byte[] HexStringToByteArray(String hexStr) {
        
        // two hex digits per byte
        ByteBuffer buf = ByteBuffer.allocate((hexStr.length() + 1) / 2).order(ByteOrder.LITTLE_ENDIAN);
        
        byte aByte;
        
        for (int x = 0; x < hexStr.length(); x+=2){
            // With an odd length the last single character forms its own byte: "ABC" gives 0xAB,
            // 0x0C. A non-hex character makes parseInt throw NumberFormatException.
            aByte = (byte) Integer.parseInt(hexStr.substring(x, Math.min(x+2, hexStr.length())), 16);
            buf.put(aByte);
        }
        
        return buf.array();
        
    }    
    

}
