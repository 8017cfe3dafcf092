/*
 * Holds the dispatcher that LogUtil logs through.
 */
package com.jaltalin.linkus.service.log;

public class LogManager {
    public static LogDispatcher logger = new LogDispatcher();
}
