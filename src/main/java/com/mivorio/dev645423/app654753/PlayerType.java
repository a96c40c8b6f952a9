package com.mivorio.dev645423.app654753;

/**
 * The kind of player the screens start the playback service for.
 */
public enum PlayerType {
    STREAM
}
