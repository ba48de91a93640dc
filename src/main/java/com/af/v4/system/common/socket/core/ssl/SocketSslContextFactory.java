/*
 * Builds Netty SslContext objects for server and client sockets from a SocketSslConfig and caches
 * them, so repeated calls with the same key return the same context. forServer and forClient first
 * check that SSL is enabled. On a cache miss they build the context, loading key and trust
 * managers from stores read either from a classpath: resource or from a file path. Build failures
 * are logged and rethrown as IllegalStateException. getCertificateAliases loads a store on its own
 * and turns load errors into a warning plus the aliases collected so far.
 */
package com.af.v4.system.common.socket.core.ssl;

import com.af.v4.system.common.socket.config.SocketSslConfig;

import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Socket 传输层 SSL Context 工厂。
 *
 * <p>
 * 按标识与配置缓存 SslContext，供后续连接复用。
 * </p>
 */
public final class SocketSslContextFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(SocketSslContextFactory.class);

    /**
     * Server and client contexts are kept in separate maps. Entries are only ever added here, so a
     * built context stays for the life of the class.
     */
    private static final Map<String, SslContext> SERVER_CACHE = new ConcurrentHashMap<>();
    private static final Map<String, SslContext> CLIENT_CACHE = new ConcurrentHashMap<>();

    private SocketSslContextFactory() {
    }

    public static SslContext forServer(String identifier, SocketSslConfig config) {
        validateConfig(config);
        // A server must present its own certificate, so a missing key store is rejected before any
        // cache lookup or build.
        if (!config.hasKeyStore()) {
            throw new IllegalStateException("Server SSL 需要配置 keyStorePath");
        }
        // For example, identifier "gateway" gives the key "server:gateway:" followed by
        // config.identityKey(), so two configs with different identity keys get different
        // contexts.
        String cacheKey = "server:" + identifier + ":" + config.identityKey();
        // computeIfAbsent builds at most once per key. If the build throws, no entry is stored, so
        // the next call tries again.
        return SERVER_CACHE.computeIfAbsent(cacheKey, key -> buildServerContext(config));
    }

    public static SslContext forClient(String identifier, SocketSslConfig config) {
        validateConfig(config);
        String cacheKey = "client:" + identifier + ":" + config.identityKey();
        return CLIENT_CACHE.computeIfAbsent(cacheKey, key -> buildClientContext(config));
    }

    private static void validateConfig(SocketSslConfig config) {
        // A null config is treated the same as a disabled one.
        if (config == null || !config.isEnabled()) {
            throw new IllegalStateException("未开启 SSL");
        }
    }

    private static SslContext buildServerContext(SocketSslConfig config) {
        try {
            KeyManagerFactory kmf = buildKeyManagerFactory(config);
            SslContextBuilder builder = SslContextBuilder.forServer(kmf);

            if (config.isRequireClientAuth()) {
                // This exception is thrown inside the try, so the catch below wraps it again as
                // the cause of a generic build failure.
                if (!config.hasTrustStore()) {
                    throw new IllegalStateException("要求客户端认证时必须配置 trustStorePath");
                }
                builder.trustManager(buildTrustManagerFactory(config));
                builder.clientAuth(ClientAuth.REQUIRE);
            } else {
                builder.clientAuth(ClientAuth.NONE);
            }

            return builder.build();
        } catch (Exception e) {
            LOGGER.error("构建服务端 SSL 上下文失败: {}", e.getMessage(), e);
            throw new IllegalStateException("构建服务端 SSL 上下文失败", e);
        }
    }

    private static SslContext buildClientContext(SocketSslConfig config) {
        try {
            SslContextBuilder builder = SslContextBuilder.forClient();

            // With verification off, InsecureTrustManagerFactory accepts any server certificate,
            // so no trust store is needed.
            if (config.isVerifyPeerCertificate()) {
                if (!config.hasTrustStore()) {
                    throw new IllegalStateException("需要校验证书时必须配置 trustStorePath");
                }
                builder.trustManager(buildTrustManagerFactory(config));
            } else {
                builder.trustManager(InsecureTrustManagerFactory.INSTANCE);
            }

            // 客户端双向认证：提供自己的证书
            if (config.hasKeyStore()) {
                builder.keyManager(buildKeyManagerFactory(config));
            }

            return builder.build();
        } catch (Exception e) {
            LOGGER.error("构建客户端 SSL 上下文失败: {}", e.getMessage(), e);
            throw new IllegalStateException("构建客户端 SSL 上下文失败", e);
        }
    }

    private static KeyManagerFactory buildKeyManagerFactory(SocketSslConfig config) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        KeyStore keyStore = loadKeyStore(config.getKeyStorePath(), config.getKeyStoreType(),
                config.keyStorePasswordChars());
        // An empty key password is passed as null.
        kmf.init(keyStore, passwordOrNull(config.keyPasswordChars()));
        return kmf;
    }

    private static TrustManagerFactory buildTrustManagerFactory(SocketSslConfig config) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        KeyStore trustStore = loadKeyStore(config.getTrustStorePath(), config.getTrustStoreType(),
                config.trustStorePasswordChars());
        // The trust manager is initialised only from the loaded store's entries.
        tmf.init(trustStore);
        return tmf;
    }

    private static KeyStore loadKeyStore(String location, String type, char[] password)
            throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException {
        Objects.requireNonNull(location, "证书路径不能为空");

        // A null or blank type falls back to the JVM default key store type.
        KeyStore keyStore = KeyStore.getInstance(type != null && !type.isBlank() ? type : KeyStore.getDefaultType());
        // try-with-resources closes the stream after loading, even when load throws.
        try (InputStream inputStream = openInputStream(location)) {
            // Per KeyStore.load, a null password skips the integrity check instead of failing.
            keyStore.load(inputStream, passwordOrNull(password));
        }
        return keyStore;
    }

    private static InputStream openInputStream(String location) throws IOException {
        // For example, "classpath:certs/server.jks" is looked up as resource "certs/server.jks"
        // with the thread's context class loader. Any other value is opened as a file system path.
        if (location.startsWith("classpath:")) {
            String resource = location.substring("classpath:".length());
            InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource);
            // A missing resource is reported as IllegalStateException, not IOException.
            if (stream == null) {
                throw new IllegalStateException("classpath 下未找到证书: " + resource);
            }
            return stream;
        }
        return Files.newInputStream(Path.of(location));
    }

    private static char[] passwordOrNull(char[] original) {
        // Both null and zero-length arrays become null, so an unset password and an empty one
        // behave the same.
        return (original == null || original.length == 0) ? null : original;
    }

    /**
     * isKeyStore picks whether the key store or the trust store fields are read.
     */
    public static List<String> getCertificateAliases(SocketSslConfig config, boolean isKeyStore) {
        List<String> aliases = new ArrayList<>();
        try {
            String storePath = isKeyStore ? config.getKeyStorePath() : config.getTrustStorePath();
            String storeType = isKeyStore ? config.getKeyStoreType() : config.getTrustStoreType();
            char[] password = isKeyStore ? config.keyStorePasswordChars() : config.trustStorePasswordChars();

            // When no path is set, the method returns an empty list without calling loadKeyStore,
            // which would reject a null path.
            if (storePath == null || storePath.isBlank()) {
                return aliases;
            }

            KeyStore keyStore = loadKeyStore(storePath, storeType, password);
            Enumeration<String> enumeration = keyStore.aliases();
            while (enumeration.hasMoreElements()) {
                aliases.add(enumeration.nextElement());
            }
        } catch (Exception e) {
            // Only the message is logged here, and the possibly empty list is still returned to
            // the caller.
            LOGGER.warn("获取证书别名失败: {}", e.getMessage());
        }
        return aliases;
    }
}
