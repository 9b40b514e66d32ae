/*
 * Consumer thread for queued posts. It drains the shared queue, sending each item synchronously
 * through FipsUtil, then waits on the queue's monitor until a producer notifies it.
 */
package com.garvilia.fipsnss.async;

import com.garvilia.fipsnss.FipsUtil;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

public class FipsWriteThread extends Thread {

    private static Logger log = Logger.getLogger(FipsWriteThread.class.getName());

    ConcurrentLinkedQueue<FipsQueueItem> writeQueue = null;

    private FipsWriteThread() {
        //nothing
    }

    public FipsWriteThread(ConcurrentLinkedQueue writeQ) {
        writeQueue = writeQ;
        setName("Core-Fips-write-thread");
    }

    public void run() {

        // An interrupt surfaces as an exception from wait, or at the next wait if it arrived
        // during a drain. The thread then drains once more and returns.
        while (true) {
            if (writeQueue != null) {
                processQueue();
                try {
                    synchronized (writeQueue) {
                        if (writeQueue.isEmpty()) {
                            writeQueue.wait();
                        }
                    }
                } catch (Exception e) {
                    log.info("FipsWriteThread interrupted.  Doing a last write.");
                    processQueue();
                    return; //Break out
                }
            } else {
                log.error("There is no FipsWriteThread Queue to process!!!!");
            }

        }
    }

    private void processQueue() {
        FipsQueueItem item = null;
        // poll removes each item before it is posted, so a failed post is logged and dropped while
        // later items still run.
        while (null != (item = writeQueue.poll())) {
            try {
                Object o = FipsUtil.doFipsPost(item.getUrl(), item.getObj());
                if (item.getCallback() != null) {
                    item.getCallback().fipsCallback(item.getUrl(), item.getObj(), o);
                }
            } catch (Exception e) {
                log.error("Could not FipsPost  " + item, e);
            }
        }
    }
}
