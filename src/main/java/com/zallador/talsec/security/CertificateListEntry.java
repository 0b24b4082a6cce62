package com.zallador.talsec.security;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// A report entry: the details of a list of certificates, as an array under a key.
public final class CertificateListEntry extends CertificateJson {
    public final String key;
    public final List<X509Certificate> certificates;

    public CertificateListEntry(String key, List<X509Certificate> certificates) {
        this.key = key;
        this.certificates = certificates;
    }

    @Override
    public void accept(JSONObject json) throws JSONException {
        JSONArray array = new JSONArray();
        for (X509Certificate certificate : certificates) {
            array.put(certificateToJson(certificate));
        }
        json.put(key, array);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof CertificateListEntry)) {
            return false;
        }
        CertificateListEntry other = (CertificateListEntry) object;
        return Objects.equals(key, other.key) && Objects.equals(certificates, other.certificates);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, certificates);
    }
}
