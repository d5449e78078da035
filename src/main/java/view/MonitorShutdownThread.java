/*
 * Closes the exif tool and metadata writer held in MetaCleanCL's static fields, stops the watch
 * table's monitor, and may delete the monitor.key file under the install directory's activation
 * folder. Each resource is null-checked before use.
 */
package view;

import license.CommandUtils;

import java.io.File;

final class MonitorShutdownThread extends Thread {

    @Override
    public final void run() {
        // A single try covers every step, so an exception from one close skips all steps after it.
        try {
            if (MetaCleanCL.exifTool != null) {
                MetaCleanCL.exifTool.close();
            }
            if (MetaCleanCL.getMetadataWriter() != null) {
                MetaCleanCL.getMetadataWriter().close();
            }
            // Both the table and its monitor are checked, since either may be null.
            if (MetaCleanCL.watchTable != null && MetaCleanCL.watchTable.monitor != null) {
                System.out.println("Detenemos Monitores creados por Java");
                MetaCleanCL.watchTable.monitor.stop();
            }
            // Without an active license the monitor key file is removed
            if (MetaCleanCL.licenseManager.getReady()) {
                CommandUtils.deleteFile(MetaCleanCL.licenseManager.installDir + File.separator + "activation" + File.separator + "monitor.key");
            }
        } catch (Exception ex) {
            // The failure is reported through showMessage under the localized ScheduledTaskTitle
            // text rather than rethrown.
            MetaCleanCL.showMessage(ex.getMessage(), MetaCleanCL.messages.getString("ScheduledTaskTitle"), 2);
        }
    }
}
