/*
 * Key store, trust store and client-auth settings for SSL on one socket. Paths and types are read
 * through getters, but passwords come out only as char arrays from the *Chars methods. The private
 * key password falls back to the key store password. identityKey builds a cache key for SSL
 * contexts from the settings that are not passwords.
 */
package com.af.v4.system.common.socket.config;

/**
 * SSL配置
 */
public class SocketSslConfig {

    /**
     * False by default, and TcpServer adds its SSL handler only when this is true.
     */
    private boolean enabled;

    private String keyStorePath;

    private String keyStoreType;

    private String keyStorePassword;

    /**
     * 私钥密码，未配置时使用密钥库密码
     */
    private String keyPassword;

    private String trustStorePath;

    private String trustStoreType;

    private String trustStorePassword;

    /**
     * 服务端是否要求客户端证书（双向认证）
     */
    private boolean requireClientAuth;

    /**
     * 客户端是否校验服务端证书
     */
    private boolean verifyPeerCertificate = true;

    /**
     * A path made only of whitespace counts as absent, because isBlank is checked after the null
     * test.
     */
    public boolean hasKeyStore() {
        return keyStorePath != null && !keyStorePath.isBlank();
    }

    public boolean hasTrustStore() {
        return trustStorePath != null && !trustStorePath.isBlank();
    }

    /**
     * A null password gives null, and a non-null one gives a new array from String.toCharArray on
     * each call.
     */
    public char[] keyStorePasswordChars() {
        return toChars(keyStorePassword);
    }

    public char[] keyPasswordChars() {
        // Falls back to the key store password only when keyPassword is null, so an empty
        // keyPassword is used as it is.
        return toChars(keyPassword != null ? keyPassword : keyStorePassword);
    }

    public char[] trustStorePasswordChars() {
        return toChars(trustStorePassword);
    }

    private static char[] toChars(String password) {
        return password == null ? null : password.toCharArray();
    }

    /**
     * 区分不同配置的标识，用于缓存 SslContext
     */
    public String identityKey() {
        // Joins paths, types and the two flags with "|", and null parts appear as "null". For
        // example, store a.p12 of type PKCS12 with no trust store, auth false and verify true
        // gives "a.p12|PKCS12|null|null|false|true". Passwords and the enabled flag are not part
        // of the key.
        return String.join("|", keyStorePath, keyStoreType, trustStorePath, trustStoreType,
                String.valueOf(requireClientAuth), String.valueOf(verifyPeerCertificate));
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getKeyStorePath() {
        return keyStorePath;
    }

    public void setKeyStorePath(String keyStorePath) {
        this.keyStorePath = keyStorePath;
    }

    public String getKeyStoreType() {
        return keyStoreType;
    }

    public void setKeyStoreType(String keyStoreType) {
        this.keyStoreType = keyStoreType;
    }

    /**
     * This password has no getter and is read only through keyStorePasswordChars.
     */
    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
    }

    public String getTrustStorePath() {
        return trustStorePath;
    }

    public void setTrustStorePath(String trustStorePath) {
        this.trustStorePath = trustStorePath;
    }

    public String getTrustStoreType() {
        return trustStoreType;
    }

    public void setTrustStoreType(String trustStoreType) {
        this.trustStoreType = trustStoreType;
    }

    public void setTrustStorePassword(String trustStorePassword) {
        this.trustStorePassword = trustStorePassword;
    }

    public boolean isRequireClientAuth() {
        return requireClientAuth;
    }

    public void setRequireClientAuth(boolean requireClientAuth) {
        this.requireClientAuth = requireClientAuth;
    }

    public boolean isVerifyPeerCertificate() {
        return verifyPeerCertificate;
    }

    public void setVerifyPeerCertificate(boolean verifyPeerCertificate) {
        this.verifyPeerCertificate = verifyPeerCertificate;
    }
}
