/*
 * A plain mutable holder for one track's title, description, location and type, read by the
 * downloader and the player screens.
 */
package com.ixlerel.dev5820.app753271;

/**
 * One track of a playlist.
 */
final class AudioItem {
    String title;
    String description;
    /** The track's URL, or the path of a file on the device. */
    String location;
    String type;

    AudioItem(String title, String description, String location, String type) {
        this.title = title;
        this.description = description;
        this.location = location;
        this.type = type;
    }
}
