/*
 * Removes, rewrites, views or exports metadata of documents and media files from the command line.
 * The constructor sets a license label, parses arguments into the shared argMap, reads the
 * metadata template, and gathers files from an explicit list, a directory search, extracted ZIP or
 * 7z archives or a sync configuration. It then passes each file to processFile, which dispatches
 * by extension and reports the outcome. Extracted archives whose contents were handled are
 * repacked and copied back. main must set messages before construction, and argMap must be parsed
 * before readMetadataTemplate reads it. showMessage routes all output to the log or console and
 * keeps the error and warning counts.
 */
package view;

import archive.sevenzip.SevenZipUtil;

import details.MetadataDetails;

import exif.ExifToolOptions;
import exif.ExifToolRunner;

import extract.ExtractMode;

import license.CommandUtils;
import license.LicenseManager;
import license.MetadataResult;
import license.MetadataTable;
import license.MetadataWriter;

import logs.LogFormatter;

import lombok.SneakyThrows;

import model.MetadataInfo;
import model.SyncConfig;

import processor.AviProcessor;
import processor.DocumentProcessor;
import processor.Mp3Processor;
import processor.OdfProcessor;
import processor.Office2007Processor;
import processor.Office97Processor;
import processor.RtfProcessor;

import reader.LegacyOfficeReader;
import reader.Mp3Reader;
import reader.OdfReader;
import reader.OfficeOpenXmlReader;
import reader.PdfMetadataReader;
import reader.RtfReader;

import archive.zip.ZipWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.UserPrincipal;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListModel;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.util.DateConverter;

/**
 * Keeps its per-run state partly in instance fields (outputDir, canProcess, readableFiles) and
 * mostly in static fields that the static helpers read directly. The constructor performs the
 * whole run and returns. A second construction in the same process would start from the counters,
 * maps and handlers left behind by the first.
 */
public class MetaCleanCL {

    public static long maxFileBytes = 1073741824L;
    /**
     * Chosen in main from the default language and used to load messages. messages must be
     * non-null before the constructor or any static helper runs, because nearly every branch looks
     * up a resource key in it.
     */
    public static Locale locale;
    public static ResourceBundle messages;
    /**
     * Single shared holder of license and mode flags. The constructor and the helpers read
     * getReady, getUseSeparator, getProxyEnabled, getWindows and similar flags from it, and main
     * changes some of them before construction.
     */
    public static final LicenseManager licenseManager = new LicenseManager();
    /**
     * Largest number of files a run may take while licenseManager.getReady() is true; with more,
     * the constructor prints a batch-limit message instead of processing. main raises it to 10000
     * when -mailFiles comes together with -outlookApp.
     */
    private static int trialBatchLimit = 3;

    /**
     * Directory where working copies are written, each as the file name plus a random suffix, and
     * the value of outputDir in proxy mode. It is computed from java.io.tmpdir at class load, and
     * main replaces it before construction in proxy mode.
     */
    public static String tempDir = Paths.get(System.getProperty("java.io.tmpdir") + File.separator + "tempZipMCCL_x").toString();
    /**
     * Marker substring: any path containing it is treated as a file extracted from an archive, by
     * the file loop, by resolveZipEntryName and by the success printing. In proxy mode main sets
     * it to a whole directory path, and the containment test then matches that prefix.
     */
    public static String tempZipName = "tempZipMCCL_xx";
    /**
     * Root under which archives are extracted. processFile checks whether a view or export path
     * lies under it, so that it can show the owning archive instead of the extraction path.
     */
    public static String appTempDir = Paths.get(System.getProperty("java.io.tmpdir") + File.separator + tempZipName).toString();
    /**
     * Receives the run log once a FileHandler is attached. showMessage, processFile and
     * printMetadata log here instead of printing whenever fileHandler is non-null.
     */
    public static Logger schedulerLogger = Logger.getLogger("SchedulerTask");
    public static Logger syncLogger = Logger.getLogger("CheckSyncStart");
    /**
     * Non-null only after the sync configuration set up a log file. Its presence switches
     * showMessage, processFile and printMetadata from console output to logging.
     */
    public static FileHandler fileHandler, backupFileHandler;
    public static Boolean maxFilesReached = false;
    public static Boolean severeLogged = false;
    /**
     * Option map produced by CommandUtils.parseArguments, keyed by names such as inputFiles,
     * inputDirectory, type, metadata and outputDirectory. It is static because
     * readMetadataTemplate and processFile read it directly, so the constructor must parse before
     * it calls them. It is raw-typed, and values are cast to String where they are used.
     */
    static HashMap argMap = new HashMap<String, String>(100);
    /**
     * Maps each archive path (key) to its extraction directory or to a status text (value), as
     * returned by CommandUtils.extractCompressedFiles. Values containing ZipReadError,
     * NoHayFicherosProcesables, ZipBomb or PasswdProtectedFile mark archives that produced
     * nothing. processFile reads the map again to name the archive an extracted file came from.
     */
    static HashMap tempPathMap = null;

    /**
     * Created on the first image or media file with STAY_OPEN and then reused for every later such
     * file in the run, so the external tool is started once rather than per file.
     */
    public static ExifToolRunner exifTool = null;
    /**
     * Destination directory with a trailing separator, or null for in-place work. In proxy mode it
     * is tempDir, which is why several places test getProxyEnabled before showing outputDir to the
     * user.
     */
    private String outputDir = null;
    /**
     * Cleared by buildFileList when a license condition blocks processing. The constructor then
     * skips the extracted files and the watch-mode path, and omits the no-files message.
     */
    private boolean canProcess = true;
    /**
     * Opened once in the constructor for export mode. processFile writes one row per supported
     * file through it, so it must be open before the file loop starts.
     */
    private static MetadataWriter metadataWriter = null;
    MetadataResult metadataResult = null;
    /**
     * Run totals. showMessage increments errorCount and warningCount as it annotates messages,
     * processFile and shouldProcessFile increment processedCount, and the constructor prints all
     * three in its summary. They are static and never reset.
     */
    private static int errorCount = 0, warningCount = 0, processedCount = 0;

    /**
     * Files extracted from archives that survived buildFileList. The repack step uses it to decide
     * which archives had processable content, and resolveZipEntryName uses it to match a temporary
     * path back to its archive.
     */
    private DefaultListModel readableFiles = null;
    
    /**
     * Set by printWatchTable to the table built from the watched directory or from the five sync
     * slots.
     */
    public static MetadataTable watchTable = null;
    public static SyncConfig syncConfig = null;
    public static DefaultListModel selectedFiles = new DefaultListModel();
    public static BufferedWriter logWriter = null;
    public static final String newLine = System.lineSeparator();
    /**
     * Directory beside the pre-metadata log file, computed at class load. main recomputes it after
     * moving that log file in proxy mode.
     */
    public static String sendLogDir = new File(licenseManager.getPreMetadataLogFile()).getParent() + File.separator + "metaCleanSendLogFiles";

    /**
     * @param args the command line arguments
     */
    public MetaCleanCL(String[] args) {
        // Gate for the final processing block. The log setup, the metadata search, the template
        // check and the information-only commands clear it, and only a true value lets files be
        // gathered and processed. Version, license and update commands return from the constructor
        // earlier still.
        Boolean proceed = true;
        outputDir = null;
        String[] extraFiles = null;
        DefaultListModel files;
        files = new DefaultListModel();
        // Supplies the 0-9999 suffix for temporary file names, so two inputs with the same name do
        // not overwrite each other in tempDir; for example report.pdf becomes report_4821.pdf.
        Random random = new Random();

        // Answered before any license check: exactly the two arguments -v -outlookApp print the
        // version text from its "v." onward and end the run.
        if (args.length == 2 && args[0].contentEquals("-v") && args[1].contentEquals("-outlookApp")) {
            String NCLversion = "MetaClean for Outlook v.5.2.1";
            System.out.println(NCLversion.substring(NCLversion.indexOf("v.")));
            return;
        }
        
        // Picks the label that -v and the banner print. getReady() true selects a trial label,
        // server or personal. Each recognised license code selects its own label, some only
        // outside server mode. Any other state marks the license failed with the errorLicenseArch
        // key.
        if (licenseManager.getReady()) {
            if (licenseManager.getServerMode()) {
                licenseManager.setVersionInfo("MetaClean Command Line v.3.6.0 -Enterprise Edition (Trial License)-");
            } else {
                licenseManager.setVersionInfo("MetaClean Command Line v.3.6.0 -Personal Edition (Trial License)-");
            }
        } else if (licenseManager.getLicenseCode().equals("8") && !licenseManager.getServerMode()) {
            licenseManager.setVersionInfo("MetaClean Command Line v.3.6.0 -Professional Standard Edition License-");
        } else if (licenseManager.getLicenseCode().equals("20") && !licenseManager.getServerMode()) {
            licenseManager.setVersionInfo("MetaClean Command Line v.3.6.0 -Professional Extended Edition License-");
        } else if (licenseManager.getLicenseCode().equals("21")) {
            licenseManager.setVersionInfo("MetaClean Command Line v.3.6.0 -Enterprise Standard Edition License-");
        } else if (licenseManager.getLicenseCode().equals("22")) {
            licenseManager.setVersionInfo("MetaClean Command Line v.3.6.0 -Enterprise Extended Edition License-");
        } else if (licenseManager.getLicenseCode().equals("17")) {
            // Under code 17 only these five first arguments are accepted, compared
            // case-insensitively. -v prints the label and stops, and any other first argument
            // prints ScheduledTaskMsg4 naming that argument and ends the run.
            if (args[0].toLowerCase().contentEquals("-mailfiles") || args[0].toLowerCase().contentEquals("-activate") || args[0].toLowerCase().contentEquals("-v") || args[0].toLowerCase().contentEquals("-metacleanid") || args[0].toLowerCase().contentEquals("-updatemetaclean")) {
                if (args[0].toLowerCase().contentEquals("-v")) {
                    System.out.println("MetaClean for Outlook -Professional License-");
                    return;
                }
                licenseManager.setVersionInfo("MetaClean for Outlook -Professional License-");
            } else {
                System.out.println("Microsoft Outlook License Code :::: " + messages.getString("ScheduledTaskMsg4").replace("XXX", args[0]));
                return;
            }
        } else {
            licenseManager.setFailed(true);
            licenseManager.setErrorMessage("errorLicenseArch");
        }

        // From here on argMap is the parsed option set, and every later branch tests its keys
        // rather than the raw args.
        argMap = CommandUtils.parseArguments(args, messages);

        // && binds tighter than ||, so a failed license alone stops the run. Otherwise the run
        // stops only in trial state with the file limit exceeded or the temp files tampered, and
        // only when none of the ID, version, help or activation commands was asked for.
        if (licenseManager.getFailed() || licenseManager.getReady() && !argMap.containsKey("MetaCleanID") && !argMap.containsKey("version") && !argMap.containsKey("help") && !argMap.containsKey("codActivacion") && (licenseManager.getMaxFilesExceeded() || licenseManager.getTempFilesTampered())) {
            if (argMap.containsKey("inputFiles")) {
                // With -f a message is shown, falling back to the cadenaActivacionDeOtroEquipo key
                // when no error key was set. A lone -MetaCleanID still prints the ID, and any
                // other case prints the label and any pending error.
                showMessage(messages.getString(licenseManager.getErrorMessage().isEmpty() ? "cadenaActivacionDeOtroEquipo" : licenseManager.getErrorMessage()), (licenseManager.getVersionInfo()), 10);
            } else if (args != null && args.length == 1 && args[0].equalsIgnoreCase("-MetaCleanID")) {
                System.out.println(CommandUtils.getMetaCleanId());
            } else {
                System.out.println(licenseManager.getVersionInfo());
                if (!licenseManager.getErrorMessage().isEmpty()) {
                    showMessage(messages.getString(licenseManager.getErrorMessage()), (licenseManager.getVersionInfo()), 10);
                }
            }
            return;
        }

        // The update, send and processed-files commands each end the run. An update value that
        // still contains the flag itself or an error phrase is printed unchanged instead of being
        // passed to CommandUtils.updateMetaClean.
        if (argMap.containsKey("updateMetaClean")) {
            if (!((String) argMap.get("updateMetaClean")).contains("-updateMetaClean") && !((String) argMap.get("updateMetaClean")).contains("An error occurred while")) {
                if (((String) argMap.get("updateMetaClean")).startsWith("-outlookApp")) {
                    String NCLversion = "MetaClean for Outlook v.5.2.1";
                    System.out.print(CommandUtils.updateMetaClean(NCLversion, (String) argMap.get("updateMetaClean")));
                } else {
                    System.out.print(CommandUtils.updateMetaClean((String) argMap.get("updateMetaClean"), ""));
                }
            } else {
                System.out.print(argMap.get("updateMetaClean"));
            }
            return;
        } else if (argMap.containsKey("sendMetadata")) {
            CommandUtils.sendMetadata();
            return;
        } else if (licenseManager.getErrorMessage().contentEquals("msgSubscriptionExpired") && argMap.containsKey("codActivacion")) {
            System.out.println(CommandUtils.activateLicense((String) argMap.get("codActivacion")));
            return;
        } else if (argMap.containsKey("processedFiles")) {
            System.out.println(argMap.get("processedFiles"));
            return;
        }

        // Sync mode takes every option from the configuration. args is dropped so no command-line
        // file list is used, and the send-log option is forced off.
        if (argMap!=null&&argMap.containsKey("configSync")) {
            args = null; //No hay entradas por linea de comandos
            syncConfig = CommandUtils.loadSyncConfig((String) argMap.get("configSync"), "leeEntradas");
            if (syncConfig.isSendLogEnabled()) {
                syncConfig.setSendLogEnabled(false);
            }

            //Set Log params
            if (syncConfig.getLogFile() != null && !syncConfig.getLogFile().isEmpty()) {
                String syncLogFilePath = new File(syncConfig.getLogFile()).getParent();
                if (syncLogFilePath != null) {
                    // The log is opened only when its parent directory exists and holds a
                    // template.bin that CommandUtils.checkTemplateFile accepts. Otherwise
                    // ScheduledTaskMsg34 names the directory and processing is stopped.
                    if (((new File(syncLogFilePath)).isDirectory()) && CommandUtils.checkTemplateFile(new File(syncLogFilePath + File.separator + "template.bin"))) {
                        try {
                            // Sets up a rotating log. The configured name loses its extension and
                            // gets _%g.log, with a 1 MiB limit per file, 5 files and append on, so
                            // sync.log rotates through sync_0.log to sync_4.log. A name without a
                            // dot makes substring throw, and the catch below reports that.
                            fileHandler = new FileHandler((syncConfig.getLogFile()).substring(0, syncConfig.getLogFile().lastIndexOf("."))+ "_%g.log", (1024 * 1024 * 1), 5, true);
                            // Stops the logger from passing records on to the root console
                            // handler, so entries go only to the file.
                            schedulerLogger.setUseParentHandlers(false);
                            schedulerLogger.addHandler(fileHandler);
                            fileHandler.setFormatter(new LogFormatter());
                        } catch (Exception e) {
                            proceed = false;
                            showMessage("Error in log file creation: " + e.getMessage(), (messages.getString("ScheduledTaskTitle")), 2);
                        }
                    } else {
                        proceed = false;
                        showMessage(messages.getString("ScheduledTaskMsg34").replace("XXX", syncLogFilePath), (messages.getString("ScheduledTaskTitle")), 2);
                    }
                }
            }
        }

        // outputDir gets a trailing separator because file names are later appended to it
        // directly: -o /out gives /out/ and then /out/report.pdf. Proxy mode always writes into
        // tempDir.
        if (argMap!= null && (argMap.containsKey("outputDirectory") || licenseManager.getProxyEnabled())) {
            outputDir = licenseManager.getProxyEnabled() ? tempDir + File.separator : argMap.get("outputDirectory") + File.separator;
        }

        // Export is not available for multimedia files, given with -f or named by -type
        if (argMap!= null && (argMap.containsKey("inputFiles") || argMap.containsKey("type")) && argMap.containsKey("metadata") && ((String) argMap.get("metadata")).contentEquals("export")) {
            // With -f the list is split on the :>separador::: separator that joins the files. With
            // -type, the extensions from CommandUtils.extensions are checked instead.
            args = argMap.containsKey("inputFiles") ? ((String) argMap.get("inputFiles")).split(":>separador:::") : CommandUtils.extensions((String) argMap.get("type")).toArray(new String[0]);
            for (int i = 0; i < args.length; i++) {
                String file = args[i];
                // A name without a dot gives lastIndexOf -1, so the whole name is taken as the
                // extension.
                String fileExt = file.substring(file.lastIndexOf(".") + 1);
                // StringUtils.contains is a substring test on the list, so a partial extension
                // also matches; for example ng hits .png and trips the media check.
                if (StringUtils.contains(".dcp, .exv, .gif, .hdp, .wdp, .jxr, .jp2, .icc, .icm, .jpf, .j2k, .jpm, .jpx, .jpeg, .jpg, .jpe, .mie, .mos, .mpo, .png, .jng, .mng, .psd, .psb, .thm, .tiff, .tif, .vrd, .dng, .arw, .cr2, .dng, .fff, .cs1, .erf, .iiq, .mef, .mrw, .nef, .nrw, .orf, .pef, .raf, .raw, .rw2, .rwl, .sr2, .srw, .x3f, .3g2, .3gp2, .3gp, .3gpp, .dvb, .f4a, .f4b, .f4p, .f4v, .m4a, .m4b, .m4p, .m4v, .mov, .qt, .mp3, .mp4, .mqv, .qtif, .qti, .qif, .avi", fileExt.toLowerCase())) {
                    // Clearing the map first leaves error as its only key, which the later error
                    // branch relies on when it takes the value of the first entry.
                    argMap.clear();
                    argMap.put("error", messages.getString("ScheduledTaskMsg36").replace("XXX", "export"));
                    break;
                }
            }
        }

        MetadataInfo metadataInfo = null;
        MetadataInfo metaSearchInfo = null;

        // Read only after parsing, because readMetadataTemplate looks at argMap itself for remove,
        // export and the signed-PDF option.
        if (argMap.get("metadata") != null) {
            metadataInfo = readMetadataTemplate((String) argMap.get("metadata"));
        }
        // A faulty search definition empties argMap, so none of the later command branches match
        // and nothing is processed.
        if (argMap.containsKey("metaSearch")) {
            metaSearchInfo = CommandUtils.readMetaSearch((String) argMap.get("metaSearch"));
            if (metaSearchInfo.hasError()) {
                showMessage(metaSearchInfo.getErrorMessage(), (messages.getString("ScheduledTaskTitle")), 2);
                proceed = false;
                argMap.clear();
            }
        }
        
        // Both temporary roots are created up front, before any extraction or working copy needs
        // them.
        File tempDirFile = new File(tempDir);
        File appTempDirFile = new File(appTempDir);
        if (!(tempDirFile.exists()))
                tempDirFile.mkdirs();
        if (!(appTempDirFile.exists()))
                appTempDirFile.mkdirs();
        
        // A template error takes precedence over every command. Otherwise a help key or a null map
        // falls through to the usage text at the end of this chain.
        if (metadataInfo!=null && metadataInfo.hasError()) {
            showMessage(metadataInfo.getErrorMessage(), (messages.getString("ScheduledTaskTitle")), 2);
            proceed = false;
        } else if (argMap != null && !argMap.containsKey("help")) {
            if (argMap.containsKey("MetaCleanID")) {
                System.out.println(CommandUtils.getMetaCleanId());
                proceed = false;
            } else if (argMap.containsKey("codActivacion")) {
                System.out.println(CommandUtils.activateLicense((String) argMap.get("codActivacion")));
                proceed = false;
            } else if (argMap.containsKey("version")) {
                System.out.println(licenseManager.getVersionInfo());
                if (!licenseManager.getReady()) {
                    System.out.println(messages.getString("FechaFinSuscripcion") + " " + (licenseManager.getSubscriptionEndDate().isEmpty() ? "Perpetual" : licenseManager.getSubscriptionEndDate()));
                }
                proceed = false;
            } else if (argMap.containsKey("inputDirectory") && syncConfig == null && !CommandUtils.isLocalDirectory((String) argMap.get("inputDirectory"))) {
                showMessage("--------------------------------------------------------------------------------------------------------------------------------", "", 2);
                showMessage(messages.getString("watchDirVolumenesExternos"), "", 2);
                showMessage("--------------------------------------------------------------------------------------------------------------------------------", "", 2);
                proceed = false;
            } else if (argMap.containsKey("error")) {
                // Takes the value of the first map entry, which is the error text only because the
                // export check cleared the map before storing it.
                licenseManager.setErrorMessage((String) ((Map.Entry) argMap.entrySet().iterator().next()).getValue());
                licenseManager.setFailed(true);
                showMessage(licenseManager.getErrorMessage(), messages.getString("cadenaActivacionIncorrecta"), 10);
                proceed = false;
            } else if (argMap.containsKey("inicializacionMetaCleanSync")) {
                proceed = false;
            } else if (argMap.containsKey("inputFiles")) {
                // In -f mode the label is printed only outside separator mode.
                if (!licenseManager.getUseSeparator()) {
                    showMessage(licenseManager.getVersionInfo(), "", 0);
                }
                // Archives named in the list are extracted, and each extraction directory is
                // searched recursively with the same type filter. extraFiles collects the hits
                // from every archive.
                args = ((String) argMap.get("inputFiles")).split(":>separador:::");
                tempPathMap = CommandUtils.extractCompressedFiles(argMap);
                if (tempPathMap != null && !tempPathMap.isEmpty()) {
                    for (Map.Entry entry : (Set<Map.Entry>) tempPathMap.entrySet()) {
                        HashMap zipArgs = new HashMap<>(3);
                        zipArgs.put("inputFiles", entry.getValue());
                        zipArgs.put("recursive", "true");
                        zipArgs.put("type", argMap.get("type"));
                        extraFiles = ArrayUtils.addAll(extraFiles, CommandUtils.findFiles(zipArgs));
                    }
                }
                // The compressed files hold nothing to process: report and clean up
                if (extraFiles != null && extraFiles.length == 0) {
                    for (Map.Entry entry : (Set<Map.Entry>) tempPathMap.entrySet()) {
                        File extractedDir = new File((String) entry.getValue());
                        if (extractedDir.exists()) {
                            try {
                                FileUtils.deleteDirectory(extractedDir);
                            } catch (IOException e) {
                                showMessage("Remove file Error: " + entry.getValue() + " :::: " + e.getMessage(), (messages.getString("tituloVentanaGuardando")), 2);
                            }
                        }
                        if (((String) entry.getValue()).contains("ZipReadError")) {
                            showMessage("ZIP_Read: Error en la lectura del fichero: " + (new File((String) entry.getKey()).getName()) + " :::: Warning", (messages.getString("tituloVentanaGuardando")), 2);
                        } else if (((String) entry.getValue()).contains("NoHayFicherosProcesables")) {
                            showMessage("No hay ficheros compatibles en el fichero: " + (new File((String) entry.getKey()).getName()) + " :::: Warning", (messages.getString("tituloVentanaGuardando")), 2);
                        } else if (((String) entry.getValue()).contains("ZipBomb")) {
                            showMessage("El fichero contiene archivos potencialmente peligrosos para el equipo: " + (new File((String) entry.getKey()).getName()) + " :::: Warning", (messages.getString("tituloVentanaGuardando")), 2);
                        } else if (((String) entry.getValue()).contains("PasswdProtectedFile")) {
                            showMessage("Fichero protegido por contrase\u00f1a: " + (new File((String) entry.getKey()).getName()) + " :::: Warning", (messages.getString("tituloVentanaGuardando")), 2);
                        } else {
                            showMessage(entry.getValue() + ": " + (new File((String) entry.getKey()).getName()) + " :::: Warning", messages.getString("tituloVentanaGuardando"), 2);
                        }
                    }
                    tempPathMap.clear();
                }
                // Processing of the -f list goes ahead even when the archives produced nothing,
                // because the plain files in args are still handled.
                proceed = true;
            } else if (proceed && (argMap.containsKey("inputDirectory") && argMap.containsKey("type") || argMap.containsKey("inputWatchDir") && argMap.containsKey("type") || argMap.containsKey("configSync"))) {
                showMessage(licenseManager.getVersionInfo(), "", 0);
                if (syncConfig == null) {
                    // A watch without preprocess does no initial scan: args stays null and only
                    // the monitor started at the end handles files.
                    if (argMap.containsKey("inputWatchDir") && !licenseManager.getPreprocess()) {
                        args = null;
                    } else {
                        showMessage(messages.getString("BuscandoFicheros").replace("XXX", argMap.containsKey("inputWatchDir") ? (String) argMap.get("inputWatchDir") : (String) argMap.get("inputDirectory")) + " ", "", -1);
                        args = CommandUtils.findFiles(argMap);
                        // The metadata search narrows the found files to those whose metadata
                        // match; files that do not match are dropped.
                        if (argMap.containsKey("metaSearch") && args != null && args.length > 0) {
                            DefaultListModel matchingFiles = new DefaultListModel<>();
                            showMessage(messages.getString("AnalizandoCoincidencias") + " ", "", -1);
                            for (int i = 0; i < args.length; i++) {
                                if (CommandUtils.matchesMetaSearch(metaSearchInfo, args[i])) {
                                    matchingFiles.addElement(args[i]);
                                }
                            }
                            if (matchingFiles != null) {
                                // Arrays.copyOf with String[].class converts the model's Object[]
                                // into the String[] that later code expects.
                                args = Arrays.copyOf(matchingFiles.toArray(), matchingFiles.getSize(), String[].class);
                            }
                        }
                    }
                }
                // Trial state with at most trialBatchLimit files, or any non-trial state, may
                // extract archives here; sync mode never does. && binds first, so trial state with
                // args null fails this test.
                if ((licenseManager.getReady() && args != null && args.length <= trialBatchLimit || !licenseManager.getReady()) && proceed && syncConfig == null) {
                    licenseManager.setProcessInterrupted(false);
                    // Archives are extracted only when the type list names zip or 7z, and not for
                    // a plain watch that skips the initial scan.
                    if ((!argMap.containsKey("inputWatchDir") || licenseManager.getPreprocess()) && argMap.get("type") != null
                            && (((String) argMap.get("type")).toLowerCase().contains("zip") || ((String) argMap.get("type")).toLowerCase().contains("7z"))) {
                        tempPathMap = CommandUtils.extractCompressedFiles(argMap);
                    }
                    if (tempPathMap != null && !tempPathMap.isEmpty()) {
                        for (Map.Entry entry : (Set<Map.Entry>) tempPathMap.entrySet()) {
                            HashMap zipArgs = new HashMap<>(3);
                            zipArgs.put("inputFiles", entry.getValue());
                            zipArgs.put("recursive", "true");
                            zipArgs.put("type", argMap.get("type"));
                            extraFiles = ArrayUtils.addAll(extraFiles, CommandUtils.findFiles(zipArgs));
                        }
                    }
                    // Archives that yielded no files are dropped from the map so the repack step
                    // does not touch them. Otherwise the search filter is applied to the extracted
                    // files as well.
                    if (extraFiles != null && extraFiles.length == 0) {
                        tempPathMap.clear();
                    } else if (argMap.containsKey("metaSearch") && extraFiles != null && extraFiles.length > 0) {
                        DefaultListModel matchingFiles = new DefaultListModel<>();
                        for (int i = 0; i < extraFiles.length; i++) {
                            if (CommandUtils.matchesMetaSearch(metaSearchInfo, extraFiles[i])) {
                                matchingFiles.addElement(extraFiles[i]);
                            }
                        }
                        if (matchingFiles != null) {
                            extraFiles = Arrays.copyOf(matchingFiles.toArray(), matchingFiles.getSize(), String[].class);
                        }
                        System.out.println();
                    }
                }
            }
        } else {
            // Usage text, printed for -help or when no option map was produced.
            proceed = false;
            System.out.println("");
            System.out.println(" DESCRIPTION:");
            System.out.println(" ------------");
            System.out.println("   MetaClean Command Line (CLI) is a powerful tool to add, edit, remove, export and view metadata from your documents");
            System.out.println("   with a simple command line interface.");
            System.out.println("");
            System.out.println("   MetaClean Command Line:");
            System.out.println("     * Supports the following document formats: Microsoft Office (Word, Excel, PowerPoint and Visio), Open/Libre Office");
            System.out.println("       (Word processors, Spreadsheets and Presentations), PDF, RTF and MultiMedia files (image, audio and video files).");
            System.out.println("     * Works with compressed files (.ZIP, .7Z).");
            System.out.println("     * Monitors local directories or shared network drives in order to automatically set or remove metadata from documents:");
            System.out.println("         - If a directory is being monitored, the tool will look for documents that have changed or new documents");
            System.out.println("           to automatically add or remove metadata.");
            System.out.println("     * Generates logs automatically.");
            System.out.println("");
            System.out.println(" USAGE:");
            System.out.println(" ------");
            System.out.println("   Principal parameters:");
            System.out.println("   ---------------------");
            System.out.println("       -d [full_path_to_input_files_directory] --> Local directory or shared network drives containing the documents to be processed.");
            System.out.println("                                                   If -d parameter is set then -watchDir and -f parameters are not allowed.");
            System.out.println("       -watchDir [full_path_to_input_files_directory|sync] --> Monitors local directory or shared network drives in order to automatically");
            System.out.println("                                                          set or remove metadata from documents. If -watchDir parameter is set then -d ");
            System.out.println("                                                          and -f parameters are not allowed.");
            System.out.println("                                                          -watchDir sync --> Load config parameters of file sync.properties (located in the");
            System.out.println("                                                          MetaClean installation directory, this file can be customized).");
            System.out.println("       -f [full_path_to_input_files] --> Indicates the absolute path to the file that MetaClean will process. If the -f parameter is set, the -d,");
            System.out.println("                                         -watchDir, -r, and -type parameters are not allowed. You can specify multiple files enclosed in");
            System.out.println("                                         quotation marks each and separated by a space.");
            System.out.println("       -type [mo|oo|pdf|mm|zip|7z|docx|xlsx|jpg|...] --> Type of files to be processed: mo (Microsoft Office files), oo (Open/Libre Office files),");
            System.out.println("                                    pdf (PDF files), mm (MultiMedia files: image, audio and video files), compressed files (.zip, .7z).");
            System.out.println("       -search [metasearch-N] --> Searches for files in the selected directory, where the metadata matches those specified in the");
            System.out.println("                                  <metasearch-N.properties> file, this file is located in the MetaClean installation directory, this file can be");
            System.out.println("                                  customized.");
            System.out.println("       -metadata [template-N|remove|export|view] --> Action to be applied in the document metadata:");
            System.out.println("           template-N: Add, modify or delete custom metadata to documents. To use this option is required go to MetaClean install path and edit");
            System.out.println("                   the <template-N.properties> file.");
            System.out.println("           remove: All metadata will be removed from documents.");
            System.out.println("           export -fileExp [full_path_to_excel_file]: The metadata from documents will be exported to an Excel file.");
            System.out.println("           view: View the metadata from the specified files.");
            System.out.println("");
            System.out.println("           *Notes: export option is not available for MultiMedia files (mm type).");
            System.out.println("                   watchDir option requires MetaClean Command Line Enterprise Extended Edition.");
            System.out.println("");
            System.out.println("   Optional parameters:");
            System.out.println("   --------------------");
            System.out.println("       -r --> Recursive mode flag. The subdirectories will be included in the file processing.");
            System.out.println("       -o [full_path_to_output_files_directory] --> This option is used to keep the original files without any modification of metadata, the modified");
            System.out.println("                                                    documents will be copied in the path specified in this option");
            System.out.println("       -log [full_path_to_log_file] --> Writes a MetaClean log file.");
            System.out.println("       -preprocess [true|false] --> If this option is set to <true> the monitor will start after all the files in the directory have been processed (to use with the -watchDir option).");
            System.out.println("       -logSize [limit] --> Limits the maximum size of the log files, in case the file reaches this size MetaClean will create a");
            System.out.println("                            new one up to a maximum of 5 files. This means that the log files can be overwritten.");
            System.out.println("       -protectPdfSigned [true|false] --> If this option is set to <true> Metaclean will not process the signed PDF files to prevent the metadata");
            System.out.println("                                          from being modified and the signature is invalidated. Default value <true>.");
            System.out.println("");
            System.out.println("   Other parameters:");
            System.out.println("   -----------------");
            System.out.println("       -v --> Displays MetaClean Command Line version.");
            System.out.println("       -MetaCleanID --> Displays the Identification Code of your installation.");
            System.out.println("       -activate [activation_code] --> Activate MetaClean license.");
            // The update option is listed only when a subscription end date is known.
            if (!licenseManager.getSubscriptionEndDate().isEmpty()) {
                System.out.println("       -updateMetaClean --> Update to the latest version available.");
            }
            System.out.println("       -sendMetadata --> Force sending the processed metadata file. Dashboard settings must be configured.");
            System.out.println("       -syncMixed --> Enables integrated operation with MetaClean Sync.");
            System.out.println("");
            System.out.println("");
            System.out.println(" Example 1 (Windows Platform):");
            System.out.println(" -----------------------------");
            System.out.println("   MetaCleanCL.exe -f \"C:\\Documents and Setting\\myDocs\\example1.pdf\" \"C:\\tmp\\docs\\test.docx\" -metadata view");
            System.out.println("");
            System.out.println("   This example displays metadata from the specified input files.");
            System.out.println("");
            System.out.println("");
            System.out.println(" Example 2 (Windows Platform):");
            System.out.println(" -----------------------------");
            System.out.println("   MetaCleanCL.exe -d \"C:\\Documents and Setting\\myDocs\" -r -type pdf,mm -metadata remove -o \"C:\\tmp\" -log \"C:\\tmp\\clean.log\" -logSize 1");
            System.out.println("");
            System.out.println("   The following command line remove metadata from PDF, image, audio and video files located in \"C:\\Documents and Setting\\myDocs\" directory and");
            System.out.println("   subdirectories, the cleaned files are saved in \"C:\\tmp\" folder and the process log is saved to a set of 5 files of 1 Mb, with the filename pattern:");
            System.out.println("   clean_NUMBER.log");
            System.out.println("");
            System.out.println("");
            System.out.println(" Example 3 (Windows Platform):");
            System.out.println(" -----------------------------");
            System.out.println("   MetaCleanCL.exe -watchDir \"C:\\wamp64\\www\\myDocs\" -r -type pdf,mo -metadata remove -protectPdfSigned true -preprocess true");
            System.out.println("");
            System.out.println("   This example removes the metadata from PDF (excluding PDF signed files) and Microsoft Office files from the specified directory and subdirectories, as recursive flag is set (-r).");
            System.out.println("   When this process has finished, MetaClean will monitor the \"C:\\wamp64\\www\\myDocs\" directory (and subdirectories) in order to remove metadata");
            System.out.println("   automatically from new or updated documents. The process output will be displayed on the terminal. (No log files will be created).");
            System.out.println("");
            System.out.println("");
            System.out.println(" Example 4 (Linux, Unix and Mac OS X Platforms):");
            System.out.println(" -----------------------------------------------");
            System.out.println("   java -jar MetaCleanCL.jar -d \"/home/myUser/Documents\" -type pdf,oo,mo,zip -metadata template-1");
            System.out.println("");
            System.out.println("   This example add custom metadata specified in template-1.properties file for all supported documents even they are zipped (PDF, Open/Libre Office, Microsoft Office) in");
            System.out.println("   \"/home/myUser/Documents\" directory (not subdirectories as -r is not set). MetaClean will overwrite the original files to add the custom metadata to them, the process output");
            System.out.println("   will be displayed on the terminal. (No log files will be created).");
            System.out.println("");
            System.out.println(" Example 5 (Linux, Unix and Mac OS X Platforms):");
            System.out.println(" -----------------------------------------------");
            System.out.println("   java -jar MetaCleanCL.jar -d \"/home/myUser/Documents\" -r -type pdf,oo,docx -metadata export -fileExp \"/home/myUser/tmp/metadata.xls\"");
            System.out.println("");
            System.out.println("   This example exports metadata from PDF, Open/Libre Office and Word documents (docx) located in \"/home/myUser/Documents\" directory and subdirectories");
            System.out.println("   and export metadata from them to an excel file in: \"/home/myUser/tmp/metadata.xls\"");
            System.out.println("");
            System.out.println(" Example 6 (Linux, Unix and Mac OS X Platforms):");
            System.out.println(" -----------------------------------------------");
            System.out.println("   java -jar MetaCleanCL.jar -d \"/home/myUser/Documents\" -r -type pdf,xlsx -search metasearch-1 -metadata remove");
            System.out.println("");
            System.out.println("   Among the files found in \"/home/myUser/Documents\" directory and subdirectories, look for those files whose metadata match those specified in the");
            System.out.println("   metasearch-1.properties file.");
            System.out.println("");
        }

        // Final gate, checked in this order: too many files in trial state, too many extracted
        // files in trial state, a pending trial error key, and only then processing. Each of the
        // first three only prints a message.
        if (licenseManager.getReady() && args!=null && args.length > trialBatchLimit && proceed) {
            showMessage(messages.getString("LicenciaTrialBatchProcess").replace("XXX", Integer.toString(args.length)), "MetaClean Sync " + (messages.getString("frameTituloTrial")), 2);
        } else if (licenseManager.getReady() && extraFiles != null && extraFiles.length > trialBatchLimit && proceed) {
            showMessage(messages.getString("LicenciaTrialBatchProcessZIP").replace("XXX", Integer.toString(extraFiles.length)), messages.getString("LicenciaNoValidaTitulo"), 2);
        } else if (licenseManager.getReady() && licenseManager.getErrorMessage() != null && licenseManager.getErrorMessage().length() > 0 && proceed) {
            showMessage(messages.getString(licenseManager.getErrorMessage()), messages.getString("ScheduledTaskTitle"), 2);
        } else if (proceed) {
            // buildFileList may return an empty model and clear canProcess, in which case the
            // extracted files are not added either.
            files = buildFileList(args);

            if (canProcess && extraFiles!= null && extraFiles.length > 0) {
                readableFiles = buildFileList(extraFiles);
                if (readableFiles!= null && !readableFiles.isEmpty()) {
                    for (int i = 0; i < readableFiles.getSize(); i++) {
                        files.addElement(readableFiles.getElementAt(i).toString());
                    }
                }
            }
            
            // The found-files count is printed only for one-off runs, not in separator, sync,
            // watch or preprocess mode. messageType -1 omits the newline when files follow; 0 ends
            // the line when none were found.
            if (!licenseManager.getUseSeparator() && !argMap.containsKey("configSync")) {
                System.out.println("");
                if (!argMap.containsKey("inputWatchDir") && !licenseManager.getPreprocess()) {
                    showMessage(messages.getString("jLabelFicherosEncontrados") + " " + files.size(), "", files.size() > 0 ? -1 : 0);
                    System.out.println("");
                }
            }
            // Watch and sync modes continue with an empty list, because their work happens in the
            // monitor started at the end.
            if (files != null && !files.isEmpty() || ((argMap.containsKey("inputWatchDir") || argMap. containsKey("configSync")) && canProcess)) {
                String tempPath = tempDir + File.separator;
                String tempFile;
                String finalFile = null;
                // Passed to every processor. It is true by default, and false when the output goes
                // to a separate directory or to the proxy temp directory.
                Boolean removeFile = Boolean.valueOf(true);
                String type = "save";

                // The temp directory must pass CommandUtils.checkPermissions with all three checks
                // requested; otherwise the run stops before any file is touched.
                if (!CommandUtils.checkPermissions(tempDirFile, true, true, true).contains("correcto")) {
                    showMessage(messages.getString("permisosDirectTemporal").replace("XXX", tempDirFile.getAbsolutePath()), "", 2);
                    return;
                }

                if (argMap!= null && (argMap.containsKey("outputDirectory") || licenseManager.getProxyEnabled())) {
                    removeFile = Boolean.FALSE;
                }

                if (!licenseManager.getUseSeparator() && !argMap.containsKey("log") && syncConfig == null && licenseManager.getPreprocess()) {
                    showMessage(messages.getString("ProcesandoFicheros"), "sssss", 0);
                }

                // Export opens the workbook before the loop. If opening fails, the list is cleared
                // so the loop does nothing, and a workbook that is in use is reported with its
                // name and folder.
                if (argMap.containsKey("metadata") && ((String) argMap.get("metadata")).toLowerCase().contentEquals("export")) {
                    String fileExport = metadataInfo.getExportFile();
                    showMessage(messages.getString("ExportandoMetadatos").replace("XXX", fileExport), "sssss", 0);
                    showMessage("================================================================================================================================", (messages.getString("tituloVentanaGuardando")), 0);
                    type = "export";
                    metadataWriter = new MetadataWriter();
                    metadataResult = metadataWriter.open(fileExport);
                    if (!metadataResult.getStatus().contains("correcto")) {
                        if (metadataResult.getStatus().contains("ficheroAbierto")) {
                            showMessage((messages.getString("FicheroEnUso").replace("XXX", (new File(fileExport)).getName())).replace("YYY", (new File(fileExport)).getParent().toString()), "sssss", 2);
                        } else {
                            showMessage(metadataResult.getStatus(), "sssss", 2);
                        }
                        files.clear();
                    }
                } else if (argMap.containsKey("metadata") && ((String) argMap.get("metadata")).toLowerCase().contentEquals("view")) {
                    type = "view";
                }

                // Each entry is handled independently: missing, tiny and archive files are skipped
                // with continue, and the rest go to processFile.
                for (int i = 0; i < files.getSize(); i++) {

                    Boolean containTempPath = Boolean.valueOf(false);
                    finalFile = Paths.get(files.getElementAt(i).toString()).toAbsolutePath().toString();
                    File finalFile1 = new File(finalFile);
                    String tempFile1 = tempPath + finalFile1.getName();

                    String fileExt = finalFile.substring(finalFile.lastIndexOf(".") + 1);
                    fileExt = fileExt.toLowerCase();

                    // True for files extracted from an archive, which are always worked on inside
                    // their extraction directory.
                    containTempPath = finalFile.contains(tempZipName);

                    // The file is skipped only when every clause fails. That means in-place
                    // removal of a non-extracted file given by -d, -watchDir or -f, with
                    // getUseLocation true and a remove template, where shouldProcessFile finds the
                    // removal marker. isRemoveMode is true whenever shouldProcessFile is reached,
                    // so it is always called with checkFlag true.
                    if ((outputDir != null || containTempPath || !argMap.containsKey("inputDirectory") && !argMap.containsKey("inputWatchDir") && !argMap.containsKey("inputFiles"))
                            || !licenseManager.getUseLocation() || metadataInfo == null || !metadataInfo.isRemoveMode() || shouldProcessFile(finalFile, false, metadataInfo.isRemoveMode())) {
                        
                        if (!finalFile1.exists()) {
                            showMessage(messages.getString("ficheroNoExiste").replace("XXX", finalFile), messages.getString("tituloVentanaGuardando"), 2);
                            continue;
                        }
                        // Files under 500 bytes are skipped silently. Archives are skipped because
                        // their contents were extracted and listed separately.
                        if (new File(finalFile).length() < 500 || fileExt.equalsIgnoreCase("zip") || fileExt.equalsIgnoreCase("7z")) {
                            continue;
                        }
                        
                        // Chooses the working name. In place, or for extracted files, it is a copy
                        // in tempDir with a random suffix: /docs/report.pdf becomes
                        // tempDir/report_4821.pdf. With an output directory the file goes straight
                        // to outputDir plus its name.
                        tempFile = outputDir == null || containTempPath ? tempFile1.substring(0, tempFile1.lastIndexOf(".")) + "_" + random.nextInt(10000) + "." + fileExt : outputDir + finalFile1.getName();
                        // Extracted files are rewritten inside their extraction directory so that
                        // the repack step collects the changed copies.
                        if (containTempPath) {
                            removeFile = true;
                        }
                        processFile(fileExt, finalFile, tempFile, type.toLowerCase(), removeFile, metadataInfo);
                    }
                }
                
                // In trial debug mode the number of listed files is recorded after the loop.
                if (licenseManager.getReady() && licenseManager.getDebugMode()) {
                    CommandUtils.registerProcessedFiles(files.getSize(), false);
                }

                // Repacking is skipped for export and view, which leave the extracted copies
                // unchanged, and also when an SSL factory is configured.
                if (tempPathMap != null && !tempPathMap.isEmpty() && (!argMap.containsKey("metadata") || !((String) argMap.get("metadata")).toLowerCase().contentEquals("export"))) {
                    if ((!argMap.containsKey("metadata") || !((String) argMap.get("metadata")).toLowerCase().contentEquals("view")) && !licenseManager.getSslFactoryConfigured()) {
                        String fileExt;
                        ZipWriter zipWriter = new ZipWriter();
                        File zippedFile = null;
                        String messageRemoteShare = "correcto";
                        // Each archive is handled in its own try, so a failure in one does not
                        // stop the others, and its finally block cleans up its directory.
                        Iterator myVeryOwnIterator = tempPathMap.entrySet().iterator();
                        while (myVeryOwnIterator.hasNext()) {
                            Map.Entry pair = (Map.Entry) myVeryOwnIterator.next();
                            Boolean validFile = false;
                            fileExt = FilenameUtils.getExtension((String) pair.getKey());
                            try {
                                // An archive counts as processed when at least one readable
                                // extracted file lies under its extraction directory. Otherwise
                                // only its status marker is reported.
                                if (readableFiles != null && !readableFiles.isEmpty()) {
                                    for (int i = 0; i < readableFiles.getSize(); i++) {
                                        if (Paths.get(readableFiles.getElementAt(i).toString()).startsWith(Paths.get((String) pair.getValue()))) {
                                            validFile = true;
                                            break;
                                        }
                                    }
                                }
                                if (!validFile) {
                                    if (((String) pair.getValue()).contains("ZipReadError")) {
                                        showMessage("ZIP_Read: Error en la lectura del fichero: " + (new File((String) pair.getKey()).getName()) + " :::: Warning", (messages.getString("tituloVentanaGuardando")), 2);
                                    } else if (((String) pair.getValue()).contains("NoHayFicherosProcesables")) {
                                        showMessage("No hay ficheros compatibles en el fichero: " + (new File((String) pair.getKey()).getName()) + " :::: Warning", (messages.getString("tituloVentanaGuardando")), 2);
                                    } else if (((String) pair.getValue()).contains("ZipBomb")) {
                                        showMessage("El fichero contiene archivos potencialmente peligrosos para el equipo: " + (new File((String) pair.getKey()).getName()) + " :::: Warning", (messages.getString("tituloVentanaGuardando")), 2);
                                    } else if (((String) pair.getValue()).contains("PasswdProtectedFile")) {
                                        showMessage("Fichero protegido por contrase\u00f1a: " + (new File((String) pair.getKey()).getName()) + " :::: Warning", (messages.getString("tituloVentanaGuardando")), 2);
                                    } else {
                                        showMessage(pair.getValue() + ": " + (new File((String) pair.getKey()).getName()) + " :::: Warning", messages.getString("tituloVentanaGuardando"), 2);
                                    }
                                } else {
                                    zippedFile = new File((String) pair.getKey());
                                    String zipTempFile = tempPath + zippedFile.getName();

                                    // Same naming rule as for single files: a randomly suffixed
                                    // copy in tempDir, or the output directory plus the archive
                                    // name.
                                    tempFile = outputDir == null ? zipTempFile.substring(0, zipTempFile.lastIndexOf(".")) + "_" + random.nextInt(10000) + "." + fileExt : outputDir + zippedFile.getName();
                                    // Repack the processed files into the archive
                                    if (fileExt.toLowerCase().contains("zip")) {
                                        // The ZIP is rebuilt from the whole extraction directory
                                        // with entry names relative to it. 7z archives are rebuilt
                                        // from the directory by SevenZipUtil.
                                        zipWriter.setAppend(tempFile);
                                        zipWriter.setBaseDir((String) pair.getValue());
                                        zipWriter.collectFiles(new File((String) pair.getValue()));
                                        zipWriter.writeZip(tempFile);
                                    } else if (fileExt.toLowerCase().contains("7z")) {
                                        SevenZipUtil.create7z(tempFile, new File[]{new File((String) pair.getValue())});
                                    }

                                    // Copy to final destination path
                                    if (outputDir == null) {
                                        // In-place mode copies the rebuilt archive over the
                                        // original. Each status key returned by copyToDestination
                                        // maps to its own message, and any unknown text is shown
                                        // as it is.
                                        messageRemoteShare = CommandUtils.copyToDestination(tempFile, (String) pair.getKey());
                                        if (!messageRemoteShare.contains("correcto")) {
                                            if (messageRemoteShare.contentEquals("error")) {
                                                showMessage(messages.getString("errorGuardarFichero").replace("XXX", (String) pair.getKey()), (messages.getString("tituloVentanaGuardando")), 2);
                                            } else if (messageRemoteShare.contentEquals("ficheroVacio")) {
                                                showMessage(messages.getString("ficheroVacio").replace("XXX", (String) pair.getKey()), (messages.getString("tituloVentanaGuardando")), 2);
                                            } else if (messageRemoteShare.contentEquals("PermisosLectura")) {
                                                showMessage(messages.getString("PermisosLectura").replace("XXX", (String) pair.getKey()), (messages.getString("tituloVentanaGuardando")), 2);
                                            } else if (messageRemoteShare.contentEquals("PermisosEscritura")) {
                                                showMessage(messages.getString("PermisosEscritura").replace("XXX", (String) pair.getKey()), (messages.getString("tituloVentanaGuardando")), 2);
                                            } else if (messageRemoteShare.contentEquals("ficheroNoExiste")) {
                                                showMessage(messages.getString("ficheroNoExiste").replace("XXX", (String) pair.getKey()), (messages.getString("tituloVentanaGuardando")), 2);
                                            } else if (messageRemoteShare.contentEquals("ficheroCorrupto")) {
                                                showMessage(messages.getString("ficheroCorrupto").replace("XXX", (String) pair.getKey()), (messages.getString("tituloVentanaGuardando")), 2);
                                            } else if (messageRemoteShare.contentEquals("ScheduledTaskMsg14")) {
                                                showMessage((messages.getString("ScheduledTaskMsg14").replace("XXX", tempFile)), (messages.getString("tituloVentanaGuardando")), 2);
                                            } else if (messageRemoteShare.contentEquals("ficheroAbierto")) {
                                                showMessage((messages.getString("ficheroAbierto").replace("XXX", tempFile)), (messages.getString("tituloVentanaGuardando")), 2);
                                            } else {
                                                showMessage("Error in file: " + pair.getKey() + " :::: " + messageRemoteShare, (messages.getString("tituloVentanaGuardando")), 2);
                                            }
                                        }
                                    }

                                    // A pending status text from licenseManager is shown instead
                                    // of the success line.
                                    if (!licenseManager.statusText.isEmpty()) {
                                        showMessage(licenseManager.statusText, (messages.getString("tituloVentanaGuardando")), 2);
                                    } else if (messageRemoteShare.contains("correcto")) {
                                        if (!argMap.containsKey("metadata") || !((String) argMap.get("metadata")).toLowerCase().contentEquals("export")) {
                                            String finalFicheroFinal = (String) pair.getKey();
                                            if (outputDir != null && !licenseManager.getProxyEnabled()) {
                                                File fichIn = new File((String) pair.getKey());
                                                // The Java literal "\\\\" is two backslashes, so
                                                // doubled backslashes collapse to one: C:\\out\\
                                                // becomes C:\out\ before the file name is added.
                                                finalFicheroFinal = outputDir.replace("\\\\", "\\") + fichIn.getName();
                                            }
                                            showMessage(messages.getString("ScheduledTaskMsg15").replace("XXX", finalFicheroFinal), (messages.getString("tituloVentanaGuardando")), 2);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                showMessage(e.getMessage(), (messages.getString("ScheduledTaskTitle")), 2);
                            } finally {
                                // The extraction directory is removed whether repacking succeeded
                                // or threw, so no extracted copy outlives its archive's turn.
                                File tmpDir = new File((String) pair.getValue());
                                // Delete Temp Directory
                                if (tmpDir.exists()) {
                                    try {
                                        FileUtils.deleteDirectory(tmpDir);
                                    } catch (IOException e) {
                                        showMessage("Remove file Error: " + pair.getValue() + " :::: " + e.getMessage(), (messages.getString("tituloVentanaGuardando")), 2);
                                    }
                                }
                            }
                        }
                    }
                }

                // Closes the output block with a rule line for runs that are neither export nor -f
                // runs, when preprocess is on.
                if (!type.contains("export") && !argMap.containsKey("inputFiles") && licenseManager.getPreprocess()) {
                    showMessage("================================================================================================================================", (messages.getString("tituloVentanaGuardando")), 0);
                }

                // The summary is printed for every action except view, outside separator and sync
                // mode, and only when preprocess is on. processedCount includes files that were
                // skipped as already cleaned.
                if (argMap.containsKey("metadata") && !((String) argMap.get("metadata")).toLowerCase().contentEquals("view") && !licenseManager.getUseSeparator() && syncConfig == null && licenseManager.getPreprocess()) {
                    showMessage((messages.getString("MsgResumenProceso")), (messages.getString("tituloVentanaGuardando")), 0);
                    showMessage(messages.getString("ScheduledTaskMsg20").replace("XXX", Integer.toString(processedCount)), (messages.getString("tituloVentanaGuardando")), 0);
                    showMessage(messages.getString("ScheduledTaskMsg21").replace("XXX", Integer.toString(errorCount)), (messages.getString("tituloVentanaGuardando")), 0);
                    showMessage(messages.getString("ScheduledTaskMsg22").replace("XXX", Integer.toString(warningCount)), (messages.getString("tituloVentanaGuardando")), 0);
                    showMessage("--------------------------------------------------------------------------------------------------------------------------------", (messages.getString("tituloVentanaGuardando")), 0);
                }

                // Watch and sync runs end by handing over to the monitor table. If CommandUtils
                // reports a sync monitor already running, only the StartLog message is written
                // instead.
                if ((argMap.containsKey("inputWatchDir") || argMap.containsKey("configSync")) && !licenseManager.getFailed()) {
                    if (syncConfig == null){
                        showMessage(messages.getString("watchDirScanning").replace("XXX", (String) argMap.get("inputWatchDir")), (messages.getString("tituloVentanaGuardando")), 0);
                        showMessage("--------------------------------------------------------------------------------------------------------------------------------", (messages.getString("tituloVentanaGuardando")), 0);
                    }
                    if (CommandUtils.isSyncMonitorActive()) {
                        showMessage(messages.getString("StartLog"), "Sync Monitor", 2);
                    } else {
                        printWatchTable(metadataInfo, syncConfig, argMap);
                    }
                }
            } else if (canProcess) {
                showMessage(messages.getString("ScheduledTaskMsg23"), (messages.getString("ScheduledTaskTitle")), 2);
            }
        }
    }
    
    /**
     * Builds the table of watched directories. From the command line it is one row (directory,
     * types, recursive, action) paired with the template. From a sync configuration it is five
     * slot rows with an extra enabled column and no template. Access-denied failures are
     * recognised by their exception text and get the permission message, as console output (type
     * 2) or sync output (type 15).
     */
    public static final void printWatchTable(MetadataInfo metadataInfo, SyncConfig syncConfig, HashMap argMap) { 
        try {
            if (syncConfig == null) {
                String[][] visualConfig = { { ((String) argMap.get("inputWatchDir")), ((String) argMap.get("type")), argMap.containsKey("recursive")? "yes" : "no", ((String) argMap.get("metadata")) } };
                watchTable = new MetadataTable(visualConfig, metadataInfo);
            } else {
                String[][] watchDirList = {{syncConfig.getDirectory1(), syncConfig.getFileTypes1(), syncConfig.isRecursive1()? "yes" : "no", syncConfig.getMetadataAction1(), syncConfig.isEnabled1()? "yes" : "no" }, 
                    { syncConfig.getDirectory2(), syncConfig.getFileTypes2(), syncConfig.isRecursive2()? "yes" : "no", syncConfig.getMetadataAction2(), syncConfig.isEnabled2()? "yes" : "no" }, 
                    { syncConfig.getDirectory3(), syncConfig.getFileTypes3(), syncConfig.isRecursive3()? "yes" : "no", syncConfig.getMetadataAction3(), syncConfig.isEnabled3()? "yes" : "no" }, 
                    { syncConfig.getDirectory4(), syncConfig.getFileTypes4(), syncConfig.isRecursive4()? "yes" : "no", syncConfig.getMetadataAction4(), syncConfig.isEnabled4()? "yes" : "no" }, 
                    { syncConfig.getDirectory5(), syncConfig.getFileTypes5(), syncConfig.isRecursive5()? "yes" : "no", syncConfig.getMetadataAction5(), syncConfig.isEnabled5()? "yes" : "no" } };
                watchTable = new MetadataTable(watchDirList, null);
            }
        } catch (Exception e) {
            if (e.toString().contains("java.nio.file.AccessDeniedException")) {
                if (MetaCleanCL.syncConfig == null) {
                    showMessage(messages.getString("watchDirPermisosRWConsola2").replace("XXX", e.getMessage()), "sss", 2);
                } else {
                    showMessage(messages.getString("watchDirPermisosRW").replace("XXX", e.getMessage()), (messages.getString("SyncLabelDirectorios")), 15);
                }
            } else {
                if (MetaCleanCL.syncConfig == null) {
                    showMessage(e.getMessage() + " extra: " + e.toString(), "sss", 2);
                } else {
                    showMessage(e.toString(), (messages.getString("SyncLabelDirectorios")), 15);
                }
            }
        }
    }

    /**
     * Returns false when the file's timestamps show it was already handled, so the caller can skip
     * it, and true otherwise, including on most read failures. checkFlag selects the removal
     * marker; the template marker is checked only when searchMode is set. A file skipped outside
     * search mode is announced and counted in processedCount.
     */
    public static final boolean shouldProcessFile(String absolutePath, boolean searchMode, boolean checkFlag) {
        try {
            String lastModifiedTime = Files.getAttribute(Paths.get(absolutePath), "basic:lastModifiedTime", LinkOption.NOFOLLOW_LINKS).toString();
            if (licenseManager.getTraceEnabled()) {
                showMessage("Analizo Metadatos fichero --> " + (checkFlag ? "Borrar_Metadatos" : "Plantilla_Metadatos") + " fichero: " + absolutePath + " fechaModificacion: " + lastModifiedTime, "", 999);
            }
            // Already processed files carry marker timestamps
            if (!licenseManager.getWindows() && !licenseManager.getTrialMode()) {
                String creationTime = Files.getAttribute(Paths.get(absolutePath), "basic:creationTime", LinkOption.NOFOLLOW_LINKS).toString();
                // A FileTime string ending in T12:43:16Z yields exactly T12:43:16Z here. One with
                // fractional seconds keeps them and no longer matches.
                lastModifiedTime = lastModifiedTime.substring(lastModifiedTime.lastIndexOf("T"), lastModifiedTime.length());
                creationTime = creationTime.substring(creationTime.lastIndexOf(":"), creationTime.length());
                if (licenseManager.getTraceEnabled()) {
                    showMessage("ID-Proceso1 --> " + lastModifiedTime.replaceAll(":", "").replaceAll("T", "").replaceAll("Z", "") + " ID-Proceso2 --> " + creationTime.replaceAll(":", "").replaceAll("Z", ""), "", 999);
                }
                if (checkFlag && lastModifiedTime.contentEquals("T12:43:16Z") && creationTime.contentEquals(":16Z") || searchMode && !checkFlag && lastModifiedTime.contentEquals("T13:44:17Z") && creationTime.contentEquals(":17Z")) {
                    if (!searchMode) {
                        showMessage((messages.getString("PeticionFicheroSinMetadatos").replace("XXX", absolutePath)), "sss", 0);
                        processedCount++;
                    }
                    return false;
                }
            } else {
                // On Windows or in trial mode the marker is in the milliseconds: .999Z for removal
                // and .888Z for the template.
                if (licenseManager.getTraceEnabled()) {
                    if (lastModifiedTime.endsWith(".999Z")) {
                        showMessage("ID-Proceso1 --> Setted Removed", "", 999);
                    } else if (lastModifiedTime.endsWith(".888Z")) {
                        showMessage("ID-Proceso1 --> Setted Customized", "", 999);
                    }
                }
                if (checkFlag && lastModifiedTime.endsWith(".999Z") || searchMode && !checkFlag && lastModifiedTime.endsWith(".888Z")) {
                    if (!searchMode) {
                        showMessage((messages.getString("PeticionFicheroSinMetadatos").replace("XXX", absolutePath)), "sss", 0);
                        processedCount++;
                    }
                    return false;
                }
            }
            if (licenseManager.getTraceEnabled()) {
                showMessage("Fichero con Metadatos --> " + (checkFlag ? "Borrar_Metadatos" : "Plantilla_Metadatos") + " fichero: " + absolutePath, "", 999);
            }
        } catch (IOException ex) {
            // When the attributes cannot be read, files with legacy binary office extensions are
            // skipped quietly by returning false. Any other file gets a not-found warning and is
            // still processed.
            if (absolutePath.toLowerCase().endsWith(".doc") || absolutePath.toLowerCase().endsWith(".xls") || absolutePath.toLowerCase().endsWith(".ppt") || absolutePath.toLowerCase().endsWith(".vsd") || absolutePath.toLowerCase().endsWith(".dot") || absolutePath.toLowerCase().endsWith(".xlt") || absolutePath.toLowerCase().endsWith(".pot")) {
                return false;
            }
            showMessage((messages.getString("ficheroNoEncontrado") + ": " + absolutePath), "sss", 2);
        }

        return true;
    }

    /**
     * Annotates and routes one message. A positive messageType appends :::: Debug for 999, ::::
     * Error when the text contains error in any case, and :::: Warning otherwise, and it bumps the
     * matching counter. This is skipped in separator mode or when the text already says ::::
     * Successful. The title parameter is never used, and a null text is ignored.
     */
    public static final void showMessage(String text, String title, int messageType) {
        
        try {
            if (text == null) return;
            if (!text.contains(":::: Successful") && messageType > 0 && !licenseManager.getUseSeparator()) {
                if (messageType == 999) {
                    text += " :::: Debug";
                } else if (text.toLowerCase().contains("error")) {
                    text += " :::: Error";
                    errorCount++;
                } else {
                    text += " :::: Warning";
                    warningCount++;
                }
            }

            // With a log file and getUseLocation, negative types are dropped and the rest are
            // logged. With only a log file, everything is logged and also echoed in separator
            // mode. Without a log file, negative types print without a newline.
            if (fileHandler != null && licenseManager.getUseLocation()) {
                if (messageType >= 0) {
                    // The level is chosen by a case-sensitive Error or Warning in the final text,
                    // so annotated messages map directly. For example, "Error in log file
                    // creation: x" with type 2 becomes "... :::: Error", errorCount rises by one,
                    // and with a log file open it is logged as SEVERE.
                    if (text.contains("Error")) {
                        schedulerLogger.log(Level.SEVERE, text);
                    } else if (text.contains("Warning")) {
                        schedulerLogger.log(Level.WARNING, text);
                    } else {
                        schedulerLogger.log(Level.INFO, text);
                    }
                }
            } else if (fileHandler != null) {
                if (text.contains("Error")) {
                    schedulerLogger.log(Level.SEVERE, text);
                } else if (text.contains("Warning")) {
                    schedulerLogger.log(Level.WARNING, text);
                } else {
                    schedulerLogger.log(Level.INFO, text);
                }
                if (licenseManager.getUseSeparator()) {
                    System.out.println(text);
                }
            } else if (messageType < 0) {
                System.out.print(text);
            } else {
                System.out.println(text);
            }
        } catch (Exception e) {
            // Any failure while reporting is printed and swallowed, so reporting never aborts the
            // run.
            System.out.println("Exception in popUpDialog: " + e.getMessage());
        }
    }

    /**
     * Turns a path array into a list model, unless the trial license state blocks work. In that
     * case it shows the matching message, clears canProcess and returns an empty model. A null
     * array also gives an empty model.
     */
    private DefaultListModel buildFileList(String[] args) {
        DefaultListModel files = new DefaultListModel();
        files.clear();

        // The checks run in this order and the first match wins. The temp-files message is chosen
        // in trial state when getTempFilesCreationFailed() returns false.
        if (licenseManager.getReady() && licenseManager.getMaxFilesExceeded()) {
            if (licenseManager.getSecondRoundExceeded()) {
                showMessage((messages.getString("msgTrialSegundaVuelta")), (messages.getString("msgFicherosSeleccionados")), 2);
            } else if (maxFilesReached) {
                showMessage((messages.getString("msgMaxFilesReached")), (messages.getString("msgFicherosSeleccionados")), 2);
            }
            canProcess = false;
            return files;
        } else if (licenseManager.getReady() && !licenseManager.getTempFilesCreationFailed()) {
            String tempPath = System.getProperty("java.io.tmpdir");
            showMessage((messages.getString("msgFicherosTmp").replace("XXX", tempPath)), (messages.getString("msgFicherosSeleccionados")), 2);
            canProcess = false;
            return files;
        } else if (licenseManager.getReady() && licenseManager.getTempFilesTampered()) {
            showMessage((messages.getString("msgFicherosTmpManipulados")), (messages.getString("msgFicherosSeleccionados")), 2);
            canProcess = false;
            return files;
        } else if (args != null) {
            for (int i = 0; i < args.length; i++) {
                files.addElement(args[i]);
            }
        }

        return files;
    }

    /**
     * Handles one file and returns a status: correcto or a correcto:::: variant on success, a
     * resource key such as ficheroNoExiste or ficheroAbierto, or raw error text. option is save,
     * view or export. Save rewrites the file through a processor; view and export read the file's
     * metadata into metadataInfo. The status then selects the message, the owner restore and the
     * export row below.
     */
    public final String processFile(String fileExtension, String tempSource, String tempDest, String option, Boolean removeFile, MetadataInfo metadataInfo) {
        String finalMessage = "error";
        String exifOutputDir = "";
        UserPrincipal owner = null;
        GroupPrincipal group = null;

        // Write modes let CommandUtils.prepareMetadata adapt the shared template to this file
        // before it is written.
        if (!option.contains("export") && !option.contains("view")) {
            metadataInfo = CommandUtils.prepareMetadata(metadataInfo, tempSource);
        }
        
        // Owner and group are read before the rewrite so they can be put back afterwards. A
        // failure here only produces a warning.
        if (!licenseManager.getWindows() && option.contains("save")) {
            try {
                owner = Files.readAttributes(Paths.get(tempSource), PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS).owner();
                group = Files.readAttributes(Paths.get(tempSource), PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS).group();
            } catch (Exception ex) {
                showMessage(ex.getMessage(), "", 5);
            }
        }
        // OOXML packages go to Office2007Processor for writing, or to OfficeOpenXmlReader for view
        // and export.
        if (fileExtension.equals("docx") || fileExtension.equals("docm") || fileExtension.equals("dotx") || fileExtension.equals("dotm")
                || fileExtension.equals("pptx") || fileExtension.equals("pptm") || fileExtension.equals("potx") || fileExtension.equals("potm")
                || fileExtension.equals("xlsx") || fileExtension.equals("xlsm") || fileExtension.equals("xltx") || fileExtension.equals("xltm") || fileExtension.equals("xlsb")
                || fileExtension.equals("ppsm") || fileExtension.equals("ppsx")) {
            if (!option.contains("export") && !option.contains("view")) {
                finalMessage = processOfficeFile(tempSource, tempDest, "Office2007", removeFile, metadataInfo);
            } else {
                // The reader's result replaces metadataInfo, so view and export report what is in
                // the file rather than the template.
                metadataInfo = OfficeOpenXmlReader.Office2007(tempSource);
            }
        } else if (fileExtension.equals("doc") || fileExtension.equals("dot") || fileExtension.equals("ppt")
                || fileExtension.equals("pot") || fileExtension.equals("xls") || fileExtension.equals("xlt") || fileExtension.equals("vsd")) {
            if (!option.contains("export") && !option.contains("view")) {
                finalMessage = processOfficeFile(tempSource, tempDest, "Office97", removeFile, metadataInfo);
            } else {
                metadataInfo = LegacyOfficeReader.read(tempSource);
            }
        } else if (fileExtension.equals("odt") || fileExtension.equals("ods") || fileExtension.equals("odp")) {
            if (!option.contains("export") && !option.contains("view")) {
                finalMessage = processOdfFile(tempSource, tempDest, "ODF", removeFile, metadataInfo);
            } else {
                metadataInfo = OdfReader.read(tempSource);
            }
        } else if (fileExtension.equals("pdf")) {
            //Process PDF files
            if (!option.contains("export") && !option.contains("view")) {
                // PDF writes go through processGenericFile, which turns any Throwable into message
                // text.
                finalMessage = processGenericFile(tempSource, tempDest, removeFile, metadataInfo);
            } else {
                // The PDF reader takes the path from the object it is given, so the path is set on
                // that object first.
                metadataInfo.setFilePath(tempSource);
                metadataInfo = PdfMetadataReader.read(metadataInfo);
            }
        } else if (fileExtension.equals("rtf")) {
            if (!option.contains("export") && !option.contains("view")) {
                // RTF and MP3 are written only under save; any other write option leaves
                // finalMessage at error.
                if (option.contains("save")) {
                    finalMessage = RtfProcessor.process(tempSource, tempDest, metadataInfo, removeFile);
                }
            } else {
                metadataInfo = RtfReader.read(tempSource);
            }
        } else if (fileExtension.equals("mp3")) {
            if (!option.contains("export") && !option.contains("view")) {
                if (option.contains("save")) {
                    finalMessage = Mp3Processor.process(tempSource, tempDest, metadataInfo, removeFile);
                }
            } else {
                metadataInfo = Mp3Reader.read(tempSource);
            }
        } else if (fileExtension.equals("avi") && CommandUtils.isWindowsPlatform()) {
            // Reading AVI metadata is refused with lecturaNoPermitida, which the view branch
            // reports.
            if (option.contains("view")) {
                finalMessage = "lecturaNoPermitida";
            } else if (option.contains("save")) {
                if (CommandUtils.isWindowsPlatform()) {
                    finalMessage = AviProcessor.process(tempSource, tempDest, metadataInfo, removeFile);
                }
            }
        } else if (StringUtils.contains(".dcp, .exv, .gif, .hdp, .wdp, .jxr, .jp2, .icc, .icm, .jpf, .j2k, .jpm, .jpx, .jpeg, .jpg, .jpe, .mie, .mos, .mpo, .png, .jng, .mng, .psd, .psb, .thm, .tiff, .tif, .vrd, .dng, .arw, .cr2, .dng, .fff, .cs1, .erf, .iiq, .mef, .mrw, .nef, .nrw, .orf, .pef, .raf, .raw, .rw2, .rwl, .sr2, .srw, .x3f, .3g2, .3gp2, .3gp, .3gpp, .dvb, .f4a, .f4b, .f4p, .f4v, .m4a, .m4b, .m4p, .m4v, .mov, .qt, .mp3, .mp4, .mqv, .qtif, .qti, .qif, .avi", fileExtension) && !metadataInfo.isDummyMode()) {
            if (exifTool==null) {
                exifTool = new ExifToolRunner(ExifToolOptions.STAY_OPEN);
            }
            File from = new File(tempSource);
            String messageExif = "";
            // When writing to a separate directory, a file of the same name there is deleted
            // first. A deletion failure becomes the result.
            if (argMap.get("outputDirectory") != null || licenseManager.getProxyEnabled()) {
                exifOutputDir = licenseManager.getProxyEnabled() ? outputDir : (String) argMap.get("outputDirectory");
                File existingFile = new File(exifOutputDir + File.separator + from.getName());
                if (existingFile.exists()) {
                    try {
                        FileUtils.forceDelete(existingFile);
                    } catch (IOException e) {
                        messageExif = e.getMessage();
                    }
                }
            }

            // Preconditions are checked in this order, and the first failure names the result:
            // deletion error, missing, empty, unreadable, unwritable.
            if (!messageExif.isEmpty()) {
                finalMessage = messageExif;
            } else if (!from.exists()) {
                finalMessage = "ficheroNoExiste";
            } else if (from.length() == 0) {
                finalMessage = "ficheroVacio";
            } else if (!from.canRead()) {
                finalMessage = "PermisosLectura";
            } else if (!from.canWrite()) {
                finalMessage = "PermisosEscritura";
            } else {
                try {
                    // View stays at error unless the tool returned at least one tag.
                    if (option.contains("view")) {
                        metadataInfo.setDetails(exifTool.readMetadata(from, ExtractMode.ALL));
                        if (metadataInfo.getDetails() != null && metadataInfo.getDetails().getTags() != null && !metadataInfo.getDetails().getTags().isEmpty()) {
                            finalMessage = "correcto";
                        }
                    } else {
                        // -All:all with an empty value clears every tag, and for TIFF the listed
                        // IFD0 tags are named as well. LinkedHashMap keeps them in insertion order
                        // for the command.
                        LinkedHashMap tagArgs = new LinkedHashMap(20);
                        tagArgs.put("-All:all", "");

                        if (fileExtension.equals("tif") || fileExtension.equals("tiff")) {
                            tagArgs.put("-IFD0:ImageDescription", "");
                            tagArgs.put("-IFD0:Make", "");
                            tagArgs.put("-IFD0:Model", "");
                            tagArgs.put("-IFD0:Artist", "");
                            tagArgs.put("-IFD0:Copyright", "");
                            tagArgs.put("-IFD0:XPTitle", "");
                            tagArgs.put("-IFD0:XPComment", "");
                            tagArgs.put("-IFD0:XPAuthor", "");
                            tagArgs.put("-IFD0:XPKeywords", "");
                            tagArgs.put("-IFD0:XPSubject", "");
                            tagArgs.put("-IFD0:Software", "");
                            tagArgs.put("-IFD0:ModifyDate", "");
                            tagArgs.put("-IFD0:Rating", "");
                            tagArgs.put("-IFD0:RatingPercent", "");
                            tagArgs.put("-IFD0:DNGLensInfo", "");
                            tagArgs.put("-IFD0:PanasonicTitle", "");
                            tagArgs.put("-IFD0:PanasonicTitle2", "");
                        }
                        
                        // When metadata saving is on, a record of this file is handed to
                        // CommandUtils.saveProcessedMetadata before the file is rewritten.
                        if (licenseManager.getMetadataSave()) {
                            MetadataInfo metadataLogger = new MetadataInfo();
                            metadataLogger.setFileType(fileExtension);
                            metadataLogger.setFilePath(tempSource);
                            CommandUtils.saveProcessedMetadata(metadataLogger, false);
                        }
                        finalMessage = exifTool.writeTags(from, tagArgs, exifOutputDir);
                    }

                    // Turns the tool's output into statuses. A temporary-file rename failure means
                    // the file is open. A one-file updated, created, copied or unchanged report in
                    // a write mode means success, and the template is then applied to the written
                    // file. Any other output stays as raw text and is reported as a generic error.
                    if (finalMessage.toLowerCase().contains("error renaming temporary file to")) {
                        finalMessage = "ficheroAbierto";
                    } else if ((finalMessage.contains("1 image files updated") || finalMessage.contains("1 image files created") || finalMessage.contains("1 image files copied") || finalMessage.contains("0 image files updated 1 image files unchanged")) && (!option.contains("export") && !option.contains("view"))) {
                        finalMessage = "correcto";
                        // With an output directory the written copy is there, not at the source
                        // path.
                        if (!exifOutputDir.isEmpty()) {
                            from = new File(exifOutputDir + File.separator + from.getName());
                        }
                        if (from.exists()) {
                            CommandUtils.applyMetadata(metadataInfo, from.getAbsolutePath());
                        } else {
                            finalMessage = "ficheroNoExiste";
                        }
                    }
                } catch (Exception e) {
                    finalMessage = e.getMessage();
                }
            }
        } else if (metadataInfo.isDummyMode()) {
            // An extension that no branch matched is reported as success in dummy mode; otherwise
            // ScheduledTaskMsg31 names it as unsupported.
            finalMessage = "correcto::::Dummie";
        } else {
            finalMessage = "ScheduledTaskMsg31";
        }

        // Error reporting runs for a save whose status is not one of the success forms. In
        // separator mode it also runs for Control or DlpWarning successes on extracted files, so
        // that those are reported together with their archive.
        if (option.contains("save") && !finalMessage.contentEquals("correcto") && !finalMessage.contentEquals("correctoPDFSigned")
                && !finalMessage.startsWith("correcto::::Control") && !finalMessage.startsWith("correcto::::Dummie")
                && !finalMessage.startsWith("correcto::::DlpWarning") || option.contains("save") && licenseManager.getUseSeparator()
                && (finalMessage.startsWith("correcto::::Control") || finalMessage.startsWith("correcto::::DlpWarning"))
                && tempSource.contains(tempZipName)) {
            boolean fromZip = false;
            if (tempSource.contains(tempZipName)) {
                tempSource = resolveZipEntryName(tempSource);
                fromZip = true;
            }
            // Separator mode shows bare file names, except for extracted files, whose name was
            // already built together with their archive.
            String sourceName = licenseManager.getUseSeparator() && !fromZip ? new File(tempSource).getName() : tempSource;
            String destName = licenseManager.getUseSeparator() && !fromZip ? new File(tempDest).getName() : tempDest;
            if (finalMessage.contentEquals("error")) {
                showMessage(messages.getString("errorGuardarFichero").replace("XXX", sourceName), messages.getString("tituloVentanaGuardando"), 2);
            } else if (finalMessage.contentEquals("ScheduledTaskMsg31")) {
                showMessage(messages.getString("ScheduledTaskMsg31").replace("XXX", fileExtension), messages.getString("tituloVentanaGuardando"), 2);
            } else if (finalMessage.contentEquals("ficheroVacio")) {
                showMessage(messages.getString("ficheroVacio").replace("XXX", sourceName), messages.getString("tituloVentanaGuardando"), 2);
            } else if (finalMessage.contentEquals("PermisosLectura")) {
                showMessage(messages.getString("PermisosLectura").replace("XXX", sourceName), messages.getString("tituloVentanaGuardando"), 2);
            } else if (finalMessage.contentEquals("PermisosEscritura")) {
                showMessage(messages.getString("PermisosEscritura").replace("XXX", sourceName), messages.getString("tituloVentanaGuardando"), 2);
            } else if (finalMessage.contentEquals("ficheroNoExiste")) {
                showMessage(messages.getString("ficheroNoExiste").replace("XXX", sourceName), messages.getString("tituloVentanaGuardando"), 2);
            } else if (finalMessage.contentEquals("formatoFicheroIncorrecto")) {
                // YYY gets the extension plus x, so doc gives docx.
                showMessage(messages.getString("formatoFicheroIncorrecto").replace("XXX", sourceName).replace("YYY", fileExtension + "x"), messages.getString("tituloVentanaGuardando"), 2);
            } else if (finalMessage.contentEquals("ficheroCorrupto")) {
                showMessage(messages.getString("ficheroCorrupto").replace("XXX", sourceName), messages.getString("tituloVentanaGuardando"), 2);
            } else if (finalMessage.contentEquals("ScheduledTaskMsg14")) {
                // For in-place work the destination is a temporary copy, so the source name is
                // shown; otherwise the destination is shown.
                if (tempDest.startsWith(tempDir)) {
                    showMessage(messages.getString("ScheduledTaskMsg14").replace("XXX", sourceName), messages.getString("tituloVentanaGuardando"), 2);
                } else {
                    showMessage(messages.getString("ScheduledTaskMsg14").replace("XXX", destName), messages.getString("tituloVentanaGuardando"), 2);
                }
            } else if (finalMessage.contains("ficheroAbierto")) {
                if (tempDest.startsWith(tempDir)) {
                    showMessage(messages.getString("ficheroAbierto").replace("XXX", sourceName), messages.getString("tituloVentanaGuardando"), 2);
                } else {
                    showMessage(messages.getString("ficheroAbierto").replace("XXX", destName), messages.getString("tituloVentanaGuardando"), 2);
                }
            } else if (finalMessage.contentEquals("OpenXML-Estricto")) {
                showMessage(messages.getString("OpenXML-Estricto").replace("XXX", sourceName), messages.getString("tituloVentanaGuardando"), 2);
            } else if (finalMessage.contains("ficheroProtegido")) {
                showMessage(messages.getString("ficheroProtegidoCL").replace("XXX", sourceName), messages.getString("tituloVentanaGuardando"), 2);
            } else if (finalMessage.contains("PDFContrasenaNoProcesado")) {
                showMessage(messages.getString("PDFContrasenaNoProcesado").replace("XXX", sourceName), messages.getString("tituloVentanaGuardando"), 0);
            } else if (finalMessage.startsWith("correcto::::Control")) {
                // The text after correcto:::: is itself a resource key, so correcto::::ControlA
                // would look up ControlA.
                showMessage(messages.getString(finalMessage.replace("correcto::::", "")).replace("XXX", sourceName), messages.getString("tituloVentanaGuardando"), 0);
            } else if (finalMessage.startsWith("correcto::::DlpWarning")) {
                showMessage(sourceName + " :::: SuccessfulDlpWarning", messages.getString("tituloVentanaGuardando"), 0);
            } else if (finalMessage.contains("VersionJava9o10")) {
                showMessage(messages.getString("VersionJava9o10"), messages.getString("tituloVentanaGuardando"), 2);
            } else {
                showMessage(messages.getString("MsgErrorFichero") + " " + sourceName + " :::: " + finalMessage, messages.getString("tituloVentanaGuardando"), 2);
            }
        } else if (!option.contains("export") && !option.contains("view")) {
            // Success path for save. The reported path is the source, or the output directory plus
            // the file name when one was given.
            String savedPath = tempSource;
            if (outputDir != null && !licenseManager.getProxyEnabled()) {
                File sourceFile = new File(tempSource);
                savedPath = outputDir.replace("\\\\", "\\") + sourceFile.getName();
            }
            String successMessage = messages.getString("ScheduledTaskMsg15").replace("XXX", savedPath);
            // A signed PDF that was left untouched gets its own message instead of the plain
            // success line.
            if (finalMessage.contentEquals("correctoPDFSigned")) {
                successMessage = messages.getString("PDFFirmadoNoProcesado").replace("XXX", savedPath);
            } else if (!finalMessage.startsWith("correcto::::Control") && !finalMessage.startsWith("correcto::::DlpWarning")) {
                if (finalMessage.contentEquals("correcto::::Dummie")) {
                    successMessage = messages.getString("FuncionDummieActiva").replace("XXX", savedPath);
                }
            } else {
                // Control and DlpWarning results append their suffix to the message, so
                // correcto::::DlpWarning adds DlpWarning.
                successMessage = successMessage + finalMessage.split("correcto::::")[1];
            }
            // Restore the original owner and group of the file
            if (!licenseManager.getWindows() && owner != null && group != null && metadataInfo != null && !metadataInfo.isDummyMode()) {
                try {
                    // Restores the owner and group read before the rewrite. A failure replaces the
                    // success line with the exception text.
                    Files.getFileAttributeView(Paths.get(tempSource), PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS).setOwner(owner);
                    Files.getFileAttributeView(Paths.get(tempSource), PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS).setGroup(group);
                } catch (IOException e) {
                    successMessage = e.getMessage();
                }
            }
            // Counted even when the owner restore failed.
            processedCount++;
            // Extracted files print nothing here; their archive gets one success line after
            // repacking.
            if (!maxFilesReached && !tempSource.contains(tempZipName)) {
                if (fileHandler != null) {
                    schedulerLogger.info(successMessage);
                    if (licenseManager.getUseSeparator()) {
                        System.out.println(successMessage);
                    }
                } else {
                    System.out.println(successMessage);
                }
            }
        } else if (metadataInfo.hasError() && !option.contains("view")) {
            if (tempSource.contains(tempZipName)) {
                tempSource = resolveZipEntryName(tempSource);
            }
            if (metadataInfo.getErrorMessage().contains("error")) {
                showMessage(messages.getString("errorGuardarFichero").replace("XXX", tempSource), messages.getString("tituloVentanaGuardando"), 2);
            } else if (metadataInfo.getErrorMessage().contains("ficheroVacio")) {
                showMessage(messages.getString("ficheroVacio").replace("XXX", tempSource), messages.getString("tituloVentanaGuardando"), 2);
            } else if (metadataInfo.getErrorMessage().contains("PermisosLectura")) {
                showMessage(messages.getString("PermisosLectura").replace("XXX", tempSource), messages.getString("tituloVentanaGuardando"), 2);
            } else if (metadataInfo.getErrorMessage().contains("PermisosEscritura")) {
                showMessage(messages.getString("PermisosEscritura").replace("XXX", tempSource), messages.getString("tituloVentanaGuardando"), 2);
            } else if (metadataInfo.getErrorMessage().contains("ficheroNoExiste")) {
                showMessage(messages.getString("ficheroNoExiste").replace("XXX", tempSource), messages.getString("tituloVentanaGuardando"), 2);
            } else if (metadataInfo.getErrorMessage().contains("formatoFicheroIncorrecto")) {
                showMessage(messages.getString("formatoFicheroIncorrecto").replace("XXX", tempSource).replace("YYY", fileExtension + "x"), messages.getString("tituloVentanaGuardando"), 2);
            } else if (metadataInfo.getErrorMessage().contains("ficheroCorrupto")) {
                showMessage(messages.getString("ficheroCorrupto").replace("XXX", tempSource), messages.getString("tituloVentanaGuardando"), 2);
            } else if (metadataInfo.getErrorMessage().contains("ficheroProtegido")) {
                showMessage(messages.getString("ficheroProtegidoCL").replace("XXX", tempSource), messages.getString("tituloVentanaGuardando"), 2);
            } else if (metadataInfo.getErrorMessage().contains("ScheduledTaskMsg14")) {
                showMessage(messages.getString("ScheduledTaskMsg14").replace("XXX", tempDest), messages.getString("tituloVentanaGuardando"), 2);
            } else if (metadataInfo.getErrorMessage().contains("ficheroAbierto")) {
                showMessage(messages.getString("ficheroAbierto").replace("XXX", tempDest), messages.getString("tituloVentanaGuardando"), 2);
            } else {
                showMessage(messages.getString("MsgErrorFichero") + " " + tempSource + " :::: " + metadataInfo.getErrorMessage(), messages.getString("tituloVentanaGuardando"), 2);
            }
        } else if (option.contains("view")) {
            Path sourcePath = Paths.get(tempSource);
            // Files extracted from an archive are shown with the archive name
            if (sourcePath.toString().contains(Paths.get(appTempDir).toString()) && tempPathMap != null && !tempPathMap.isEmpty()) {
                for (Map.Entry entry : (Set<Map.Entry>) tempPathMap.entrySet()) {
                    Path extractedDir = Paths.get((String) entry.getValue());
                    if (sourcePath.toString().contains(extractedDir.toString())) {
                        metadataInfo.setFilePath(entry.getKey() + " --> " + sourcePath.toString().replace(Paths.get((String) entry.getValue()).toString(), ""));
                        break;
                    }
                }
            } else {
                metadataInfo.setFilePath(tempSource);
            }
            if (finalMessage.contentEquals("lecturaNoPermitida")) {
                showMessage(messages.getString("lecturaNoPermitida").replace("XXX", fileExtension), messages.getString("tituloVentanaGuardando"), 2);
            } else {
                printMetadata(metadataInfo);
            }
        } else if (option.contains("export")) {
            // Export rows carry the archive in the container column, or --- for plain files. A
            // path under the extraction root that matches no archive turns the extension into
            // salir, which no row branch accepts, so nothing is written for it.
            metadataInfo.setContainerFile("---");
            Path sourcePath = Paths.get(tempSource);
            if (sourcePath.toString().contains(Paths.get(appTempDir).toString()) && tempPathMap != null && !tempPathMap.isEmpty()) {
                for (Map.Entry entry : (Set<Map.Entry>) tempPathMap.entrySet()) {
                    Path extractedDir = Paths.get((String) entry.getValue());
                    if (sourcePath.toString().contains(extractedDir.toString())) {
                        metadataInfo.setContainerFile((String) entry.getKey());
                        tempSource = sourcePath.toString().replace(Paths.get((String) entry.getValue()).toString(), "");
                        break;
                    }
                }
                if (metadataInfo.getContainerFile().contentEquals("---")) {
                    fileExtension = "salir";
                }
            }
            // Writes one row per file, grouped by family, with RTF written under the office label.
            // Extensions outside these three families match no branch and get no row.
            if (fileExtension.equals("pdf")) {
                metadataInfo.setFileType("PDF");
                try {
                    metadataResult = metadataWriter.writeRow(metadataInfo, tempSource);
                    processedCount++;
                } catch (ParseException e) {
                    showMessage(e.getMessage(), "ssss", 2);
                }
            } else if (StringUtils.contains(".doc, .dot, .docx, .docm, .dotx, .dotm, .xls, .xlt, .xlsx, .xlsm, .xltx, .xltm, .xlsb, .ppt, .pot, .pptx, .pptm, .potx, .potm, .ppsx, .ppsm, .vsd, .rtf", fileExtension)) {
                metadataInfo.setFileType("Microsoft Office");
                try {
                    metadataResult = metadataWriter.writeRow(metadataInfo, tempSource);
                    processedCount++;
                } catch (ParseException e) {
                    showMessage(e.getMessage(), "ssss", 2);
                }
            } else if (fileExtension.equals("odt") || fileExtension.equals("ods") || fileExtension.equals("odp")) {
                metadataInfo.setFileType("Open Office");
                try {
                    metadataResult = metadataWriter.writeRow(metadataInfo, tempSource);
                    processedCount++;
                } catch (ParseException e) {
                    showMessage(e.getMessage(), "ssss", 2);
                }
            }
        }
        return finalMessage;
    }

    /**
     * Builds the message naming a file extracted from an archive together with the archive.
     */
    private String resolveZipEntryName(String tempSource) {
        // Walks the archives and, for each one, the readable extracted files. For the first file
        // that starts with tempSource and lies under that archive's directory, it returns
        // MsgFicheroZIP with XXX as the file name and ZZZ as the archive, given as a bare name in
        // separator mode. Without a match the path is returned unchanged.
        String result = tempSource;
        for (Map.Entry entry : (Set<Map.Entry>) tempPathMap.entrySet()) {
            if (readableFiles != null && !readableFiles.isEmpty()) {
                for (int i = 0; i < readableFiles.getSize(); i++) {
                    Path path = Paths.get(readableFiles.getElementAt(i).toString());
                    if (path.startsWith(Paths.get(tempSource)) && path.startsWith((String) entry.getValue())) {
                        return messages.getString("MsgFicheroZIP").replace("XXX", path.getFileName().toString())
                                .replace("ZZZ", licenseManager.getUseSeparator() ? new File((String) entry.getKey()).getName() : (String) entry.getKey());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Wraps DocumentProcessor so that any Throwable, errors included, becomes a message with the
     * path. processFile shows such text through its generic error line.
     */
    public final static String processGenericFile(String tempSource, String tempDest, Boolean removeFile, MetadataInfo metadataInfo) {
        String finalMessage = "correcto";

        try {
            finalMessage = DocumentProcessor.process(tempSource, tempDest, metadataInfo, removeFile);
        } catch (Throwable e) {
            return "Excepcion al procesar el fichero: " + tempSource + " :::: " + e.getMessage();
        }

        return finalMessage;
    }

    /**
     * Routes by a substring of docType; an unmatched type returns an empty string. A Throwable
     * becomes its message, or its toString when the message is null.
     */
    public final static String processOfficeFile(String tempSource, String tempDest, String docType, Boolean removeFile, MetadataInfo metadataInfo) {
        String finalMessage = "";

        try {
            if (docType.contains("Office97")) {
                finalMessage = Office97Processor.process(tempSource, tempDest, metadataInfo, removeFile);
            } else if (docType.contains("Office2007")) {
                finalMessage = Office2007Processor.process(tempSource, tempDest, metadataInfo, removeFile);
            }
        } catch (Throwable e) {
            return java.util.Objects.toString(e.getMessage(), e.toString());
        }

        return finalMessage;
    }

    /**
     * Same pattern as processOfficeFile, applied to the ODF processor.
     */
    public final static String processOdfFile(String tempSource, String tempDest, String docType, Boolean removeFile, MetadataInfo metadataInfo) {
        String finalMessage = "";

        try {
            if (docType.contains("ODF")) {
                finalMessage = OdfProcessor.process(tempSource, tempDest, metadataInfo, removeFile);
            }
        } catch (Throwable e) {
            return java.util.Objects.toString(e.getMessage(), e.toString());
        }

        return finalMessage;
    }

    /**
     * Builds the run's metadata template from argMap and, for template names, from a properties
     * file. Fields start as null. Remove and view fill them with empty strings, export records the
     * target workbook, and a template sets each recognised key while keeping unknown keys as
     * custom properties. Problems set the error flag and message instead of throwing, and the
     * constructor stops on them.
     */
    public final static MetadataInfo readMetadataTemplate(String metadataFile) {

        MetadataInfo metadataInfo = new MetadataInfo();
        Properties prop;
        FileInputStream fis;
        String directorioExport = "";
        String rutaFich = "";
        metadataInfo.setSubject(null);
        metadataInfo.setAuthor(null);
        metadataInfo.setTitle(null);
        metadataInfo.setKeywords(null);
        metadataInfo.setCreationDate(null);
        metadataInfo.setModificationDate(null);
        metadataInfo.setLastModifiedBy(null);
        metadataInfo.setRevisionNumber("0");
        metadataInfo.setLastPrintedBy(null);
        metadataInfo.setApplication(null);
        metadataInfo.setEditionTotalTime(0);
        metadataInfo.setLastPrintedDate(null);
        metadataInfo.setComments(null);
        metadataInfo.setProducer(null);
        metadataInfo.setCreator(null);
        metadataInfo.setCompany(null);
        metadataInfo.setManager(null);
        metadataInfo.setCategory(null);
        metadataInfo.setStatus(null);
        metadataInfo.setTemplate(null);
        metadataInfo.setContentType(null);
        metadataInfo.setError(false);
        metadataInfo.setCreationDateFile(null);
        metadataInfo.setModificationDateFile(null);
        metadataInfo.setLastAccessDateFile(null);
        // Signed PDFs are protected by default; only an explicit false for
        // ProtectMetadatosPDFSigned lets them be processed.
        if (argMap.containsKey("ProtectMetadatosPDFSigned") && ((String) argMap.get("ProtectMetadatosPDFSigned")).toLowerCase().contentEquals("false")) {
            metadataInfo.setProcessSignedPdf(true);
        } else {
            metadataInfo.setProcessSignedPdf(false); //Default value
        }
        // Remove mode comes from -metadata remove, or from a sync action named remove.
        if (argMap.containsKey("metadata") && ((String) argMap.get("metadata")).toLowerCase().contentEquals("remove") || argMap.containsKey("configSync") && metadataFile.equals("remove")) {
            metadataInfo.setRemoveAll(true);
        }

        if (argMap == null) {
            return null;
        } else if ((argMap.containsKey("metadata") && !((String) argMap.get("metadata")).toLowerCase().contentEquals("remove") && !((String) argMap.get("metadata")).toLowerCase().contentEquals("view")) || argMap.containsKey("configSync") && !metadataFile.equals("remove")) {
            try {
                if (argMap.containsKey("metadata") && ((String) argMap.get("metadata")).toLowerCase().contentEquals("export")) {
                    if (argMap.containsKey("fileExport")) {
                        File exportFile = new File((String) argMap.get("fileExport"));
                        // The export workbook's folder is created when missing, and a failed
                        // mkdirs becomes MsgErrorCrearDirectorio. A bare file name has no parent,
                        // so that case ends in the Throwable handler.
                        directorioExport = exportFile.getParentFile().toString();
                        if (exportFile.getParentFile().exists() || (new File(directorioExport).mkdirs())) {
                            metadataInfo.setExportFile((String) argMap.get("fileExport"));
                        } else {
                            metadataInfo.setError(true);
                            metadataInfo.setErrorMessage(messages.getString("MsgErrorCrearDirectorio").replace("XXX", exportFile.getParentFile().toString()));
                        }
                    } else {
                        // Export without -fileExp sets only the error flag.
                        metadataInfo.setError(true);
                    }
                } else {
                    if (!metadataFile.isEmpty()) {
                        prop = new Properties();
                        // A value ending in .properties is treated as a path; any other value is a
                        // name in the install directory, so template-1 becomes
                        // installDir/template-1.properties.
                        if (metadataFile.endsWith(".properties")) {
                            rutaFich = metadataFile;
                        } else {
                            rutaFich = licenseManager.getInstallDir() + File.separator + metadataFile + ".properties";
                        }
                        fis = new FileInputStream(rutaFich);
                        try (fis) {
                            // The file is read as ISO-8859-1 on Windows and UTF-8 elsewhere; try
                            // (fis) closes the stream after loading.
                            prop.load(new InputStreamReader(fis, CommandUtils.isWindowsPlatform() ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8));
                        }
                        Set<String> propertyNames = prop.stringPropertyNames();
                        // Keys are matched case-insensitively. Absent keys stay null, a present
                        // but blank document date becomes an empty string, and a blank file date
                        // becomes null. When several values are invalid, the message of whichever
                        // key is visited last remains, and the set has no defined order.
                        metadataInfo.setEmptyTemplate(propertyNames.isEmpty());
                        for (String key : propertyNames) {
                            if (key.equalsIgnoreCase("subject")) {
                                metadataInfo.setSubject(prop.getProperty(key).trim());
                            } else if (key.equalsIgnoreCase("author")) {
                                metadataInfo.setAuthor(prop.getProperty(key).trim());
                            } else if (key.equalsIgnoreCase("title")) {
                                metadataInfo.setTitle(prop.getProperty(key).trim());
                            } else if (key.equalsIgnoreCase("keywords")) {
                                metadataInfo.setKeywords(prop.getProperty(key).trim());
                            } else if (key.equalsIgnoreCase("producer")) {
                                metadataInfo.setProducer(prop.getProperty(key).trim());
                            } else if (key.equalsIgnoreCase("creator")) {
                                metadataInfo.setCreator(prop.getProperty(key).trim());
                            } else if (key.equalsIgnoreCase("category")) {
                                metadataInfo.setCategory(prop.getProperty(key).trim());
                            } else if (key.equalsIgnoreCase("comments")) {
                                metadataInfo.setComments(prop.getProperty(key).trim());
                            } else if (key.equalsIgnoreCase("revisionNumber")) {
                                // Numeric fields accept only values that CommandUtils.isNumeric
                                // approves; a blank value gives 0.
                                if (prop.getProperty(key).trim().length() > 0) {
                                    if (CommandUtils.isNumeric(prop.getProperty(key).trim())) {
                                        metadataInfo.setRevisionNumber(prop.getProperty(key).trim());
                                    } else {
                                        metadataInfo.setError(true);
                                        metadataInfo.setErrorMessage((messages.getString("ScheduledTaskMsg19")).replace("XXX", "revisionNumber"));
                                    }
                                } else {
                                    metadataInfo.setRevisionNumber("0");
                                }
                            } else if (key.equalsIgnoreCase("status")) {
                                metadataInfo.setStatus((prop.getProperty(key).trim()));
                            } else if (key.equalsIgnoreCase("lastModifiedBy")) {
                                metadataInfo.setLastModifiedBy((prop.getProperty(key).trim()));
                            } else if (key.equalsIgnoreCase("contentType")) {
                                metadataInfo.setContentType((prop.getProperty(key).trim()));
                            } else if (key.equalsIgnoreCase("company")) {
                                metadataInfo.setCompany((prop.getProperty(key).trim()));
                            } else if (key.equalsIgnoreCase("template")) {
                                metadataInfo.setTemplate((prop.getProperty(key).trim()));
                            } else if (key.equalsIgnoreCase("manager")) {
                                metadataInfo.setManager((prop.getProperty(key).trim()));
                            } else if (key.equalsIgnoreCase("editionTotalTime")) {
                                if (prop.getProperty(key).trim().length() > 0) {
                                    if (CommandUtils.isNumeric(prop.getProperty(key).trim())) {
                                        // A numeric text too large for int makes parseInt throw,
                                        // and the Throwable handler reports that as a file error.
                                        metadataInfo.setEditionTotalTime(Integer.parseInt(prop.getProperty(key).trim()));
                                    } else {
                                        metadataInfo.setError(true);
                                        metadataInfo.setErrorMessage((messages.getString("ScheduledTaskMsg19")).replace("XXX", "editionTotalTime"));
                                    }
                                } else {
                                    metadataInfo.setEditionTotalTime(0);
                                }
                            } else if (key.equalsIgnoreCase("application")) {
                                metadataInfo.setApplication((prop.getProperty(key).trim()));
                            } else if (key.equalsIgnoreCase("lastPrintedBy")) {
                                metadataInfo.setLastPrintedBy((prop.getProperty(key).trim()));
                            } else if (key.equalsIgnoreCase("creationDate")) {
                                if (prop.getProperty(key).trim().length() > 0) {
                                    // A date is accepted when it parses and formats to a non-null
                                    // value; the normalised text is what gets stored.
                                    if (CommandUtils.formatDate(CommandUtils.parseDate(prop.getProperty(key).trim())) != null) {
                                        metadataInfo.setCreationDate(CommandUtils.formatDate(CommandUtils.parseDate(prop.getProperty(key).trim())));
                                    } else {
                                        metadataInfo.setError(true);
                                        metadataInfo.setErrorMessage((messages.getString("ScheduledTaskMsg19")).replace("XXX", "creationDate"));
                                    }
                                } else {
                                    metadataInfo.setCreationDate("");
                                }
                            } else if (key.equalsIgnoreCase("modificationDate")) {
                                if (prop.getProperty(key).trim().length() > 0) {
                                    if (CommandUtils.formatDate(CommandUtils.parseDate(prop.getProperty(key).trim())) != null) {
                                        metadataInfo.setModificationDate(CommandUtils.formatDate(CommandUtils.parseDate(prop.getProperty(key).trim())));
                                    } else {
                                        metadataInfo.setError(true);
                                        metadataInfo.setErrorMessage((messages.getString("ScheduledTaskMsg19")).replace("XXX", "modificationDate"));
                                    }
                                } else {
                                    metadataInfo.setModificationDate("");
                                }
                            } else if (key.equalsIgnoreCase("lastPrintedDate")) {
                                if (prop.getProperty(key).trim().length() > 0) {
                                    if (CommandUtils.formatDate(CommandUtils.parseDate(prop.getProperty(key).trim())) != null) {
                                        metadataInfo.setLastPrintedDate(CommandUtils.formatDate(CommandUtils.parseDate(prop.getProperty(key).trim())));
                                    } else {
                                        metadataInfo.setError(true);
                                        metadataInfo.setErrorMessage((messages.getString("ScheduledTaskMsg19")).replace("XXX", "lastPrintedDate"));
                                    }
                                } else {
                                    metadataInfo.setLastPrintedDate("");
                                }
                            } else if (key.equalsIgnoreCase("creationDateFile")) {
                                if (prop.getProperty(key).trim().length() > 0) {
                                    if (CommandUtils.formatDate(CommandUtils.parseDate(prop.getProperty(key).trim())) != null) {
                                        metadataInfo.setCreationDateFile(CommandUtils.formatDate(CommandUtils.parseDate(prop.getProperty(key).trim())));
                                    } else {
                                        metadataInfo.setError(true);
                                        metadataInfo.setErrorMessage((messages.getString("ScheduledTaskMsg19")).replace("XXX", "creationDateFile"));
                                    }
                                } else {
                                    metadataInfo.setCreationDateFile(null);
                                }
                            } else if (key.equalsIgnoreCase("lastAccessDateFile")) {
                                if (prop.getProperty(key).trim().length() > 0) {
                                    if (CommandUtils.formatDate(CommandUtils.parseDate(prop.getProperty(key).trim())) != null) {
                                        metadataInfo.setLastAccessDateFile(CommandUtils.formatDate(CommandUtils.parseDate(prop.getProperty(key).trim())));
                                    } else {
                                        metadataInfo.setError(true);
                                        metadataInfo.setErrorMessage((messages.getString("ScheduledTaskMsg19")).replace("XXX", "lastAccessDateFile"));
                                    }
                                } else {
                                    metadataInfo.setLastAccessDateFile(null);
                                }
                            } else if (key.equalsIgnoreCase("modificationDateFile")) {
                                if (prop.getProperty(key).trim().length() > 0) {
                                    if (CommandUtils.formatDate(CommandUtils.parseDate(prop.getProperty(key).trim())) != null) {
                                        metadataInfo.setModificationDateFile(CommandUtils.formatDate(CommandUtils.parseDate(prop.getProperty(key).trim())));
                                    } else {
                                        metadataInfo.setError(true);
                                        metadataInfo.setErrorMessage((messages.getString("ScheduledTaskMsg19")).replace("XXX", "modificationDateFile"));
                                    }
                                } else {
                                    metadataInfo.setModificationDateFile(null);
                                }
                            } // Configuration keys are not passed as custom metadata
                            else if (licenseManager.getUseSeparator()) {
                                // In separator mode, configuration keys such as the file type
                                // switches and debugMode are kept out of the custom properties.
                                if (!key.equalsIgnoreCase("MetaCleanPower") && !key.equalsIgnoreCase("fileType-PDF") && !key.equalsIgnoreCase("fileType-MO") && !key.equalsIgnoreCase("fileType-OO") && !key.equalsIgnoreCase("fileType-MM") && !key.equalsIgnoreCase("fileType-ZIP") && !key.equalsIgnoreCase("removeAllMetadata") && !key.equalsIgnoreCase("fileType-PDFSigned") && !key.equalsIgnoreCase("excluded-Domains") && !key.equalsIgnoreCase("keyWordsAlert") && !key.equalsIgnoreCase("debugMode") && !key.equalsIgnoreCase("metadataTemplateDashBoardSHA256")) {
                                    metadataInfo.getCustomProperties().put(key, prop.getProperty(key));
                                }
                            } else {
                                metadataInfo.getCustomProperties().put(key, prop.getProperty(key));
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // A missing or unreadable template file is reported with the install directory and
                // the path that was tried.
                metadataInfo.setError(true);
                metadataInfo.setErrorMessage((messages.getString("ScheduledTaskMsg13").replace("XXX", licenseManager.getInstallDir())).replace("YYY", rutaFich));
            } catch (Throwable e) {
                metadataInfo.setError(true);
                metadataInfo.setErrorMessage(messages.getString("MsgErrorFichero") + " " + rutaFich + " :::: " + e.getMessage());
            }
        } else {
            // Remove and view get empty strings throughout.
            metadataInfo.setSubject("");
            metadataInfo.setAuthor("");
            metadataInfo.setTitle("");
            metadataInfo.setKeywords("");
            metadataInfo.setCreationDate("");
            metadataInfo.setModificationDate("");
            metadataInfo.setLastModifiedBy("");
            metadataInfo.setRevisionNumber("0");
            metadataInfo.setLastPrintedBy("");
            metadataInfo.setApplication("");
            metadataInfo.setEditionTotalTime(0);
            metadataInfo.setLastPrintedDate("");
            metadataInfo.setComments("");
            metadataInfo.setProducer("");
            metadataInfo.setCreator("");
            metadataInfo.setCompany("");
            metadataInfo.setManager("");
            metadataInfo.setCategory("");
            metadataInfo.setStatus("");
            metadataInfo.setTemplate("");
            metadataInfo.setContentType("");
        }
        return metadataInfo;
    }

    /**
     * Prints one file's metadata to the log or to the console. Details from the media tool are
     * printed as they come. Otherwise a localised label list is built from the document fields,
     * leaving out empty fields, revision 0 and zero edit time. An empty list prints the
     * no-metadata text or the file's error key.
     */
    public static final void printMetadata(MetadataInfo metadataInfo) {

        MetadataDetails metadataErabiliDetails = new MetadataDetails();
        if (metadataInfo.getDetails() != null && metadataInfo.getDetails().getEntries() != null && !metadataInfo.getDetails().getEntries().isEmpty()) {
            MetadataDetails metadataDetails = metadataInfo.getDetails();

            if (fileHandler != null) {
                schedulerLogger.log(Level.INFO, (messages.getString("metadatosDelFicheroSub")));
                schedulerLogger.log(Level.INFO, (messages.getString("metadatosDelFichero") + ": " + metadataInfo.getFilePath()));
                schedulerLogger.log(Level.INFO, (messages.getString("metadatosDelFicheroSub")));
            } else {
                // %42s right-aligns the heading in 42 columns.
                System.out.format("%n%42s%n", messages.getString("metadatosDelFichero") + ": " + metadataInfo.getFilePath());
                System.out.format("%42s", messages.getString("metadatosDelFicheroSub"));
            }

            Iterator myVeryOwnIterator = metadataDetails.getEntries().entrySet().iterator();
            while (myVeryOwnIterator.hasNext()) {
                Map.Entry pair = (Map.Entry) myVeryOwnIterator.next();

                // Entries with a null value and a key starting with ---- are section headings.
                // Other keys are printed from their second space-separated word, so "0001 Make"
                // gives Make: value.
                if (pair.getValue() == null && ((String) pair.getKey()).startsWith("----")) {
                    if (fileHandler != null) {
                        schedulerLogger.log(Level.INFO, "");
                        schedulerLogger.log(Level.INFO, ((String) pair.getKey()));
                    } else {
                        System.out.println();
                        System.out.println(((String) pair.getKey()));
                    }
                } else if (fileHandler != null) {
                    schedulerLogger.log(Level.INFO, ((String) pair.getKey()).split(" ")[1] + ": " + pair.getValue());
                } else {
                    System.out.println(((String) pair.getKey()).split(" ")[1] + ": " + pair.getValue());
                }
            }
            if (fileHandler != null) {
                schedulerLogger.log(Level.INFO, "");
            }
            return;
        }
        if (metadataInfo.getTitle() != null && !metadataInfo.getTitle().isEmpty()) {
            metadataErabiliDetails.getEntries().put((messages.getString("checkTitulo")), metadataInfo.getTitle());
        }
        if (metadataInfo.getSubject() != null && !metadataInfo.getSubject().isEmpty()) {
            metadataErabiliDetails.getEntries().put((messages.getString("checkAsunto")), metadataInfo.getSubject());
        }
        if (metadataInfo.getAuthor() != null && !metadataInfo.getAuthor().isEmpty()) {
            metadataErabiliDetails.getEntries().put((messages.getString("checkAutor")), metadataInfo.getAuthor());
        }
        if (metadataInfo.getKeywords() != null && !metadataInfo.getKeywords().isEmpty()) {
            metadataErabiliDetails.getEntries().put((messages.getString("checkPalabrasClave")), metadataInfo.getKeywords());
        }

        if (metadataInfo.getCreationDate() != null && !metadataInfo.getCreationDate().isEmpty()) {
            // PDF dates are converted with PDFBox's DateConverter. Other formats go through
            // CommandUtils.formatDocumentDate, and a parse failure there is logged and the date
            // left out.
            if (metadataInfo.getFilePath().toLowerCase().endsWith(".pdf")) {
                metadataErabiliDetails.getEntries().put((messages.getString("checkboxCreado")), CommandUtils.formatCalendar(DateConverter.toCalendar(metadataInfo.getCreationDate())));
            } else {
                try {
                    metadataErabiliDetails.getEntries().put((messages.getString("checkboxCreado")), CommandUtils.formatDocumentDate(metadataInfo.getCreationDate()));
                } catch (ParseException e) {
                    Logger.getLogger(MetaCleanCL.class.getName()).log(Level.SEVERE, null, e);
                }
            }
        }
        if (metadataInfo.getModificationDate() != null && !metadataInfo.getModificationDate().isEmpty()) {
            if (metadataInfo.getFilePath().toLowerCase().endsWith(".pdf")) {
                metadataErabiliDetails.getEntries().put((messages.getString("checkboxModificado")), CommandUtils.formatCalendar(DateConverter.toCalendar(metadataInfo.getModificationDate())));
            } else {
                try {
                    metadataErabiliDetails.getEntries().put((messages.getString("checkboxModificado")), CommandUtils.formatDocumentDate(metadataInfo.getModificationDate()));
                } catch (ParseException e) {
                    Logger.getLogger(MetaCleanCL.class.getName()).log(Level.SEVERE, null, e);
                }
            }
        }
        if (metadataInfo.getRevisionNumber() != null && !metadataInfo.getRevisionNumber().isEmpty() && !metadataInfo.getRevisionNumber().contentEquals("0")) {
            metadataErabiliDetails.getEntries().put((messages.getString("jCheckNRevision")), metadataInfo.getRevisionNumber());
        }
        if (metadataInfo.getContentType() != null && !metadataInfo.getContentType().isEmpty()) {
            metadataErabiliDetails.getEntries().put((messages.getString("jCheckTipoContenido")), metadataInfo.getContentType());
        }
        if (metadataInfo.getEditionTotalTime() > 0) {
            metadataErabiliDetails.getEntries().put((messages.getString("jCheckTiempoEdicion")), Long.toString(metadataInfo.getEditionTotalTime()));
        }
        if (metadataInfo.getCreator() != null && !metadataInfo.getCreator().isEmpty()) {
            metadataErabiliDetails.getEntries().put((messages.getString("checkCreatorTool")), metadataInfo.getCreator());
        }
        if (metadataInfo.getProducer() != null && !metadataInfo.getProducer().isEmpty()) {
            metadataErabiliDetails.getEntries().put((messages.getString("checkProducerTool")), metadataInfo.getProducer());
        }
        if (metadataInfo.getLastModifiedBy() != null && !metadataInfo.getLastModifiedBy().isEmpty()) {
            metadataErabiliDetails.getEntries().put((messages.getString("jCheckModifiedBy")), metadataInfo.getLastModifiedBy());
        }
        if (metadataInfo.getLastPrintedDate() != null && !metadataInfo.getLastPrintedDate().isEmpty()) {
            metadataErabiliDetails.getEntries().put((messages.getString("jCheckFechaImpresion")), metadataInfo.getLastPrintedDate());
        }
        if (metadataInfo.getLastPrintedBy() != null && !metadataInfo.getLastPrintedBy().isEmpty()) {
            metadataErabiliDetails.getEntries().put((messages.getString("jCheckImpresoPor")), metadataInfo.getLastPrintedBy());
        }
        if (metadataInfo.getComments() != null && !metadataInfo.getComments().isEmpty()) {
            metadataErabiliDetails.getEntries().put((messages.getString("jCheckComentarios")), metadataInfo.getComments());
        }
        if (metadataInfo.getTemplate() != null && !metadataInfo.getTemplate().isEmpty()) {
            metadataErabiliDetails.getEntries().put((messages.getString("jCheckPlantilla")), metadataInfo.getTemplate());
        }
        if (metadataInfo.getCategory() != null && !metadataInfo.getCategory().isEmpty()) {
            metadataErabiliDetails.getEntries().put((messages.getString("jCheckCategoria")), metadataInfo.getCategory());
        }
        if (metadataInfo.getCompany() != null && !metadataInfo.getCompany().isEmpty()) {
            metadataErabiliDetails.getEntries().put((messages.getString("checkCompany")), metadataInfo.getCompany());
        }
        if (metadataInfo.getManager() != null && !metadataInfo.getManager().isEmpty()) {
            metadataErabiliDetails.getEntries().put((messages.getString("checkManager")), metadataInfo.getManager());
        }
        if (metadataInfo.getStatus() != null && !metadataInfo.getStatus().isEmpty()) {
            metadataErabiliDetails.getEntries().put((messages.getString("jCheckEstatus")), metadataInfo.getStatus());
        }
        if (metadataInfo.getCustomProperties() != null && !metadataInfo.getCustomProperties().isEmpty()) {
            // Custom properties are shown as a single entry in the map's toString form.
            metadataErabiliDetails.getEntries().put((messages.getString("jCheckPropPersonalizadas")), metadataInfo.getCustomProperties().toString());
        }
        if (fileHandler != null) {
            schedulerLogger.log(Level.INFO, (messages.getString("metadatosDelFicheroSub")));
            schedulerLogger.log(Level.INFO, (messages.getString("metadatosDelFichero") + ": " + metadataInfo.getFilePath()));
            schedulerLogger.log(Level.INFO, (messages.getString("metadatosDelFicheroSub")));
        } else {
            System.out.format("%n%42s%n", messages.getString("metadatosDelFichero") + ": " + metadataInfo.getFilePath());
            System.out.format("%42s%n", messages.getString("metadatosDelFicheroSub"));
        }

        if (metadataErabiliDetails != null && metadataErabiliDetails.getEntries() != null && !metadataErabiliDetails.getEntries().isEmpty()) {
            Iterator myVeryOwnIterator = metadataErabiliDetails.getEntries().entrySet().iterator();
            while (myVeryOwnIterator.hasNext()) {
                Map.Entry pair = (Map.Entry) myVeryOwnIterator.next();
                if (fileHandler != null) {
                    schedulerLogger.log(Level.INFO, pair.getKey() + " " + pair.getValue());
                } else {
                    System.out.println(pair.getKey() + " " + pair.getValue());
                }
            }
        } else {
            String messageError = (messages.getString("ficheroSinMetadatos")).replace(": XXX", "");
            if (metadataInfo.getErrorMessage() != null && !metadataInfo.getErrorMessage().isEmpty()) {
                // The error message is used as a resource key; its placeholders are stripped and
                // YYY becomes the extension plus x.
                messageError = (messages.getString(metadataInfo.getErrorMessage())).replace(": XXX", "").replace("XXX :::: ", "").replace("YYY", FilenameUtils.getExtension(metadataInfo.getFilePath()).toLowerCase() + "x");
            }
            if (fileHandler != null) {
                schedulerLogger.log(Level.INFO, messageError);
            } else {
                System.out.println(messageError);
            }
        }

        if (fileHandler != null) {
            schedulerLogger.log(Level.INFO, "");
        }
    }

    @SneakyThrows
    public static final void main(String[] args) {

        MetaCleanCL app = null;
        try {
            // -mailFiles as the first argument turns on separator mode, and -outlookApp anywhere
            // in the list then turns on proxy mode. Proxy mode raises trialBatchLimit and moves
            // the pre-metadata log and both temporary directories under APPDATA, or under a
            // Windows temp fallback. It also empties those directories, ignoring errors. All of
            // this must happen before construction, because the constructor reads these paths.
            if (args != null && args.length > 0 && args[0].contentEquals("-mailFiles")) {
                licenseManager.setUseSeparator(true);
                for (String selectedPath : args) {
                    if (selectedPath.contentEquals("-outlookApp")) {
                        licenseManager.setProxyEnabled(true);
                    }
                }
                if (licenseManager.getProxyEnabled()) {
                    String appDataPath = System.getenv("APPDATA");
                    trialBatchLimit = 10000;
                    if (appDataPath == null || appDataPath.isEmpty()) {
                        appDataPath = "C:\\Windows\\Temp";
                    }
                    licenseManager.setPreMetadataLogFile(appDataPath + File.separator + "Microsoft" + File.separator + "Outlook" + File.separator + "cHJlUHJvY2Vzc2V.mcl");
                    sendLogDir = new File(licenseManager.getPreMetadataLogFile()).getParent() + File.separator + "metaCleanSendLogFiles";
                    // In trial state, the token argument replaces the trial state with license
                    // code 17, which the constructor then restricts to its five commands.
                    if (licenseManager.getReady() && Arrays.asList(args).contains("<OUTLOOK_APP_TOKEN>")) {
                        licenseManager.setReady(false);
                        licenseManager.setLicenseCode("17");
                    }
                    tempDir = Paths.get(appDataPath + File.separator + "Microsoft" + File.separator + "NCLDApp" + File.separator + "v2.1.298").toString();
                    tempZipName = appDataPath + File.separator + "Microsoft" + File.separator + "NCLDApp" + File.separator + "v2.2.298";
                    appTempDir = Paths.get(tempZipName).toString();
                    try {
                        if ((new File(tempDir)).exists()) {
                            FileUtils.cleanDirectory(new File(tempDir));
                        }
                        if ((new File(appTempDir)).exists()) {
                            FileUtils.cleanDirectory(new File(appTempDir));
                        }
                    } catch (Exception exc) {}
                }
            }

            // Default locales with Spanish as the language get es_ES messages; every other
            // language gets en_US.
            if (Locale.getDefault().getLanguage().contentEquals("es")) {
                locale = new Locale("es", "ES");
            } else {
                locale = new Locale("en", "US");
            }
            messages = ResourceBundle.getBundle("properties.MyResources", locale);

            // The shutdown hook is registered before the run, so it is in place however the run
            // ends.
            Runtime.getRuntime().addShutdownHook(new MonitorShutdownThread());
            if (licenseManager.getWindows()) {
                // On Windows any process image named tool.exe is ended by force before the run,
                // and again after an exception.
                Runtime.getRuntime().exec("taskkill /F /IM tool.exe");
            }
            app = new MetaCleanCL(args);
        } catch (Exception e) {
            // Exceptions from the run are reported rather than rethrown.
            showMessage(e.getMessage(), messages.getString("ScheduledTaskTitle"), 2);
            if (licenseManager.getWindows()) {
                Runtime.getRuntime().exec("taskkill /F /IM tool.exe");
            }
        } finally {
            if (app != null) {
                try {
                    // finalize is called explicitly once the run is over; any Throwable it raises
                    // is reported.
                    app.finalize();
                } catch (Throwable e) {
                    showMessage(e.getMessage(), messages.getString("ScheduledTaskTitle"), 2);
                }
            }
        }
    }

    /**
     * @return the metadataWriter
     */
    static final MetadataWriter getMetadataWriter() {
        // Package-level access to the export writer, which is null until the constructor opens it
        // in export mode.
        return metadataWriter;
    }

}
