/*
 * Reads an OData $metadata XML document through callbacks from an XML reader and builds in-memory
 * lists of entity types, complex and enum types, associations, entity sets, singletons and
 * function imports, then emits them as attributes on the service context. writeMetadata registers
 * this object as the reader's handler and runs the parse, which calls startElement and endElement.
 * It then rethrows any exception those callbacks captured, resolves properties whose types were
 * declared later, and walks the entity sets and function imports in name order, calling
 * context.finish after each one it emits. The callbacks share the path string and the "current"
 * entity and complex type indexes, and many handlers attach data to the last element added to a
 * list, so they depend on elements being nested in the standard order. A complex-typed property is
 * flattened into dotted child properties that are appended to its entity type, while an enum-typed
 * property gets ".Edm.String" appended to its type.
 */
package ZalriVia;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * SAX Parser derivative for the OData Metadata.
 * 
 */
public class MetadataParser extends AbstractWriter implements ODataVisitor {
    /**
     * startElement reads the attributes of the element being handled through this reader.
     */
    XmlReader writer = new XmlReader();
    /**
     * Set by each writeMetadata call; when false, keys, properties, navigation properties, complex
     * types and enum types are not collected, and the pending-property pass is skipped.
     */
    private boolean schemaMode;
    /**
     * Index in entityTypes of the most recently started EntityType, or -1 before the first one;
     * key, property, navigation and constraint elements attach to this type, so they must appear
     * inside their EntityType.
     */
    private int entityTypeIndex = -1;
    /**
     * Counter shared by ComplexType and EnumType elements, so each value equals the position of
     * that type in complexTypes, which holds both kinds.
     */
    private int complexTypeIndex = -1;
    
  /**
   * Namespace of the Schema currently open; it is joined to names as "namespace.Name" to form
   * index keys and entity key strings.
   */
  private String namespace = ""; 
  /**
   * Slash-separated names of the open elements, with any prefix stripped, such as
   * "/Edmx/DataServices/Schema/EntityType"; startElement appends a segment and endElement removes
   * the last one.
   */
  private String path = "";
  /**
   * Optional filter taken from the "entityset" property; while it stays empty, every entity set is
   * written.
   */
  private String entitySetName = ""; 
  /**
   * Maps the "namespace.Name" of each entity type to its Integer position in entityTypes.
   */
  private Hashtable entityTypeIndexes = new Hashtable(); 
  /**
   * Used only for OData v3: maps an EntitySet's EntityType attribute to that set's name, and when
   * several sets share a type the last one put wins; navigation and association output use it to
   * find target set names.
   */
  private Hashtable entitySetByType = new Hashtable();
  /**
   * Maps the "namespace.Name" of each complex and enum type to its Integer position in
   * complexTypes.
   */
  private Hashtable complexTypeIndexes = new Hashtable(); 
  /**
   * Associations keyed by "namespace.Name", the form that a v3 NavigationProperty's Relationship
   * attribute is looked up by.
   */
  private Hashtable associations = new Hashtable(); 
  /**
   * Entity properties whose non-Edm type had not yet been declared when they were read;
   * writeMetadata resolves them after the parse.
   */
  private Vector pendingProperties = new Vector();
  private Vector entityTypes = new Vector(); 
  private Vector complexTypes = new Vector();
  /**
   * Holds the same Association objects as the associations table, in document order; the End and
   * ReferentialConstraint handlers add to the last one.
   */
  private Vector associationList = new Vector(); 
  /**
   * Entity sets and singletons in document order; writeMetadata replaces this with a copy sorted
   * by name.
   */
  private Vector entitySets = new Vector(); 
  private Vector functionImports = new Vector();
  
  /**
   * Lower-case names of attributes that have their own Property field; any other attribute of an
   * entity Property goes into otherAttrNames and otherAttrValues.
   */
  private Vector knownAttributes = new Vector();

  /**
   * First exception thrown inside a callback; once it is set, both callbacks stop working, and
   * writeMetadata rethrows it after parse returns.
   */
  private Exception error = null; 
  
  public MetadataParser(ServiceContext context) throws ServiceException {
      this.context = context;
    // Stored in lower case because startElement lower-cases each attribute name before looking it
    // up, so "MaxLength" matches "maxlength".
    knownAttributes.add("name");
    knownAttributes.add("type");
    knownAttributes.add("nullable");
    knownAttributes.add("unicode");
    knownAttributes.add("maxlength");
  }
  
  /**
   * Parses the metadata text and then emits one block of context attributes for each selected
   * entity set and one for each function import; nothing is emitted if the parse captured an
   * error.
   */
  public void writeMetadata(String metadata, boolean schemaMode) throws ServiceException {
      this.schemaMode = schemaMode;
      
      // Determine if we need to pick a specific EntitySet metadata.
      writer.setHandler(this);
      // startElement strips any "prefix:" from element names itself when it builds the path.
      writer.setValidating(false);
      writer.setNamespaceAware(false);
      // A non-empty property replaces the empty default and limits output to the set with that
      // name.
      if (!StringUtils.isEmpty(context.getProperty("entityset"))) {
    	  entitySetName = context.getProperty("entityset");
      }
      
      // Read before parsing; it defaults to true, so properties are sorted by name unless the
      // property says otherwise.
      boolean sortColumns = StringUtils.toBoolean(context.getProperty("sortcolumns"), true);
      // Exceptions raised in startElement or endElement do not escape the parse; they are stored
      // in error and checked below.
      writer.parse(metadata);
      
      // A ServiceException is rethrown as it is, and any other exception is wrapped in a new one
      // with the code "xml".
      if (error != null) {
          if (error instanceof ServiceException) {
              throw (ServiceException)error;
          } else {
              throw new ServiceException("xml", DerException.describe(error));
          }
      }
      
      // Properties whose complex or enum type was declared later in the document could not be
      // expanded while parsing. They are expanded here, once every type is known, as while parsing:
      // the flattened properties are appended to the end of the owning entity type. A type that is
      // declared as neither (a type definition, say) leaves the property as it is.
      if (this.schemaMode) {
    	  for (int i = 0; i < pendingProperties.size(); i++) {
        	  PendingProperty p = (PendingProperty)pendingProperties.get(i);
        	  Property pr = (Property)((EntityType)entityTypes.get(p.entityTypeIndex)).properties.get(p.propertyIndex);
        	  Integer ti = (Integer)complexTypeIndexes.get(p.typeName);
        	  // Example: an entity property typed "NS.Color", where the enum NS.Color is declared
        	  // later, becomes "NS.Color.Edm.String", which validateUrl cuts back to "NS.Color" to
        	  // list the enum's members.
        	  if (ti != null && complexTypes.get(ti) instanceof EnumType) {
        		  pr.type += ".Edm.String";
        	  } else if (ti != null) {
        		  // The complex type's fields are appended after the property itself; earlier
        		  // pending indexes stay valid because properties are only appended to the list
        		  // and it is not yet sorted.
        		  copyComplexProperties(ti, pr, p.entityTypeIndex);
        	  }
    	  }
      }
      
      // Sorting by name makes the output order independent of the order in the document.
      entitySets = sortEntitySets(entitySets);
      // Defaults to false; when true, key properties are written ahead of the other properties.
      boolean usePrimaryKeys = StringUtils.toBoolean(context.getProperty("useprimarykeys"), false);
      for (int i = 0; i < entitySets.size(); i++) {
    	  EntitySet entitySet = (EntitySet)entitySets.get(i);
    	  // An empty filter selects every set; otherwise the set name must equal the filter,
    	  // ignoring case.
    	  if (entitySetName.equals("") || (!StringUtils.isEmpty(entitySetName) && entitySetName.equalsIgnoreCase(entitySet.name))) {
    	      // The set's EntityType attribute must equal a declared type's "namespace.Name"
    	      // exactly as written, because it is used directly as the lookup key.
    	      EntityType et = (EntityType)entityTypes.elementAt((Integer)entityTypeIndexes.get(entitySet.entityType));
    	      if (sortColumns) {
    	    	  // The sorted list replaces the shared EntityType's list, so later sets of the
    	    	  // same type see the sorted order too.
    	    	  et.properties = sortProperties(et.properties);
    	      }
    	      context.setAttribute("entityname", et.name);
    	      context.setAttribute("entityset", entitySet.name);
    	      context.setAttribute("schemanamespace", et.namespace);
    	      writeEntityType(et, entitySet, usePrimaryKeys);
    	      // odataVersion becomes 4.0 during the parse when the root Edmx Version is "4.0";
    	      // otherwise it keeps the value it had before.
    	      context.setAttribute("odataversion", ""+odataVersion);
    	      // Called once for each selected entity set, after all of its attributes are set.
    	      context.finish();
    	  }
      }

      // Function imports are sorted by name with the same insertion sort used for entity sets.
      functionImports = sortFunctionImports(functionImports);
      for (int i = 0; i < functionImports.size(); i++) {
          FunctionImport fi = (FunctionImport)functionImports.get(i);
          context.setAttribute("functionimport_name", fi.name);
    	  context.setAttribute("functionimport_entityset", fi.entitySet);
    	  context.setAttribute("functionimport_entitysetpath", fi.entitySetPath);
          context.setAttribute("functionimport_httpmethod", fi.httpMethod);
          context.setAttribute("functionimport_returntype", fi.returnType);
          // Boolean flags are passed as the strings "true" or "false".
          context.setAttribute("functionimport_isbindable", "" + fi.isBindable);
          context.setAttribute("functionimport_iscomposable", "" + fi.isComposable);
          context.setAttribute("functionimport_issideeffecting", ""+ fi.isSideEffecting);
          
          // Each parameter's attributes are set with the parameter's position ii, so parameters 0,
          // 1 and so on stay apart; numeric fields missing from the document keep Parameter's
          // defaults.
          for (int ii = 0; ii < fi.parameters.size(); ii++) {
        	  Parameter parameter = (Parameter) fi.parameters.get(ii);
        	  context.setIndexedAttribute("functionimport_param_mode", parameter.mode, ii);
        	  context.setIndexedAttribute("functionimport_param_name", parameter.name, ii);
        	  context.setIndexedAttribute("functionimport_param_maxlength", "" + parameter.maxLength, ii);
        	  context.setIndexedAttribute("functionimport_param_nullable", "" + parameter.nullable, ii);
        	  context.setIndexedAttribute("functionimport_param_precision", "" + parameter.precision, ii);
        	  context.setIndexedAttribute("functionimport_param_scale", ""+ parameter.scale, ii);
        	  context.setIndexedAttribute("functionimport_param_srid", "" + parameter.srid, ii);
          }
          
          // Called once for each function import, after its attributes and parameters are set.
          context.finish();
      }
  }
  
  /**
   * Emits the attributes for one entity type in this order: its base type's attributes
   * (recursively), then keys, properties, navigation properties, and finally constraints from
   * associations in which this type is the dependent end.
   */
  private void writeEntityType(EntityType et, EntitySet entitySet, boolean useKeys) throws ServiceException {
	if (!StringUtils.isEmpty(et.baseType)) {
	    // A BaseType that names no parsed entity type is skipped; for a chain A extends B extends
	    // C, the output order is C, then B, then A.
	    if (entityTypeIndexes.containsKey(et.baseType)) {
        	// Write the elements of the base entity type first.
    	    int rr = (Integer)entityTypeIndexes.get(et.baseType);
    		writeEntityType((EntityType)entityTypes.elementAt(rr), entitySet, useKeys);
    	}
    }
      
    // With useKeys set, each key property is written first, and the loop that follows skips it.
    // The EntityType stays whole, as other entity sets of the same type write it again.
    for (int j = 0; j < et.keys.size(); j++) {
      String k = (String)et.keys.get(j);
      // Each key is "namespace.Name", built from the namespace that was current when its
      // PropertyRef was read.
      context.setAttribute("key#", k);
      if (useKeys) {
          for (int jj = 0; jj < et.properties.size(); jj++) {
              Property p = (Property)et.properties.get(jj);
              // Example: key "NS.ID" matches the property "ID" of a type in namespace "NS"; a key
              // with no matching property sets only key#.
              if (k.equals(et.namespace + "." + p.name)) {
            	context.setAttribute("property_name#", p.name);
            	context.setAttribute("property_nullable#", p.nullable);
                context.setAttribute("property_type#", p.type);
                context.setAttribute("property_maxlength#", p.maxLength);
                context.setAttribute("property_unicode#", p.unicode);
                context.setAttribute("property_required#", p.required);
                context.setAttribute("property_iskey#", "true");
                context.setAttribute("property_iscollection#", ""+ p.isCollection);
                // Called after each property so that the enum-related attributes stay paired with
                // that property.
                validateUrl(p.type);
                break;
              }
          }
      }
    }

	for (int j = 0; j < et.properties.size(); j++) {
	  Property p = (Property)et.properties.get(j);
	  // Keys already written by the loop above are skipped here, so each property appears once.
	  if (useKeys && et.keys.contains(et.namespace + "." + p.name)) continue;
	  context.setAttribute("property_name#", p.name);
	  context.setAttribute("property_nullable#", p.nullable);
	  context.setAttribute("property_type#", p.type);
	  context.setAttribute("property_maxlength#", p.maxLength);
	  context.setAttribute("property_unicode#", p.unicode);
	  context.setAttribute("property_required#", p.required);
	  // Set to "true" or "false" from the key list, whether or not useKeys is on.
	  context.setAttribute("property_iskey#", ""+ (et.keys.contains(et.namespace + "." + p.name)));
	  context.setAttribute("property_iscollection#", ""+ p.isCollection);
      // Comma-joined names and values of the attributes outside knownAttributes, listed in the
      // same order.
      context.setAttribute("property_otherattrnames#", p.otherAttrNames);
      context.setAttribute("property_otherattrvalues#", p.otherAttrValues);
	  validateUrl(p.type);
	}

    for (int j = 0; j < et.navigationProperties.size(); j++) {
      NavigationProperty np = et.navigationProperties.get(j);
      // The result is null for v4 properties, which have no Relationship, and for a Relationship
      // that names no parsed Association.
      Association a = (Association)associations.get(np.relationship);
      
      String referencedProperties = "";
      String dependentProperties = "";
            	
      // This branch handles every v4 document, and also v3 properties with an empty or unknown
      // Relationship; in that v3 case the inner test fails, so only the shared attributes below
      // are set, with empty constraint lists.
      if (odataVersion >= 4.0 ||  StringUtils.isEmpty(np.relationship) || a == null) {
    	  // OData v4
    	    if (odataVersion >= 4.0) {
    	        String type = np.type;
    	        // A v4 collection-valued navigation type is written as
    	        // "Collection(Namespace.Type)".
    	        if (type.startsWith("Collection(")) {
    	            context.setAttribute("navigationproperty_iscollection#", "true");
    	            type = type.substring(11);
    	            type = type.substring(0, type.length() - 1);
    	        } else {
    	            context.setAttribute("navigationproperty_iscollection#", "false");
    	        }

    	        // The entity set bound through a NavigationPropertyBinding whose Path equals the
    	        // property name, or null if there is none.
    	        String entityType = (String)entitySet.navigationBindings.get(np.name);
            	context.setAttribute("navigationproperty_entityset#", entityType);
            	
                // Constraints are listed only when the property is bound to a different set; for
                // example, target "Orders" with Property "CustomerID" and ReferencedProperty "ID"
                // gives "Orders.ID" and "CustomerID", and further constraints are added after
                // commas.
                if (!StringUtils.isEmpty(entityType) && !entityType.equals(entitySet.name)) {
                	for (int k = 0; k < np.constraints.size(); k++) {
                		if (k > 0) {
                			referencedProperties += ",";
                			dependentProperties += ",";
                		}
                		referencedProperties += (String)entitySet.navigationBindings.get(np.name) +"."+ np.constraints.elementAt(k).referencedProperty;
                		dependentProperties += np.constraints.elementAt(k).property;
                	}
                }  
        	}
      } else {
    	  // OData v3
          String toRole = "";
          String multiplicity = "";
          // In v3, the End whose Role equals ToRole gives the target entity type and the
          // multiplicity.
          for (int k = 0; k < a.ends.size(); k++) {
              End e = (End)a.ends.elementAt(k);
              if (e.role.equals(np.toRole)) {
                  toRole = e.type;
                  multiplicity = e.multiplicity;
                  break;
              }
          }
          
          // The name of the set declared for the target type, or null if no set uses that type.
          String entityType = (String)entitySetByType.get(toRole);
        context.setAttribute("navigationproperty_entityset#", entityType);
        // "0..1" and "1" mean single-valued; "*" or any other value, including an empty one when
        // no End matched, counts as a collection.
        if (multiplicity.equals("0..1")|| multiplicity.equals("1")) {
        	context.setAttribute("navigationproperty_iscollection#", "false");
        } else {
        	context.setAttribute("navigationproperty_iscollection#", "true");
        }
      }
      
      context.setAttribute("navigationproperty_name#", np.name);
      context.setAttribute("navigationproperty_torole#", np.toRole);
      context.setAttribute("navigationproperty_fromrole#", np.fromRole);
      context.setAttribute("navigationproperty_relationship#", np.relationship);
      context.setAttribute("navigationproperty_type#", np.type);
      context.setAttribute("navigationproperty_nullable#", np.nullable);
      context.setAttribute("navigationproperty_partner#", np.partner);
      context.setAttribute("navigationproperty_containstarget#", ""+ np.containsTarget);
      context.setAttribute("navigationproperty_constraintreferencedproperties#", ""+ referencedProperties);
      context.setAttribute("navigationproperty_constraintproperties#", ""+ dependentProperties);
    }

    // Checks every parsed association, not only those named by this type's navigation properties.
    for (int j = 0; j < associationList.size(); j++) {
      Association a = (Association)associationList.elementAt(j);
      // Principal and dependent properties are paired by position, so an association without
      // principal properties, or with unequal counts, is skipped.
      if (a.constraint.principalProperties.size() == 0 || a.constraint.principalProperties.size() != a.constraint.dependentProperties.size()) {
        continue;
      }
      // Expects at least two ends; after the swap below, e1 is the end whose type matches this
      // entity type.
      End e1 = (End)a.ends.elementAt(0);
      End e2 = (End)a.ends.elementAt(1);
      // A type matches either by its qualified "namespace.Name" or by its bare name.
      if (e2.type.equals(et.namespace + "." + et.name) || e2.type.equals(et.name)) {
        End temp = e2;
        e2 = e1;
        e1 = temp;
      }
      if (e1.type.equals(et.namespace + "." + et.name) || e1.type.equals(et.name)) {
        // An association whose two ends are both this type is skipped.
        if (e2.type.equals(et.namespace + "." + et.name) || e2.type.equals(et.name)) {
          continue;
        }
        // The other end needs an entity set, whose name is used as the prefix of the referenced
        // properties.
        if (!entitySetByType.containsKey(e2.type)) {
          continue;
        }
        // Example: when Order is the dependent role and Customer's set is "Customers", principal
        // "ID" and dependent "CustomerID" give "Customers.ID" and "CustomerID".
        if (a.constraint.dependentRole.equals(e1.role)) {
          String referencedProperties = "";
          String dependentProperties = "";
          for (int q = 0; q < a.constraint.principalProperties.size(); q++) {
            if (q > 0) {
              referencedProperties += ",";
              dependentProperties += ",";
            }
            referencedProperties += (String)entitySetByType.get(e2.type) +"."+ a.constraint.principalProperties.elementAt(q);
            dependentProperties += a.constraint.dependentProperties.elementAt(q);
          }
          
      	context.setAttribute("association_constraintreferencedproperties#", referencedProperties);
          context.setAttribute("association_constraintproperties#", dependentProperties);
        }
      }
    }
  }

  
  /**
   * Sets the multiselect, values and members attributes for the property just written; for a type
   * that is not an enum they are "false", "" and "".
   */
  private void validateUrl(String type) throws ServiceException {
	String values = "";
	String members = "";
	boolean multiselect = false;
	
    // This cuts off the suffix that startElement appends to enum types, so "NS.Color.Edm.String"
    // becomes "NS.Color"; a flattened field such as "NS.Address.Edm.String" becomes "NS.Address",
    // a ComplexType, which yields nothing.
    if (type.indexOf(".Edm.") > 0) {
      type = type.substring(0, type.indexOf(".Edm."));
    }
    if (complexTypeIndexes.containsKey(type)) {
    	// Enum types expose their member names and values.
	    int rr = (Integer)complexTypeIndexes.get(type);
	    
	    if (complexTypes.get(rr) instanceof EnumType) {
	    	EnumType enumType = (EnumType)complexTypes.get(rr);
	    	
	    	// The members come out in the Hashtable's key order, not the order declared in the
	    	// document, but the member and value lists stay aligned.
	    	Enumeration i = enumType.members.keys();
	    	while (i.hasMoreElements()) {
	    		if (members.length() > 0) {
	    			members += ",";
	    			values += ",";
	    		}
	    		String key = (String)i.nextElement();
	    		members += key;
	    		values += enumType.members.get(key);
	    	}
	    	
	    	// An IsFlags enum allows combined values, so it is reported as multiselect.
	    	multiselect = enumType.isFlags;
	    }
    }
    	
    context.setAttribute("property_multiselect#", ""+ multiselect);
    context.setAttribute("property_values#", values);
    context.setAttribute("property_members#", members);
  }
  
  /**
   * Insertion sort by name: each item goes before the first sorted item whose name is greater, so
   * equal names keep their input order; String.compareTo is case-sensitive, so "Zeta" sorts before
   * "alpha".
   */
  private Vector sortEntitySets(Vector list) {
      Vector sorted = new Vector();
      for (int i = 0; i < list.size(); i++) {
        EntitySet item = (EntitySet)list.elementAt(i);
        boolean inserted = false;
        for (int j = 0; j < sorted.size(); j++) {
          EntitySet element2 = (EntitySet)sorted.elementAt(j);
          if (item.name.compareTo(element2.name) < 0) {
            sorted.insertElementAt(item, j);
            inserted = true;
            break;
          }
        }
        if (!inserted)
          sorted.add(item);
      }
      return sorted;
    }

  /**
   * The same stable, case-sensitive insertion sort, applied to function imports.
   */
  private Vector sortFunctionImports(Vector list) {
      Vector sorted = new Vector();
      for (int i = 0; i < list.size(); i++) {
        FunctionImport item = (FunctionImport)list.elementAt(i);
        boolean inserted = false;
        for (int j = 0; j < sorted.size(); j++) {
          FunctionImport element2 = (FunctionImport)sorted.elementAt(j);
          if (item.name.compareTo(element2.name) < 0) {
            sorted.insertElementAt(item, j);
            inserted = true;
            break;
          }
        }
        if (!inserted)
          sorted.add(item);
      }
      return sorted;
    }
  
  /**
   * The same insertion sort, applied to properties; a flattened "Addr.City" is sorted by its full
   * dotted name.
   */
  private Vector sortProperties(Vector list) {
      Vector sorted = new Vector();
      for (int i = 0; i < list.size(); i++) {
        Property item = (Property)list.elementAt(i);
        boolean inserted = false;
        for (int j = 0; j < sorted.size(); j++) {
          Property element2 = (Property)sorted.elementAt(j);
          if (item.name.compareTo(element2.name) < 0) {
            sorted.insertElementAt(item, j);
            inserted = true;
            break;
          }
        }
        if (!inserted)
          sorted.add(item);
      }
      return sorted;
    }
  
  /**
   * The callbacks from here down to onNamespace are empty; only startElement and endElement take
   * part in building the model.
   */
  public void onBinary(byte[] b) {}
  public void onText(String s) {}
  public void onComment(String s) {}
  public void onProcessingInstruction(int flag, String text) {}
  public void onEntityRef(String s, String[] properties) {}
  public void urlEncode(String s) {}
  public void onCData(String s) {}
  public void onWarning(String s) {}
  public void onAttribute(String name, String value) {}
  public void onNamespace(String prefix, String uri) {}

  /**
   * Determines the element type.
   * 
   * If the element is in a location we are interested in parsing, it is 
   * evaluated and appropriate objects are created and added to the respective collections.
   */
  public void startElement(String prefix, String uri, String qName, boolean empty) {
      // Rudimentary error handling.
      try {
        // After an error, no more elements are processed, and path is left as it was at the
        // failure.
        if (error == null) {
          // The segment is added before any test, so path includes the element being handled.
          this.path += "/"+ urlDecode(qName);
          String p = qName;
          // Version is read from the root Edmx element; only exactly "4.0" switches to v4, and
          // because this is the root, every later branch sees the final version.
          if (path.toLowerCase().equals("/edmx")) {
      		String version = writer.getAttribute("Version");
    	    if (!StringUtils.isEmpty(version) && version.equals("4.0")) {
    	    	odataVersion = 4.0;
                log(8, "Set detected ODataVersion based on $metadata to: "+ odataVersion);
    	    }
          }

          // Every type and association that follows is put in this namespace until the next Schema
          // element.
          if (p.equals("Schema")) {
            namespace = writer.getAttribute("Namespace");
          } /**
           * Entity Set Detection
           */
          else if (p.equals("EntityType")) {
            // The counter is increased before the add, so it equals the new type's position in
            // entityTypes.
            entityTypeIndex++;
            
            EntityType et = new EntityType();
            et.baseType = writer.getAttribute("BaseType");
            et.name = writer.getAttribute("Name");
            et.namespace = namespace;
            entityTypes.add(et);
            entityTypeIndexes.put(namespace + "." + et.name, Integer.valueOf(entityTypeIndex));
          } else if (p.equals("EntitySet")) {
            // Only v3 sets are indexed by type, which relies on the Edmx Version having been read
            // already.
            if (odataVersion < 4.0){
                entitySetByType.put(writer.getAttribute("EntityType"), writer.getAttribute("Name"));
            }

        	EntitySet entitySet = new EntitySet();
            entitySet.entityType = writer.getAttribute("EntityType");
            entitySet.name = writer.getAttribute("Name");
            entitySets.add(entitySet);
          } else if (p.equals("Singleton")) {
      		EntitySet entitySet = new EntitySet();
            entitySet.entityType = writer.getAttribute("Type");
            entitySet.name = writer.getAttribute("Name");
            entitySet.isSingleton = true;
            entitySets.add(entitySet);
          } else if (p.equals("NavigationPropertyBinding")) {
              // The binding attaches to the most recently added EntitySet or Singleton, mapping
              // Path to Target, so it must be nested inside that element.
              EntitySet lastEntitySet = (EntitySet)entitySets.elementAt(entitySets.size()-1);
              lastEntitySet.navigationBindings.put(writer.getAttribute("Path"), writer.getAttribute("Target"));
          } else if (p.equals("FunctionImport")) {
        	  FunctionImport fi = new FunctionImport();
        	  fi.name = writer.getAttribute("Name");
        	  fi.returnType = writer.getAttribute("ReturnType");
        	  fi.entitySet = writer.getAttribute("EntitySet");
        	  fi.entitySetPath = writer.getAttribute("EntitySetPath");
        	  
        	  // Each optional flag changes the FunctionImport default only when the attribute is
        	  // present.
        	  if (!StringUtils.isEmpty(writer.getAttribute("IsBindable"))) {
        		  fi.isBindable = StringUtils.toBoolean(writer.getAttribute("IsBindable"), fi.isBindable);
        	  }
        	  if (!StringUtils.isEmpty(writer.getAttribute("IsComposable"))) {
        		  fi.isComposable = StringUtils.toBoolean(writer.getAttribute("IsComposable"), fi.isComposable);
        	  }
        	  if (!StringUtils.isEmpty(writer.getAttribute("IsSideEffecting"))) {
        		  fi.isSideEffecting = StringUtils.toBoolean(writer.getAttribute("IsSideEffecting"), fi.isSideEffecting);
        	  }
        	  
        	  
        	  fi.httpMethod = writer.getAttribute("HttpMethod");
        	  functionImports.add(fi);
          } else if (p.equals("ReturnType") && path.endsWith("FunctionImport/ReturnType")) {
        	  ReturnType returnType = new ReturnType();
        	  returnType.entitySet = writer.getAttribute("EntitySet");
        	  returnType.entitySetPath = writer.getAttribute("EntitySetPath");
        	  returnType.type = writer.getAttribute("Type");
              
        	  FunctionImport fi = (FunctionImport)functionImports.lastElement();
    		  fi.returnType = returnType.type; 
    		  fi.entitySet = returnType.entitySet;
    		  fi.entitySetPath = returnType.entitySetPath;
          } else if (p.equals("Parameter") && path.endsWith("FunctionImport/Parameter")) {
        	  Parameter p2 = new Parameter();
        	  // The numeric and nullable attributes are optional; an absent attribute leaves
        	  // Parameter's default.
        	  if (!StringUtils.isEmpty(writer.getAttribute("MaxLength"))) {
        		  p2.maxLength = StringUtils.toInt(writer.getAttribute("MaxLength"));
        	  }
        	  if (!StringUtils.isEmpty(writer.getAttribute("Nullable"))) {
        		  p2.nullable = StringUtils.toBoolean(writer.getAttribute("Nullable"), p2.nullable);
        	  }
        	  if (!StringUtils.isEmpty(writer.getAttribute("Precision"))) {
        		  p2.precision = StringUtils.toInt(writer.getAttribute("Precision"));
        	  }
        	  if (!StringUtils.isEmpty(writer.getAttribute("Scale"))) {
        		  p2.scale = StringUtils.toInt(writer.getAttribute("Scale"));
        	  }
        	  if (!StringUtils.isEmpty(writer.getAttribute("SRID"))) {
        		  p2.srid = StringUtils.toInt(writer.getAttribute("SRID"));
        	  }
        	  p2.mode = writer.getAttribute("Mode");
        	  p2.name = writer.getAttribute("Name");
              
        	  // The parameter is added to the most recent FunctionImport, so it must be nested
        	  // inside it.
        	  FunctionImport fi = (FunctionImport)functionImports.lastElement();
    		  fi.parameters.add(p2);
          } /**
           * Association Detection
           */
          else if (p.equals("Association")) {
            // Each association is stored both in document order and by qualified name.
            Association a = new Association();
            a.name = writer.getAttribute("Name");
            associationList.add(a);
            associations.put(namespace + "." + a.name, a);
          } else if (path.endsWith("Association/End")) {
            // An End that appears before any Association is ignored.
            if (associationList.size() > 0) {
              End e = new End();
              
              e.multiplicity = writer.getAttribute("Multiplicity");
              e.role = writer.getAttribute("Role");
              e.type = writer.getAttribute("Type");
              ((Association)associationList.lastElement()).ends.add(e);
            }
          } else if (path.endsWith("Association/ReferentialConstraint/Principal")) {
            ((Association)associationList.lastElement()).constraint.principalRole = writer.getAttribute("Role");
          } else if (path.endsWith("Association/ReferentialConstraint/Dependent")) {
            ((Association)associationList.lastElement()).constraint.dependentRole = writer.getAttribute("Role");
          } else if (path.endsWith("Association/ReferentialConstraint/Principal/PropertyRef")) {
        	((Association)associationList.lastElement()).constraint.principalProperties.add(writer.getAttribute("Name"));
          } else if (path.endsWith("Association/ReferentialConstraint/Dependent/PropertyRef")) {
            ((Association)associationList.lastElement()).constraint.dependentProperties.add(writer.getAttribute("Name"));
          } else if (schemaMode) {
              // The full path is compared in lower case, so only a PropertyRef under the standard
              // Edmx/DataServices/Schema/EntityType/Key nesting becomes a key, stored as
              // "namespace.Name".
              if (p.equals("PropertyRef") && path.toLowerCase().equals("/edmx/dataservices/schema/entitytype/key/propertyref")) {
                EntityType et = (EntityType)entityTypes.get(entityTypeIndex);
                et.keys.add(namespace + "." + writer.getAttribute("Name"));
              } else if (p.equals("Property") && path.toLowerCase().equals("/edmx/dataservices/schema/entitytype/property")) {
                Property pr = new Property();
                pr.name = writer.getAttribute("Name");
                pr.type = writer.getAttribute("Type");
                pr.nullable = writer.getAttribute("Nullable");
                pr.unicode = writer.getAttribute("Unicode");
                pr.maxLength = writer.getAttribute("MaxLength");
                
                // Collects every attribute not in knownAttributes, each followed by a comma.
                for (int i = 0; i < writer.getAttributeCount(); i++) {
                    if (knownAttributes.indexOf(writer.getAttributeName(i).toLowerCase()) == -1) {
                        pr.otherAttrNames += writer.getAttributeName(i) +",";
                        pr.otherAttrValues += writer.getAttributeValue(i) +",";
                    }
                }
                
                // The trailing comma is trimmed, so "Precision,Scale," becomes "Precision,Scale".
                if (!StringUtils.isEmpty(pr.otherAttrNames)) {
                    pr.otherAttrNames = pr.otherAttrNames.substring(0, pr.otherAttrNames.lastIndexOf(','));
                    pr.otherAttrValues = pr.otherAttrValues.substring(0, pr.otherAttrValues.lastIndexOf(','));
                }
                // Only keys already read count, so the Key element must come before the property
                // for it to be marked required.
                if (((EntityType)entityTypes.get(entityTypeIndex)).keys.contains(namespace +"."+ pr.name)) {
                    pr.required = "true";
                } else {
                    pr.required = "false";
                }
                
                ((EntityType)entityTypes.get(entityTypeIndex)).properties.add(pr);
                String type = pr.type;
                // "Collection(" is 11 characters long, so "Collection(NS.Tag)" becomes "NS.Tag"
                // and isCollection is set.
                if (pr.type.indexOf("Collection(") == 0) {
                  type = type.substring(11);
                  type = type.substring(0, type.length() - 1);
                  pr.type = type;
                  pr.isCollection = true;
                }
                // Edm primitive types are stored as they are; any other type is resolved against
                // the complex and enum types declared so far.
                if (!pr.type.startsWith("Edm.")) {
                  String typeName = type.substring(0, type.lastIndexOf('.'));
                  String propName = type.substring(pr.name.lastIndexOf('.') + 1);
                  if (complexTypeIndexes.containsKey(pr.type)) {
                    int ti = ((Integer)complexTypeIndexes.get(pr.type)).intValue();
                    if (complexTypes.get(ti) instanceof EnumType) {
                      EnumType et = (EnumType)complexTypes.get(ti);
                      // For example, "NS.Color" becomes "NS.Color.Edm.String", which validateUrl
                      // later recognises as an enum.
                      pr.type += ".Edm.String";
                    } else {
                      // The flattened fields are appended after the complex property, which itself
                      // stays in the list.
                      copyComplexProperties(ti, pr, entityTypeIndex);
                    }
                  } else {
                    PendingProperty p2 = new PendingProperty();
                    p2.entityTypeIndex = entityTypeIndex;
                    // This is the position of the property just added; it stays valid because
                    // properties are only appended to the list until after the pending pass.
                    p2.propertyIndex = (((EntityType)entityTypes.get(entityTypeIndex)).properties.size() - 1);
                    p2.typeName = pr.type;
                    pendingProperties.add(p2);
                  }
                }
              } else if (p.equals("NavigationProperty")) {
                NavigationProperty np = new NavigationProperty();
                np.name = writer.getAttribute("Name");
                
                // OData v4
                if (odataVersion >= 4.0){
                	if (!StringUtils.isEmpty(writer.getAttribute("containstarget"))) {
                		np.containsTarget = StringUtils.toBoolean(writer.getAttribute("containstarget"), false);
                	}
                	np.partner = writer.getAttribute("Partner");
                	np.type = writer.getAttribute("Type");
                	np.nullable = writer.getAttribute("Nullable");
                } else {  // OData v3
                	np.toRole = writer.getAttribute("ToRole");
                	np.fromRole = writer.getAttribute("FromRole");
                	np.relationship = writer.getAttribute("Relationship");
                }
                ((EntityType)entityTypes.get(entityTypeIndex)).navigationProperties.add(np);
              } else if (p.equals("ReferentialConstraint")) { // OData v4.
            	  // A v4 constraint attaches to the last navigation property of the current entity
            	  // type, and it is dropped if that type has none yet.
            	  if (odataVersion >= 4.0) {
            		if (((EntityType)entityTypes.get(entityTypeIndex)).navigationProperties.size() > 0) {
                    	NavigationProperty np = ((EntityType)entityTypes.get(entityTypeIndex)).navigationProperties.lastElement();
                    	Constraint c = new Constraint();
                    	c.property = writer.getAttribute("Property");
                    	c.referencedProperty = writer.getAttribute("ReferencedProperty");
                    	np.constraints.add(c);
                    }
            	  }
              } else if (p.equals("ComplexType")) {
                // Shares its counter with EnumType, so the complex type's index matches its
                // position in complexTypes.
                complexTypeIndex++;
                ComplexType ct = new ComplexType();
                ct.name = writer.getAttribute("Name");
                ct.baseType = writer.getAttribute("BaseType");
                ct.namespace = namespace;
                complexTypes.add(ct);
                complexTypeIndexes.put(ct.namespace + "." + ct.name, Integer.valueOf(complexTypeIndex));
              } else if (p.equals("EnumType")) {
              	complexTypeIndex++;
                EnumType et = new EnumType();
                et.name = writer.getAttribute("Name");
                
                // Optional attributes; when absent, they leave the defaults of EnumType.
                if (!StringUtils.isEmpty(writer.getAttribute("IsFlags"))) {
            		et.isFlags = StringUtils.toBoolean(writer.getAttribute("IsFlags"), false);
            	}
                if (!StringUtils.isEmpty(writer.getAttribute("UnderlyingType"))) {
            		et.underlyingType = writer.getAttribute("UnderlyingType");
            	}
            	
                et.namespace = namespace;
                complexTypes.add(et);
                complexTypeIndexes.put(et.namespace + "." + et.name, Integer.valueOf(complexTypeIndex));
              } else if (p.equals("Property") && path.toLowerCase().equals("/edmx/dataservices/schema/complextype/property")) {
                // Complex-type properties are stored with required "false"; they are copied into
                // entities by copyComplexProperties.
                Property pr = new Property();
                pr.name = writer.getAttribute("Name");
                pr.type = writer.getAttribute("Type");
                pr.nullable = writer.getAttribute("Nullable");
                pr.unicode = writer.getAttribute("Unicode");
                pr.maxLength = writer.getAttribute("MaxLength");
                pr.required = "false";
                
                ((ComplexType)complexTypes.get(complexTypeIndex)).properties.add(pr);
              } else if (p.equals("Member") && path.toLowerCase().equals("/edmx/dataservices/schema/enumtype/member")) {
            	  ((EnumType)complexTypes.get(complexTypeIndex)).members.put(writer.getAttribute("Name"), writer.getAttribute("Value"));
            }
          }
        }

      } catch (Exception ex) {
        // Only the first exception is kept, because later callbacks do nothing once error is set.
        error = ex;
      }
    }

  public void endElement(String prefix, String uri, String qName, boolean empty) {
	// Rudimentary error handling.
	try {
        if (error == null) {
        	// Removes the last segment, so "/Edmx/DataServices/Schema" becomes
        	// "/Edmx/DataServices".
        	path = path.substring(0, path.lastIndexOf('/'));
        }
      } catch (Exception ex) {
        error = ex;
      }
    }

  /**
   * Appends to entity type i one property for each field of complex type ti, using the owning
   * property's name and type as prefixes.
   */
  private void copyComplexProperties(int ti, Property pr, int i) {
    ComplexType ct = (ComplexType)complexTypes.get(ti);
    for (int j = 0; j < ct.properties.size(); j++) {
      Property pr2 = (Property)ct.properties.get(j);
      Property pr3 = new Property();
      // Example: property "Addr" of type "NS.Address" with the field "City" of type "Edm.String"
      // gives "Addr.City" of type "NS.Address.Edm.String".
      pr3.name = pr.name + "." + pr2.name;
      pr3.type = pr.type + "." + pr2.type;
      pr3.maxLength = pr2.maxLength;
      pr3.nullable = pr2.nullable;
      pr3.unicode = pr2.unicode;
      pr3.required = pr2.required;
      ((EntityType)entityTypes.get(i)).properties.add(pr3);
    }
    // The base complex type's fields are appended after the derived type's own fields, with the
    // same prefix; a base type that is not indexed is skipped.
    if (!StringUtils.isEmpty(ct.baseType)) {
      if (complexTypeIndexes.containsKey(ct.baseType)) {
        int rr = ((Integer)complexTypeIndexes.get(ct.baseType)).intValue();
        copyComplexProperties(rr, pr, i);
      }
    }
  }
  
  /**
   * Returns the text after the first colon, so "edmx:Edmx" becomes "Edmx"; a name without a colon
   * is returned unchanged.
   */
  private String urlDecode(String s) {
      if (s.indexOf(':') != -1) {
        return s.substring(s.indexOf(':') + 1);
      }
      return s;
  }
}
