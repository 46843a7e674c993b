/*
 * Stand-in for the upload service 4.x (see UploadServiceConfig): the server's answer to an upload.
 */
package net.gotev.uploadservice.network;

import java.nio.charset.StandardCharsets;

public class ServerResponse {

    private final byte[] body;

    public ServerResponse(byte[] body) {
        this.body = body;
    }

    public String getBodyString() {
        return new String(body, StandardCharsets.UTF_8);
    }
}
