package com.zallador.talsec.security;

import android.content.Context;

public class ServiceLocator {

    public final ResultCallback firstService;
    public final SecurePreferences secondService;

    public ServiceLocator(Context context) {
        firstService = new ResultCallback(context);
        secondService = new SecurePreferences(context);
    }

    public SecurePreferences getSecondService() {
        return secondService;
    }

    public ResultCallback getFirstService() {
        return firstService;
    }
}
