package com.zallador.talsec.security;

import android.content.Context;

public interface DetectionModule {

    boolean isTriggered();
    boolean isBlocking();
    void initialize(Context context);
}
