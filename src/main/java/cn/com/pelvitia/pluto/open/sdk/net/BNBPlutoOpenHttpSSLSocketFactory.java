/*
 * Every SSLSocketFactory method delegates unchanged to one factory built in the constructor, so
 * the class only chooses the SSLContext behind the sockets. Passing null for key managers, trust
 * managers and random makes JSSE fall back to its defaults. The default trust manager reads
 * javax.net.ssl.trustStore when that property is set, and the JDK's cacerts otherwise.
 */
package cn.com.pelvitia.pluto.open.sdk.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Https套接字工厂, 使用JVM默认的密钥与信任管理器, 证书校验保持开启
 */
public class BNBPlutoOpenHttpSSLSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory factory;

    public BNBPlutoOpenHttpSSLSocketFactory() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, null);
            factory = context.getSocketFactory();
        } catch (Exception e) {
            // Any failure, such as no TLS provider or a failed init, becomes unchecked, so callers
            // need no throws clause and no instance holds a null factory.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return factory.createSocket();
    }

    /**
     * Layers TLS over an already connected socket, e.g. one tunnelled through a proxy; with
     * autoClose true, closing the TLS socket also closes s.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return factory.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return factory.createSocket(address, port, localAddress, localPort);
    }
}
