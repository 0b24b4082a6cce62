package com.zallador.talsec.security;

import java.util.ArrayList;

public final class ByteCollector {
    public static int addAndAdvance(byte byteValue, ArrayList byteList, int index, int step) {
        byteList.add(byteValue);
        return index + step;
    }
}
