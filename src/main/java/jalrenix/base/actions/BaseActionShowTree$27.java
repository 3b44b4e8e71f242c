/*
 * Runs periodically to watch a temporary file opened from an attachment and write edited content
 * back into the object. Each run compares the file's modification time, then a checksum of its
 * bytes, with the values in a shared array. It sets the bytes field by reflection and calls update
 * only when both have changed. Once the file no longer exists the task removes itself from the
 * pool.
 */
package jalrenix.base.actions;

import sellefen.util.Compiler;
import sellefen.util.ThreadsPool;
import sellefen.util.VectorOfBytes;

import jalrenix.base.BaseObjectWithChilds;
import jalrenix.base.client.BaseExplorer;

import java.io.File;

class BaseActionShowTree$27 implements Runnable {
  private final File file;
  private final long[] arLastModifiedAndChecksum;
  private final String sFieldName;
  private final Object objectToShow;
  private final String sName;
  final BaseActionShowTree$26 owner;

   BaseActionShowTree$27(BaseActionShowTree$26 baseAction26, File file0, long[] arLastModifiedAndChecksum0, String sFieldName0, Object objectToShow0, String sName0) {
    owner = baseAction26;
    file = file0;
    arLastModifiedAndChecksum = arLastModifiedAndChecksum0;
    sFieldName = sFieldName0;
    objectToShow = objectToShow0;
    sName = sName0;

    // replace any watcher already registered for the same path
    {
      Runnable runnable;

      runnable = (Runnable)BaseActionShowTree.htPathWithRunnable.get(file0.getPath());
      if(runnable != null) {
        ThreadsPool.removePeriodicRunnable(runnable);
      }
      BaseActionShowTree.htPathWithRunnable.put(file0.getPath(), this);
    }
  }

  public void run() {
    if(file.exists()) {
      // A new time with empty or unreadable content leaves the stored time unchanged, so the file
      // is read again on the next run.
      if(file.lastModified() != arLastModifiedAndChecksum[0]) {
        long lLastModified;

        lLastModified = file.lastModified();

        try {
          byte[] arBytes;

          arBytes = Compiler.readFile(file.getPath());
          if(arBytes != null
              && arBytes.length > 0) {
            int iNewChecksum;

            arLastModifiedAndChecksum[0] = lLastModified;
            iNewChecksum = VectorOfBytes.getChecksum(arBytes);
            // A matching checksum means only the timestamp moved, so nothing is saved.
            if(iNewChecksum != arLastModifiedAndChecksum[1]) {
              String sByteFieldName;

              arLastModifiedAndChecksum[1] = iNewChecksum;
              // Content goes into the field named by getBytesFieldName, not into sFieldName, which
              // holds the file name.
              sByteFieldName = BaseObjectWithChilds.getBytesFieldName(sFieldName);
              objectToShow.getClass().getField(sByteFieldName).set(objectToShow, arBytes);
              ((BaseObjectWithChilds)objectToShow).update(sByteFieldName);
              BaseExplorer.showStatus(new StringBuffer("'").append(sName).append("' saved").toString());
            }
          }
        }
        catch(Exception ex) {
          BaseExplorer.showStatus(ex);
        }
      }
    }
    else {
      ThreadsPool.removePeriodicRunnable(this);
    }
  }
}
