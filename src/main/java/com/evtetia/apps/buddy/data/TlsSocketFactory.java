/*
 * Wraps the socket factory of a default "TLS" SSLContext and limits every SSL socket it creates to
 * the TLSv1.1 and TLSv1.2 protocols. Each createSocket overload forwards its arguments to the
 * delegate and passes the result through enableTls. Cipher suite queries go to the delegate
 * unchanged.
 */
package com.evtetia.apps.buddy.data;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory
{
    private SSLSocketFactory delegate;

    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException
    {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null managers make init use the platform's default key managers, trust managers and
        // random source.
        context.init(null, null, null);
        delegate = context.getSocketFactory();
    }

    private Socket enableTls(Socket socket)
    {
        // A null or non-SSL socket is returned unchanged. setEnabledProtocols throws
        // IllegalArgumentException if the platform supports neither listed name, and an
        // unconnected socket from createSocket() applies the list at its later handshake.
        if (socket != null && socket instanceof SSLSocket)
        {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
        }
        return socket;
    }

    @Override
    public Socket createSocket() throws IOException
    {
        return enableTls(delegate.createSocket());
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException
    {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
    {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException
    {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException
    {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
    {
        // Layers TLS over an already connected socket, such as a proxy tunnel. autoClose decides
        // whether closing the SSL socket also closes the one beneath it.
        return enableTls(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public String[] getDefaultCipherSuites()
    {
        // Reports the delegate's defaults; enableTls changes protocols only, so these cipher
        // suites apply as they are.
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites()
    {
        return delegate.getSupportedCipherSuites();
    }
}
