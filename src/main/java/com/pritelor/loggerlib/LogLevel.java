/*
 * Four levels declared Debug, Info, Warning, Error, so their ordinals rise in that order.
 */
package com.pritelor.loggerlib;

public enum LogLevel
{
    Debug,
    Info,
    Warning,
    Error
}
