package com.zallador.talsec.security;

import android.content.Context;

public interface SecurityCheck2 {

    boolean isTriggered();
    boolean isBlocking();
    void initialize(Context context);
}
