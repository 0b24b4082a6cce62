/*
 * Appends the byte to the list and returns sum plus length.
 */
package com.zallador.talsec.security;

import java.util.ArrayList;

public final class ByteListHelper {
    public static int addByteAndSum(byte byteValue, ArrayList byteList, int sum, int length) {
        byteList.add(byteValue);
        return sum + length;
    }
}
