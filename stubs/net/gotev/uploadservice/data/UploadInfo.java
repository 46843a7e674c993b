/*
 * Stand-in for the upload service 4.x (see UploadServiceConfig): how far one upload has gone.
 */
package net.gotev.uploadservice.data;

public class UploadInfo {

    private final long uploadedBytes;
    private final long totalBytes;

    public UploadInfo(long uploadedBytes, long totalBytes) {
        this.uploadedBytes = uploadedBytes;
        this.totalBytes = totalBytes;
    }

    public int getProgressPercent() {
        return totalBytes == 0 ? 0 : (int) (uploadedBytes * 100 / totalBytes);
    }
}
