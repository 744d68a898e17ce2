/*
 * Registers a Capacitor plugin named TrezvoApp that exposes no native methods.
 */
package ru.torvinix.driver;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "TrezvoApp")
public class TrezvoAppPlugin extends Plugin {}
