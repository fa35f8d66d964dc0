/*
 * Callback that hands one piece of text to its implementer.
 */
package com.caltevan.mediaguru;

public interface Listener {

    public void onListener(String text);
   
}
