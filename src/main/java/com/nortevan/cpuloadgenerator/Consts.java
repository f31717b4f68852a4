/*
 * Holds one compile-time switch, ENABLE_LOG, which is set to false.
 */
package com.nortevan.cpuloadgenerator;

public class Consts {
    public static final boolean ENABLE_LOG = false;
}
