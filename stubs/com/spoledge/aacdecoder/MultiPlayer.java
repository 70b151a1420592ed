/*
 * Stand-in for the native AAC decoder library's player, which no registry serves. There is no
 * decoder or audio device here: it opens the stream, reads it and drops the audio, and reports
 * the stream's ICY metadata (key='value'; pairs) to the callback.
 */
package com.spoledge.aacdecoder;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiPlayer {
    private static final Pattern METADATA_PAIR = Pattern.compile("(\\w+)='(.*?)';(?=\\w+=|$)");

    private final PlayerCallback callback;
    private String metadataCharEnc = "UTF-8";
    private volatile Playback current;

    public MultiPlayer(PlayerCallback callback, int audioBufferCapacityMs, int decodeBufferCapacityMs) {
        this.callback = callback;
    }

    public void setMetadataCharEnc(String metadataCharEnc) {
        this.metadataCharEnc = metadataCharEnc;
    }

    public synchronized void playAsync(String url) {
        final Playback playback = new Playback(url, metadataCharEnc);
        current = playback;
        new Thread(new Runnable() {
            @Override
            public void run() {
                playback.run();
            }
        }, "MultiPlayer").start();
    }

    public void stop() {
        Playback playback;
        synchronized (this) {
            playback = current;
            current = null;
        }
        if (playback != null) {
            playback.close();
            callback.playerStopped(0);
        }
    }

    private class Playback {
        private final String url;
        private final String charEnc;
        private volatile DataInputStream stream;

        Playback(String url, String charEnc) {
            this.url = url;
            this.charEnc = charEnc;
        }

        // Ends the read that run() is blocked in. The http stream's close waits until that read
        // returns, so it runs on a thread of its own and stop() doesn't wait for it.
        void close() {
            final DataInputStream in = stream;
            if (in == null) return;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }, "MultiPlayer close").start();
        }

        // Reads until stop() closes its stream or makes another playback current; a callback is made
        // only under the player's lock while this playback is current, so none follows playerStopped.
        void run() {
            try {
                URLConnection connection = new URL(url).openConnection();
                connection.setRequestProperty("Icy-MetaData", "1");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                DataInputStream in = new DataInputStream(connection.getInputStream());
                stream = in;
                int metaint = connection.getHeaderFieldInt("icy-metaint", 0);
                synchronized (MultiPlayer.this) {
                    if (current != this) {
                        in.close();
                        return;
                    }
                    callback.playerStarted();
                }
                byte[] audio = new byte[metaint > 0 ? metaint : 4096];
                while (current == this) {
                    if (metaint <= 0) {
                        if (in.read(audio) < 0) throw new EOFException("end of stream");
                        continue;
                    }
                    in.readFully(audio);
                    byte[] metadata = new byte[in.readUnsignedByte() * 16];
                    in.readFully(metadata);
                    Matcher pair = METADATA_PAIR.matcher(new String(metadata, charEnc).trim());
                    synchronized (MultiPlayer.this) {
                        while (current == this && pair.find()) {
                            callback.playerMetadata(pair.group(1), pair.group(2));
                        }
                    }
                }
                in.close();
            } catch (Throwable t) {
                synchronized (MultiPlayer.this) {
                    if (current != this) return;
                    current = null;
                }
                callback.playerException(t);
            }
        }
    }
}
