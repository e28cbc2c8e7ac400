/*
 * Fixed version, build and protocol strings for the support module.
 */
package ru.pelraro.mrgservice;

public class MRGSSupportVersion {

    public final static String FRAMEWORK_VERSION = "4.0.0";
    public final static String FRAMEWORK_BUILD = "11182";
    public final static String PROTOCOL_VERSION = "1.0";
}
