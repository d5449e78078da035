package pdfdate;

import java.util.Calendar;

import org.apache.pdfbox.util.DateConverter;

/**
 * Turns a PDF date text (D:YYYYMMDDHHmmSSOHH'mm') into a Calendar.
 */
public final class PdfDates {

    private PdfDates() {
    }

    public static Calendar toCalendar(String pdfDate) {
        return DateConverter.toCalendar(pdfDate);
    }
}
