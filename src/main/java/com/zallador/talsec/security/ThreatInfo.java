package com.zallador.talsec.security;

public class ThreatInfo {
    public final String[] keys;
    public final String[] values;
    public final String[] extras;
    public final String target;
    public final String label;
    public final String source;
    public final String firstValue;

    public ThreatInfo(String label, SecurityConfig.ListsConfig lists,
                      String source, String target) {

        this.label = label;

        this.keys = lists.getRootPaths();
        this.source = source;
        this.values = lists.getDangerousApps();
        this.extras = lists.getRootPackages() == null ? new String[0] : lists.getRootPackages();
        this.target = target;
        this.firstValue = this.values.length > 0 ? values[0] : null;
    }

    public String[] getKeys() {
        return keys;
    }

    public String[] getValues() {
        return values;
    }

    public String[] getExtras() {
        return extras;
    }

    public String getTarget() {
        return target;
    }

    public String getLabel() {
        return label;
    }

    public String getFirstValue() {
        return firstValue;
    }

    public String getSource() {
        return source;
    }
}
