package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFTable;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Part of the Excel Services stand-in (see README): writes the sample workbook it serves, with a
 * Products table (numbers, text, booleans, dates, an empty cell) and an Orders table.
 */
public class SampleWorkbook {

    /** Where the sample lies under the served folder: library "Shared Documents", file Book.xlsx. */
    public static final String PATH = "Shared Documents/Book.xlsx";

    private static final Object[][] PRODUCTS = {
        {"Id", "Name", "Price", "InStock", "Added"},
        {1.0, "Apple", 1.25, true, "2015-01-05"},
        {2.0, "Banana", 0.5, true, "2015-01-07"},
        {3.0, "Cherry", 7.0, false, "2015-02-11"},
        {4.0, "Date", 3.75, true, "2015-02-20"},
        {5.0, "Elderberry", 12.0, false, "2015-03-02"},
        {6.0, "Fig", 2.5, true, "2015-03-15"},
        {7.0, "Grape", 4.0, true, "2015-04-01"},
        {8.0, "Honeydew", 6.5, false, "2015-04-18"},
        {9.0, "Kiwi", 0.75, true, "2015-05-09"},
        {10.0, "Lemon", null, true, "2015-05-30"},
    };

    private static final Object[][] ORDERS = {
        {"OrderId", "Product", "Quantity", "Customer"},
        {100.0, "Apple", 3.0, "Ann"},
        {101.0, "Fig", 10.0, "Bob"},
        {102.0, "Apple", 1.0, null},
        {103.0, "Kiwi", 25.0, "O'Neil"},
    };

    public static void write(File file) throws IOException {
        file.getParentFile().mkdirs();
        XSSFWorkbook wb = new XSSFWorkbook();
        CellStyle date = wb.createCellStyle();
        date.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
        table(wb.createSheet("Products"), "Products", PRODUCTS, date);
        table(wb.createSheet("Orders"), "Orders", ORDERS, date);
        OutputStream out = new FileOutputStream(file);
        try {
            wb.write(out);
        } finally {
            out.close();
            wb.close();
        }
    }

    private static void table(XSSFSheet sheet, String name, Object[][] data, CellStyle dateStyle) {
        for (int r = 0; r < data.length; r++) {
            Row row = sheet.createRow(r);
            for (int c = 0; c < data[r].length; c++) {
                Object v = data[r][c];
                if (v instanceof Double) {
                    row.createCell(c).setCellValue((Double) v);
                } else if (v instanceof Boolean) {
                    row.createCell(c).setCellValue((Boolean) v);
                } else if (v != null && r > 0 && v.toString().matches("\\d{4}-\\d\\d-\\d\\d")) {
                    row.createCell(c).setCellValue(Date.from(LocalDate.parse(v.toString()).atStartOfDay(ZoneId.systemDefault()).toInstant()));
                    row.getCell(c).setCellStyle(dateStyle);
                } else if (v != null) {
                    row.createCell(c).setCellValue(v.toString());
                }
            }
        }
        XSSFTable table = sheet.createTable(new AreaReference(new CellReference(0, 0),
                new CellReference(data.length - 1, data[0].length - 1), SpreadsheetVersion.EXCEL2007));
        table.setName(name);
        table.setDisplayName(name);
    }
}
