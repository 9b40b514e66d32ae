/*
 * Receives the URL, the posted object and the decoded response.
 */
package com.garvilia.fipsnss.async;

public interface FipsCallbackInterface {
	public void fipsCallback(String url, Object post, Object response);
}
