/*
 * Serves a 360-second VOD HLS playlist from the JDK HttpServer on a free local port. The playlist
 * is built once in the constructor, and every entry points back to one of the three one-second HLS
 * segments on the given StubServer. close stops the server without waiting.
 */
package com.ralronia.aegis.testing;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A six-minute HLS video on 127.0.0.1 for the jobs that need more than the stand-in's three
 * seconds (saved positions, buffer goals): its playlist repeats the stand-in's three one-second
 * segments, each round after a discontinuity.
 */
public final class LongHls implements AutoCloseable {
    public static final int SECONDS = 360;

    private final HttpServer server;
    public final String url;

    public LongHls(StubServer stub) throws IOException {
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n"
                + "#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (int i = 0; i < SECONDS; i++) {
            // Each three-segment round restarts the same timestamps, so a discontinuity tag goes
            // before each round after the first, at i = 3, 6, 9 and so on.
            if (i > 0 && i % 3 == 0) playlist.append("#EXT-X-DISCONTINUITY\n");
            playlist.append("#EXTINF:1.000000,\n").append(stub.base)
                    .append("/media/stub-clear-1/hls/seg-").append(i % 3).append(".ts\n");
        }
        playlist.append("#EXT-X-ENDLIST\n");
        byte[] body = playlist.toString().getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system choose a free port, which is read back to build url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/long.m3u8", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/vnd.apple.mpegurl");
            // The body is fixed, so its exact length is sent in the headers.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/long.m3u8";
    }

    @Override
    public void close() {
        // Stops at once with no grace period for open exchanges.
        server.stop(0);
    }
}
