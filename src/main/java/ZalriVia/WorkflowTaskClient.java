package ZalriVia;

import java.util.Vector;

public class WorkflowTaskClient extends SharePointOnlineClient {
	public WorkflowTaskClient(Object owner, Object config) {
		super(owner, config);
		// The owner receives events only if it implements WorkflowListener; otherwise listener
		// stays null and every fire method does nothing.
		if (owner instanceof WorkflowListener) {
			listener = (WorkflowListener) owner;
		}

		// Both documents are created before setDefaults runs, because setDefaults resets them once
		// initialized is set.
		templateDoc = new XmlDocument(null, config);
		todoDoc = new XmlDocument(null, config);

		try {
			setDefaults();
		} catch (ServiceException e) {
		}
	}

	public String getSiteUrl() {
		return siteUrl2.getValue();
	}

	public int getTodoCount() {
		return todoCount;
	}

	public int getTodoIndex() {
		return todoIndex;
	}

	/**
	 * Returns the live vector, not a copy. Edits a caller makes to these entries are what
	 * alterTodo sends.
	 */
	public Vector getTodoFields() {
		return todoFields;
	}

	/**
	 * Returns the live vector. Entries added here must use the flattened names that hookNoopBuffer
	 * looks for, such as ReviewersPersonDisplayName2, or startWorkflow throws.
	 */
	public Vector getWorkflowParams() {
		return workflowParams;
	}

	public int getTemplateCount() {
		return templateCount;
	}

	public String getTemplateDescription() {
		return templateDescription.getValue();
	}

	public String getTemplateId() {
		return templateId.getValue();
	}

	public int getTemplateIndex() {
		return templateIndex;
	}

	public String getTemplateName() {
		return templateName.getValue();
	}

	public String getWorkflowParamXml() {
		return workflowParamXml.getValue();
	}

	public void setSiteUrl(String value) {
		siteUrl2.setValue(value);
	}

	public void selectTodo(int index) {
		// With no tasks loaded, the call returns quietly instead of throwing, so loadTodos can
		// select entry 0 of an empty list.
		if ((todoCount == 0) && (todoIndex == 0))
			return;

		if (index >= todoCount) {
			throw new ServiceException(912, "The index is out of range.");
		}

		todoIndex = index;
		TextBuffer xpath = new TextBuffer();
		int count;
		int baseIdx;
		HeaderEntry header;

		todoFields.clear();

		// XPath positions are 1-based, so index 0 selects z:row[1].
		xpath.setValue(
				"/soap:Envelope/soap:Body/GetToDosForItemResponse/GetToDosForItemResult/ToDoData/xml/rs:data/z:row[");
		xpath.append((todoIndex + 1));
		xpath.append("]");
		todoDoc.setXPath(xpath.getValue());

		// Each attribute of the chosen row becomes one HeaderEntry, keeping the attribute's name
		// and value as they are. alterTodo later writes these entries back as the row's
		// attributes.
		count = todoDoc.getAttributes().size();
		for (baseIdx = 0; baseIdx < count; baseIdx++) {
			header = new HeaderEntry();
			header.setName((todoDoc.getAttributeName(baseIdx)));
			header.setValue((todoDoc.getAttributeValue(baseIdx)));
			todoFields.add(header);
		}
	}

	public void selectTemplate(int index) {
		// Lets loadTemplates call selectTemplate(0) when the reply held no templates.
		if ((templateCount == 0) && (index == 0))
			return;

		if (index >= templateCount) {
			throw new ServiceException(912, "The index is out of range.");
		}

		templateIndex = index;
		TextBuffer xpath = new TextBuffer();

		workflowParams.clear();
		// The raw XML is cleared so that a value kept from the previously selected template is not
		// reused; loadAssociations may set it again.
		workflowParamXml.setValue("");

		xpath.setValue(
				"/soap:Envelope/soap:Body/GetTemplatesForItemResponse/GetTemplatesForItemResult/TemplateData/WorkflowTemplates/WorkflowTemplate[");
		xpath.append((index + 1));
		xpath.append("]");
		templateDoc.setXPath(xpath.getValue());
		templateDescription.setValue((templateDoc.getAttribute("Description")));
		templateName.setValue((templateDoc.getAttribute("Name")));

		// The template id sits on the WorkflowTemplateIdSet child of the selected template, so the
		// path is extended before it is read.
		xpath.append("/WorkflowTemplateIdSet");
		templateDoc.setXPath(xpath.getValue());
		templateId.setValue((templateDoc.getAttribute("TemplateId")));

		loadAssociations();
	}

	public void setWorkflowParamXml(String data) {
		workflowParamXml.setValue(data);
	}

	/**
	 * Until initialized is set, only the base defaults are applied and this class's fields and
	 * documents are left alone. Afterwards every string, vector, counter and document is cleared
	 * before the base defaults run.
	 */
	@Override
	public void setDefaults()
	{
		if (!initialized) {
			super.setDefaults();
			return;
		}

		siteUrl2.setValue("");
		templateDescription.setValue("");
		templateId.setValue("");
		templateName.setValue("");
		workflowParamXml.setValue("");

		todoFields.clear();
		workflowParams.clear();
		unmatchedParams.clear();

		todoCount = 0;
		templateCount = 0;
		templateIndex = 0;
		todoIndex = 0;
		paramsChanged = false;

		templateDoc.reset();
		templateDoc.setBuildDom(true);
		todoDoc.reset();
		todoDoc.setBuildDom(true);

		super.setDefaults();
	}

	public void loadTodos() {

		TextBuffer xpath = new TextBuffer();
		TextBuffer textVal = new TextBuffer();

		// Counters and fields are cleared before the request, so if the call throws, the client
		// reports no tasks rather than the old ones.
		todoCount = 0;
		todoIndex = 0;
		todoDoc.reset();
		todoDoc.setBuildDom(true);
		todoFields.clear();

		reset();
		// xpath, filled in by buildSoapRequest, is extended below to find the result elements in
		// the reply.
		buildSoapRequest("GetToDosForItem", "workflow/", xpath);
		encodeSiteUrl(textVal);
		addEscapedParameter("item", textVal.getValue());
		callOperation(workflowService.getValue());

		todoDoc.reset();
		todoDoc.setBuildDom(true);
		todoDoc.parse(getSoapResponse());
		xpath.append("/ToDoData");
		todoDoc.setXPath(xpath.getValue());
		if (todoDoc.getChildCount() > 0) {
			try {
				xpath.append("/xml/rs:data");
				todoDoc.setXPath(xpath.getValue());
				// The task count is the number of children under rs:data, one per z:row.
				todoCount = todoDoc.getChildCount();

				selectTodo(0);
			} catch (ServiceException e) {
			}
		}
	}

	public void loadTemplates() {

		TextBuffer xpath = new TextBuffer();
		TextBuffer textVal = new TextBuffer();
		TextBuffer pathVal = new TextBuffer();

		// Template state is cleared up front, as loadTodos does, so a failed call leaves no stale
		// selection.
		templateCount = 0;
		templateIndex = 0;

		templateDoc.reset();
		templateDoc.setBuildDom(true);
		templateDescription.setValue("");
		templateId.setValue("");
		templateName.setValue("");
		workflowParams.clear();

		int idx;
		String name;
		String desc;
		String instUrl;
		String id = "";
		String objName;

		reset();
		buildSoapRequest("GetTemplatesForItem", "workflow/", xpath);
		encodeSiteUrl(textVal);
		addEscapedParameter("item", textVal.getValue());
		callOperation(workflowService.getValue());

		templateDoc.reset();
		templateDoc.setBuildDom(true);
		templateDoc.parse(getSoapResponse());
		xpath.append("/TemplateData/WorkflowTemplates");
		templateDoc.setXPath(xpath.getValue());
		templateCount = templateDoc.getChildCount();

		// For each template, the five values are passed to forwardItemEvent in the order BaseId,
		// Description, TemplateId, InstantiationUrl, Name. They map to the listener's resourceId,
		// resourceStatus, changeId, eventType and eventTarget arguments.
		for (idx = 0; idx < templateCount; idx++) {
			pathVal.setValue(xpath.getValue());
			pathVal.append("/WorkflowTemplate[");
			pathVal.append((idx + 1));
			pathVal.append("]");
			templateDoc.setXPath(pathVal.getValue());

			name = templateDoc.getAttribute("Name");
			desc = templateDoc.getAttribute("Description");
			instUrl = templateDoc.getAttribute("InstantiationUrl");
			pathVal.append("/WorkflowTemplateIdSet");
			templateDoc.setXPath(pathVal.getValue());
			id = templateDoc.getAttribute("TemplateId");
			objName = templateDoc.getAttribute("BaseId");
			forwardItemEvent(objName, desc, id, instUrl, name);
		}

		// Selecting entry 0 loads the first template's name, id and parameters. With zero
		// templates, selectTemplate returns without doing anything.
		selectTemplate(0);
	}

	public void startWorkflow() {
		// templateCount is set only by loadTemplates, so that call must come first and must have
		// found at least one template.
		if (templateCount == 0) {
			throw new ServiceException(909,
					"ListWorkflows must be called before attempting this operation.");
		}

		TextBuffer wrkflwParams = new TextBuffer();
		TextBuffer xpath = new TextBuffer();
		TextBuffer textVal = new TextBuffer();
		String errMsg;
		TextBuffer errBldr;
		ServiceException se;

		// Builds the workflowParameters body. This throws code 909 if any pair in workflowParams
		// is not placed in the form.
		hookNoopBuffer(wrkflwParams);
		if (paramsChanged)
			onStatus("", -1, (wrkflwParams.getValue()));

		reset();
		buildSoapRequest("StartWorkflow", "workflow/", xpath);
		encodeSiteUrl(textVal);
		addEscapedParameter("item", textVal.getValue());
		addEscapedParameter("templateId", templateId.getValue());
		// The parameter XML is added with addParameter rather than addEscapedParameter, because it
		// is sent as markup.
		addParameter("workflowParameters", wrkflwParams.getValue());

		try {
			callOperation(workflowService.getValue());
		} catch (ServiceException se2) {
			se = se2;
			errMsg = se.getMessage();

			errBldr = new TextBuffer();
			errBldr.setValue(errMsg);
			// The error code is kept as it is. When the message contains this HRESULT text, an
			// explanation is appended to it.
			if (errBldr.indexOf("Exception from HRESULT: 0x8102009B") > -1) {
				errBldr.append(
						" The error is generally caused by there is already a running workflow instance.");
			}

			throw new ServiceException(se.getCode(), errBldr.getValue());
		}
	}

	public void alterTodo() {
		TextBuffer xpath = new TextBuffer();
		TextBuffer data = new TextBuffer();
		TextBuffer textVal = new TextBuffer();
		TextBuffer tmp = new TextBuffer();
		String taskID = "";
		String taskList = "";
		int idx;
		HeaderEntry curHeader;

		if (todoFields.size() == 0) {
			throw new ServiceException(909, "No task parameters specified.");
		}

		data.setValue("<ToDoData xmlns=\"http://schemas.microsoft.com/sharepoint/soap/workflow/\">");
		data.append("<xml " + "xmlns:s=\"uuid:BDC6E3F0-6DA3-11d1-A2A3-00AA00C14882\" "
				+ "xmlns:dt=\"uuid:C2F41010-65B3-11d1-A29F-00AA00C14882\" "
				+ "xmlns:rs=\"urn:schemas-microsoft-com:rowset\" "
				+ " xmlns:z=\"#RowsetSchema\">");
		data.append("<rs:data ItemCount=\"1\">");
		data.append("<z:row ");

		for (idx = 0; idx < todoFields.size(); idx++) {
			curHeader = (HeaderEntry) todoFields.get(idx);
			if (compareText(curHeader.getName(), "ows_ID") == 0) {
				taskID = (curHeader.getValue());
			} else if (compareText(curHeader.getName(), "ows_TaskListId") == 0) {
				taskList = (curHeader.getValue());
			}

			data.append(" ");
			data.append((curHeader.getName()));
			data.append("=\"");

			tmp.setValue((curHeader.getValue()));
			escapeXml(tmp);
			data.append(tmp.getValue());
			data.append("\" ");
		}

		data.append(" />");
		data.append("</rs:data>");
		data.append("</xml>");
		data.append("</ToDoData>");

		// Both checks run only after the row XML has been built, because the ids are found while
		// looping over the fields.
		if (textLength(taskID) == 0) {
			throw new ServiceException(909, "Task id must be specified.");
		}

		if (textLength(taskList) == 0) {
			throw new ServiceException(909, "Todo list id must be specified.");
		}

		reset();
		buildSoapRequest("AlterToDo", "workflow/", xpath);
		encodeSiteUrl(textVal);
		addEscapedParameter("item", textVal.getValue());
		addEscapedParameter("todoId", taskID);
		addEscapedParameter("todoListId", taskList);
		addParameter("taskData", data.getValue());
		callOperation(workflowService.getValue());
	}

	/**
	 * Reads the AssociationData text of the selected template, which is itself an XML document,
	 * and parses it into a separate document. parseParamXml then starts from its root.
	 */
	private void loadAssociations() {
		TextBuffer associationDataVal = new TextBuffer();
		TextBuffer xpath = new TextBuffer();

		xpath.setValue(
				"/soap:Envelope/soap:Body/GetTemplatesForItemResponse/GetTemplatesForItemResult/TemplateData/WorkflowTemplates/WorkflowTemplate[");
		// templateIndex must already be set by selectTemplate, since it picks the WorkflowTemplate
		// element.
		xpath.append((templateIndex + 1));
		xpath.append("]/AssociationData/string");
		templateDoc.setXPath(xpath.getValue());

		associationDataVal.setValue(templateDoc.getText());

		// Uses a fresh document each time, so templateDoc keeps its place in the template reply.
		XmlDocument tmpDoc = new XmlDocument(null, context);
		tmpDoc.setBuildDom(true);
		tmpDoc.parse((associationDataVal.getValue()));
		tmpDoc.setXPath("/");

		parseParamXml(tmpDoc);
	}

	/**
	 * With no parsed pairs, the raw workflowParamXml is sent as it is. Otherwise the pairs are
	 * copied into unmatchedParams and removed from that copy as they are emitted, leaving
	 * workflowParams unchanged for later calls.
	 */
	private void hookNoopBuffer(TextBuffer workflowParamsBuffer) {
		if (workflowParams.size() == 0) {
			workflowParamsBuffer.setValue((workflowParamXml.getValue()));
			return;
		}

		int i;
		unmatchedParams.clear();
		for (i = 0; i < workflowParams.size(); i++) {
			HeaderEntry he = new HeaderEntry();
			HeaderEntry he2 = (HeaderEntry) workflowParams.get(i);
			he.setName((he2.getName()));
			he.setValue((he2.getValue()));
			unmatchedParams.add(he);
		}

		// Elements are emitted in this fixed order. Each one appears only when a matching pair
		// exists, so the output holds only the fields that were parsed or added.
		workflowParamsBuffer.setValue(
				"<my:myFields xml:lang=\"en-us\" "
						+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
						+ "xmlns:my=\"http://schemas.microsoft.com/office/infopath/2003/myXSD\">");
		appendElement("", "fieldALS", -1, "", workflowParamsBuffer);
		appendElement("", "InitiatedBy", -1, "", workflowParamsBuffer);
		appendPeople("", "Reviewers", workflowParamsBuffer);
		appendPeople("", "CC", workflowParamsBuffer);
		appendSignatureSpots("SignatureSpots", workflowParamsBuffer);
		appendElement("", "DueDate", -1, "xsi:nil=\"true\"", workflowParamsBuffer);
		appendElement("", "Description", -1, "", workflowParamsBuffer);
		appendElement("", "Title", -1, "", workflowParamsBuffer);
		appendElement("", "DefaultTaskType", -1, "", workflowParamsBuffer);
		appendElement("", "CreateTasksInSerial", -1, "", workflowParamsBuffer);
		appendElement("", "AllowDelegation", -1, "", workflowParamsBuffer);
		appendElement("", "AllowChangeRequests", -1, "", workflowParamsBuffer);
		appendElement("", "StopOnAnyReject", -1, "xsi:nil=\"true\"", workflowParamsBuffer);
		appendElement("", "WantedTasks", -1, "xsi:nil=\"true\"", workflowParamsBuffer);
		appendElement("", "SetMetadataOnSuccess", -1, "", workflowParamsBuffer);
		appendElement("", "MetadataSuccessField", -1, "", workflowParamsBuffer);
		appendElement("", "MetadataSuccessValue", -1, "", workflowParamsBuffer);
		appendElement("", "ApproveWhenComplete", -1, "", workflowParamsBuffer);
		appendElement("", "TimePerTaskVal", -1, "xsi:nil=\"true\"", workflowParamsBuffer);
		appendElement("", "TimePerTaskType", -1, "xsi:nil=\"true\"", workflowParamsBuffer);
		appendElement("", "Voting", -1, "", workflowParamsBuffer);
		appendElement("", "MetadataTriggerField", -1, "", workflowParamsBuffer);
		appendElement("", "MetadataTriggerValue", -1, "", workflowParamsBuffer);
		appendElement("", "InitLock", -1, "", workflowParamsBuffer);
		appendElement("", "MetadataStop", -1, "", workflowParamsBuffer);
		appendElement("", "ItemChangeStop", -1, "", workflowParamsBuffer);
		appendElement("", "GroupTasks", -1, "", workflowParamsBuffer);
		appendElement("", "DueDateDays", -1, "", workflowParamsBuffer);
		appendElement("", "TaskDescription", -1, "", workflowParamsBuffer);
		appendElement("", "TranslatorsList", -1, "", workflowParamsBuffer);
		appendElement("", "ManuallyInitiated", -1, "", workflowParamsBuffer);
		appendElement("", "StopOnBaseDocChange", -1, "", workflowParamsBuffer);
		appendElement("", "IsSerial", -1, "", workflowParamsBuffer);
		appendElement("", "MySignatureURL", -1, "", workflowParamsBuffer);
		appendElement("", "LastSignatureID", -1, "", workflowParamsBuffer);
		appendElement("", "CurrentSignatureID", -1, "", workflowParamsBuffer);
		appendElement("", "AllowArbitraryApproval", -1, "", workflowParamsBuffer);
		appendElement("", "RejectedImageURL", -1, "", workflowParamsBuffer);
		appendElement("", "CanSubmit", -1, "", workflowParamsBuffer);
		hookNoop("EawfAttachments", workflowParamsBuffer);
		workflowParamsBuffer.append("</my:myFields>");

		// every parameter consumed above has been removed; anything left is not supported
		HeaderEntry he;
		TextBuffer errBldr;
		// If a pair is left over, the error names only the first one left.
		if (unmatchedParams.size() != 0) {
			he = (HeaderEntry) unmatchedParams.get(0);
			errBldr = new TextBuffer();
			errBldr.setValue("Unknown parameter [");
			errBldr.append((he.getName()));
			errBldr.append("] encountered. Please set WorkflowParamXML instead.");

			throw new ServiceException(909, errBldr.getValue());
		}
	}

	/**
	 * Emits the attachment list only when at least one pair starts with prefix plus
	 * EawfAttachmentAttachedFile. It adds one EawfAttachment wrapper per counted pair.
	 */
	private void hookNoop(String prefix, TextBuffer buffer) {
		TextBuffer xpath = new TextBuffer();
		int count;
		count = 0;
		xpath.setValue(prefix);
		xpath.append("EawfAttachment");
		xpath.append("AttachedFile");
		count = countParams(xpath.getValue());

		if (count <= 0)
			return;

		xpath.setValue(prefix);
		xpath.append("EawfAttachment");
		buffer.append("<my:EawfAttachments>");

		int idx;
		for (idx = 0; idx < count; idx++) {
			buffer.append("<my:EawfAttachment>");
			// Uses the 1-based index only when there is more than one entry; a single entry uses
			// its name without a number, which matches how addIndexedParam names them.
			appendElement((xpath.getValue()), "AttachedFile", (count > 1 ? idx : -1), "", buffer);
			buffer.append("</my:EawfAttachment>");
		}

		buffer.append("</my:EawfAttachments>");
	}

	/**
	 * Counts spots by pairs starting with SignatureSpotsSignatureSpotSignatureSpotID, which is the
	 * name parseSignatureSpots builds from the prefix SignatureSpotsSignatureSpot and the
	 * attribute SignatureSpotID.
	 */
	private void appendSignatureSpots(String prefix, TextBuffer buffer) {
		TextBuffer xpath = new TextBuffer();
		int count;
		count = 0;
		xpath.setValue(prefix);
		xpath.append("SignatureSpotSignatureSpotID");
		count = countParams(xpath.getValue());

		if (count <= 0)
			return;

		xpath.setValue(prefix);
		xpath.append("SignatureSpot");

		buffer.append("<my:SignatureSpots>");

		int idx;
		for (idx = 0; idx < count; idx++) {
			buffer.append("<my:SignatureSpot");
			// The two values become attributes of the start tag, so they must be written before
			// the closing > below.
			appendAttribute((xpath.getValue()), "SignatureSpotID", (count > 1 ? idx : -1), buffer);
			appendAttribute((xpath.getValue()), "SuggestedSigner", (count > 1 ? idx : -1), buffer);
			buffer.append(">");

			// Assignees are built under the prefix SignatureSpotsSignatureSpotAssignee, which
			// matches the name parseSignatureSpots passes to parsePeople.
			appendPeople((xpath.getValue()), "Assignee", buffer);

			buffer.append("</my:SignatureSpot>");
		}

		buffer.append("</my:SignatureSpots>");
	}

	/**
	 * Counts people by the pairs starting with prefix + propName + PersonDisplayName. For example,
	 * three reviewers named ReviewersPersonDisplayName1..3 give a count of 3, and one reviewer
	 * named ReviewersPersonDisplayName gives 1.
	 */
	private void appendPeople(String prefix, String propName, TextBuffer buffer) {
		TextBuffer xpath = new TextBuffer();
		int count;
		count = 0;
		xpath.setValue(prefix);
		xpath.append(propName);
		xpath.append("PersonDisplayName");
		count = countParams(xpath.getValue());

		if (count <= 0)
			return;

		// This path starts at the prefix and propName, like the counting path above.
		xpath.setValue(prefix);
		xpath.append(propName);
		xpath.append("Person");
		buffer.append("<my:");
		buffer.append(propName);
		buffer.append(">");

		int idx;
		for (idx = 0; idx < count; idx++) {
			buffer.append("<my:Person>");

			// Each sub-field is emitted only if its pair exists, so a person with only a
			// DisplayName gives a Person element holding that one field.
			appendElement(xpath.getValue(), "DisplayName", (count > 1 ? idx : -1), "", buffer);
			appendElement(xpath.getValue(), "AccountId", (count > 1 ? idx : -1), "", buffer);
			appendElement(xpath.getValue(), "AccountType", (count > 1 ? idx : -1), "", buffer);
			appendElement(xpath.getValue(), "ID", (count > 1 ? idx : -1), "", buffer);
			appendElement(xpath.getValue(), "Type", (count > 1 ? idx : -1), "", buffer);
			appendElement(xpath.getValue(), "EmailAddress", (count > 1 ? idx : -1), "", buffer);
			appendElement(xpath.getValue(), "Order", (count > 1 ? idx : -1), "", buffer);
			appendElement(xpath.getValue(), "Comment", (count > 1 ? idx : -1), "", buffer);
			appendElement(xpath.getValue(), "ApprovalType", (count > 1 ? idx : -1), "", buffer);
			appendElement(xpath.getValue(), "SignatureID", (count > 1 ? idx : -1), "", buffer);
			appendElement(xpath.getValue(), "Department", (count > 1 ? idx : -1), "", buffer);

			buffer.append("</my:Person>");
		}

		buffer.append("</my:");
		buffer.append(propName);
		buffer.append(">");
	}

	/**
	 * Looks up the pair named prefix + propName, plus index+1 when index is 0 or more. If found,
	 * it emits <my:propName override>value</my:propName>, with the override text written inside
	 * the start tag. For example, DueDate with the override xsi:nil="true" gives <my:DueDate
	 * xsi:nil="true">…</my:DueDate>.
	 */
	private void appendElement(String prefix, String propName, int index, String override, TextBuffer buffer) {
		TextBuffer xpath = new TextBuffer();
		TextBuffer propValue = new TextBuffer();
		xpath.setValue(prefix);
		xpath.append(propName);

		if (index >= 0) {
			xpath.append((index + 1));
		}

		if (countParams(xpath.getValue()) <= 0)
			return;

		// Removes the matched pair from unmatchedParams, so it is emitted once and not reported as
		// unknown.
		extractParam((xpath.getValue()), propValue);

		buffer.append("<my:");
		buffer.append(propName);
		if (textLength(override) > 0) {
			buffer.append(" ");
			buffer.append(override);
		}
		buffer.append(">");
		buffer.append((propValue.getValue()));
		buffer.append("</my:");
		buffer.append(propName);
		buffer.append(">");
	}

	/**
	 * Works like appendElement, but writes the value as a my:propName="value" attribute into a
	 * start tag that is still open.
	 */
	private void appendAttribute(String prefix, String propName, int index, TextBuffer buffer) {
		TextBuffer xpath = new TextBuffer();
		TextBuffer propValue = new TextBuffer();
		xpath.setValue(prefix);
		xpath.append(propName);

		if (index >= 0) {
			xpath.append((index + 1));
		}

		if (countParams(xpath.getValue()) <= 0)
			return;

		extractParam((xpath.getValue()), propValue);

		buffer.append(" my:");
		buffer.append(propName);
		buffer.append("=\"");
		buffer.append((propValue.getValue()));
		buffer.append("\"");
	}

	/**
	 * Counts by prefix, not exact name. PersonDisplayName therefore counts DisplayName1,
	 * DisplayName2 and so on, as well as the name without a number.
	 */
	private int countParams(String xpath) {
		int idx;
		int count;
		HeaderEntry header;
		TextBuffer xpathString = new TextBuffer();

		count = 0;

		for (idx = 0; idx < unmatchedParams.size(); idx++) {
			header = (HeaderEntry) unmatchedParams.get(idx);
			xpathString.setValue((header.getName()));
			if (xpathString.startsWith(xpath)) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Takes the first pair whose name starts with xpath, removes it from unmatchedParams and
	 * returns its value. If nothing matches, the value is empty and nothing is removed.
	 */
	private void extractParam(String xpath, TextBuffer propValue) {
		int idx;
		TextBuffer xpathString = new TextBuffer();
		HeaderEntry header;

		propValue.setValue("");

		for (idx = 0; idx < unmatchedParams.size(); idx++) {
			header = (HeaderEntry) unmatchedParams.get(idx);
			xpathString.setValue((header.getName()));
			if (xpathString.startsWith(xpath)) {
				propValue.setValue((header.getValue()));
				unmatchedParams.removeElementAt(idx);
				break;
			}
		}
	}

	private void parseParamXml(XmlDocument doc) {
		int count;
		int idx;
		TextBuffer xpath = new TextBuffer();
		String nodeName;

		// Only a my:myFields root is split into pairs. Any other root keeps the whole document as
		// raw XML.
		if (compareText(doc.getElementName(), "my:myFields") == 0) {
			count = doc.getChildCount();
			for (idx = 0; idx < count; idx++) {
				// Each child is reached by position, and recognised elements are turned into
				// pairs.
				xpath.setValue("/my:myFields/[");
				xpath.append((idx + 1));
				xpath.append("]");

				doc.setXPath(xpath.getValue());
				nodeName = (doc.getElementName());

				if (compareText(nodeName, "my:Reviewers") == 0) {
					parsePeople(doc, (xpath.getValue()), "Reviewers");
				} else if (compareText(nodeName, "my:CC") == 0) {
					parsePeople(doc, (xpath.getValue()), "CC");
				} else if (compareText(nodeName, "my:DueDate") == 0 || compareText(nodeName, "my:DueDateDays") == 0
						|| compareText(nodeName, "my:TaskDescription") == 0 || compareText(nodeName, "my:TranslatorsList") == 0
						|| compareText(nodeName, "my:Description") == 0 || compareText(nodeName, "my:Title") == 0
						|| compareText(nodeName, "my:ManuallyInitiated") == 0 || compareText(nodeName, "my:StopOnBaseDocChange") == 0
						|| compareText(nodeName, "my:DefaultTaskType") == 0 || compareText(nodeName, "my:CreateTasksInSerial") == 0
						|| compareText(nodeName, "my:AllowChangeRequests") == 0 || compareText(nodeName, "my:AllowDelegation") == 0
						|| compareText(nodeName, "my:StopOnAnyReject") == 0 || compareText(nodeName, "my:WantedTasks") == 0
						|| compareText(nodeName, "my:SetMetadataOnSuccess") == 0
						|| compareText(nodeName, "my:MetadataSuccessField") == 0
						|| compareText(nodeName, "my:MetadataSuccessValue") == 0
						|| compareText(nodeName, "my:ApproveWhenComplete") == 0 || compareText(nodeName, "my:TimePerTaskVal") == 0
						|| compareText(nodeName, "my:TimePerTaskType") == 0 || compareText(nodeName, "my:Voting") == 0
						|| compareText(nodeName, "my:MetadataTriggerField") == 0
						|| compareText(nodeName, "my:MetadataTriggerValue") == 0 || compareText(nodeName, "my:InitLock") == 0
						|| compareText(nodeName, "my:MetadataStop") == 0 || compareText(nodeName, "my:ItemChangeStop") == 0
						|| compareText(nodeName, "my:GroupTasks") == 0 || compareText(nodeName, "my:IsSerial") == 0
						|| compareText(nodeName, "my:fieldALS") == 0 || compareText(nodeName, "my:InitiatedBy") == 0
						|| compareText(nodeName, "my:DefaultTaskType") == 0 || compareText(nodeName, "my:MySignatureURL") == 0
						|| compareText(nodeName, "my:LastSignatureID") == 0 || compareText(nodeName, "my:CurrentSignatureID") == 0
						|| compareText(nodeName, "my:AllowArbitraryApproval") == 0
						|| compareText(nodeName, "my:RejectedImageURL") == 0 || compareText(nodeName, "my:CanSubmit") == 0) {
					parseUnknownParam(doc);
				} else if (compareText(nodeName, "my:SignatureSpots") == 0) {
					parseSignatureSpots(doc, (xpath.getValue()), "SignatureSpotsSignatureSpot");
				} else if (compareText(nodeName, "my:EawfAttachments") == 0) {
					parseAttachments(doc, (xpath.getValue()), "EawfAttachments");
				} else {
					loadRawParams(doc);
					return;
				}
			}
		} else {
			loadRawParams(doc);
		}
	}

	/**
	 * Clears the pairs, so hookNoopBuffer takes the branch that sends workflowParamXml as it is.
	 */
	private void loadRawParams(XmlDocument doc) {
		workflowParams.clear();
		doc.setXPath("/");
		workflowParamXml.setValue((doc.getSubTree()));
	}

	/**
	 * Flattens each my:Person child into pairs named topProperty + Person + field name. The
	 * person's 1-based position is added only when there is more than one person; for example, the
	 * second reviewer's email becomes ReviewersPersonEmailAddress2.
	 */
	private void parsePeople(XmlDocument doc, String xpath, String topProperty) {
		int idx;
		int idx2;
		int count;
		int count2;
		TextBuffer xpathVal = new TextBuffer();
		TextBuffer propName = new TextBuffer();
		String value;
		String fieldName;

		doc.setXPath(xpath);
		count = doc.getChildCount();

		for (idx = 0; idx < count; idx++) {
			xpathVal.setValue(xpath);
			xpathVal.append("/my:Person[");
			xpathVal.append((idx + 1));
			xpathVal.append("]");

			doc.setXPath(xpathVal.getValue());
			count2 = doc.getChildCount();
			TextBuffer xpathVal2 = new TextBuffer();
			for (idx2 = 0; idx2 < count2; idx2++) {
				xpathVal2.setValue(xpathVal.getValue());
				xpathVal2.append("/[");
				xpathVal2.append((idx2 + 1));
				xpathVal2.append("]");

				doc.setXPath(xpathVal2.getValue());
				propName.setValue((doc.getElementName()));
				// drop the "my:" prefix
				propName.deleteLeading(3);
				fieldName = (propName.getValue());
				value = doc.getText();

				propName.setValue(topProperty);
				propName.append("Person");
				propName.append(fieldName);
				addIndexedParam(propName.getValue(), value, (count > 1), (idx + 1));
			}
		}
	}

	/**
	 * Turns each spot's attributes into pairs named topProperty1 plus the attribute name with its
	 * first three characters removed, numbered when there is more than one spot. Each spot's
	 * my:Assignee people are then parsed.
	 */
	private void parseSignatureSpots(XmlDocument doc, String xpath, String topProperty1) {
		int idx;
		int idx2;
		int count;
		int count2;

		TextBuffer xpathVal = new TextBuffer();
		TextBuffer propName = new TextBuffer();
		String fieldName;

		doc.setXPath(xpath);
		count = doc.getChildCount();

		for (idx = 0; idx < count; idx++) {
			xpathVal.setValue(xpath);
			xpathVal.append("/[");
			xpathVal.append((idx + 1));
			xpathVal.append("]");
			doc.setXPath(xpathVal.getValue());

			count2 = doc.getAttributes().size();
			for (idx2 = 0; idx2 < count2; idx2++) {
				propName.setValue(doc.getAttributeName(idx2));
				propName.deleteLeading(3);
				fieldName = (propName.getValue());

				propName.setValue(topProperty1);
				propName.append(fieldName);
				addIndexedParam(propName.getValue(), (doc.getAttributeValue(idx2)), (count > 1), (idx + 1));
			}

			// xpathVal still points at the current spot, so the assignee path is relative to it.
			xpathVal.append("/my:Assignee");
			parsePeople(doc, (xpathVal.getValue()), "SignatureSpotsSignatureSpotAssignee");
		}
	}

	/**
	 * Each child's text becomes a pair named topProperty + EawfAttachment, numbered 1..n only when
	 * there is more than one child.
	 */
	private void parseAttachments(XmlDocument doc, String xpath, String topProperty) {
		int idx;
		int count;
		TextBuffer xpathVal = new TextBuffer();
		TextBuffer propName = new TextBuffer();
		String value;
		String fieldName;

		doc.setXPath(xpath);
		count = doc.getChildCount();

		for (idx = 0; idx < count; idx++) {
			xpathVal.setValue(xpath);
			xpathVal.append("[");
			xpathVal.append((idx + 1));
			xpathVal.append("]");

			doc.setXPath(xpathVal.getValue());

			propName.setValue(topProperty);
			propName.append("EawfAttachment");
			value = doc.getText();
			fieldName = (propName.getValue());
			addIndexedParam(fieldName, value, (count > 1), (idx + 1));
		}
	}

	/**
	 * Strips the first three characters, the my: prefix, from the element name. For example,
	 * my:Title with the text Review becomes the pair Title = Review, with no number.
	 */
	private void parseUnknownParam(XmlDocument doc) {
		TextBuffer xpath = new TextBuffer();
		xpath.setValue((doc.getElementName()));
		xpath.deleteLeading(3);
		addWorkflowParam(xpath.getValue(), (doc.getText()));
	}

	private void addWorkflowParam(String propName, String value) {
		addIndexedParam(propName, value, false, 1);
	}

	/**
	 * Builds the pair name by appending index only when addIndex is true. For example,
	 * ("CCPersonID", "5", true, 2) adds CCPersonID2 = 5.
	 */
	private void addIndexedParam(String propName, String value, boolean addIndex, int index) {
		HeaderEntry he = new HeaderEntry();
		TextBuffer xpath = new TextBuffer();
		xpath.setValue(propName);
		if (addIndex) {
			xpath.append(index);
		}
		he.setName((xpath.getValue()));
		he.setValue(value);
		workflowParams.add(he);
	}

	/**
	 * A siteUrl2 that starts with http is used as it is. Otherwise the result is serverUrl, a
	 * single joining slash, and the relative path with one leading slash removed, written through
	 * appendEncoded using the flag table below.
	 */
	private void encodeSiteUrl(TextBuffer target) {
		TextBuffer textBuffer = new TextBuffer();
		target.setValue((siteUrl2.getValue()));
		textBuffer.setValue((siteUrl2.getValue()));
		if (!textBuffer.startsWith("http")) {
			target.setValue((serverUrl.getValue()));
			if (!serverUrl.endsWith("/")) {
				target.append("/");
			}

			boolean[] allowedFlags;
allowedFlags = new boolean[] {
 false, false, false, false, false, false, false, false, false, false
, true, false, false, true, true, true, true, true, true, true
, true, true, true, true, true, true, false, false, false, false
, false, false, true, true, true, true, true, true, true, true
, true, true, true, true, true, true, true, true, true, true
, true, true, true, true, true, true, true, true, true, false
, false, false, false, true, false, true, true, true, true, true
, true, true, true, true, true, true, true, true, true, true
, true, true, true, true, true, true, true, true, true, true
, true, false, false, false, false, false
}
;			if (textBuffer.startsWith("/"))
				textBuffer.deleteLeading(1);

			target.appendEncoded((textBuffer.getValue()), allowedFlags);
		}
	}

	/**
	 * The selected task's row attributes, in document order.
	 */
	private Vector todoFields = new Vector();
	/**
	 * Flattened name/value pairs from the selected template's association data, or pairs added by
	 * the caller.
	 */
	private Vector workflowParams = new Vector();
	/**
	 * A working copy of workflowParams, used only while startWorkflow builds its XML. Pairs are
	 * removed from it as they are emitted.
	 */
	private Vector unmatchedParams = new Vector();
	/**
	 * The item address sent as the item parameter of every request, in the form built by
	 * encodeSiteUrl.
	 */
	private TextBuffer siteUrl2 = new TextBuffer();
	private TextBuffer templateDescription = new TextBuffer();
	private TextBuffer templateId = new TextBuffer();
	private TextBuffer templateName = new TextBuffer();
	private TextBuffer workflowParamXml = new TextBuffer();

	/**
	 * Holds the parsed GetTemplatesForItem reply until the next loadTemplates or setDefaults.
	 */
	private XmlDocument templateDoc;
	/**
	 * Holds the parsed GetToDosForItem reply, which selectTodo reads.
	 */
	private XmlDocument todoDoc;

	private int todoCount;
	private int templateCount;
	private int templateIndex;
	private int todoIndex;
	/**
	 * Nothing in this class sets this to true, so onStatus only runs if something else
	 * changes it.
	 */
	private boolean paramsChanged;

	private WorkflowListener listener = null;

	/**
	 * Passes the arguments to the listener unchanged and in the same order.
	 */
	public void forwardItemEvent(String resourceId, String resourceStatus, String changeId, String eventType,
			String eventTarget) {
		if (listener != null) {
			listener.fireItemEvent(resourceId, resourceStatus, changeId, eventType, eventTarget);
		}
	}

	@Override
	public void fireError(int code, String message) {
		if (listener != null) {
			listener.fireError(code, message);
		}
	}

	/**
	 * Forwards these arguments to the listener's fireFile, unchanged.
	 */
	@Override
	public void fireServerAuthentication(byte[] content, String contentType, String fileName, String encoding,
			boolean[] retainedHeaders) {
		if (listener != null) {
			listener.fireFile(content, contentType, fileName, encoding, retainedHeaders);
		}
	}

	public void reportMessage(String message) {
		if (listener != null) {
			listener.fireMessage(message);
		}
	}
}
