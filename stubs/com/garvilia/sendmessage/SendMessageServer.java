/*
 * Stand-in for the send-message web server that FipsUtil posts to, which can't be had.
 * HTTPS on 127.0.0.1 with the JVM's javax.net.ssl.keyStore (stubs/localhost.p12). It serves one
 * service path: it reads the posted object (XML in a zip entry, or plain XML) with CoreXstream and
 * answers 200 with that object written back as XML, zipped when the request was zipped.
 */
package com.garvilia.sendmessage;

import com.garvilia.coreutil.xstream.CoreXstream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;

public class SendMessageServer {

    /**
     * Starts the server on the given port (0 takes a free one, see getAddress().getPort()).
     */
    public static HttpsServer start(int port, String service) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext(service, SendMessageServer::echo);
        server.start();
        return server;
    }

    private static void echo(HttpExchange exchange) throws IOException {
        InputStream in = new BufferedInputStream(exchange.getRequestBody());
        in.mark(2);
        boolean zipped = in.read() == 'P' && in.read() == 'K';
        in.reset();
        if (zipped) {
            ZipInputStream zis = new ZipInputStream(in);
            zis.getNextEntry();
            in = zis;
        }
        Object obj = CoreXstream.getXStream().fromXML(in);

        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        if (zipped) {
            ZipOutputStream zos = new ZipOutputStream(out);
            zos.putNextEntry(new ZipEntry("xml"));
            out = zos;
        }
        CoreXstream.getXStream().toXML(obj, out);
        out.close();
    }
}
