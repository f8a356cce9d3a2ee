/*
 * Runs a table query as an OData search request and acts as its own row handler, collecting the
 * result nodes. execute fills the request from the query settings and any stored next-page link,
 * then runs it. fetchRows then turns each collected XML node into an output row whose columns come
 * from the table metadata.
 */
package ZalriVia;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class ODataQuery extends TableMetadata implements QueryOperation, RowHandler {

	private Vector rows = new Vector();
	private int rowCount = 0;
	private int limit = 0;

	public String getLabel() {
		return null;
	}

	public void execute(ServiceContext context) throws ODataException {
		init(context);

		if (StringUtils.isEmpty(query.get("table")))
			throw LocalizedMessages.createException("adoQuery", "The table name is required", new Object[0]);

		String url = request.get("url");
		if (StringUtils.isEmpty(url))
			throw LocalizedMessages.createException("adoQuery", "The URL is required", new Object[0]);

		// A missing or non-numeric limit yields 0, which means no cap, and top is sent only when
		// the limit is positive.
		limit = StringUtils.toInt(query.get("limit"), 0);

		String tablehref = StringUtils.joinUrl(url, getTableName(context));

		request.set("select", query.get("ODataSelect"));
		request.set("orderby", query.get("ODataOrderBy"));
		request.set("skip", query.get("offset"));
		request.set("count", query.get("ODataCount"));
		if (limit > 0)
			request.set("top", query.get("limit"));
		request.set("tablehref", tablehref);
		request.set("entityset", getTableName(context));
		request.set("urltype", "search");
		request.set("filter", query.get("ODataFilter"));

		if (!StringUtils.isEmpty(output.getProperty("rows@next"))) {
			// The stored value has the form link|count as written by addRow; for example
			// "T?$skiptoken=ab|50" sets skiptoken to "$skiptoken=ab" and restores rowCount to 50.
			String[] arr = StringUtils.split(output.getProperty("rows@next"), "|", true);
			// A next link without $skiptoken is requested as it is.
			if (arr[0].indexOf("$skiptoken=") >= 0)
				request.set("skiptoken", stripToken(arr[0]));
			else
				request.set("directurl", arr[0]);
			rowCount = StringUtils.toInt(arr[1], 0);
		}
		// With a limit of 100 and 100 rows already delivered on earlier pages, no request is made.
		if (limit > 0 && rowCount >= limit)
			return;

		context.run(new ODataRequest(), request, this);
		fetchRows(context);

	}

	private void fetchRows(ServiceContext context) throws ODataException {

		Vector colInfo = new Vector();
		DataRow dr = output.currentRow();
		HashMap colNames = new HashMap();
		Hashtable colIndexToName = new Hashtable();

		dr.setOverwrite(true);
		Hashtable tables = loadTables(context);
		String tableVal = query.get("table").toUpperCase();		
		
		// For a table that is absent from the metadata, colInfo stays empty, so its rows get no
		// property values.
		if (tables.containsKey(tableVal))
			colInfo = (Vector) tables.get(tableVal);
		for (int x = 0; x < rows.size(); x++) {

			Vector valRow = new Vector();
			XmlNode node = (XmlNode) rows.get(x);
			// This local shadows the rowCount field and is set only on the first row, so only that
			// row can get a count column.
			String rowCount = null;

			for (int i = 0; i < colInfo.size(); i++) {

				if (x == 0) {

					final String ColumnName = "ColumnName";
					String colKey = ((DataRow) colInfo.get(i)).get(ColumnName);
					colNames.put(colKey.toLowerCase(), i);
					colIndexToName.put(i, colKey.toLowerCase());
					rowCount = node.getAttribute("odata:count");
				}

				StringBuilder standardAttr = new StringBuilder();
				String propertiesPre = "properties";
				standardAttr.append(propertiesPre);
				standardAttr.append(":");

				standardAttr.append(colIndexToName.get(i));
				String value = node.getValue(standardAttr.toString(), 1);
				valRow.add(value);
			}
			
			if(!StringUtils.isEmpty(rowCount)) {
				final int size = colNames.size();
				final String attributeKey = "count";
				colNames.put(attributeKey, size);
				valRow.add(rowCount);
			} 

			if (x == rows.size() - 1 && node.getAttribute("rows@next") != null) {
				final String key = "rows@next";
				colNames.put(key, colNames.size());
				valRow.add(node.getAttribute("rows@next"));
			}
			dr.setColumns(colNames);
			dr.setValues(valRow);
			output.finish();

		}
	}

	public void addRow(DataRow aRow) throws ODataException {

		// rowCount spans pages because execute restores it from the link; once it reaches a
		// positive limit, later rows are dropped.
		if (limit <= 0 || rowCount < limit) {
			rowCount++;
			String nxt = aRow.get("meta:nextpage");
			// After the 50th row, a next page "p" is stored as "p|50" for the following execute
			// call.
			if (!StringUtils.isEmpty(nxt))
				aRow.set("rows@next", nxt + "|" + rowCount);

			NodeRow dr = (NodeRow) aRow;
			XmlNode node = dr.getNode();
			rows.add(node);
		}

	}

	private String stripToken(String nextPage) {
		String token = "";
		// The token is taken from $skiptoken= to the end.
		token = nextPage.substring(nextPage.indexOf("$skiptoken="));
		return token;
	}
}
