/*
 * Names the single playback mode the screens use.
 */
package com.quavero.ringtonesipongebob.mp3offline;

/**
 * How the screens play audio. They play through AudioService, which streams each source itself.
 */
public enum PlayerType {
    STREAM
}
