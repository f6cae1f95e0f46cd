/*
 * Unchecked exception naming a class and the receptor it lacks. No message reaches the superclass,
 * so the names appear only in the error that each printStackTrace override writes to the Android
 * log, tagged with this class's name, before the normal trace.
 */
package com.zentetix.miacore.junctions;

import android.util.Log;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * This exception is raised when no receptor function
 * is declared to respond to the signal
 */

public class ReceptorNotImplementedException extends RuntimeException {

    private String className, receptorName;

    public ReceptorNotImplementedException(String className, String receptorName) {
        this.className = className;
        this.receptorName = receptorName;
    }

    @Override
    public void printStackTrace() {
        Log.e(getClass().getName(), "No Receptor \"" +
                receptorName + "\" for class: \"" + className + "\"");
        // The log line comes first, then the standard trace to System.err.
        super.printStackTrace();
    }

    @Override
    public void printStackTrace(PrintStream s) {
        Log.e(getClass().getName(), "No Receptor \"" +
                receptorName + "\" for class: \"" + className + "\"");
        super.printStackTrace(s);
    }

    @Override
    public void printStackTrace(PrintWriter s) {
        Log.e(getClass().getName(), "No Receptor \"" +
                receptorName + "\" for class: \"" + className + "\"");
        super.printStackTrace(s);
    }
}
