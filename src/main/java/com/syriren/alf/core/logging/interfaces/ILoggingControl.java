/*
 * Contract for querying and toggling whether logging is enabled.
 */
package com.syriren.alf.core.logging.interfaces;

public interface ILoggingControl {
    public boolean isLoggingEnabled();

    public void enableLogging();

    public void disableLogging();
}
