package com.zallador.talsec.security;

import java.security.cert.X509Certificate;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

// A report entry: one certificate's details under a key.
public final class CertificateEntry extends CertificateJson {
    public final String key;
    public final X509Certificate certificate;

    public CertificateEntry(String key, X509Certificate certificate) {
        this.key = key;
        this.certificate = certificate;
    }

    @Override
    public void accept(JSONObject json) throws JSONException {
        json.put(key, certificateToJson(certificate));
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof CertificateEntry)) {
            return false;
        }
        CertificateEntry other = (CertificateEntry) object;
        return Objects.equals(key, other.key) && Objects.equals(certificate, other.certificate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, certificate);
    }
}
