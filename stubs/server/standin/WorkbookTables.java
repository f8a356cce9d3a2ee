/*
 * Reads the tables of one .xlsx file into typed rows and writes single-row inserts, updates and
 * deletes back to it. Each write reopens the file and rereads the table to learn its current rows
 * and column types. It then edits the cells and, where rows are added or removed, the table's
 * area, and saves to a .tmp file that is renamed over the original, so no workbook stays open
 * between calls. read() returns the tables in sheet order keyed by their own names, while find()
 * matches a name ignoring case.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFTable;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Part of the Excel Services stand-in (see README): the tables of one .xlsx workbook, read with
 * POI, and the row writes, saved back to the file. A column's type comes from its cells: all
 * numbers give Edm.Double, all date-formatted numbers Edm.DateTime, all booleans Edm.Boolean,
 * anything else Edm.String. Rows are keyed by __RowIndex, their 0-based place in the table.
 */
class WorkbookTables {

    static final String ROW_INDEX = "__RowIndex";

    /** One table: its column names and types, and its rows (values typed as the columns say). */
    static class Table {
        String name;
        List<String> columns = new ArrayList<String>();
        List<String> types = new ArrayList<String>();
        List<Object[]> rows = new ArrayList<Object[]>();

        int column(String name) {
            for (int i = 0; i < columns.size(); i++) {
                if (columns.get(i).equalsIgnoreCase(name)) {
                    return i;
                }
            }
            return -1;
        }
    }

    private final File file;

    WorkbookTables(File file) {
        this.file = file;
    }

    /** Reads every table of the workbook, in the order of their sheets. */
    Map<String, Table> read() throws IOException {
        Map<String, Table> tables = new LinkedHashMap<String, Table>();
        XSSFWorkbook wb = open();
        try {
            for (int s = 0; s < wb.getNumberOfSheets(); s++) {
                XSSFSheet sheet = wb.getSheetAt(s);
                for (XSSFTable t : sheet.getTables()) {
                    Table table = readTable(sheet, t);
                    tables.put(table.name, table);
                }
            }
        } finally {
            wb.close();
        }
        return tables;
    }

    private Table readTable(XSSFSheet sheet, XSSFTable t) {
        Table table = new Table();
        table.name = t.getName();
        CellReference first = t.getStartCellReference();
        CellReference last = t.getEndCellReference();
        Row header = sheet.getRow(first.getRow());
        int width = last.getCol() - first.getCol() + 1;
        for (int c = 0; c < width; c++) {
            Cell cell = header == null ? null : header.getCell(first.getCol() + c);
            table.columns.add(xmlName(cell == null ? "Column" + (c + 1) : cell.toString()));
        }
        List<Cell[]> cells = new ArrayList<Cell[]>();
        for (int r = first.getRow() + 1; r <= last.getRow(); r++) {
            Row row = sheet.getRow(r);
            Cell[] values = new Cell[width];
            for (int c = 0; c < width; c++) {
                values[c] = row == null ? null : row.getCell(first.getCol() + c);
            }
            cells.add(values);
        }
        // A table whose only data row is blank is an empty table, as Excel shows it.
        if (cells.size() == 1 && blank(cells.get(0))) {
            cells.clear();
        }
        for (int c = 0; c < width; c++) {
            table.types.add(typeOf(cells, c));
        }
        for (Cell[] row : cells) {
            Object[] values = new Object[width];
            for (int c = 0; c < width; c++) {
                values[c] = value(row[c], table.types.get(c));
            }
            table.rows.add(values);
        }
        return table;
    }

    private static boolean blank(Cell[] row) {
        for (Cell cell : row) {
            if (cell != null && cell.getCellType() != CellType.BLANK && !cell.toString().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** A header as an XML name: characters other than letters, digits and '_' become '_'. */
    static String xmlName(String header) {
        StringBuilder sb = new StringBuilder();
        for (char ch : header.trim().toCharArray()) {
            sb.append(Character.isLetterOrDigit(ch) || ch == '_' ? ch : '_');
        }
        if (sb.length() == 0 || Character.isDigit(sb.charAt(0))) {
            sb.insert(0, '_');
        }
        return sb.toString();
    }

    private static String typeOf(List<Cell[]> rows, int c) {
        String type = null;
        for (Cell[] row : rows) {
            Cell cell = row[c];
            if (cell == null || cell.getCellType() == CellType.BLANK) {
                continue;
            }
            CellType ct = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
            String t = ct == CellType.BOOLEAN ? "Edm.Boolean"
                    : ct == CellType.NUMERIC ? (DateUtil.isCellDateFormatted(cell) ? "Edm.DateTime" : "Edm.Double")
                    : "Edm.String";
            if (type != null && !type.equals(t)) {
                return "Edm.String";
            }
            type = t;
        }
        return type == null ? "Edm.String" : type;
    }

    private static Object value(Cell cell, String type) {
        if (cell == null || cell.getCellType() == CellType.BLANK) {
            return null;
        }
        if (type.equals("Edm.Double")) {
            return cell.getNumericCellValue();
        }
        if (type.equals("Edm.Boolean")) {
            return cell.getBooleanCellValue();
        }
        if (type.equals("Edm.DateTime")) {
            return LocalDateTime.ofInstant(cell.getDateCellValue().toInstant(), ZoneId.systemDefault());
        }
        String text = cell.getCellType() == CellType.NUMERIC ? ODataText.number(cell.getNumericCellValue()) : cell.toString();
        return text;
    }

    /** Adds a row at the end of the table and returns its __RowIndex. */
    int insert(String tableName, Map<String, String> values) throws IOException {
        XSSFWorkbook wb = open();
        try {
            XSSFTable t = find(wb, tableName);
            XSSFSheet sheet = t.getXSSFSheet();
            Table table = readTable(sheet, t);
            CellReference first = t.getStartCellReference();
            CellReference last = t.getEndCellReference();
            int rowNum = first.getRow() + 1 + table.rows.size();
            if (rowNum > last.getRow()) {
                if (rowNum <= sheet.getLastRowNum()) {
                    sheet.shiftRows(rowNum, sheet.getLastRowNum(), 1);
                }
                t.setArea(new AreaReference(first, new CellReference(rowNum, last.getCol()), SpreadsheetVersion.EXCEL2007));
            }
            write(sheet, rowNum, first.getCol(), table, values);
            save(wb);
            return table.rows.size();
        } finally {
            wb.close();
        }
    }

    /** Sets the given columns of the row; false when there is no such row. */
    boolean update(String tableName, int rowIndex, Map<String, String> values) throws IOException {
        XSSFWorkbook wb = open();
        try {
            XSSFTable t = find(wb, tableName);
            Table table = readTable(t.getXSSFSheet(), t);
            if (rowIndex < 0 || rowIndex >= table.rows.size()) {
                return false;
            }
            write(t.getXSSFSheet(), t.getStartCellReference().getRow() + 1 + rowIndex, t.getStartCellReference().getCol(), table, values);
            save(wb);
            return true;
        } finally {
            wb.close();
        }
    }

    /** Removes the row, moving the rows below it up; false when there is no such row. */
    boolean delete(String tableName, int rowIndex) throws IOException {
        XSSFWorkbook wb = open();
        try {
            XSSFTable t = find(wb, tableName);
            XSSFSheet sheet = t.getXSSFSheet();
            Table table = readTable(sheet, t);
            if (rowIndex < 0 || rowIndex >= table.rows.size()) {
                return false;
            }
            CellReference first = t.getStartCellReference();
            CellReference last = t.getEndCellReference();
            int rowNum = first.getRow() + 1 + rowIndex;
            if (table.rows.size() == 1) {
                Row row = sheet.getRow(rowNum);
                for (int c = first.getCol(); row != null && c <= last.getCol(); c++) {
                    Cell cell = row.getCell(c);
                    if (cell != null) {
                        row.removeCell(cell);
                    }
                }
            } else {
                sheet.removeRow(sheet.getRow(rowNum));
                if (rowNum < sheet.getLastRowNum()) {
                    sheet.shiftRows(rowNum + 1, sheet.getLastRowNum(), -1);
                }
                t.setArea(new AreaReference(first, new CellReference(last.getRow() - 1, last.getCol()), SpreadsheetVersion.EXCEL2007));
            }
            save(wb);
            return true;
        } finally {
            wb.close();
        }
    }

    private static void write(XSSFSheet sheet, int rowNum, int firstCol, Table table, Map<String, String> values) {
        Row row = sheet.getRow(rowNum) != null ? sheet.getRow(rowNum) : sheet.createRow(rowNum);
        for (Map.Entry<String, String> e : values.entrySet()) {
            int c = table.column(e.getKey());
            if (c < 0) {
                throw new IllegalArgumentException("The table " + table.name + " has no column " + e.getKey() + ".");
            }
            Cell cell = row.getCell(firstCol + c) != null ? row.getCell(firstCol + c) : row.createCell(firstCol + c);
            String v = e.getValue();
            String type = table.types.get(c);
            if (v == null) {
                row.removeCell(cell);
            } else if (type.equals("Edm.Double")) {
                cell.setCellValue(Double.parseDouble(v));
            } else if (type.equals("Edm.Boolean")) {
                cell.setCellValue(Boolean.parseBoolean(v));
            } else if (type.equals("Edm.DateTime")) {
                cell.setCellValue(Date.from(ODataText.parseDateTime(v).atZone(ZoneId.systemDefault()).toInstant()));
                if (!DateUtil.isCellDateFormatted(cell)) { // a new cell: a date, as the column's others
                    CellStyle style = sheet.getWorkbook().createCellStyle();
                    style.setDataFormat(sheet.getWorkbook().createDataFormat().getFormat("yyyy-mm-dd hh:mm:ss"));
                    cell.setCellStyle(style);
                }
            } else {
                cell.setCellValue(v);
            }
        }
    }

    private XSSFWorkbook open() throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return new XSSFWorkbook(in);
        } finally {
            in.close();
        }
    }

    private static XSSFTable find(XSSFWorkbook wb, String name) {
        for (int s = 0; s < wb.getNumberOfSheets(); s++) {
            for (XSSFTable t : wb.getSheetAt(s).getTables()) {
                if (t.getName().equalsIgnoreCase(name)) {
                    return t;
                }
            }
        }
        throw new IllegalArgumentException("The workbook has no table " + name + ".");
    }

    private void save(XSSFWorkbook wb) throws IOException {
        File tmp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            wb.write(out);
        } finally {
            out.close();
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("Cannot replace " + file);
        }
    }
}
