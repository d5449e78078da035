/*
 * Watches folders for new or changed files and cleans or rewrites their metadata. The constructor
 * prints a console table of rows and builds one observer for each usable folder, with a filter and
 * a listener that calls process. It then starts a single polling monitor over all observers and
 * writes the process id to a file in the install folder. For each file event, process picks a
 * handler by extension and turns its result string into a message key. processMultimedia clears
 * tags through a shared exiftool runner that is created on first use.
 */
package license;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;

import model.MetadataInfo;
import processor.Mp3Processor;
import processor.RtfProcessor;
import view.MetaCleanCL;

/**
 * The watched folders: prints them as a table and starts one monitor that processes each new or
 * changed file of a row's types with the row's action.
 */
public final class MetadataTable
{
	/**
	 * Poll period in milliseconds, so a new file can wait up to about two seconds before it is
	 * handled.
	 */
	public static final long POLL_INTERVAL_MILLIS = 2000;

	/**
	 * Built and started once, at the end of the constructor, and holds every observer. It is
	 * public so that a caller can stop it.
	 */
	public FileAlterationMonitor monitor;

	/** Each row: folder, types, recursive (yes/no), action (remove or template-N) and, for sync rows, enabled (yes/no). */
	public MetadataTable(String[][] rows, MetadataInfo metadataInfo) throws Exception
	{
		String line = "--------------------------------------------------------------------------------------------------------------------------------";
		MetaCleanCL.showMessage(line, "", 0);
		// The "enabled" heading is added only when the first row has a fifth cell, which marks the
		// rows as sync rows.
		MetaCleanCL.showMessage(String.format("%-60s %-20s %-10s %-15s %s", MetaCleanCL.messages.getString("SyncLabelDirectorios"), "-type", "-r", "-metadata", rows[0].length > 4 ? "enabled" : ""), "", 0);
		List<FileAlterationObserver> observers = new ArrayList<>();
		for (String[] row : rows)
		{
			MetaCleanCL.showMessage(String.format("%-60s %-20s %-10s %-15s %s", row[0] == null ? "-" : row[0], row[1] == null ? "-" : row[1], row[2], row[3] == null ? "-" : row[3], row.length > 4 ? row[4] : ""), "", 0);
			// Rows with no folder are listed but not watched, and so are sync rows whose fifth
			// cell is not exactly "yes". For example, {"/a","pdf","no","remove","no"} is skipped.
			if (row[0] == null || row[0].isEmpty() || row.length > 4 && !row[4].equals("yes")) continue;
			File folder = new File(row[0]);
			if (!folder.isDirectory() || !folder.canRead() || !folder.canWrite())
			{
				// A sync row that can't be watched is told, and the other rows are watched
				if (row.length <= 4) throw folder.isDirectory() ? new AccessDeniedException(row[0]) : new NoSuchFileException(row[0]);
				MetaCleanCL.showMessage(MetaCleanCL.messages.getString(folder.isDirectory() ? "watchDirPermisosRW" : "ficheroNoExiste").replace("XXX", row[0]), "", 2);
				continue;
			}
			// A MetadataInfo passed in applies to every row. When it is null, each row reads the
			// template named in its fourth cell.
			MetadataInfo action = metadataInfo != null ? metadataInfo : MetaCleanCL.readMetadataTemplate(row[3]);
			if (action.hasError())
			{
				MetaCleanCL.showMessage(action.getErrorMessage(), "", 2);
				continue;
			}
			Set<String> extensions = CommandUtils.extensions(row[1]);
			boolean recursive = row[2].equals("yes");
			// Folders pass the filter only when the row is recursive, which lets the observer
			// descend into them. A file passes when its lower-cased extension is in the row's set,
			// so "Report.PDF" is checked as "pdf".
			FileFilter filter = file -> file.isDirectory() ? recursive : extensions.contains(FilenameUtils.getExtension(file.getName()).toLowerCase());
			FileAlterationObserver observer = FileAlterationObserver.builder().setFile(folder).setFileFilter(filter).get();
			// Both creation and change events run the same action. Deletions use the adaptor's
			// empty handler and are ignored.
			observer.addListener(new FileAlterationListenerAdaptor()
			{
				@Override
				public void onFileCreate(File file)
				{
					process(file, action);
				}

				@Override
				public void onFileChange(File file)
				{
					process(file, action);
				}
			});
			observers.add(observer);
		}
		MetaCleanCL.showMessage(line, "", 0);
		// All usable rows share this one monitor. If no row was usable, it starts with an empty
		// observer array.
		monitor = new FileAlterationMonitor(POLL_INTERVAL_MILLIS, observers.toArray(new FileAlterationObserver[0]));
		monitor.start();
		// The pid is written as decimal text to activation/monitor.key under the install
		// directory, only after the monitor has started.
		Files.write(Paths.get(MetaCleanCL.licenseManager.getInstallDir(), "activation", "monitor.key"), Long.toString(ProcessHandle.current().pid()).getBytes());
	}

	/** Processes one file as MetaCleanCL does, unless the program itself has just written it. */
	private static void process(File file, MetadataInfo action)
	{
		String path = file.getAbsolutePath(), extension = FilenameUtils.getExtension(path).toLowerCase();
		// Files under 500 bytes are skipped, and so is any file that shouldProcessFile rejects.
		if (file.length() < 500 || !MetaCleanCL.shouldProcessFile(path, true, action.isRemoveMode())) return;
		// The output goes to the temp folder, named from the base name, a nanoTime stamp and the
		// extension. For example, report.pdf becomes report_123456789.pdf, so two quick events on
		// one file get different names.
		String dest = MetaCleanCL.tempDir + File.separator + FilenameUtils.getBaseName(path) + "_" + System.nanoTime() + "." + extension;
		MetadataInfo metadataInfo = CommandUtils.prepareMetadata(action, path);
		String result;
		// Extensions are tried in order: pdf, the older Office types, the "mo" set, ODF, rtf and
		// mp3. Anything else goes to processMultimedia.
		if (extension.equals("pdf")) result = MetaCleanCL.processGenericFile(path, dest, true, metadataInfo);
		else if (extension.matches("doc|dot|ppt|pot|xls|xlt|vsd")) result = MetaCleanCL.processOfficeFile(path, dest, "Office97", true, metadataInfo);
		else if (CommandUtils.extensions("mo").contains(extension)) result = MetaCleanCL.processOfficeFile(path, dest, "Office2007", true, metadataInfo);
		else if (extension.matches("odt|ods|odp")) result = MetaCleanCL.processOdfFile(path, dest, "ODF", true, metadataInfo);
		else if (extension.equals("rtf")) result = RtfProcessor.process(path, dest, metadataInfo, true);
		else if (extension.equals("mp3")) result = Mp3Processor.process(path, dest, metadataInfo, true);
		else result = processMultimedia(file, metadataInfo);
		// "correctoPDFSigned" also starts with "correcto", so it must be tested before the general
		// success case. Any result that is not a success is used as a message key itself.
		String key = result.startsWith("correcto::::Dummie") ? "FuncionDummieActiva" : result.contentEquals("correctoPDFSigned") ? "PDFFirmadoNoProcesado" : result.startsWith("correcto") ? "ScheduledTaskMsg15" : result;
		// Errors (key equals result) are shown at level 2 and successes at level 0. YYY is
		// replaced by the extension plus "x". Results that are not known keys are shown raw after
		// MsgErrorFichero.
		if (MetaCleanCL.messages.containsKey(key)) MetaCleanCL.showMessage(MetaCleanCL.messages.getString(key).replace("XXX", path).replace("YYY", extension + "x"), "", key.equals(result) ? 2 : 0);
		else MetaCleanCL.showMessage(MetaCleanCL.messages.getString("MsgErrorFichero") + " " + path + " :::: " + result, "", 2);
	}

	/** Images, audio and video: their tags are removed through exiftool; a template leaves them. */
	private static String processMultimedia(File file, MetadataInfo metadataInfo)
	{
		// An empty template, or any non-remove action, leaves the file untouched and reports the
		// Dummie success.
		if (metadataInfo.isDummyMode() || !metadataInfo.isRemoveMode()) return "correcto::::Dummie";
		try
		{
			// A single stay-open runner is kept in MetaCleanCL.exifTool and reused for later
			// files.
			if (MetaCleanCL.exifTool == null) MetaCleanCL.exifTool = new exif.ExifToolRunner(exif.ExifToolOptions.STAY_OPEN);
			LinkedHashMap<String, String> tags = new LinkedHashMap<>();
			// The key "-All:all" with an empty value asks exiftool to clear every tag.
			tags.put("-All:all", "");
			processor.Processors.saveBefore(file.getAbsolutePath(), FilenameUtils.getExtension(file.getName()).toLowerCase());
			String answer = MetaCleanCL.exifTool.writeTags(file, tags, "");
			// Only exiftool's one-file "updated" or "unchanged" counts pass. Any other answer is
			// returned as is, and process then shows it under MsgErrorFichero unless it is a
			// message key.
			if (!answer.contains("1 image files updated") && !answer.contains("1 image files unchanged")) return answer;
			CommandUtils.applyMetadata(metadataInfo, file.getAbsolutePath());
			return "correcto";
		}
		catch (IOException e)
		{
			return e.getMessage();
		}
	}
}
