/*
 * Gathers the command-line tool's shared helpers. They parse and check the options into a key map,
 * open the rotating log, count trial use, extract archives and find files by type. They also
 * search and record document metadata, stamp processed files' times, read the sync configuration,
 * and talk to the dashboard for metadata upload and self-update. Most methods read MetaCleanCL's
 * static fields, chiefly licenseManager for folders and settings and messages for texts, and
 * answer with message keys or marker strings instead of exceptions. parseArguments sets syncMixed,
 * the preprocess flag and the log handler that later calls use. extractCompressedFiles feeds
 * findFiles, and readDocument serves both searching and the processed-metadata log.
 */
package license;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.io.InputStream;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.FileHandler;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.pdfbox.util.DateConverter;

import logs.LogFormatter;
import model.MetadataInfo;
import model.SyncConfig;
import reader.LegacyOfficeReader;
import reader.Mp3Reader;
import reader.OdfReader;
import reader.OfficeOpenXmlReader;
import reader.PdfMetadataReader;
import reader.RtfReader;
import view.MetaCleanCL;

public final class CommandUtils
{
	/** The one date format of template values and of the dates that readers and processors keep. */
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Joins several -f paths into one map value, which is split again with split(SEPARATOR); it
	 * has no regex metacharacters, so the split matches it literally.
	 */
	public static final String SEPARATOR = ":>separador:::";
	/**
	 * Set by parseArguments from -syncMixed and read by isSyncMonitorActive.
	 */
	private static boolean syncMixed = false;
	/**
	 * A run is refused when the recorded count plus the new files exceeds this: 490 recorded plus
	 * 20 new is 510, which is over the limit.
	 */
	private static final int TRIAL_MAX_FILES = 500;
	private static final String TRIAL_FILE = "mcclTrialUsage.dat";
	private static final String[] OFFICE_TYPES = { "doc", "dot", "docx", "docm", "dotx", "dotm", "xls", "xlt", "xlsx", "xlsm", "xltx", "xltm", "xlsb", "ppt", "pot", "pptx", "pptm", "potx", "potm", "ppsx", "ppsm", "vsd" };
	/** The image, audio and video extensions that MetaCleanCL.processFile hands to exiftool. */
	private static final String[] MULTIMEDIA_TYPES = { "dcp", "exv", "gif", "hdp", "wdp", "jxr", "jp2", "icc", "icm", "jpf", "j2k", "jpm", "jpx", "jpeg", "jpg", "jpe", "mie", "mos", "mpo", "png", "jng", "mng", "psd", "psb", "thm", "tiff", "tif", "vrd", "dng", "arw", "cr2", "fff", "cs1", "erf", "iiq", "mef", "mrw", "nef", "nrw", "orf", "pef", "raf", "raw", "rw2", "rwl", "sr2", "srw", "x3f", "3g2", "3gp2", "3gp", "3gpp", "dvb", "f4a", "f4b", "f4p", "f4v", "m4a", "m4b", "m4p", "m4v", "mov", "qt", "mp3", "mp4", "mqv", "qtif", "qti", "qif", "avi" };
	/**
	 * Names of MetadataInfo fields, read and written by reflection through Fields, so each must
	 * match a field name exactly; metasearch keys match them ignoring case.
	 */
	private static final String[] SEARCH_FIELDS = { "title", "subject", "author", "keywords", "comments", "category", "status", "company", "manager", "creator", "producer", "lastModifiedBy", "lastPrintedBy", "application", "template", "contentType", "revisionNumber", "creationDate", "modificationDate", "lastPrintedDate" };

	private CommandUtils()
	{
	}

	// Command line
	// -----------------------------------------------------------------------------------------------------------------
	public static HashMap<String, String> parseArguments(String[] args, ResourceBundle messages)
	{
		// No arguments or a leading -help answer only help=true. Otherwise the result holds either
		// the parsed options under their keys or a single error entry.
		HashMap<String, String> map = new HashMap<>();
		if (args == null || args.length == 0 || args[0].equalsIgnoreCase("-help"))
		{
			map.put("help", "true");
			return map;
		}
		String error = null;
		// With -mailFiles first, every bare argument is taken as an input file instead of an
		// unknown option.
		boolean mailFiles = args[0].contentEquals("-mailFiles");
		for (int i = mailFiles ? 1 : 0; i < args.length && error == null; i++)
		{
			String option = args[i];
			// A value is the next argument unless it starts with a dash, so a value that itself
			// begins with "-" counts as missing and the option is rejected.
			String value = i + 1 < args.length && !args[i + 1].startsWith("-") ? args[i + 1] : null;
			String key = null;
			switch (option)
			{
				case "-d": key = "inputDirectory"; break;
				case "-watchDir": key = "inputWatchDir"; break;
				case "-type": key = "type"; break;
				case "-search": key = "metaSearch"; break;
				case "-metadata": key = "metadata"; break;
				case "-fileExp": key = "fileExport"; break;
				case "-o": key = "outputDirectory"; break;
				case "-log": key = "log"; break;
				case "-logSize": key = "logSize"; break;
				case "-preprocess": key = "preprocess"; break;
				case "-protectPdfSigned": key = "ProtectMetadatosPDFSigned"; break;
				case "-activate": key = "codActivacion"; break;
				// Flags take no value; continue skips the value check at the end of the loop.
				case "-r": map.put("recursive", "true"); continue;
				case "-v": map.put("version", "true"); continue;
				case "-MetaCleanID": map.put("MetaCleanID", "true"); continue;
				case "-sendMetadata": map.put("sendMetadata", "true"); continue;
				case "-syncMixed": map.put("syncMixed", "true"); continue;
				case "-outlookApp": map.put("outlookApp", "true"); continue;
				case "-updateMetaClean":
					// The value is the version to update from; a text holding the option itself is printed as it is
					if (i + 1 == args.length) map.put("updateMetaClean", MetaCleanCL.licenseManager.getVersionInfo());
					else if (i + 2 == args.length && args[i + 1].contentEquals("-outlookApp")) map.put("updateMetaClean", "-outlookApp");
					else map.put("updateMetaClean", "Usage: -updateMetaClean [-outlookApp]" + System.lineSeparator());
					// Returns at once: the rest of the line is not parsed and checkArguments is
					// not run.
					return map;
				case "-f":
					StringBuilder files = new StringBuilder();
					// -f takes every following argument that does not start with a dash: "-f
					// a.docx b.pdf -metadata remove" stores a.docx and b.pdf joined by SEPARATOR.
					while (i + 1 < args.length && !args[i + 1].startsWith("-"))
					{
						files.append(files.length() > 0 ? SEPARATOR : "").append(args[++i]);
					}
					if (files.length() == 0) error = messages.getString("opcionSinValor").replace("XXX", option);
					else map.put("inputFiles", files.toString());
					continue;
				default:
					if (mailFiles && !option.startsWith("-"))
					{
						// merge joins repeated bare arguments with SEPARATOR, so "x.doc y.doc"
						// becomes one inputFiles value.
						map.merge("inputFiles", option, (a, b) -> a + SEPARATOR + b);
						continue;
					}
					// A set error ends the loop through its condition.
					error = messages.getString("opcionDesconocida").replace("XXX", option);
					continue;
			}
			if (value == null) error = messages.getString("opcionSinValor").replace("XXX", option);
			else
			{
				map.put(key, value);
				// Skips the value just consumed.
				i++;
			}
		}
		// "-watchDir sync" means the watched folders come from sync.properties in the install
		// folder, not from the command line.
		if ("sync".equals(map.get("inputWatchDir")))
		{
			map.remove("inputWatchDir");
			map.put("configSync", MetaCleanCL.licenseManager.getInstallDir() + File.separator + "sync.properties");
		}
		// Checks run only when parsing found no error; any error replaces the whole map, so
		// callers need only test for the error key.
		if (error == null) error = checkArguments(map, messages);
		if (error != null)
		{
			map.clear();
			map.put("error", error);
			return map;
		}
		syncMixed = map.containsKey("syncMixed");
		// Preprocessing is on for plain -f or -d runs, and in watch modes only when "-preprocess
		// true" is given.
		MetaCleanCL.licenseManager.setPreprocess(!map.containsKey("inputWatchDir") && !map.containsKey("configSync") || "true".equalsIgnoreCase(map.get("preprocess")));
		if (map.containsKey("log")) error = openLog(map.get("log"), map.get("logSize"), messages);
		if (error != null)
		{
			map.clear();
			map.put("error", error);
		}
		return map;
	}

	private static String checkArguments(HashMap<String, String> map, ResourceBundle messages)
	{
		// Counts the mutually exclusive inputs -f, -d and -watchDir.
		int inputs = (map.containsKey("inputFiles") ? 1 : 0) + (map.containsKey("inputDirectory") ? 1 : 0) + (map.containsKey("inputWatchDir") ? 1 : 0);
		String action = map.get("metadata");
		if (inputs > 1) return messages.getString("opcionesEntradaExcluyentes");
		if (map.containsKey("inputFiles") && (map.containsKey("type") || map.containsKey("recursive"))) return messages.getString("opcionesTypeRConF");
		// An input needs -metadata, and -metadata needs an input unless the folders come from
		// sync.properties.
		if (inputs == 1 && action == null) return messages.getString("opcionMetadataRequerida");
		if (inputs == 0 && action != null && !map.containsKey("configSync")) return messages.getString("opcionMetadataSinEntrada");
		// Sync mode takes its inputs, actions and types from the file, so none may also be given
		// on the command line.
		if (map.containsKey("configSync") && (inputs > 0 || action != null || map.containsKey("type"))) return messages.getString("opcionesConWatchDirSync");
		if ((map.containsKey("inputDirectory") || map.containsKey("inputWatchDir")) && !map.containsKey("type")) return messages.getString("opcionTypeRequerida");
		// Accepted actions, in any case: remove, view, export, or "template-" followed by digits,
		// such as template-3.
		if (action != null && !action.matches("(?i)remove|view|export|template-\\d+")) return messages.getString("valorMetadataIncorrecto").replace("XXX", action);
		if ("export".equalsIgnoreCase(action) && !map.containsKey("fileExport")) return messages.getString("opcionExportSinFileExp");
		if (map.containsKey("fileExport") && !"export".equalsIgnoreCase(action)) return messages.getString("opcionFileExpSinExport");
		if (map.containsKey("metaSearch") && !map.containsKey("inputDirectory") && !map.containsKey("inputWatchDir")) return messages.getString("opcionSearchSinDirectorio");
		if (map.containsKey("logSize") && (!map.containsKey("log") || !isFloat(map.get("logSize")))) return messages.getString("opcionLogSizeIncorrecta");
		return null;
	}

	private static String openLog(String logFile, String logSize, ResourceBundle messages)
	{
		// getAbsoluteFile gives a bare name like run.log the working folder as its parent instead
		// of null.
		File parent = new File(logFile).getAbsoluteFile().getParentFile();
		// The log folder must exist and be writable, which is tested by creating and deleting
		// template.bin in it.
		if (!parent.isDirectory() || !checkTemplateFile(new File(parent, "template.bin"))) return messages.getString("errorCreacionLogDirectorio").replace("XXX", parent.toString());
		try
		{
			// logSize is in megabytes, with 1 as the default: 2.5 gives 2621440 bytes per file. Up
			// to five files rotate, and existing ones are appended to.
			int limit = (int) (Float.parseFloat(logSize == null ? "1" : logSize) * 1024 * 1024);
			// run.log gives the pattern run_%g.log, so the files are run_0.log through run_4.log.
			String base = logFile.contains(".") ? logFile.substring(0, logFile.lastIndexOf(".")) : logFile;
			MetaCleanCL.fileHandler = new FileHandler(base + "_%g.log", limit, 5, true);
			MetaCleanCL.fileHandler.setFormatter(new LogFormatter());
			// The scheduler logger stops passing records to its parents, so they go only to this
			// file.
			MetaCleanCL.schedulerLogger.setUseParentHandlers(false);
			MetaCleanCL.schedulerLogger.addHandler(MetaCleanCL.fileHandler);
			return null;
		}
		catch (Exception e)
		{
			// String.valueOf turns a null exception message into the text "null" instead of
			// failing.
			return messages.getString("errorCreacionLog").replace("XXX", String.valueOf(e.getMessage()));
		}
	}

	// Plain checks
	// -----------------------------------------------------------------------------------------------------------------
	public static boolean isFloat(String text)
	{
		try
		{
			// Accepts whatever Float.parseFloat accepts after trimming, forms such as 1e3 or NaN
			// included; null gives false through the caught exception.
			Float.parseFloat(text.trim());
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static boolean isInteger(String text)
	{
		try
		{
			Integer.parseInt(text.trim());
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static boolean isNumeric(String text)
	{
		// Only unsigned digit strings pass: "12" is true, while "-1", "1.5" and "" are false.
		return text != null && text.matches("\\d+");
	}

	public static boolean isWindowsPlatform()
	{
		return getOsName().toLowerCase().startsWith("win");
	}

	public static String getOsName()
	{
		return System.getProperty("os.name");
	}

	public static String getHostName()
	{
		// When the local host cannot be resolved, the HOSTNAME variable is used, then localhost.
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (IOException e)
		{
			String name = System.getenv("HOSTNAME");
			return name == null ? "localhost" : name;
		}
	}

	/** A stable identification code of this install, derived from this computer's name. */
	public static String getMetaCleanId()
	{
		// The SHA-256 hex of the host name is upper-cased and its first 16 digits form four dashed
		// groups of four, as in 1A2B-3C4D-5E6F-7A8B.
		String hash = DigestUtils.sha256Hex(getHostName()).toUpperCase();
		return hash.substring(0, 4) + "-" + hash.substring(4, 8) + "-" + hash.substring(8, 12) + "-" + hash.substring(12, 16);
	}

	public static String checkPermissions(File file, boolean read, boolean write, boolean execute)
	{
		// Answers a message key: the checks run in order and the first failing one is reported,
		// with correcto when all pass.
		if (!file.exists()) return "ficheroNoExiste";
		if (read && !file.canRead()) return "PermisosLectura";
		if (write && !file.canWrite()) return "PermisosEscritura";
		if (execute && !file.canExecute()) return "PermisosEjecucion";
		return "correcto";
	}

	/** Whether the folder of this file can be written: the file is created and removed again. */
	public static boolean checkTemplateFile(File file)
	{
		try
		{
			// An existing file of this name is emptied by the write and then deleted; false is
			// answered when either step fails.
			Files.write(file.toPath(), new byte[0]);
			return file.delete();
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public static boolean deleteFile(String path)
	{
		return new File(path).delete();
	}

	// Licence
	// -----------------------------------------------------------------------------------------------------------------
	/** The subscription can't be checked without the licence's own decoding: it is refused. */
	public static boolean isSubscriptionActive(String key)
	{
		return false;
	}

	/**
	 * Stores the code as activationCode and checks it with a new LicenseManager; a refused code
	 * puts the previous activation.key back.
	 */
	public static String activateLicense(String code)
	{
		Path key = Paths.get(MetaCleanCL.licenseManager.getInstallDir(), "activation", "activation.key");
		try
		{
			// The old contents and modification time are kept, so a refused code leaves
			// activation.key as it was.
			byte[] previous = Files.readAllBytes(key);
			FileTime modified = Files.getLastModifiedTime(key);
			Properties p = new Properties();
			// Read and rewritten as ISO-8859-1, the charset of properties files, so the other keys
			// are kept while activationCode is added or replaced.
			p.load(new java.io.StringReader(new String(previous, StandardCharsets.ISO_8859_1)));
			p.setProperty("activationCode", code);
			try (java.io.Writer w = Files.newBufferedWriter(key, StandardCharsets.ISO_8859_1))
			{
				p.store(w, null);
			}
			LicenseManager check = new LicenseManager();
			// A new LicenseManager reads the rewritten file. When it is neither ready nor failed,
			// its version text is answered; in every other case the previous file and its time are
			// restored.
			if (!check.getReady() && !check.getFailed()) return check.getVersionInfo();
			Files.write(key, previous);
			Files.setLastModifiedTime(key, modified);
			return MetaCleanCL.messages.getString("cadenaActivacionIncorrecta");
		}
		catch (IOException e)
		{
			return MetaCleanCL.messages.getString("ScheduledTaskMsg18");
		}
	}

	/**
	 * The trial's count of processed files, kept in java.io.tmpdir as round;count;hash. The hash
	 * ties the counts to this computer, so an edited file is told apart.
	 */
	public static String checkTrialUsage(int files, boolean secondRound)
	{
		File dir = new File(System.getProperty("java.io.tmpdir"));
		// Trial state lives in the JVM's temp folder; one that is missing or can't be written
		// gives errorRutaTemporal.
		if (!dir.isDirectory() || !dir.canWrite()) return "errorRutaTemporal";
		File usage = new File(dir, TRIAL_FILE);
		try
		{
			// A missing file starts as round 1 with count 0.
			if (!usage.exists()) Files.write(usage.toPath(), trialRecord(1, 0).getBytes(StandardCharsets.UTF_8));
			String[] record = new String(Files.readAllBytes(usage.toPath()), StandardCharsets.UTF_8).trim().split(";");
			// The record must have three fields, the first two of them digit strings, and must
			// equal the record rebuilt from those numbers and this host. A changed count, or a
			// file from another host, gives ficherosManipulados.
			if (record.length != 3 || !isNumeric(record[0]) || !isNumeric(record[1]) || !trialRecord(Integer.parseInt(record[0]), Integer.parseInt(record[1])).contentEquals(String.join(";", record))) return "ficherosManipulados";
			// A second round forces round 2, which only chooses the message below.
			int round = secondRound ? 2 : Integer.parseInt(record[0]);
			// With count 480, 30 more files make 510, which answers excedido in round 1 and
			// excedidoSegundaVuelta in later rounds; a total of exactly 500 still passes.
			if (Integer.parseInt(record[1]) + files > TRIAL_MAX_FILES) return round > 1 ? "excedidoSegundaVuelta" : "excedido";
			return "correcto";
		}
		catch (IOException e)
		{
			return "errorCreacionFicherosTemporales";
		}
	}

	/** Adds processed files to the trial's count; a second round starts the count again. */
	public static String registerProcessedFiles(int files, boolean secondRound)
	{
		// Checked with no new files, so a count that is already over the limit is still recorded;
		// only errors stop here.
		String result = checkTrialUsage(0, false);
		if (!result.contentEquals("correcto") && !result.startsWith("excedido")) return result;
		File usage = new File(System.getProperty("java.io.tmpdir"), TRIAL_FILE);
		try
		{
			String[] record = new String(Files.readAllBytes(usage.toPath()), StandardCharsets.UTF_8).trim().split(";");
			// Record 1;100 plus 25 files writes 1;125 with a new hash, while a second round with
			// 25 files writes 2;25.
			int count = secondRound ? files : Integer.parseInt(record[1]) + files;
			Files.write(usage.toPath(), trialRecord(secondRound ? 2 : Integer.parseInt(record[0]), count).getBytes(StandardCharsets.UTF_8));
			// The state after writing is answered, so the caller sees excedido when this batch
			// went over the limit.
			return checkTrialUsage(0, false);
		}
		catch (IOException e)
		{
			return "errorCreacionFicherosTemporales";
		}
	}

	private static String trialRecord(int round, int count)
	{
		// The hash covers round, count and host name joined by colons, so changing either number
		// without the matching hash fails the check in checkTrialUsage.
		return round + ";" + count + ";" + DigestUtils.sha256Hex(round + ":" + count + ":" + getHostName());
	}

	// Dates
	// -----------------------------------------------------------------------------------------------------------------
	/** A template date, with or without its time; null when it is not a date. */
	public static Date parseDate(String text)
	{
		// Tries the full format, then the date alone. Strict parsing plus the check that the whole
		// text was used reject an impossible day, such as the 30th of February, and any trailing
		// text; an empty text gives null.
		for (String format : new String[] { DATE_FORMAT, "yyyy-MM-dd" })
		{
			SimpleDateFormat parser = new SimpleDateFormat(format);
			parser.setLenient(false);
			java.text.ParsePosition position = new java.text.ParsePosition(0);
			Date date = parser.parse(text, position);
			if (date != null && position.getIndex() == text.length()) return date;
		}
		return null;
	}

	public static String formatDate(Date date)
	{
		return date == null ? null : new SimpleDateFormat(DATE_FORMAT).format(date);
	}

	public static String formatCalendar(Calendar calendar)
	{
		// Unlike formatDate, which answers null, a null calendar gives an empty text.
		return calendar == null ? "" : formatDate(calendar.getTime());
	}

	/** A date kept by a reader, checked and shown in the one date format. */
	public static String formatDocumentDate(String date) throws ParseException
	{
		SimpleDateFormat parser = new SimpleDateFormat(DATE_FORMAT);
		parser.setLenient(false);
		// Throws ParseException when the text does not start with DATE_FORMAT; parse(String) need
		// not use the whole text, so trailing characters are ignored.
		return formatDate(parser.parse(date));
	}

	/**
	 * Extracts each .zip and .7z among the -f files, or in the folder when -type names zip or 7z,
	 * into a folder of its own under MetaCleanCL.appTempDir. The map holds archive -> that folder,
	 * or archive -> a marker: ZipReadError, NoHayFicherosProcesables, ZipBomb, PasswdProtectedFile.
	 */
	public static HashMap<String, String> extractCompressedFiles(HashMap<String, String> argMap)
	{
		HashMap<String, String> extracted = new HashMap<>();
		List<String> archives = new ArrayList<>();
		// With -f every listed file is a candidate; those that are not archives are skipped below.
		if (argMap.containsKey("inputFiles")) archives.addAll(Arrays.asList(argMap.get("inputFiles").split(SEPARATOR)));
		else if (argMap.get("type") != null)
		{
			HashMap<String, String> archiveArgs = new HashMap<>(argMap);
			// Only zip and 7z survive from -type, so "pdf,zip" becomes "zip", and a list with
			// neither finds no archives.
			archiveArgs.put("type", Arrays.stream(argMap.get("type").split(",")).filter(type -> type.trim().matches("(?i)zip|7z")).collect(Collectors.joining(",")));
			if (!archiveArgs.get("type").isEmpty()) archives.addAll(Arrays.asList(findFiles(archiveArgs)));
		}
		for (String archive : archives)
		{
			if (!archive.toLowerCase().matches(".*\\.(zip|7z)")) continue;
			// Each archive gets a new folder named after it plus System.nanoTime, so two archives
			// with the same name don't share one.
			Path folder = Paths.get(MetaCleanCL.appTempDir, new File(archive).getName() + "_" + System.nanoTime());
			String result;
			try
			{
				result = archive.toLowerCase().endsWith(".zip") ? extractZip(new File(archive), folder) : extract7z(new File(archive), folder);
				if (result == null)
				{
					HashMap<String, String> contentArgs = new HashMap<>();
					contentArgs.put("inputFiles", folder.toString());
					contentArgs.put("recursive", "true");
					if (argMap.get("type") != null) contentArgs.put("type", argMap.get("type"));
					// The extracted content is searched recursively with the caller's -type; an
					// archive with nothing processable inside is marked NoHayFicherosProcesables.
					result = findFiles(contentArgs).length == 0 ? "NoHayFicherosProcesables" : folder.toString();
				}
			}
			catch (org.apache.commons.compress.PasswordRequiredException e)
			{
				result = "PasswdProtectedFile";
			}
			catch (Exception e)
			{
				result = "ZipReadError";
			}
			// Any answer other than the folder path removes the partly written folder.
			if (!result.contentEquals(folder.toString())) FileUtils.deleteQuietly(folder.toFile());
			extracted.put(archive, result);
		}
		return extracted;
	}

	private static String extractZip(File archive, Path folder) throws IOException
	{
		try (org.apache.commons.compress.archivers.zip.ZipFile zip = org.apache.commons.compress.archivers.zip.ZipFile.builder().setFile(archive).get())
		{
			long total = 0;
			for (ZipArchiveEntry entry : Collections.list(zip.getEntries()))
			{
				// The first pass reads only entry headers. An encrypted entry, or declared sizes
				// over maxFileBytes alone or summed, stop it before anything is written; an
				// unknown size (-1) counts as 0.
				if (entry.getGeneralPurposeBit().usesEncryption()) return "PasswdProtectedFile";
				total += Math.max(entry.getSize(), 0);
				if (entry.getSize() > MetaCleanCL.maxFileBytes || total > MetaCleanCL.maxFileBytes) return "ZipBomb";
			}
			total = 0;
			for (ZipArchiveEntry entry : Collections.list(zip.getEntries()))
			{
				try (InputStream in = zip.getInputStream(entry))
				{
					// The second pass counts the bytes actually written and gives each entry only
					// the rest of the budget. With a limit of 100 and 90 written, the next entry
					// may copy 11 bytes, which makes 101 and answers ZipBomb.
					total += writeEntry(folder, entry.getName(), entry.isDirectory(), in, MetaCleanCL.maxFileBytes - total);
				}
				if (total > MetaCleanCL.maxFileBytes) return "ZipBomb";
			}
		}
		return null;
	}

	private static String extract7z(File archive, Path folder) throws IOException
	{
		try (SevenZFile sevenZ = SevenZFile.builder().setFile(archive).get())
		{
			long total = 0;
			for (SevenZArchiveEntry entry : sevenZ.getEntries())
			{
				// Only entries with data count toward the total; each written entry is then copied
				// with the full maxFileBytes as its cap.
				total += entry.hasStream() ? entry.getSize() : 0;
				if (entry.getSize() > MetaCleanCL.maxFileBytes || total > MetaCleanCL.maxFileBytes) return "ZipBomb";
			}
			for (SevenZArchiveEntry entry = sevenZ.getNextEntry(); entry != null; entry = sevenZ.getNextEntry())
			{
				// Entries are read in stream order; one without data is written from an empty
				// stream, which gives an empty file.
				writeEntry(folder, entry.getName(), entry.isDirectory(), entry.hasStream() ? sevenZ.getInputStream(entry) : InputStream.nullInputStream(), MetaCleanCL.maxFileBytes);
			}
		}
		return null;
	}

	/** Writes one entry under the folder, at most limit bytes and never outside it; answers its size. */
	private static long writeEntry(Path folder, String name, boolean directory, InputStream in, long limit) throws IOException
	{
		// normalize folds "..", so an entry named ../x resolves outside the folder and is refused
		// with an IOException, which the caller reports as ZipReadError.
		Path target = folder.resolve(name).normalize();
		if (!target.startsWith(folder)) throw new IOException("Entry outside the archive folder: " + name);
		if (directory) Files.createDirectories(target);
		else
		{
			Files.createDirectories(target.getParent());
			try (java.io.OutputStream out = Files.newOutputStream(target))
			{
				// Copies at most limit + 1 bytes, so an over-long entry shows up as a size past
				// the limit; the partial file is removed with the folder.
				return IOUtils.copyLarge(in, out, 0, limit + 1);
			}
		}
		return 0;
	}

	/** The files of the folder whose extension is among -type (all processable ones without it); sub-folders with -r. */
	public static String[] findFiles(HashMap<String, String> argMap)
	{
		// The folder comes from -d, else -watchDir, else the -f value, which
		// extractCompressedFiles sets to an extracted folder.
		String folder = argMap.containsKey("inputDirectory") ? argMap.get("inputDirectory") : argMap.containsKey("inputWatchDir") ? argMap.get("inputWatchDir") : argMap.get("inputFiles");
		if (folder == null || !new File(folder).isDirectory())
		{
			// An archive's marker in place of its folder holds nothing; a missing -d or -watchDir folder is reported
			if (!argMap.containsKey("inputFiles")) MetaCleanCL.showMessage(MetaCleanCL.messages.getString("ficheroNoExiste").replace("XXX", String.valueOf(folder)), "", 2);
			return new String[0];
		}
		Set<String> extensions = extensions(argMap.get("type"));
		// Depth 1 lists only the folder's own entries; -r walks every level.
		try (Stream<Path> walk = Files.walk(Paths.get(folder), argMap.containsKey("recursive") ? Integer.MAX_VALUE : 1))
		{
			// Extensions match ignoring case, and the paths are made absolute and sorted, so the
			// order does not depend on how the file system lists them.
			return walk.filter(Files::isRegularFile).filter(path -> extensions.contains(FilenameUtils.getExtension(path.toString()).toLowerCase()))
					.map(path -> path.toAbsolutePath().toString()).sorted().toArray(String[]::new);
		}
		catch (IOException | java.io.UncheckedIOException e)
		{
			// UncheckedIOException is also caught, since an error met while the stream walks is
			// thrown in that form.
			MetaCleanCL.showMessage(e.getMessage(), "", 2);
			return new String[0];
		}
	}

	public static Set<String> extensions(String types)
	{
		Set<String> extensions = new HashSet<>();
		// Without -type every processable group applies. mo expands to the Office list, oo to
		// OpenDocument and mm to the multimedia list; anything else is an extension, with .PDF
		// giving pdf.
		for (String type : (types == null ? "mo,oo,pdf,rtf,mm" : types).toLowerCase().split(","))
		{
			type = type.trim();
			if (type.equals("mo")) extensions.addAll(Arrays.asList(OFFICE_TYPES));
			else if (type.equals("oo")) extensions.addAll(Arrays.asList("odt", "ods", "odp"));
			else if (type.equals("mm")) extensions.addAll(Arrays.asList(MULTIMEDIA_TYPES));
			else extensions.add(type.startsWith(".") ? type.substring(1) : type);
		}
		return extensions;
	}

	/** False for a folder on a network file system, unless activation.key allows it. */
	public static boolean isLocalDirectory(String path)
	{
		try
		{
			String type = Files.getFileStore(Paths.get(path)).type().toLowerCase();
			// NFS, CIFS or SMB, SSHFS, AFS, NCP and 9P stores count as network ones unless the
			// licence allows NFS monitoring; a store that can't be read counts as local.
			return MetaCleanCL.licenseManager.getNfsMonitoring() || !type.matches("nfs.*|cifs|smb.*|fuse\\.sshfs|afs|ncpfs|9p");
		}
		catch (IOException e)
		{
			return true;
		}
	}

	/** Puts the repacked archive over the original. */
	public static String copyToDestination(String tempFile, String destination)
	{
		File temp = new File(tempFile), dest = new File(destination);
		// Checked in order, and the first failure's key is answered.
		if (!temp.exists()) return "ficheroNoExiste";
		if (temp.length() == 0) return "ficheroVacio";
		if (!temp.canRead()) return "PermisosLectura";
		if (dest.exists() && !dest.canWrite()) return "PermisosEscritura";
		try
		{
			// Moves over the destination. FileSystemException is caught first because it is a
			// subclass of IOException; it covers cases such as a file locked by another program.
			Files.move(temp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return "correcto";
		}
		catch (java.nio.file.FileSystemException e)
		{
			return "ficheroAbierto";
		}
		catch (IOException e)
		{
			return "ScheduledTaskMsg14";
		}
	}

	/** Reads the install folder's metasearch-N.properties: the same keys as a template. */
	public static MetadataInfo readMetaSearch(String metaSearch)
	{
		MetadataInfo search = new MetadataInfo();
		File file = new File(MetaCleanCL.licenseManager.getInstallDir(), metaSearch + ".properties");
		Properties p = new Properties();
		try (java.io.Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8))
		{
			p.load(in);
		}
		catch (IOException e)
		{
			search.setError(true);
			search.setErrorMessage(MetaCleanCL.messages.getString("ScheduledTaskMsg13").replace("XXX", MetaCleanCL.licenseManager.getInstallDir()).replace("YYY", file.getPath()));
			return search;
		}
		for (String key : p.stringPropertyNames())
		{
			// Keys that name a search field, in any case, set that field; any other key becomes a
			// custom property to match.
			String value = p.getProperty(key).trim(), field = searchField(key);
			// Date fields must parse with parseDate and revisionNumber must be digits; a bad value
			// sets the error and is not stored, while the remaining keys are still read.
			boolean bad = field != null && field.endsWith("Date") && parseDate(value) == null || "revisionNumber".equals(field) && !isNumeric(value);
			if (bad)
			{
				search.setError(true);
				search.setErrorMessage(MetaCleanCL.messages.getString("ScheduledTaskMsg19").replace("XXX", key));
			}
			else if (field != null) Fields.write(search, field, value);
			else search.getCustomProperties().put(key, value);
		}
		return search;
	}

	/** The file's metadata, read with the reader of its format; null for a format no reader takes. */
	private static MetadataInfo readDocument(String path)
	{
		String extension = FilenameUtils.getExtension(path).toLowerCase();
		// The binary Office formats go to LegacyOfficeReader, and the XML-based ones such as docx,
		// xlsx and pptx go to OfficeOpenXmlReader.
		if (Arrays.asList(OFFICE_TYPES).contains(extension)) return extension.matches("doc|dot|ppt|pot|xls|xlt|vsd") ? LegacyOfficeReader.read(path) : OfficeOpenXmlReader.Office2007(path);
		if (extension.matches("odt|ods|odp")) return OdfReader.read(path);
		if (extension.equals("rtf")) return RtfReader.read(path);
		if (extension.equals("mp3")) return Mp3Reader.read(path);
		if (!extension.equals("pdf")) return null;
		MetadataInfo found = new MetadataInfo();
		found.setFilePath(path);
		// The PDF reader fills the object it is given; its date texts are then parsed by
		// DateConverter and rewritten in DATE_FORMAT.
		found = PdfMetadataReader.read(found);
		found.setCreationDate(found.getCreationDate() == null ? null : formatCalendar(DateConverter.toCalendar(found.getCreationDate())));
		found.setModificationDate(found.getModificationDate() == null ? null : formatCalendar(DateConverter.toCalendar(found.getModificationDate())));
		return found;
	}

	/** Whether every value that the search sets is found in the file's metadata. */
	public static boolean matchesMetaSearch(MetadataInfo metaSearch, String path)
	{
		MetadataInfo found = readDocument(path);
		// A format with no reader is matched through exiftool only if it is a multimedia type; any
		// other gives false.
		if (found == null) return Arrays.asList(MULTIMEDIA_TYPES).contains(FilenameUtils.getExtension(path).toLowerCase()) && matchesTags(metaSearch, path);
		if (found.hasError()) return false;
		for (String field : SEARCH_FIELDS)
		{
			String wanted = (String) Fields.read(metaSearch, field);
			String value = (String) Fields.read(found, field);
			// Each non-empty search field must occur in the file's field as a substring, ignoring
			// case: searching title "report" matches "Annual Report".
			if (wanted != null && !wanted.isEmpty() && (value == null || !value.toLowerCase().contains(wanted.toLowerCase()))) return false;
		}
		for (Map.Entry<String, String> entry : metaSearch.getCustomProperties().entrySet())
		{
			String value = found.getCustomProperties().get(entry.getKey());
			// Every custom property in the search must exist in the file under the same name and
			// contain the searched text, ignoring case.
			if (value == null || !value.toLowerCase().contains(entry.getValue().toLowerCase())) return false;
		}
		return true;
	}

	/** Images, audio and video, read with exiftool as view reads them: each value that the search sets is found among the tags' values. */
	private static boolean matchesTags(MetadataInfo metaSearch, String path)
	{
		// The exiftool runner is made on first need and kept in MetaCleanCL for later files.
		if (MetaCleanCL.exifTool == null) MetaCleanCL.exifTool = new exif.ExifToolRunner(exif.ExifToolOptions.STAY_OPEN);
		java.util.Collection<String> values;
		try
		{
			values = MetaCleanCL.exifTool.readMetadata(new File(path), extract.ExtractMode.ALL).getTags().values();
		}
		catch (IOException e)
		{
			return false;
		}
		// Every wanted value, from fields or custom properties alike, must occur in some tag
		// value; tag names are not compared, so "report" in any tag satisfies a title search.
		return Stream.concat(Arrays.stream(SEARCH_FIELDS).map(field -> (String) Fields.read(metaSearch, field)), metaSearch.getCustomProperties().values().stream())
				.filter(wanted -> wanted != null && !wanted.isEmpty()).allMatch(wanted -> values.stream().anyMatch(value -> value.toLowerCase().contains(wanted.toLowerCase())));
	}

	private static String searchField(String key)
	{
		// A case-insensitive lookup: "AUTHOR" maps to author, and unknown keys give null.
		return Arrays.stream(SEARCH_FIELDS).filter(field -> field.equalsIgnoreCase(key)).findFirst().orElse(null);
	}

	/** Reads and writes the text fields of MetadataInfo by name. */
	private static final class Fields
	{
		static Object read(MetadataInfo metadataInfo, String field)
		{
			try
			{
				// The true flag allows private fields; a name that is not a field of MetadataInfo
				// makes FieldUtils throw IllegalArgumentException.
				return FieldUtils.readField(metadataInfo, field, true);
			}
			catch (IllegalAccessException e)
			{
				throw new IllegalStateException(e);
			}
		}

		static void write(MetadataInfo metadataInfo, String field, String value)
		{
			try
			{
				FieldUtils.writeField(metadataInfo, field, value, true);
			}
			catch (IllegalAccessException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	/** The template as it applies to this one file: a copy, so that one file's values never reach the next. */
	public static MetadataInfo prepareMetadata(MetadataInfo template, String path)
	{
		// SerializationUtils.clone makes a deep copy, which needs MetadataInfo and everything it
		// holds to be Serializable.
		MetadataInfo metadataInfo = SerializationUtils.clone(template);
		metadataInfo.setFilePath(path);
		// Clears the error, so one left in the template does not carry into this file.
		metadataInfo.setError(false);
		metadataInfo.setErrorMessage(null);
		return metadataInfo;
	}

	/**
	 * Sets the written file's dates from the template and marks it as processed, the way
	 * MetaCleanCL.shouldProcessFile recognises it, so that a watched folder does not take it again.
	 */
	public static void applyMetadata(MetadataInfo template, String path)
	{
		try
		{
			Path file = Paths.get(path);
			// A missing template date becomes an empty text, which parseDate turns into null;
			// without a modification date the current time is used.
			Date modified = parseDate(template.getModificationDateFile() == null ? "" : template.getModificationDateFile());
			Date accessed = parseDate(template.getLastAccessDateFile() == null ? "" : template.getLastAccessDateFile());
			Date created = parseDate(template.getCreationDateFile() == null ? "" : template.getCreationDateFile());
			long time = modified == null ? System.currentTimeMillis() : modified.getTime();
			// Outside Windows and outside trial mode, the time becomes a fixed offset from the
			// start of its UTC day, one offset for remove mode and another otherwise. In the other
			// case only the milliseconds change, to 999 in remove mode or 888 otherwise, so
			// 12:00:05.250 becomes 12:00:05.999 in remove mode.
			if (!MetaCleanCL.licenseManager.getWindows() && !MetaCleanCL.licenseManager.getTrialMode())
			{
				// Without creation times the mark is a time of day whose seconds both times share
				time = java.time.Instant.ofEpochMilli(time).truncatedTo(java.time.temporal.ChronoUnit.DAYS).toEpochMilli() + (template.isRemoveMode() ? 45796000L : 49457000L);
			}
			else time = time / 1000 * 1000 + (template.isRemoveMode() ? 999 : 888);
			// A null access or creation time leaves that time unchanged, as
			// BasicFileAttributeView.setTimes defines.
			Files.getFileAttributeView(file, java.nio.file.attribute.BasicFileAttributeView.class).setTimes(FileTime.fromMillis(time), accessed == null ? null : FileTime.fromMillis(accessed.getTime()), created == null ? null : FileTime.fromMillis(created.getTime()));
		}
		catch (IOException e)
		{
			MetaCleanCL.showMessage(e.getMessage(), "", 2);
		}
	}

	/** Reads sync.properties: directory, fileTypes, recursive, metadataAction and enabled 1 to 5, logFile and sendLog. */
	public static SyncConfig loadSyncConfig(String path, String mode)
	{
		SyncConfig config = new SyncConfig();
		Properties p = new Properties();
		try (java.io.Reader in = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8))
		{
			p.load(in);
		}
		catch (IOException e)
		{
			// A file that can't be read is reported, and an empty config is answered.
			MetaCleanCL.showMessage(MetaCleanCL.messages.getString("ficheroNoExiste").replace("XXX", path), "", 2);
			return config;
		}
		// Five numbered slots, directory1 through enabled5, are written by reflection into
		// SyncConfig fields of the same names, so those names must match exactly.
		for (int i = 1; i <= 5; i++)
		{
			try
			{
				for (String field : new String[] { "directory", "fileTypes", "metadataAction" })
				{
					String value = p.getProperty(field + i, "").trim();
					// Empty or absent values are stored as null.
					FieldUtils.writeField(config, field + i, value.isEmpty() ? null : value, true);
				}
				// yes or true, in any case, turns a flag on; anything else, absence included,
				// leaves it off.
				FieldUtils.writeField(config, "recursive" + i, p.getProperty("recursive" + i, "").trim().matches("(?i)yes|true"), true);
				FieldUtils.writeField(config, "enabled" + i, p.getProperty("enabled" + i, "").trim().matches("(?i)yes|true"), true);
			}
			catch (IllegalAccessException e)
			{
				throw new IllegalStateException(e);
			}
		}
		config.setLogFile(p.getProperty("logFile", "").trim());
		config.setSendLogEnabled(p.getProperty("sendLog", "").trim().matches("(?i)yes|true"));
		return config;
	}

	/** With -syncMixed: whether another running monitor holds the install folder's activation/monitor.key. */
	public static boolean isSyncMonitorActive()
	{
		// Without -syncMixed no other monitor is considered.
		if (!syncMixed) return false;
		try
		{
			// monitor.key holds a process id, and it counts only as another process that is still
			// alive; unreadable or non-numeric contents count as no monitor.
			long pid = Long.parseLong(new String(Files.readAllBytes(Paths.get(MetaCleanCL.licenseManager.getInstallDir(), "activation", "monitor.key"))).trim());
			return pid != ProcessHandle.current().pid() && ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
		}
		catch (IOException | NumberFormatException e)
		{
			return false;
		}
	}

	/**
	 * Records the metadata that a processed file had in the install's log of processed metadata
	 * (date, machine and user, type, path, metadata); past the size limit the log waits in
	 * MetaCleanCL.sendLogDir to be sent to the dashboard.
	 */
	public static void saveProcessedMetadata(MetadataInfo metadataInfo, boolean sendNow)
	{
		LicenseManager licence = MetaCleanCL.licenseManager;
		// Nothing is recorded unless the licence enables saving metadata.
		if (!licence.getMetadataSave()) return;
		// The file is read again at the time of this call, with the same reader dispatch that
		// searching uses.
		MetadataInfo found = readDocument(metadataInfo.getFilePath());
		StringBuilder metadata = new StringBuilder();
		if (found != null && !found.hasError())
		{
			for (String field : SEARCH_FIELDS)
			{
				Object value = Fields.read(found, field);
				// Empty fields and a revisionNumber of 0 are left out; each kept value is written
				// as name=value followed by "; ".
				if (value != null && !value.toString().isEmpty() && !(field.equals("revisionNumber") && value.equals("0"))) metadata.append(field).append('=').append(value).append("; ");
			}
			found.getCustomProperties().forEach((name, value) -> metadata.append(name).append('=').append(value).append("; "));
		}
		else if (MetaCleanCL.exifTool != null)
		{
			try
			{
				MetaCleanCL.exifTool.readMetadata(new File(metadataInfo.getFilePath()), extract.ExtractMode.ALL).getTags().forEach((tag, value) -> metadata.append(tag).append('=').append(value).append("; "));
			}
			catch (IOException e)
			{
				metadata.append(e.getMessage());
			}
		}
		Path log = Paths.get(licence.getPreMetadataLogFile());
		// One tab-separated line: time, machine user, file type, path and metadata.
		String line = formatDate(new Date()) + "\t" + licence.getMachineUser() + "\t" + metadataInfo.getFileType() + "\t" + metadataInfo.getFilePath() + "\t" + metadata.toString().trim() + System.lineSeparator();
		try
		{
			Files.createDirectories(log.toAbsolutePath().getParent());
			Files.write(log, line.getBytes(StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
			// Past the licence's size limit the whole log is moved to sendLogDir under a
			// millisecond prefix, and the next call starts a new log.
			if (Files.size(log) > licence.getLogSizeLimit())
			{
				Files.createDirectories(Paths.get(MetaCleanCL.sendLogDir));
				Files.move(log, Paths.get(MetaCleanCL.sendLogDir, System.currentTimeMillis() + "_" + log.getFileName()));
			}
		}
		catch (IOException e)
		{
			MetaCleanCL.showMessage("Error saving the processed metadata: " + e.getMessage(), "", 2);
		}
		if (sendNow) sendMetadata();
	}

	/** Sends the waiting logs and the current one to the dashboard; what it accepted is removed. */
	public static void sendMetadata()
	{
		String dashboard = MetaCleanCL.licenseManager.getDashboardUrl();
		if (dashboard.isEmpty())
		{
			MetaCleanCL.showMessage("The metadata cannot be sent: no dashboard server is set (urlDashboardServer in activation/activation.key)", "", 2);
			return;
		}
		List<File> logs = new ArrayList<>();
		File[] waiting = new File(MetaCleanCL.sendLogDir).listFiles(File::isFile);
		if (waiting != null) logs.addAll(Arrays.asList(waiting));
		File current = new File(MetaCleanCL.licenseManager.getPreMetadataLogFile());
		// The current log is sent only when it has content; every waiting file is always sent.
		if (current.length() > 0) logs.add(current);
		if (logs.isEmpty()) MetaCleanCL.showMessage("There is no processed metadata to send", "", 0);
		for (File log : logs)
		{
			try
			{
				// Each log is POSTed to /metadata with the computer name and the file name as
				// URL-encoded query parameters.
				HttpURLConnection connection = connect(dashboard + "/metadata?computerName=" + URLEncoder.encode(MetaCleanCL.licenseManager.getComputerName(), "UTF-8") + "&fileName=" + URLEncoder.encode(log.getName(), "UTF-8"));
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				try (java.io.OutputStream out = connection.getOutputStream())
				{
					Files.copy(log.toPath(), out);
				}
				// Only a 200 answer counts as accepted, and the log is deleted only then.
				if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
				Files.delete(log.toPath());
				MetaCleanCL.showMessage("Metadata sent to the dashboard: " + log, "", 0);
			}
			catch (IOException e)
			{
				MetaCleanCL.showMessage("Error sending the metadata to the dashboard server " + dashboard + ": " + e.getMessage(), "", 2);
				// The first failure stops the loop, leaving that log and the ones after it for the
				// next send.
				return;
			}
		}
	}

	/**
	 * Asks the dashboard for the newest version; when it is newer than the running one, downloads
	 * it beside the running jar and moves it in its place.
	 */
	public static String updateMetaClean(String version, String extra)
	{
		String dashboard = MetaCleanCL.licenseManager.getDashboardUrl();
		String product = extra.startsWith("-outlookApp") ? "MetaCleanOutlook" : "MetaCleanCL";
		// The running version is the dotted number after "v.": "MetaCleanCL v.2.4.1 (build)" gives
		// 2.4.1, and a text without one is kept whole.
		String running = version.replaceAll(".*v\\.([0-9.]*[0-9]).*", "$1");
		if (dashboard.isEmpty()) return "An error occurred while updating MetaClean: no dashboard server is set (urlDashboardServer in activation/activation.key)" + System.lineSeparator();
		try
		{
			String newest = new String(connect(dashboard + "/version?product=" + product).getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
			// An empty answer, or a version that is not newer, means nothing is downloaded.
			if (newest.isEmpty() || compareVersions(newest, running) <= 0) return product + " v." + running + " is up to date" + System.lineSeparator();
			Path jar = Paths.get(MetaCleanCL.licenseManager.getInstallDir(), product + ".jar");
			// The download goes beside the jar first and is moved over it only after the copy
			// completes, so a failed download leaves the jar as it was.
			Path download = Paths.get(jar + ".download");
			try (InputStream in = connect(dashboard + "/download?product=" + product + "&version=" + URLEncoder.encode(newest, "UTF-8")).getInputStream())
			{
				Files.copy(in, download, StandardCopyOption.REPLACE_EXISTING);
			}
			Files.move(download, jar, StandardCopyOption.REPLACE_EXISTING);
			return product + " updated from v." + running + " to v." + newest + ": " + jar + System.lineSeparator();
		}
		catch (IOException e)
		{
			return "An error occurred while updating MetaClean from " + dashboard + ": " + e.getMessage() + System.lineSeparator();
		}
	}

	private static int compareVersions(String a, String b)
	{
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++)
		{
			// Compares dotted versions part by part as integers, with missing or non-numeric parts
			// counting as 0, so 2.10 is newer than 2.9 and 2.0 equals 2.
			int difference = Integer.compare(i < x.length && isInteger(x[i]) ? Integer.parseInt(x[i]) : 0, i < y.length && isInteger(y[i]) ? Integer.parseInt(y[i]) : 0);
			if (difference != 0) return difference;
		}
		return 0;
	}

	/** A connection to the dashboard, through the proxy when activation.key sets one. */
	private static HttpURLConnection connect(String url) throws IOException
	{
		LicenseManager licence = MetaCleanCL.licenseManager;
		HttpURLConnection connection;
		// A proxy is used only when both a server and a numeric port are set; with a user, the
		// credentials are sent as Basic proxy authorization.
		if (licence.getProxyServer() != null && !licence.getProxyServer().isEmpty() && isInteger(licence.getProxyPort()))
		{
			connection = (HttpURLConnection) new URL(url).openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(licence.getProxyServer(), Integer.parseInt(licence.getProxyPort()))));
			if (licence.getProxyUser() != null && !licence.getProxyUser().isEmpty()) connection.setRequestProperty("Proxy-Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString((licence.getProxyUser() + ":" + licence.getProxyPassword()).getBytes(StandardCharsets.UTF_8)));
		}
		else connection = (HttpURLConnection) new URL(url).openConnection();
		// 10 seconds to connect and 30 seconds per read, so an unreachable dashboard ends in an
		// IOException instead of a wait with no end.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(30000);
		return connection;
	}
}
