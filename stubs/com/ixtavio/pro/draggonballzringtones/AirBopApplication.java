package com.ixtavio.pro.draggonballzringtones;

import android.app.Application;

/**
 * Stand-in for the base application class of the app builder's push-messaging SDK, which no
 * registry serves. It is a plain Application: it registers for nothing and sends nothing.
 */
public class AirBopApplication extends Application
{
}
