package com.zallador.talsec.security;

/**
 * Interface used for storage of string keys and values.
 */
public interface StringStore {
    /**
     * Used to extract string data from the implemented storage.
     *
     * @param alias key used for storage (and retrieval)
     * @return stored String content for the alias.
     */
    String load(final String alias);

    /**
     * Used to store string data into the implemented storage.
     *
     * @param alias key used for storage (and retrieval)
     * @param content arbitrary string
     */
    void save(final String alias, final String content);
}
