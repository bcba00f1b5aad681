/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound), which no registry serves: a
 * bare type, as the game only makes an array of it.
 */
package com.nokia.mid.sound;

/**
 * Unlike Nokia's Sound, it has no constructors, play or stop.
 */
public class Sound {
}
