/*
 * Common start, stop and destroy calls implemented by the banner and native ad wrappers.
 */
package com.talretra.wifishare.ads;

public interface MyADView {

    void destroy();
    void start();
    void stop();

}
