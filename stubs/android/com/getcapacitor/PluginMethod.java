/*
 * Stand-in for Capacitor's com.getcapacitor.PluginMethod (Capacitor's Android core is on no registry
 * reachable here): marks the plugin methods that a web message may call.
 */
package com.getcapacitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginMethod {
}
