/*
 * Interface of four plain string getters that describe a component.
 */
package com.zallador.talsec.security;

public interface Metadata {
    String getName();
    String getVersion();
    String getDescription();
    String getIdentifier();
}
