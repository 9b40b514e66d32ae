/*
 * Tests FipsUtil against a local HTTPS echo server, started once for the class on a free port,
 * plus two paths that answer fixed bodies. They cover zipped and plain round trips, a 404
 * surfacing as FipsException, non-XML answers, queued callbacks, TLSv1 on both socket factories,
 * and URL building.
 */
package com.garvilia.fipsnss;

import com.garvilia.sendmessage.SendMessageServer;
import com.garvilia.fipsnss.async.FipsCallbackInterface;
import com.sun.net.httpserver.HttpsServer;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class FipsUtilTest {

    /**
     * Has two strings and an int, so a round trip shows that each field kind survives.
     */
    static class Message {
        String to;
        String text;
        int priority;
    }

    private static HttpsServer server;
    private static int port;
    private static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SendMessageServer.start(0, "/sendMessage");
        port = server.getAddress().getPort();
        url = FipsUtil.buildUrl("https", "localhost", port, "sendMessage");
        answer("/raw", "not xml at all");
        answer("/plain", "<string>plain answer to a zipped post</string>");
    }

    private static void answer(String path, String body) {
        server.createContext(path, exchange -> {
            // The length given is the character count, which matches the byte count only for ASCII
            // bodies like the two used here.
            exchange.sendResponseHeaders(200, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /**
     * The server deserializes a new object, so each field is compared rather than identity.
     */
    private static void assertPostedBack(boolean useZip) throws FipsException {
        Message sent = new Message();
        sent.to = "ops";
        sent.text = "disk full";
        sent.priority = 2;
        Message back = (Message) FipsUtil.doFipsPost(url, sent, useZip);
        assertEquals(sent.to, back.to);
        assertEquals(sent.text, back.text);
        assertEquals(sent.priority, back.priority);
    }

    @Test
    public void zippedPostComesBack() throws Exception {
        assertPostedBack(true);
    }

    @Test
    public void plainPostComesBack() throws Exception {
        assertPostedBack(false);
    }

    @Test
    public void postToUnservedPathThrows() {
        try {
            FipsUtil.doFipsPost(FipsUtil.buildUrl("https", "localhost", port, "unknown"), "x");
            fail("no FipsException");
        } catch (FipsException e) {
            // The message is also the failure text, so a wrong message shows in the report.
            assertTrue(e.getMessage(), e.getMessage().contains("404"));
        }
    }

    @Test
    public void answersThatAreNotZippedXml() throws Exception {
        // An unzipped post answered with non-XML is expected to yield raw bytes, while a zipped
        // post answered with plain XML still yields the parsed string.
        assertArrayEquals("not xml at all".getBytes(),
                (byte[]) FipsUtil.doFipsPost(FipsUtil.buildUrl("https", "localhost", port, "raw"), "x", false));
        assertEquals("plain answer to a zipped post",
                FipsUtil.doFipsPost(FipsUtil.buildUrl("https", "localhost", port, "plain"), "x"));
    }

    @Test
    public void queuedPostCallsBack() throws Exception {
        BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
        FipsCallbackInterface record = (callbackUrl, post, response) -> calls.add(new Object[]{callbackUrl, post, response});
        // Reflection exposes the private static writeQueue so the helper thread can hold its
        // monitor.
        Field queueField = FipsUtil.class.getDeclaredField("writeQueue");
        queueField.setAccessible(true);
        Object queue = queueField.get(null);
        // queue "late" after the writer has drained the queue, before it waits on it
        FipsUtil.doFipsPost(url, "first", (callbackUrl, post, response) -> {
            // This runs on the thread that delivers queued posts, and it blocks until the helper
            // owns the queue's lock.
            Thread writer = Thread.currentThread();
            Semaphore queueLocked = new Semaphore(0);
            new Thread(() -> {
                synchronized (queue) {
                    queueLocked.release();
                    // Once the writer is BLOCKED on the monitor, "late" is queued while the lock
                    // is still held, and the writer must still send it.
                    while (writer.getState() != Thread.State.BLOCKED) {
                        Thread.yield();
                    }
                    FipsUtil.doFipsPost(url, "late", record);
                }
            }).start();
            queueLocked.acquireUninterruptibly();
        });
        // The echo makes the response equal "late". poll returns null after ten seconds, which
        // fails the assertion.
        assertArrayEquals(new Object[]{url, "late", "late"}, calls.poll(10, TimeUnit.SECONDS));
        FipsUtil.doFipsPost(url, "queued", record);
        // A post queued just before shutdown is still expected to call back.
        FipsUtil.doFipsShutdown();
        assertArrayEquals(new Object[]{url, "queued", "queued"}, calls.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void socketFactoriesHandshakeOnTlsV1() throws Exception {
        for (SocketFactory factory : new SocketFactory[]{FipsSocketFactory.getDefault(), FipsUtil.getSocketFactory()}) {
            try (SSLSocket socket = (SSLSocket) factory.createSocket("localhost", port)) {
                socket.startHandshake();
                assertEquals("TLSv1", socket.getSession().getProtocol());
            }
        }
    }

    @Test
    public void buildUrlAddsMissingSeparators() {
        // Separators are added only where missing, so the bare and the pre-separated forms give
        // the same URL.
        assertEquals("https://host:443/send", FipsUtil.buildUrl("https", "host", 443, "send"));
        assertEquals("https://host:443/send", FipsUtil.buildUrl("https://", "host", 443, "/send"));
    }

    @Test(expected = FipsException.class)
    public void getConnectionRejectsMalformedUrl() throws Exception {
        FipsUtil.getConnection("no url");
    }
}
