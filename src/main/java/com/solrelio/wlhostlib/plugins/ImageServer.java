/*
 * Runs a lazily created single HTTP server on the loopback address and a fixed port, to which
 * callers attach request handlers. init sets up the shared memory pool if needed, attaches an HTTP
 * layer to a socket server layer and starts it. Handlers are then registered on that HTTP layer.
 */
package com.solrelio.wlhostlib.plugins;

import com.solrelio.mcs.common.MCSException;
import com.solrelio.mcs.common.MemoryPool;
import com.solrelio.mcs.http.IRequestHandler;
import com.solrelio.mcs.http.android.HttpLayer;
import com.solrelio.mcs.logger.MCSLogger;
import com.solrelio.mcs.socketserver.SocketServerLayer;
import com.solrelio.mcs.tcpip.TCPIPAddress;
import com.solrelio.mcs.tcpip.TCPIPAddressPool;

import java.io.IOException;
import java.net.InetAddress;

public class ImageServer
{
    static final String TAG = "ImageServer";

    public static final int HttpPort = 3357;

    private HttpLayer m_httpLayer = null;
    private boolean m_isInitialized = false;

    private static ImageServer instance;

    private ImageServer() throws IOException {
    }

    public static ImageServer getInstance()
    {
        // The instance is created on the first call; if the constructor throws, the error is
        // logged, null is returned, and the next call tries again.
        if( instance == null)
        {
            try
            {
                instance = new ImageServer();
            }
            catch (IOException e)
            {
                MCSLogger.log(MCSLogger.eError, TAG, "IOException", e);
            }
        }

        return instance;
    }

    public boolean init()
    {
        if(!m_isInitialized)
        {
            try
            {
                if( !MemoryPool.isInitialized() )
                {
                    // An existing pool is reused; a failure here is only logged, and server setup
                    // goes on.
                    MemoryPool.init(1024*16, 1024);
                }
            }
            catch(MCSException e1)
            {
                MCSLogger.log(MCSLogger.eError, "INIT Memory Pool", e1.toString());
            }

            TCPIPAddress address = null;
            InetAddress inetAddress;

            try
            {
                try
                {
                    // Uses the IPv4 loopback address; if building it fails, null is passed on to
                    // the address pool.
                    inetAddress = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
                } catch(Exception e)
                {
                    inetAddress = null;
                }

                address = TCPIPAddressPool.getAddress(inetAddress, HttpPort);
                m_httpLayer = new HttpLayer(address);
                SocketServerLayer socketServer = new SocketServerLayer(HttpPort, address);
                m_httpLayer.attachToLayer(socketServer);

                // Only a successful start marks the server initialized; after a failed start, the
                // next init builds a new HTTP layer and socket layer and tries again.
                m_isInitialized = socketServer.start();
            }
            catch (MCSException e) {
                e.printStackTrace();
            }
        }

        return m_isInitialized;
    }

    public void addRequestHandler(IRequestHandler requestHandler)
    {
        // Requires an earlier init call, because the HTTP layer is created there.
        m_httpLayer.registerHandler(requestHandler);
    }
}
