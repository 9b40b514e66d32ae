/*
 * Posts objects as XStream XML over HTTPS and decodes the reply, either synchronously or through a
 * background queue. The synchronous path opens a connection with getConnection, writes the request
 * zipped or plain, requires a 2xx status and rebuilds the body with the getInputObject overloads.
 * The asynchronous doFipsPost only enqueues a FipsQueueItem on writeQueue and wakes the
 * FipsWriteThread started on class load. That thread later makes the synchronous call and hands
 * the result to the item's callback. doFipsShutdown interrupts the thread, which drains the queue
 * once more before it exits.
 */
package com.garvilia.fipsnss;

import com.garvilia.coreutil.xstream.CoreXstream;
import com.garvilia.fipsnss.async.FipsCallbackInterface;
import com.garvilia.fipsnss.async.FipsQueueItem;
import com.garvilia.fipsnss.async.FipsWriteThread;
import com.thoughtworks.xstream.XStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;

/**
 * Class that provides FIPS compilant socket connection util to the send
 * message web server.
 * <p/>
 */
@SuppressWarnings("unused")
public class FipsUtil {
    /**
     * Shared with the write thread. The queue is also the monitor for wait and notify.
     */
    private static final ConcurrentLinkedQueue writeQueue = new ConcurrentLinkedQueue();
    private static Thread fipsWriteThread = null;

    private static Logger log = Logger.getLogger(FipsUtil.class);

    /**
     * Set the FIPS protocol
     */
    private static final String PROTOCOL_TLS = "TLSv1";

    static {
        //Set FIPS protocol
        System.setProperty("https.protocols", PROTOCOL_TLS);

        //Spawn thread to handle FIPS write requests
        fipsWriteThread = new FipsWriteThread(writeQueue);
        // Started once on class load, so all queued posts go through this one thread. The
        // https.protocols property set above applies to the whole JVM.
        fipsWriteThread.start();
    }

    /**
     * The interrupt makes the thread's wait throw, after which it posts what is still queued and
     * stops. Posts queued after that are never taken off the queue.
     */
    public static void doFipsShutdown() {
        fipsWriteThread.interrupt();
    }

    public static void doFipsPost(String url, Object objToWrite, FipsCallbackInterface callback) {
        log.debug("Queue FIPS Post for later");
        FipsQueueItem item = new FipsQueueItem(url, objToWrite, callback);
        writeQueue.add(item);
        // The item is added before the lock and notify runs under it. The writer checks for an
        // empty queue under the same lock before waiting, so the wakeup cannot be missed.
        synchronized (writeQueue) {
            writeQueue.notify();
        }
    }

    /**
     * Decodes the bytes with the platform default charset for XStream. If parsing fails, the raw
     * byte array is returned, so callers may get either an object or a byte[].
     */
    private static Object getInputObject(byte[] bytes) {
        XStream xstream = CoreXstream.getXStream();

        try {
            return xstream.fromXML(new String(bytes));
        } catch (Exception e) {
            log.debug("Exception converting data to object, return as binary" + e.getMessage());
        }
        return bytes;
    }

    private static byte[] streamToBytes(InputStream is) throws FipsException {
        ByteArrayOutputStream baos = null;

        try {
            baos = new ByteArrayOutputStream();

            // Copies 16 KiB at a time until read returns -1. An empty stream gives an empty array,
            // and a read error is logged and rethrown wrapped.
            byte[] data = new byte[1024 * 16];
            int nRead;
            while ((nRead = is.read(data, 0, data.length)) != -1) {
                baos.write(data, 0, nRead);
            }

            return baos.toByteArray();
        } catch (Exception e) {
            log.error("Exception reading input stream: " + e.getMessage(), e);
            throw new FipsException(e);
        }
    }

    /**
     * Used to get a convert an inputstream to an object.  This handles finding
     * object in xml and zipped xml streams.
     *
     * @param is
     * @return
     */
    private static Object getInputObject(InputStream is, boolean useZip) throws IOException,FipsException {
        Object obj = null;
        BufferedInputStream bis = new BufferedInputStream(is);
        if (useZip) {
            // The mark lets the stream be rewound when the zip probe finds no entry. Only the
            // first entry is read, and it goes through the byte decoder.
            bis.mark(3);
            ZipInputStream zis = new ZipInputStream(bis);
            ZipEntry zipEntry = zis.getNextEntry();
            if (zipEntry != null) {
                obj = getInputObject(streamToBytes(zis));
                zis.close();
                bis.close();
                return obj;
            } else {
                //Unzip did not find entry, so the response is not zipped
                bis.reset();
                //fallthru to other case
            }

        }
        obj = getInputObject(streamToBytes(bis));
        bis.close();
        return obj;
    }


    /**
     * Executes post and returns the response object
     * <p/>
     *
     * @throws com.garvilia.fipsnss.FipsException
     *          Server responds with non 2xx code, error communicating with server
     *          or other fips error
     */
    public static Object doFipsPost(String url, Object output) throws FipsException {
        // Compressed by default, and queued posts from the write thread also take this path.
        return doFipsPost(url, output, true); // default is compression
    }

    public static Object doFipsPost(String url, Object output, boolean useZip) throws FipsException {
        return doFipsPostRealWorker(url, output, useZip);
    }


    /**
     * With useZip true, the body is a zip holding one entry named xml that contains the object's
     * XML, and the reply is first probed as a zip.
     */
    private static Object doFipsPostRealWorker(String url, Object output, boolean useZip) throws FipsException {

        long timeStart = System.currentTimeMillis();
        log.info("Post " + (output != null ? output.toString() : "null") + " to " + url);
        HttpsURLConnection connection = getConnection(url);

        connection.setDoInput(true);
        connection.setDoOutput(true);

        try {
            connection.setRequestMethod("POST");
        } catch (Exception e) {

        }

        XStream xstream = CoreXstream.getXStream();
        try {
            if (useZip) {
                ZipOutputStream out = new ZipOutputStream(connection.getOutputStream());
                out.putNextEntry(new ZipEntry("xml"));
                xstream.toXML(output, out);
                out.closeEntry();
                out.flush();
                out.close();
            } else {
                OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
                xstream.toXML(output, out);
                out.flush();
                out.close();
            }

            int status = connection.getResponseCode();
            // Any status outside 200 to 299, such as 404 or 302, becomes a FipsException. It is
            // not an IOException, so it leaves the method unwrapped.
            if (status < 200 || status >= 300) {
                throw new FipsException("Server response code " + status);
            }
            return getInputObject(connection.getInputStream(), useZip);
        } catch (IOException ioe) {
            throw new FipsException(ioe);
        } finally {
            // Runs on success and on failure, so every attempt that got a connection logs its
            // elapsed time.
            log.info("FIPS roundtrip (ms) " + (System.currentTimeMillis() - timeStart));
        }

    }

    public static String buildUrl(String protocol, String host, int port, String service) {
        String url = protocol;
        if (!protocol.endsWith("://")) {
            url += "://";
        }
        url += host + ":" + port;

        if (!service.startsWith("/")) {
            url += "/";
        }

        url += service;

        return url;
    }


    /**
     * Builds a fresh TLSv1 context on each call and installs its factory as the JVM-wide
     * HttpsURLConnection default, so connections opened elsewhere afterwards use it too. The URL
     * must be https for the cast. Malformed URLs and the other checked failures become
     * FipsException with their message.
     */
    public static HttpsURLConnection getConnection(String urlStr) throws FipsException {
        HttpsURLConnection connection = null;
        try {
            URL url = new URL(urlStr);
            SSLContext sc = SSLContext.getInstance(PROTOCOL_TLS);
            try {
                sc.init(null, null, new SecureRandom());
            } catch (Exception e) {
                sc.init(null, null, null);
            }

            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            connection = (HttpsURLConnection) url.openConnection();

            connection.setDoInput(true);
            connection.setDoOutput(true);
            return connection;


        } catch (NoSuchAlgorithmException nsae) {
            throw new FipsException("Internal Error.  Protocol TLSv1 Is not supported. " + nsae.getMessage());
        } catch (IOException ioe) {
            throw new FipsException("Internal Error. IO Exception for url '" + urlStr + "'  " + ioe.getMessage());
        } catch (KeyManagementException kme) {
            throw new FipsException("Internal Error.  KeyManagement. " + kme.getMessage());
        }


    }

    /**
     * Same context setup as getConnection, but no default is changed, and the checked exceptions
     * reach the caller.
     */
    public static SSLSocketFactory getSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sc = SSLContext.getInstance(PROTOCOL_TLS);
        try {
            sc.init(null, null, new SecureRandom());
        } catch (Exception e) {
            sc.init(null, null, null);
        }


        return sc.getSocketFactory();
    }

}
