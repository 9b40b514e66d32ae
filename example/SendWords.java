/*
 * Starts the local HTTPS send-message server on a free port and posts the command-line words to it
 * through FipsUtil three ways: zipped, unzipped, and queued with a callback. It then opens a
 * socket from FipsSocketFactory and prints the protocol negotiated. FipsUtil is shut down before
 * main waits for the queued callback.
 */
import com.garvilia.fipsnss.FipsSocketFactory;
import com.garvilia.fipsnss.FipsUtil;
import com.garvilia.sendmessage.SendMessageServer;
import com.sun.net.httpserver.HttpsServer;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;

import org.apache.log4j.BasicConfigurator;

/**
 * Posts the words given on the command line to the send-message server stand-in, zipped, plain and
 * queued, then opens a TLSv1 socket with FipsSocketFactory.
 */
public class SendWords {

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        HttpsServer server = SendMessageServer.start(0, "/sendMessage");
        int port = server.getAddress().getPort();
        String url = FipsUtil.buildUrl("https", "localhost", port, "sendMessage");

        // The cast holds because the server echoes the posted String array back.
        System.out.println("Zipped answer: " + Arrays.toString((String[]) FipsUtil.doFipsPost(url, args)));
        System.out.println("Plain answer: " + Arrays.toString((String[]) FipsUtil.doFipsPost(url, args, false)));

        CountDownLatch called = new CountDownLatch(1);
        // The queued post's response arrives through this callback rather than as a return value,
        // so the latch records that it ran.
        FipsUtil.doFipsPost(url, args, (callbackUrl, post, response) -> {
            System.out.println("Callback for " + callbackUrl + ": " + Arrays.toString((String[]) response));
            called.countDown();
        });

        try (SSLSocket socket = (SSLSocket) FipsSocketFactory.getDefault().createSocket("localhost", port)) {
            socket.startHandshake();
            System.out.println("FipsSocketFactory socket protocol: " + socket.getSession().getProtocol());
        }

        FipsUtil.doFipsShutdown();
        // Waits at most ten seconds, so a callback that never comes cannot hang the run before the
        // server stops.
        called.await(10, TimeUnit.SECONDS);
        server.stop(0);
    }
}
