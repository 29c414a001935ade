/*
 * Checks that a byte array follows UTF-8 bit patterns, skipping a leading byte order mark; an
 * empty array passes.
 */
package com.zenveza.gmanrainy.emuithemestore.utils;

public class StringUtils {

    public static boolean validUTF8(byte[] input){
        int i = 0;
        // Skip a UTF-8 byte order mark if present
        if(!(input.length >= 3 && ((input[0] & 0xFF) == 0xEF
                && (input[1] & 0xFF) == 0xBB & (input[2] & 0xFF) == 0xBF))){
        } else{
            i = 3;
        }
        int end = input.length;
        for(; i < end; i++){
            byte octet = input[i];
            if((octet & 0x80) == 0){
                continue;
            }
            int needed;
            // A lead byte of form 110xxxxx, 1110xxxx or 11110xxx needs 1 to 3 continuation bytes
            // of form 10xxxxxx. A stray continuation byte or a truncated sequence fails. Example:
            // C3 A9 passes, while A9 alone fails.
            if((octet & 0xE0) == 0xC0){
                needed = 1;
            }else if((octet & 0xF0) == 0xE0){
                needed = 2;
            }else if((octet & 0xF8) == 0xF0){
                needed = 3;
            }else{
                return false;
            }

            for(int ii = i + 1, j = 0; j < needed; j++, ii++){
                if(ii >= end || (input[ii] & 0xC0) != 0x80){
                    return false;
                }
            }
            i += needed;
        }
        return true;
    }

}
