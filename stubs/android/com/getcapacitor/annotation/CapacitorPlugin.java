/*
 * Stand-in for Capacitor's com.getcapacitor.annotation.CapacitorPlugin (Capacitor's Android core is on no
 * registry reachable here): the name under which the web code reaches the plugin.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    String name();
}
