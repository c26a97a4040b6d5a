/*
 * Forwards MIDlet lifecycle callbacks to the shared MainController singleton, and lets the
 * application end itself through exitApp.
 */
package com.qq.main;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.MainController;

public class MainMidlet extends MIDlet {

    protected void startApp() {
        MainController.getInstance().startApp(this);
    }

    protected void pauseApp() {
        MainController.getInstance().refreshDisplay();
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        MainController.getInstance().shutdown();
    }
    
    public final void exitApp(){
        try {
            // Shuts the controller down before notifyDestroyed; a state-change exception is only
            // printed, so exit still proceeds.
            destroyApp(true);
        } catch (MIDletStateChangeException ex) {
            ex.printStackTrace();
        }
        notifyDestroyed();
    }

}
