/*
 * Wraps the platform's default SSL socket factory so that every socket it makes has the newer TLS
 * protocols turned on. getSingleton builds the wrapper at most once per process, and only on
 * devices before Lollipop. It returns null on newer devices or when setup fails, so callers must
 * treat null as meaning the platform default should be used. Each createSocket overload delegates
 * to the wrapped factory and then passes the result through enableProtocols. The cipher suite
 * queries pass straight through.
 */
package epic.mychart.android.library.customobjects;

import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * An SSL socket factory that turns on TLS 1.1 and 1.2 on every socket it makes. Devices before Android 5.0 support
 * these protocols but leave them off by default; later ones have them on, so they need no custom factory.
 */
public class CustomSslSocketFactory extends SSLSocketFactory
{
    /**
     * The socket gets these protocols in this order. TLSv1 stays in the list so servers without
     * the newer versions still connect.
     */
    private static final String[] WANTED_PROTOCOLS = {"TLSv1", "TLSv1.1", "TLSv1.2"};

    private static CustomSslSocketFactory sSingleton;
    /**
     * Kept apart from sSingleton so that a null result is cached too. Later calls on newer
     * devices, or after a failure, return null without trying again. The synchronized method
     * guards both fields.
     */
    private static boolean sCreated;

    private final SSLSocketFactory _delegate;

    private CustomSslSocketFactory(SSLSocketFactory delegate)
    {
        _delegate = delegate;
    }

    /**
     * @return The factory to use for HTTPS connections, or null when the platform's default factory is fine.
     */
    public static synchronized CustomSslSocketFactory getSingleton()
    {
        if (!sCreated)
        {
            sCreated = true;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                try
                {
                    SSLContext context = SSLContext.getInstance("TLS");
                    // Null arguments make the context use the default key managers, trust managers
                    // and random source.
                    context.init(null, null, null);
                    sSingleton = new CustomSslSocketFactory(context.getSocketFactory());
                }
                catch (GeneralSecurityException e)
                {
                    // A setup failure ends the same way as a newer device: null, and no retry.
                    sSingleton = null;
                }
            }
        }
        return sSingleton;
    }

    @Override
    public String[] getDefaultCipherSuites()
    {
        return _delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites()
    {
        return _delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
    {
        return enableProtocols(_delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException
    {
        return enableProtocols(_delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
    {
        return enableProtocols(_delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException
    {
        return enableProtocols(_delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
    {
        return enableProtocols(_delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Turns on each wanted protocol that the socket supports.
     */
    private static Socket enableProtocols(Socket socket)
    {
        // Sockets that are not SSL sockets are returned unchanged.
        if (socket instanceof SSLSocket)
        {
            SSLSocket sslSocket = (SSLSocket) socket;
            // Only supported names are kept, because setEnabledProtocols throws on a protocol the
            // socket does not support. If a socket supports SSLv3, TLSv1, TLSv1.1 and TLSv1.2, all
            // three wanted protocols are enabled and SSLv3 is not.
            List<String> supported = Arrays.asList(sslSocket.getSupportedProtocols());
            List<String> enabled = new ArrayList<>();
            for (String protocol : WANTED_PROTOCOLS)
            {
                if (supported.contains(protocol))
                {
                    enabled.add(protocol);
                }
            }
            // When the socket supports none of the wanted protocols, it keeps its own defaults
            // instead of being given an empty list.
            if (!enabled.isEmpty())
            {
                sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
            }
        }
        return socket;
    }
}
