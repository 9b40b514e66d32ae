/*
 * Mutable holder for one queued post: the target URL, the object to send and an optional callback.
 * The write thread reads these back through the getters.
 */
package com.garvilia.fipsnss.async;

public class FipsQueueItem {
    private String url;
    private Object obj;
    private FipsCallbackInterface callback;

    /**
     * Leaves the callback null, so the write thread posts the item but reports no result.
     */
    public FipsQueueItem(String url, Object obj) {
        this.url = url;
        this.obj = obj;
        callback = null;
    }

    public FipsQueueItem(String url, Object obj, FipsCallbackInterface callback) {
        this(url, obj);
        this.callback = callback;
    }

    public FipsCallbackInterface getCallback() {
        return callback;
    }

    public void setCallback(FipsCallbackInterface callback) {
        this.callback = callback;
    }

    public Object getObj() {
        return obj;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String toString() {
        return "FipsQueueItem{url=" + url + " obj=" + obj + " callback=" + callback + '}';
    }
}
