package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Part of the Excel Services stand-in (see README): Workflow.asmx over the documents of
 * {@link SharePointServices}. Every library offers one approval workflow, whose association form
 * (InfoPath my:myFields) names the signed-in user as reviewer. StartWorkflow reads the form it is
 * sent and makes one task for each reviewer; GetToDosForItem lists the item's open tasks and
 * AlterToDo changes a task's fields (Status Completed closes it, and the workflow ends with its
 * last task). A second start while the item's workflow runs fails as SharePoint's does.
 */
class WorkflowService {

    static final String MY_NS = "http://schemas.microsoft.com/office/infopath/2003/myXSD";

    private final SharePointServices site;
    /** Tasks by ID, each with the item and template it belongs to. */
    private final List<Map<String, String>> tasks = new ArrayList<Map<String, String>>();
    private int nextTask = 1;

    WorkflowService(SharePointServices site) {
        this.site = site;
    }

    String call(String method, Element p, String host) throws Exception {
        String rel = SharePointServices.pathOf(SharePointServices.text(p, "item"));
        SharePointServices.Doc doc = site.doc(rel);
        if (doc == null) {
            throw new SharePointServices.Fault("0x81020016", "The item " + rel + " does not exist.");
        }
        String lib = rel.split("/")[0];
        String templateId = SharePointServices.guid("approval:" + lib).replaceAll("[{}]", "");
        String taskList = SharePointServices.guid("Lists/Workflow Tasks");
        switch (method) {
            case "GetTemplatesForItem": {
                String form = "<my:myFields xml:lang=\"en-us\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:my=\"" + MY_NS + "\">"
                        + "<my:Reviewers><my:Person><my:DisplayName>" + site.user + "</my:DisplayName><my:AccountId>STANDIN\\" + site.user
                        + "</my:AccountId><my:AccountType>User</my:AccountType></my:Person></my:Reviewers><my:CC></my:CC>"
                        + "<my:DueDate xsi:nil=\"true\"></my:DueDate><my:Description>Please approve this document.</my:Description>"
                        + "<my:Title></my:Title></my:myFields>";
                return "<TemplateData><WorkflowTemplates><WorkflowTemplate Name=\"Approval\" Description=\"Routes a document for approval.\""
                        + " InstantiationUrl=\"" + SharePointServices.Xml.escape(host + "/_layouts/IniWrkflIP.aspx?List=" + SharePointServices.guid(lib)
                        + "&ID=" + doc.id + "&TemplateID={" + templateId + "}") + "\"><WorkflowTemplateIdSet TemplateId=\"" + templateId
                        + "\" BaseId=\"" + SharePointServices.guid("approval").replaceAll("[{}]", "") + "\"/><AssociationData><string>"
                        + SharePointServices.Xml.escape(form) + "</string></AssociationData><Metadata/></WorkflowTemplate></WorkflowTemplates></TemplateData>";
            }
            case "StartWorkflow": {
                if (!SharePointServices.text(p, "templateId").replaceAll("[{}]", "").equalsIgnoreCase(templateId)) {
                    throw new SharePointServices.Fault("0x80004005", "The workflow template " + SharePointServices.text(p, "templateId") + " does not exist.");
                }
                if (!open(rel).isEmpty()) {
                    throw new SharePointServices.Fault("0x8102009b", "This workflow is already running on the item. (Exception from HRESULT: 0x8102009B)");
                }
                Element form = SharePointServices.first(SharePointServices.child(p, "workflowParameters"));
                if (form == null) {
                    form = SharePointServices.Xml.parse(SharePointServices.text(p, "workflowParameters")).getDocumentElement();
                }
                Element reviewers = SharePointServices.child(form, "Reviewers");
                String description = SharePointServices.text(form, "Description");
                for (Node n = reviewers == null ? null : reviewers.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element) {
                        Map<String, String> task = new LinkedHashMap<String, String>();
                        task.put("ID", String.valueOf(nextTask++));
                        task.put("TaskListId", taskList);
                        task.put("Title", "Please approve " + rel.substring(rel.lastIndexOf('/') + 1));
                        // Every reviewer gets lookup ID 1 here, where SharePoint puts that user's
                        // own ID before ";#".
                        task.put("AssignedTo", "1;#" + SharePointServices.text((Element) n, "DisplayName"));
                        task.put("Status", "Not Started");
                        task.put("Body", description);
                        task.put("WorkflowLink", host + "/" + rel);
                        tasks.add(task);
                    }
                }
                if (open(rel).isEmpty()) {
                    throw new SharePointServices.Fault("0x80004005", "The workflow form names no reviewer.");
                }
                return "";
            }
            case "GetToDosForItem": {
                StringBuilder sb = new StringBuilder("<ToDoData><xml").append(SharePointServices.ROWSET).append("><rs:data ItemCount=\"")
                        .append(open(rel).size()).append("\">");
                for (Map<String, String> task : open(rel)) {
                    sb.append(SharePointServices.row(task, null));
                }
                return sb.append("</rs:data></xml></ToDoData>").toString();
            }
            case "AlterToDo": {
                Map<String, String> task = null;
                for (Map<String, String> t : open(rel)) {
                    if (t.get("ID").equals(SharePointServices.text(p, "todoId")) && t.get("TaskListId").equalsIgnoreCase(SharePointServices.text(p, "todoListId"))) {
                        task = t;
                    }
                }
                if (task == null) {
                    throw new SharePointServices.Fault("0x81020016", "The task " + SharePointServices.text(p, "todoId") + " does not exist.");
                }
                Element data = SharePointServices.child(p, "taskData");
                org.w3c.dom.NodeList rows = data.getElementsByTagNameNS("#RowsetSchema", "row");
                for (int i = 0; i < rows.getLength(); i++) {
                    org.w3c.dom.NamedNodeMap attrs = rows.item(i).getAttributes();
                    for (int a = 0; a < attrs.getLength(); a++) {
                        String name = attrs.item(a).getLocalName().replaceFirst("^ows_", "");
                        if (!name.equals("ID") && !name.equals("TaskListId")) {
                            task.put(name, attrs.item(a).getNodeValue());
                        }
                    }
                }
                return "<fSuccess>1</fSuccess>";
            }
            default:
                // Other methods give null here, though Workflow.asmx also offers
                // GetWorkflowDataForItem and GetWorkflowTaskData.
                return null;
        }
    }

    /** The item's tasks that are not completed. */
    private List<Map<String, String>> open(String rel) {
        List<Map<String, String>> open = new ArrayList<Map<String, String>>();
        for (Map<String, String> t : tasks) {
            if (SharePointServices.pathOf(t.get("WorkflowLink")).equals(rel) && !t.get("Status").equals("Completed")) {
                open.add(t);
            }
        }
        return open;
    }
}
