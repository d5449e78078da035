/*
 * Writes file metadata into an Excel sheet using Apache POI. Calls must run in order: open, then
 * any number of writeRow calls, then close. open refuses a target file it cannot lock, builds the
 * workbook and sheet, and writes the header. Each writeRow call adds one row below the last.
 * Nothing reaches the disk until close, which writes the workbook and releases it.
 */
package license;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.pdfbox.util.DateConverter;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import model.MetadataInfo;
import view.MetaCleanCL;

/**
 * Exports metadata to an Excel file (.xls, or .xlsx by the name's extension): a header row, then
 * a row a document. The workbook is written when close() runs.
 */
public final class MetadataWriter
{
	/**
	 * The header labels are message keys. The order of all 24 must match, column for column, the
	 * values array in writeRow.
	 */
	private static final String[] LABELS = { "metadatosDelFichero", "MsgFicheroZIP", "tipoFichero", "checkTitulo", "checkAsunto", "checkAutor", "checkPalabrasClave", "checkboxCreado", "checkboxModificado", "jCheckNRevision", "jCheckTipoContenido", "jCheckTiempoEdicion", "checkCreatorTool", "checkProducerTool", "jCheckModifiedBy", "jCheckFechaImpresion", "jCheckImpresoPor", "jCheckComentarios", "jCheckPlantilla", "jCheckCategoria", "checkCompany", "checkManager", "jCheckEstatus", "jCheckPropPersonalizadas" };

	private Workbook workbook;
	private Sheet sheet;
	private CellStyle dateStyle;
	/**
	 * Set by open and used by close as the output path.
	 */
	private File file;

	public MetadataResult open(String file)
	{
		this.file = new File(file);
		if (this.file.exists())
		{
			// An existing file is opened for writing and tryLock is attempted. A null lock, or a
			// failure to open, means another program holds the file. The channel and lock are
			// released at the end of the try, and the file's content is left as it was.
			try (FileChannel channel = FileChannel.open(this.file.toPath(), StandardOpenOption.WRITE); FileLock lock = channel.tryLock())
			{
				if (lock == null) return new MetadataResult("ficheroAbierto");
			}
			catch (IOException e)
			{
				return new MetadataResult("ficheroAbierto");
			}
		}
		// A name ending in ".xlsx" in any case gives the newer format; every other name gives
		// .xls.
		workbook = file.toLowerCase().endsWith(".xlsx") ? new XSSFWorkbook() : new HSSFWorkbook();
		sheet = workbook.createSheet("Metadata");
		dateStyle = workbook.createCellStyle();
		dateStyle.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd hh:mm:ss"));
		// Row 0 is the header, so data starts at row 1. Each label is cleaned: "Autor: XXX"
		// becomes "Autor", and "Fichero ZIP (XXX)" becomes "Fichero ZIP".
		Row header = sheet.createRow(0);
		for (int i = 0; i < LABELS.length; i++)
		{
			// The labels of the screen, without their colons and placeholders
			header.createCell(i).setCellValue(MetaCleanCL.messages.getString(LABELS[i]).replaceAll("(: )?(XXX|YYY|ZZZ)|:$|[()]", "").trim());
		}
		return new MetadataResult("correcto");
	}

	public MetadataResult writeRow(MetadataInfo metadataInfo, String path) throws ParseException
	{
		// On the first call getLastRowNum is 0, so the row goes at index 1.
		Row row = sheet.createRow(sheet.getLastRowNum() + 1);
		// Date texts are read with the PDF parser only when the file type is exactly "PDF".
		boolean pdf = "PDF".equals(metadataInfo.getFileType());
		Object[] values = { path, metadataInfo.getContainerFile(), metadataInfo.getFileType(), metadataInfo.getTitle(), metadataInfo.getSubject(), metadataInfo.getAuthor(), metadataInfo.getKeywords(),
				date(metadataInfo.getCreationDate(), pdf), date(metadataInfo.getModificationDate(), pdf), metadataInfo.getRevisionNumber(), metadataInfo.getContentType(),
				metadataInfo.getEditionTotalTime() > 0 ? Long.toString(metadataInfo.getEditionTotalTime()) : null, metadataInfo.getCreator(), metadataInfo.getProducer(),
				metadataInfo.getLastModifiedBy(), date(metadataInfo.getLastPrintedDate(), pdf), metadataInfo.getLastPrintedBy(), metadataInfo.getComments(), metadataInfo.getTemplate(),
				metadataInfo.getCategory(), metadataInfo.getCompany(), metadataInfo.getManager(), metadataInfo.getStatus(),
				metadataInfo.getCustomProperties().isEmpty() ? null : metadataInfo.getCustomProperties().toString() };
		for (int i = 0; i < values.length; i++)
		{
			// Dates get the date style. Null values leave the cell uncreated, so that column stays
			// blank in the row.
			if (values[i] instanceof Date)
			{
				row.createCell(i).setCellValue((Date) values[i]);
				row.getCell(i).setCellStyle(dateStyle);
			}
			else if (values[i] != null) row.createCell(i).setCellValue((String) values[i]);
		}
		return new MetadataResult("correcto");
	}

	/** A PDF's own date text, or a date in the program's one format. */
	private static Date date(String value, boolean pdf) throws ParseException
	{
		// An absent date gives null, and therefore an empty cell.
		if (value == null || value.isEmpty()) return null;
		if (pdf)
		{
			Calendar calendar = DateConverter.toCalendar(value);
			// PDFBox returns null for text it cannot parse, and that is thrown as a ParseException
			// out of writeRow.
			if (calendar == null) throw new ParseException(value, 0);
			return calendar.getTime();
		}
		// A new formatter is made on each call, using the program's shared pattern.
		return new SimpleDateFormat(CommandUtils.DATE_FORMAT).parse(value);
	}

	public void close() throws IOException
	{
		// Returns at once before open or after a first close, so repeated calls write nothing.
		if (workbook == null) return;
		// The target is created or overwritten only here.
		try (OutputStream out = new FileOutputStream(file))
		{
			workbook.write(out);
		}
		workbook.close();
		workbook = null;
	}
}
