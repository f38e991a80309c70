/*
 * Downloads one HTTP resource on a thread of its own into a file and reports back to a handler
 * with message codes. run opens a GET connection and requires a 200 response. It fills in a
 * missing file name from the Content-Disposition header or the URL path, and a missing size from
 * Content-Length. It then deletes any existing target file and copies the response stream into it
 * chunk by chunk. After each chunk it updates the shared request with elapsed time and bytes
 * downloaded, and it polls the request state so that STOPPED ends the loop.
 */
package com.ij.f.d.download;

import android.text.TextUtils;

import com.ij.f.d.download.entity.DownloadFileInfo;
import com.ij.f.d.download.exception.DownloadException;
import com.ij.f.d.download.state.DownloadState;
import com.ij.f.d.download.task.DownloadTask;
import com.ij.f.d.download.util.FileUtils;
import com.ij.f.d.download.util.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Http下载多线程.
 */
public final class DownloadThread extends Thread {
    private static final String LOG_TAG = "TAG";

    private DownloadTask config;
    /**
     * Request whose name, size, progress counters and state this thread both reads and writes
     * while it runs.
     */
    private DownloadFileInfo request;

    private DownloadHandler handler;

    /**
     * Http下载多线程.
     */
    DownloadThread(final DownloadTask config, final DownloadFileInfo request,
                   final DownloadHandler handler) {
        this.config = config;
        this.request = request;
        this.handler = handler;
    }

    /**
     * 开始Http下载多线程.
     */
    @Override public final void run() {
        super.run();

        HttpURLConnection connection = null;
        BufferedInputStream inputStream = null;
        FileOutputStream outputStream = null;
        FileChannel outputChannel = null;

        try {

            // 连接连接，获取文件信息
            connection = NetworkUtils.openConnection(this.request.url, "GET", config.connectionOption);
            // Failures to connect and to read the response code both become DownloadException code
            // 10 with the IOException as cause, which the outer catch then sends as message 4.
            try {
                connection.connect();
            } catch (IOException exception) {
                exception.printStackTrace();
                throw new DownloadException(10,
                        "connection.connect()# " + IOException.class.getName(), exception);
            }

            final int responCode;
            try {
                responCode = connection.getResponseCode();
            } catch (IOException exception) {
                exception.printStackTrace();
                throw new DownloadException(10,
                        "connection.getResponseCode()# " + IOException.class.getName(), exception);
            }
            // Any other status, including a 206 partial response, ends the download with code 13
            // before anything is written.
            if (responCode != HttpURLConnection.HTTP_OK) {
                throw new DownloadException(13,
                        "The connection response code is unexpected: " + responCode);
            }

            if (TextUtils.isEmpty(this.request.fileName)) {
                // 从响应头或URL路径中获取文件名
                String fileName = "";
                if (connection != null) {
                    String disposition = connection.getHeaderField("Content-Disposition");
                    if (disposition != null) {
                        int index = disposition.indexOf("filename=");
                        if (index > 0) {
                            // For attachment; filename="a b.zip"; size=3 the value becomes "a
                            // b.zip"; size=3. The quoted branch cuts at the closing quote, giving
                            // a b.zip. For filename=x.zip; y the unquoted branch cuts at the
                            // semicolon, giving x.zip.
                            String value = disposition.substring(index + 9).trim();
                            int end;
                            if (value.startsWith("\"")) {
                                end = value.indexOf('"', 1);
                                value = value.substring(1, end < 0 ? value.length() : end);
                            } else {
                                end = value.indexOf(';');
                                value = (end < 0 ? value : value.substring(0, end)).trim();
                            }
                            fileName = baseName(value);
                        }
                    }
                    // Falls back to the last segment of the URL path, so /files/report.pdf gives
                    // report.pdf. A path of / gives an empty name, which raises code 1.
                    if (fileName.length() == 0) {
                        URL url = connection.getURL();
                        String path = "";
                        if (url != null) {
                            path = url.getPath();
                        }
                        if (path.length() > 0) {
                            fileName = baseName(path);
                        }
                    }
                    if (fileName.length() == 0) {
                        throw new DownloadException(1, "The file name cannot be null.");
                    }
                }
                this.request.setFileName(fileName);
            }
            if (this.request.fileSize <= 0) {
                // Long.valueOf throws on a missing or non-numeric header, and the outer catch
                // turns that into message 4 like any other failure.
                this.request.fileSize = Long.valueOf(connection.getHeaderField("Content-Length"));
                if (this.request.fileSize <= 0) {
                    throw new DownloadException(4,
                            "The file size is not valid: " + this.request.fileSize);
                }
            }

            // 初始化输入输出
            inputStream = new BufferedInputStream(NetworkUtils.getResponseStream(connection));
            File fileError = new File(this.request.saveDir, this.request.saveFileName);
            // Removing the old file makes the new stream start writing at byte zero instead of
            // appending to earlier content.
            if (fileError.exists() && !fileError.delete()) {
                throw new DownloadException(4,
                        "The file cannot be deleted: " + fileError);
            }
            outputStream = NetworkUtils.createOutputStream(fileError);
            outputChannel = outputStream.getChannel();

            long beginTime = System.currentTimeMillis();
            long compiledTime = beginTime;
            long compiledFileSize = 0;
            // The buffer is allocated once and reused. Each write wraps only the first
            // readBytesLength bytes, so stale bytes from a longer earlier read are never
            // written.
            byte[] bytes = new byte[config.bufferSize];
            int readBytesLength;

            // 循环下载，直到终止
            while (true) {
                // 读取网络流内容
                readBytesLength = NetworkUtils.readChunk(inputStream, bytes);

                // 如果不可读就终止
                if (readBytesLength == -1) {
                    // The end of the stream sends message 3 and leaves the loop, and the finally
                    // block still closes everything.
                    handler.obtainMessage(3).sendToTarget();
                    break;
                }

                // 下载到文件中
                ByteBuffer outputBuffer = ByteBuffer.wrap(bytes, 0, readBytesLength);
                try {
                    outputChannel.write(outputBuffer);
                } catch (IOException exception) {
                    exception.printStackTrace();
                    throw new DownloadException(3,
                            "FileChannel.write(ByteBuffer)# " + IOException.class.getName(),
                            exception);
                }

                this.request.elapsedTime = System.currentTimeMillis() - beginTime;
                // downloadedSize grows from whatever value the request already held, so the caller
                // owns any reset.
                this.request.downloadedSize += readBytesLength;

                // 发送数据更新事件
                if (System.currentTimeMillis() - compiledTime > config.updateInterval) {
                    // With updateInterval 1000, a chunk arriving 1200 ms after the last report
                    // sends {1200, bytes since that report}. For example, 50000 downloaded minus
                    // 20000 at the last report sends 30000.
                    long curTimeout = System.currentTimeMillis() - compiledTime;
                    compiledTime = System.currentTimeMillis();

                    long curFileSize = this.request.downloadedSize - compiledFileSize;
                    compiledFileSize = this.request.downloadedSize;

                    handler.obtainMessage(100,
                            new long[]{curTimeout, curFileSize}).sendToTarget();
                }

                // The state is checked only after a chunk has been written, so a stop takes effect
                // after at most one more buffer. It sends message 2, and finally still
                // disconnects.
                if (this.request.state == DownloadState.STOPPED) {
                    handler.obtainMessage(2).sendToTarget();
                    return;
                }
            }

        } catch (Exception exception) {
            // Every Exception type, runtime ones included, is sent as message 4 with the exception
            // as the payload.
            handler.obtainMessage(4, exception).sendToTarget();
        } finally {
            if (null != connection) {
                connection.disconnect();
            }
            FileUtils.closeQuietly(inputStream, inputStream, outputStream, outputChannel);
        }
    }

    /**
     * 取路径的最后一段作为文件名.
     */
    private static String baseName(String name) {
        // File.getName keeps only the last segment, so ../dir/f.txt gives f.txt. A bare . or .. is
        // rejected as empty, so it cannot name a directory.
        String base = new File(name).getName();
        return ".".equals(base) || "..".equals(base) ? "" : base;
    }
}
