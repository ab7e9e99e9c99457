/*
 * Resolves recording file paths under the app's files directory. Each getInstance call makes a new
 * instance from the application context, so no Activity is held.
 */
package com.miui.guardprovider.aiguard;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The call's recordings in app storage (files/aiguard): the audio, its transcript and the video.
 */
public final class RecordingStorage {
    private final Path dir;

    private RecordingStorage(Path dir) {
        this.dir = dir;
    }

    public static RecordingStorage getInstance(Context context) {
        // The directory is not created here; whatever writes the recordings must make it.
        return new RecordingStorage(context.getApplicationContext().getFilesDir().toPath().resolve("aiguard"));
    }

    public Path getAudioPath() {
        return dir.resolve("audio.pcm");
    }

    public Path getVideoPath() {
        return dir.resolve("video.mp4");
    }

    public String getTranscript() throws IOException {
        // Decoded as UTF-8; a missing transcript makes Files.readAllBytes throw
        // NoSuchFileException.
        return new String(Files.readAllBytes(dir.resolve("transcript.txt")), StandardCharsets.UTF_8);
    }

    /** Deletes the three recordings; one that is missing is skipped. */
    public void clear() throws IOException {
        // An IOException on one delete stops the rest, leaving the later files in place.
        Files.deleteIfExists(getAudioPath());
        Files.deleteIfExists(dir.resolve("transcript.txt"));
        Files.deleteIfExists(getVideoPath());
    }
}
