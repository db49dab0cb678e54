package com.ralronia.aegis.core.download;

import android.os.AsyncTask;
import android.util.Log;

import com.ralronia.aegis.core.util.VdoUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

public class FileDownloader {

  private DownloadListener listener;


  public FileDownloader() {
  }

  /**
   * Method for downloading a file to the given path.
   *
   * @param urlStr   url string of the file
   * @param path     destination path of the file
   * @param mediaId  media id passed to the listener when done
   */
  public void downloadFile(String urlStr, String path, String mediaId) {

    new FileDownloadTask(urlStr, path, mediaId).execute();
  }

  /**
   * Method for setting the listener for file download
   *
   * @param listener FileDownloadListener
   */
  public void setListener(DownloadListener listener) {
    this.listener = listener;
  }

  /**
   * interface to be implemented to handle the end of the file download
   */
  public interface DownloadListener {

    void onDownloaded(String mediaId);
  }

  /**
   * 'AsyncTask' for downloading asynchronously and writing the file to the destination path
   */
  @SuppressWarnings("deprecation")
  public class FileDownloadTask extends AsyncTask<Void, Integer, Void> {

    private final String url;
    private final String destPath;
    private final String mediaId;
    private boolean downloaded;

    public FileDownloadTask(String url, String path, String mediaId) {
      this.url = url;
      this.destPath = path;
      this.mediaId = mediaId;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... arg0) {
      URL fileUrl;
      try {
        fileUrl = new URL(url);
      } catch (MalformedURLException e) {
        Log.e("FileDownloadHelper", "malformed url error", e);
        return null;
      }

      try (InputStream inputStream = fileUrl.openStream();
           DataInputStream stream = new DataInputStream(inputStream)) {

        byte[] buffer = new byte[1024];
        int length;
        // written to a temporary file first, then renamed once complete
        File tempFile = new File(destPath + ".tmp");
            if (!Objects.requireNonNull(tempFile.getParentFile()).exists() && !tempFile.getParentFile().mkdirs()) {
                VdoUtils.logError("FileDownloadHelper", "Failed to create parent directories");
            }
            if (!tempFile.createNewFile()) {
                VdoUtils.logError("FileDownloadHelper", "Failed to create file");
            }
        try (FileOutputStream fileOutputStream = new FileOutputStream(tempFile)) {
          // read returns -1 at end of stream; a 0-byte read would also end the loop.
          while ((length = stream.read(buffer)) > 0) {
            fileOutputStream.write(buffer, 0, length);
          }
        }
        String filePath = tempFile.getAbsolutePath();
        // Removes the ".tmp" suffix added above to get the destination path.
        String newFilePath = filePath.subSequence(0, filePath.lastIndexOf(".tmp")).toString();
        File newFile = new File(newFilePath);
        boolean renamed = new File(filePath).renameTo(newFile);
            VdoUtils.logInfo("FileDownloadHelper", "file renamed: " + renamed);
        downloaded = renamed;
      } catch (IOException e) {
      Log.e("FileDownloadHelper", "io error" + e.getMessage(), e);
    } catch (SecurityException e) {
      Log.e("FileDownloadHelper", "security error", e);
    }
    return null;
  }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      // Called only when the file was written and renamed into place.
      if (listener != null && downloaded) {
        listener.onDownloaded(mediaId);
      }
    }
  }
}
