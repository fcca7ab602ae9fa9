/*
 * Writes and reads tar archives with Apache Commons Compress. compressFiles opens a configured
 * writer through openTarWriter and adds each file through addToTar, which walks directories
 * recursively and names entries under ".". extractTar writes each non-directory entry below outDir
 * and stops with an IOException when an entry's canonical path leaves that directory.
 * @SneakyThrows rethrows checked exceptions without declaring them.
 */
package com.zallevan.client.utils;

import com.cylara.utils.Log2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import lombok.SneakyThrows;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.utils.IOUtils;

public class TarUtils {
  @SneakyThrows
  public static void compressFiles(String outTarFileName, File... files) {
    // Closing the writer in try-with-resources also finishes the archive.
    try (TarArchiveOutputStream tarWriter = openTarWriter(outTarFileName)) {
      for (File file : files) {
        // A top-level file a.txt becomes entry "./a.txt"; a directory's contents get the directory
        // name in their path.
        addToTar(tarWriter, file, ".");
      }
    }
  }

  @SneakyThrows
  public static void extractTar(String tarFileName, File outDir) {
    String basePath = outDir.getCanonicalPath();
    // The trailing separator keeps a sibling such as /x/out2 from passing the prefix check for
    // /x/out.
    String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    try (TarArchiveInputStream tarReader = new TarArchiveInputStream(new FileInputStream(tarFileName))) {
      while (true) {
        TarArchiveEntry entry = tarReader.getNextEntry();
        if (entry == null) {
          break;
        }
        // Directory entries are skipped; parent directories are created when a file needs them.
        if (!entry.isDirectory()) {
          File outFile = new File(outDir, entry.getName());
          // An entry such as "../a" resolves outside outDir and aborts extraction; files already
          // written stay on disk.
          if (!outFile.getCanonicalPath().startsWith(basePrefix)) {
            throw new IOException("Tar entry is outside of the target dir: " + entry.getName());
          }
          File p = outFile.getParentFile();
          if (!p.exists()) {
            p.mkdirs();
          }
          try (FileOutputStream fos = new FileOutputStream(outFile)) {
            // The tar stream yields only the current entry's bytes, so the copy stops at the
            // entry's end.
            IOUtils.copy(tarReader, fos);
          }
        }
      }
    }
  }

  @SneakyThrows
  private static TarArchiveOutputStream openTarWriter(String outTarFileName)  {
    TarArchiveOutputStream tarWriter = new TarArchiveOutputStream(new FileOutputStream(outTarFileName));
    // Names over the tar header limit are truncated, and sizes too large for the header go into
    // POSIX extended headers.
    tarWriter.setLongFileMode(TarArchiveOutputStream.LONGFILE_TRUNCATE);
    tarWriter.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
    tarWriter.setAddPaxHeadersForNonAsciiNames(true);
    return tarWriter;
  }

  @SneakyThrows
  private static void addToTar(TarArchiveOutputStream tarWriter, File file, String parentPath) {
    // With parentPath "." and directory data, p is "./data", and its child x becomes "./data/x".
    String p = parentPath + File.separator + file.getName();
    if (file.isFile()) {
      tarWriter.putArchiveEntry(new TarArchiveEntry(file, p));
      try (FileInputStream fis = new FileInputStream(file)) {
        IOUtils.copy(fis, tarWriter);
      }
      tarWriter.closeArchiveEntry();
    } else if (file.isDirectory()) {
      File[] files = file.listFiles();
      // listFiles returns null on an I/O error, and that directory is skipped; empty directories
      // produce no entry.
      if (files != null) {
        for (File childFile : files) {
          addToTar(tarWriter, childFile, p);
        }
      }
    } else {
      // Paths that are neither a file nor a directory, such as missing ones, are logged and left
      // out.
      Log2.info("Tar", file.getName() + " is not supported");
    }
  }
}
