/*
 * Seeds JVM system properties for Java SSL and for OpenSSL from ConfigProperties, at most once per
 * process for each set, and writes the effective values back into the configuration. For each
 * property, a value already set in System wins over the configured one, which in turn wins over
 * the built-in default; the result is then saved so the configuration matches what the JVM uses.
 * The static initializer gives DynDnsClient the platform default SSLSocketFactory when the class
 * is initialized.
 */
package com.elviro.vpn.common;

import app.dyndns.DynDnsClient;

import javax.net.ssl.SSLSocketFactory;

public class SslConfig {

    /**
     * Each flag guards one init method; only reinitJavaSsl clears one.
     */
    private static boolean sslInitialized = false;    
    private static boolean opensslInitialized = false;

    static {
        DynDnsClient.sslSocketFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
    }    

    /**
     * Clears the initialized flag and configures the Java SSL properties
     * again.
     */
    public static void reinitJavaSsl() {
        // Clearing the flag lets initJavaSsl run again, but properties already present in System
        // are kept, so only unset ones are refilled from the configuration.
        sslInitialized = false;
        initJavaSsl();
    }

    /**
     * This will ensure that the SSL context properties are configured. <br>
     * If this method is called multiple times only the first call will set
     * these properties. Subsequent calls return right away.
     */
    public static void initJavaSsl() {
        if (sslInitialized) {
            return;
        }

        // Example: with javax.net.ssl.keyStore given as a -D option, the configured
        // javassl.keyStore is ignored and then overwritten with that value. With neither set,
        // default/serverkeystore is used and stored.
        if (System.getProperty("javax.net.ssl.keyStore") == null) {
            System.setProperty("javax.net.ssl.keyStore", ConfigProperties
                    .getStringOrDefault("javassl.keyStore",
                            "default/serverkeystore"));
        }
        ConfigProperties.setString("javassl.keyStore", System
                .getProperty("javax.net.ssl.keyStore"));

        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", ConfigProperties
                    .getStringOrDefault("javassl.trustStore",
                            "default/clienttruststore"));
        }

        ConfigProperties.setString("javassl.trustStore", System
                .getProperty("javax.net.ssl.trustStore"));

        // Passwords are read and saved only through the encrypted accessors, unlike the other
        // properties.
        if (System.getProperty("javax.net.ssl.keyStorePassword") == null) {

            System.setProperty("javax.net.ssl.keyStorePassword", ConfigProperties
                    .getEncryptedString("javassl.keyStorePassword",
                            "CHANGE_ME"));
        }
        ConfigProperties.setEncryptedString("javassl.keyStorePassword", System
                .getProperty("javax.net.ssl.keyStorePassword"));

        if (System.getProperty("javax.net.ssl.trustStorePassword") == null) {


            System.setProperty("javax.net.ssl.trustStorePassword", ConfigProperties
                    .getEncryptedString("javassl.trustStorePassword",
                            "CHANGE_ME"));
        }
        ConfigProperties.setEncryptedString("javassl.trustStorePassword", System
                .getProperty("javax.net.ssl.trustStorePassword"));

        // The protocol name and the client-auth switch use javassl.* system property names,
        // defaulting to TLS and false.
        if (System.getProperty("javassl.sslName") == null) {
            System.setProperty("javassl.sslName", ConfigProperties
                    .getStringOrDefault("javassl.sslName", "TLS"));
        }

        ConfigProperties.setString("javassl.sslName", System
                .getProperty("javassl.sslName"));

        if (System.getProperty("javassl.needClientAuth") == null) {
            System.setProperty("javassl.needClientAuth", ConfigProperties
                    .getStringOrDefault("javassl.needClientAuth", "false"));
        }

        ConfigProperties.setString("javassl.needClientAuth", System
                .getProperty("javassl.needClientAuth"));

        // Set only after every property is in place, so an exception partway through leaves the
        // flag false and the next call starts over.
        sslInitialized = true;
    }

    /**
     * Configures the OpenSSL properties for the client or server mode, once.
     */
    public static void initOpenSsl() {
        if (opensslInitialized) {
            return;
        }
        if (System.getProperty("openssl.ca") == null) {
            System.setProperty("openssl.ca", ConfigProperties
                    .getStringOrDefault("openssl.ca", "default/ca.crt"));
        }

        // The key and certificate defaults depend on client mode: client.key and client.crt for a
        // client, server.key and server.crt otherwise. ClientState must already reflect the mode
        // on the first call, because later calls return early.
        if (ClientState.getInstance().isClientMode()) {

            if (System.getProperty("openssl.privateKey") == null) {
                System.setProperty("openssl.privateKey", ConfigProperties
                        .getStringOrDefault("openssl.privateKey",
                                "default/client.key"));
            }

            if (System.getProperty("openssl.cert") == null) {
                System.setProperty("openssl.cert", ConfigProperties
                        .getStringOrDefault("openssl.cert", "default/client.crt"));
            }
        } else {

            if (System.getProperty("openssl.privateKey") == null) {
                System.setProperty("openssl.privateKey", ConfigProperties
                        .getStringOrDefault("openssl.privateKey",
                                "default/server.key"));
            }
            if (System.getProperty("openssl.cert") == null) {
                System.setProperty("openssl.cert", ConfigProperties
                        .getStringOrDefault("openssl.cert", "default/server.crt"));
            }
        }

        ConfigProperties.setString("openssl.cert", System
                .getProperty("openssl.cert"));

        ConfigProperties.setString("openssl.privateKey", System
                .getProperty("openssl.privateKey"));

        // The OpenSSL key password is read and saved through the encrypted accessors.
        if (System.getProperty("openssl.password") == null) {

            System.setProperty("openssl.password", ConfigProperties
                    .getEncryptedString("openssl.password", "CHANGE_ME"));
        }
        ConfigProperties.setEncryptedString("openssl.password", System
                .getProperty("openssl.password"));

        if (System.getProperty("openssl.sslName") == null) {
            System.setProperty("openssl.sslName", ConfigProperties
                    .getStringOrDefault("openssl.sslName", "TLS"));
        }

        ConfigProperties.setString("openssl.sslName", System
                .getProperty("openssl.sslName"));

        // Client authentication defaults to true here, whereas the Java SSL setting defaults to
        // false.
        if (System.getProperty("openssl.needClientAuth") == null) {
            System.setProperty("openssl.needClientAuth", ConfigProperties
                    .getStringOrDefault("openssl.needClientAuth", "true"));
        }

        ConfigProperties.setString("openssl.needClientAuth", System
                .getProperty("openssl.needClientAuth"));

        opensslInitialized = true;

    }
}
