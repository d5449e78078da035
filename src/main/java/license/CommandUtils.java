package license;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.FileHandler;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.SerializationUtils;

import logs.LogFormatter;
import model.MetadataInfo;
import model.SyncConfig;
import view.MetaCleanCL;

public final class CommandUtils
{
	/** The one date format of template values and of the dates that readers and processors keep. */
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String SEPARATOR = ":>separador:::";
	private static final int TRIAL_MAX_FILES = 500;
	private static final String TRIAL_FILE = "mcclTrialUsage.dat";

	private CommandUtils()
	{
	}

	// Command line
	// -----------------------------------------------------------------------------------------------------------------
	public static HashMap<String, String> parseArguments(String[] args, ResourceBundle messages)
	{
		HashMap<String, String> map = new HashMap<>();
		if (args == null || args.length == 0 || args[0].equalsIgnoreCase("-help"))
		{
			map.put("help", "true");
			return map;
		}
		String error = null;
		boolean mailFiles = args[0].contentEquals("-mailFiles");
		for (int i = mailFiles ? 1 : 0; i < args.length && error == null; i++)
		{
			String option = args[i];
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
					return map;
				case "-f":
					StringBuilder files = new StringBuilder();
					while (i + 1 < args.length && !args[i + 1].startsWith("-"))
					{
						files.append(files.length() > 0 ? SEPARATOR : "").append(args[++i]);
					}
					if (files.length() == 0) error = "Missing value for the option -f";
					else map.put("inputFiles", files.toString());
					continue;
				default:
					if (mailFiles && !option.startsWith("-"))
					{
						map.merge("inputFiles", option, (a, b) -> a + SEPARATOR + b);
						continue;
					}
					error = "Unknown option: " + option;
					continue;
			}
			if (value == null) error = "Missing value for the option " + option;
			else
			{
				map.put(key, value);
				i++;
			}
		}
		if (error == null) error = checkArguments(map);
		if (error != null)
		{
			map.clear();
			map.put("error", error);
			return map;
		}
		if (map.containsKey("inputWatchDir") && map.get("inputWatchDir").contentEquals("sync"))
		{
			map.remove("inputWatchDir");
			map.put("configSync", MetaCleanCL.licenseManager.getInstallDir() + File.separator + "sync.properties");
		}
		MetaCleanCL.licenseManager.setPreprocess(!map.containsKey("inputWatchDir") && !map.containsKey("configSync") || "true".equalsIgnoreCase(map.get("preprocess")));
		if (map.containsKey("log")) error = openLog(map.get("log"), map.get("logSize"));
		if (error != null)
		{
			map.clear();
			map.put("error", error);
		}
		return map;
	}

	private static String checkArguments(HashMap<String, String> map)
	{
		int inputs = (map.containsKey("inputFiles") ? 1 : 0) + (map.containsKey("inputDirectory") ? 1 : 0) + (map.containsKey("inputWatchDir") ? 1 : 0);
		String action = map.get("metadata");
		if (inputs > 1) return "Only one of the options -f, -d and -watchDir can be used";
		if (map.containsKey("inputFiles") && (map.containsKey("type") || map.containsKey("recursive"))) return "The options -type and -r cannot be used with -f";
		if (inputs == 1 && action == null) return "The option -metadata is required";
		if (inputs == 0 && action != null) return "The option -metadata needs -f, -d or -watchDir";
		if ((map.containsKey("inputDirectory") || map.containsKey("inputWatchDir")) && !map.containsKey("type")) return "The option -type is required with -d and -watchDir";
		if (action != null && !action.matches("(?i)remove|view|export|template-\\d+")) return "Wrong value for the option -metadata: " + action;
		if ("export".equalsIgnoreCase(action) && !map.containsKey("fileExport")) return "The option -metadata export needs -fileExp";
		if (map.containsKey("fileExport") && !"export".equalsIgnoreCase(action)) return "The option -fileExp is only used with -metadata export";
		if (map.containsKey("metaSearch") && !map.containsKey("inputDirectory") && !map.containsKey("inputWatchDir")) return "The option -search needs -d or -watchDir";
		if (map.containsKey("logSize") && (!map.containsKey("log") || !isFloat(map.get("logSize")))) return "The option -logSize needs -log and a number of MB";
		return null;
	}

	private static String openLog(String logFile, String logSize)
	{
		File parent = new File(logFile).getAbsoluteFile().getParentFile();
		if (!parent.isDirectory() || !checkTemplateFile(new File(parent, "template.bin"))) return "Error in log file creation: " + parent + " cannot be written";
		try
		{
			int limit = (int) (Float.parseFloat(logSize == null ? "1" : logSize) * 1024 * 1024);
			String base = logFile.contains(".") ? logFile.substring(0, logFile.lastIndexOf(".")) : logFile;
			MetaCleanCL.fileHandler = new FileHandler(base + "_%g.log", limit, 5, true);
			MetaCleanCL.fileHandler.setFormatter(new LogFormatter());
			MetaCleanCL.schedulerLogger.setUseParentHandlers(false);
			MetaCleanCL.schedulerLogger.addHandler(MetaCleanCL.fileHandler);
			return null;
		}
		catch (Exception e)
		{
			return "Error in log file creation: " + e.getMessage();
		}
	}

	// Plain checks
	// -----------------------------------------------------------------------------------------------------------------
	public static boolean isFloat(String text)
	{
		try
		{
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
		String hash = DigestUtils.sha256Hex(getHostName()).toUpperCase();
		return hash.substring(0, 4) + "-" + hash.substring(4, 8) + "-" + hash.substring(8, 12) + "-" + hash.substring(12, 16);
	}

	public static String checkPermissions(File file, boolean read, boolean write, boolean execute)
	{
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
			byte[] previous = Files.readAllBytes(key);
			FileTime modified = Files.getLastModifiedTime(key);
			Properties p = new Properties();
			p.load(new java.io.StringReader(new String(previous, StandardCharsets.ISO_8859_1)));
			p.setProperty("activationCode", code);
			try (java.io.Writer w = Files.newBufferedWriter(key, StandardCharsets.ISO_8859_1))
			{
				p.store(w, null);
			}
			LicenseManager check = new LicenseManager();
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
		if (!dir.isDirectory() || !dir.canWrite()) return "errorRutaTemporal";
		File usage = new File(dir, TRIAL_FILE);
		try
		{
			if (!usage.exists()) Files.write(usage.toPath(), trialRecord(1, 0).getBytes(StandardCharsets.UTF_8));
			String[] record = new String(Files.readAllBytes(usage.toPath()), StandardCharsets.UTF_8).trim().split(";");
			if (record.length != 3 || !isNumeric(record[0]) || !isNumeric(record[1]) || !trialRecord(Integer.parseInt(record[0]), Integer.parseInt(record[1])).contentEquals(String.join(";", record))) return "ficherosManipulados";
			int round = secondRound ? 2 : Integer.parseInt(record[0]);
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
		String result = checkTrialUsage(0, false);
		if (!result.contentEquals("correcto") && !result.startsWith("excedido")) return result;
		File usage = new File(System.getProperty("java.io.tmpdir"), TRIAL_FILE);
		try
		{
			String[] record = new String(Files.readAllBytes(usage.toPath()), StandardCharsets.UTF_8).trim().split(";");
			int count = secondRound ? files : Integer.parseInt(record[1]) + files;
			Files.write(usage.toPath(), trialRecord(secondRound ? 2 : Integer.parseInt(record[0]), count).getBytes(StandardCharsets.UTF_8));
			return checkTrialUsage(0, false);
		}
		catch (IOException e)
		{
			return "errorCreacionFicherosTemporales";
		}
	}

	private static String trialRecord(int round, int count)
	{
		return round + ";" + count + ";" + DigestUtils.sha256Hex(round + ":" + count + ":" + getHostName());
	}

	// Dates
	// -----------------------------------------------------------------------------------------------------------------
	/** A template date, with or without its time; null when it is not a date. */
	public static Date parseDate(String text)
	{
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
		return calendar == null ? "" : formatDate(calendar.getTime());
	}

	/** A date kept by a reader, checked and shown in the one date format. */
	public static String formatDocumentDate(String date) throws ParseException
	{
		SimpleDateFormat parser = new SimpleDateFormat(DATE_FORMAT);
		parser.setLenient(false);
		return formatDate(parser.parse(date));
	}

	public static HashMap<String, String> extractCompressedFiles(HashMap<String, String> argMap)
	{
		if (argMap.containsKey("inputFiles") && !argMap.get("inputFiles").matches("(?is).*\\.(zip|7z)(" + SEPARATOR + ".*)?")) return new HashMap<>();
		throw new UnsupportedOperationException("Folders, archives and metadata search");
	}

	public static String[] findFiles(HashMap<String, String> argMap)
	{
		throw new UnsupportedOperationException("Folders, archives and metadata search");
	}

	public static boolean isLocalDirectory(String path)
	{
		throw new UnsupportedOperationException("Folders, archives and metadata search");
	}

	public static String copyToDestination(String tempFile, String destination)
	{
		throw new UnsupportedOperationException("Folders, archives and metadata search");
	}

	public static MetadataInfo readMetaSearch(String metaSearch)
	{
		throw new UnsupportedOperationException("Folders, archives and metadata search");
	}

	public static boolean matchesMetaSearch(MetadataInfo metaSearch, String path)
	{
		throw new UnsupportedOperationException("Folders, archives and metadata search");
	}

	/** The template as it applies to this one file: a copy, so that one file's values never reach the next. */
	public static MetadataInfo prepareMetadata(MetadataInfo template, String path)
	{
		MetadataInfo metadataInfo = SerializationUtils.clone(template);
		metadataInfo.setFilePath(path);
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
			Date modified = parseDate(template.getModificationDateFile() == null ? "" : template.getModificationDateFile());
			Date accessed = parseDate(template.getLastAccessDateFile() == null ? "" : template.getLastAccessDateFile());
			Date created = parseDate(template.getCreationDateFile() == null ? "" : template.getCreationDateFile());
			long time = modified == null ? System.currentTimeMillis() : modified.getTime();
			if (!MetaCleanCL.licenseManager.getWindows() && !MetaCleanCL.licenseManager.getTrialMode())
			{
				// Without creation times the mark is a time of day whose seconds both times share
				time = java.time.Instant.ofEpochMilli(time).truncatedTo(java.time.temporal.ChronoUnit.DAYS).toEpochMilli() + (template.isRemoveMode() ? 45796000L : 49457000L);
			}
			else time = time / 1000 * 1000 + (template.isRemoveMode() ? 999 : 888);
			Files.getFileAttributeView(file, java.nio.file.attribute.BasicFileAttributeView.class).setTimes(FileTime.fromMillis(time), accessed == null ? null : FileTime.fromMillis(accessed.getTime()), created == null ? null : FileTime.fromMillis(created.getTime()));
		}
		catch (IOException e)
		{
			MetaCleanCL.showMessage(e.getMessage(), "", 2);
		}
	}

	public static SyncConfig loadSyncConfig(String path, String mode)
	{
		throw new UnsupportedOperationException("Watched folders and sync.properties");
	}

	public static boolean isSyncMonitorActive()
	{
		throw new UnsupportedOperationException("Watched folders and sync.properties");
	}

	public static void saveProcessedMetadata(MetadataInfo metadataInfo, boolean sent)
	{
		throw new UnsupportedOperationException("Dashboard, updates and the mail add-in mode");
	}

	public static void sendMetadata()
	{
		throw new UnsupportedOperationException("Dashboard, updates and the mail add-in mode");
	}

	public static String updateMetaClean(String version, String extra)
	{
		throw new UnsupportedOperationException("Dashboard, updates and the mail add-in mode");
	}
}
