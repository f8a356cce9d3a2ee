package ZalriVia;

import java.util.StringTokenizer;
import java.util.Vector;

/** A node in an XML document tree that can be searched with simple XPath
 * expressions.
 */
public class XPathNode extends XmlNode
{
   StringBuffer text =new StringBuffer(16); // text content of node if any.
   int startOffset, endOffset;
   int line, column;
   private boolean root;            // true for a node created as a root

   private XPathNode parent;
   private XPathNode previousSibling;
   private XPathNode nextSibling;
   private XPathNode firstChild;
   private XPathNode lastChild;
   private NodeName qname;
   private int childCount;
   Vector nameMappings, attributes;

   /** Create a new root node */
   public XPathNode()
   {
      nameMappings =new Vector();
      attributes =new Vector();

      qname =new NodeName();
      root =true;
   }

   /**
    * Stores the given attribute and mapping vectors as they are. endOffset and column keep their
    * default of 0.
    */
   XPathNode(XPathNode parent, NodeName qname, Vector attributes, Vector mappings, int s, int lineNo)
   {
      this.parent =parent;
      this.qname =qname;

      root =false;

      this.attributes =attributes;
      this.nameMappings =mappings;

      this.startOffset =s;
      this.line =lineNo;
   }

   public String getName()
   { return qname.name; }

   public String getUri()
   { return qname.uri; }

   public String getPrefix()
   { return qname.prefix; }

   public String getLocalName()
   { return qname.localName; }

   /** Get the path for this node */
   public String getPath()
   { String s ="";

     // get parent part of path
     if(parent != null)
        s =parent.getPath();

     // The path is built from the root down, e.g. rootPath + "/a/b" for the chain root, a, b.
     return (s+"/"+getName());
   }

   public int getChildCount()
   { return childCount; }

   public XPathNode getParent()
   { return parent; }

   /** Same as getChildCount */
   public int getSize()
   { return childCount; }

   /** Get children as a vector */
   public Vector getChildren()
   { Vector v =new Vector(childCount);
     for(XPathNode xpn =firstChild; xpn!=null; xpn=xpn.nextSibling)
        v.add(xpn);

     return v;
   }

   /** Look up a namespace mapping by prefix or URI and return its URI.
    * If it isn't defined in the current node, look back up at the
    * parents; returns an empty string if none is found.
    */
   public String getAttribute(String attname)
   {
      // The nearest node whose mapping matches the prefix or the URI wins. The recursion stops at
      // a node with no parent.
      for(int i=0; i<nameMappings.size(); i++)
      { NameMapping nm =(NameMapping)nameMappings.get(i);
        if(nm.getPrefix().equals(attname) ||
           nm.getUri().equals(attname))
           return nm.getUri();
      }

      return ((parent!=null) ? parent.getAttribute(attname) : "");
   }

   /** Locate a node by reading the next path step from the tokenizer and
    * querying the children as needed.
    *
    * @param path - StringTokenizer returning the steps of the XPath
    * expression.<br>
    *
    * @param bChainFromCurrentNode - if true, the step is tested against
    * this node itself, not against its children.
    *
    * @return selected node or null if none is found
    */
   public XPathNode select(StringTokenizer path, boolean bChainFromCurrentNode)
   {
      // Without a [n] predicate, the first matching child is taken.
      int number =1;   // [n] index of the wanted child
      String part =path.nextToken();  // get next path part
      XPathNode xpn =null;

      // check ".", "..", or qname in sequence of steps
      if(part.equals("."))
      { xpn =this;
      }
      else if(part.equals(".."))
      { xpn =parent;
      }
      else
      {
         int nMarker, nf1, nf2;

         // see if we have a [ ] predicate
         String s ="";
         // For "item[2]" this yields s = "2" and part = "item".
         nMarker =part.indexOf("[");
         if(nMarker > -1)
         { nf1 =part.indexOf("]", nMarker);

           s =part.substring(nMarker+1, nf1).trim();
           part =part.substring(0, nMarker).trim();
         }

         // see if we have prefix
         nMarker =part.indexOf(":");
         if(nMarker != -1)
         { // resolve the prefix to its namespace URI
           String uri =getAttribute(
              part.substring(0, nMarker).trim());

           // A prefix not declared here may be declared on the child itself: the step then
           // matches the qualified name as it is written.
           if(uri.length() > 0)
           {
              // make sure our namespace is terminated...
              if(uri.endsWith("/") == false)
                 uri +="/";

              // The name is matched in URI form, e.g. "x:item" with x mapped to "urn:a" becomes
              // "urn:a/item".
              part =uri +part.substring(nMarker+1).trim();
           }
         }

         // if we're continuing from current node, its own name must
         // match the name in the path
         if(part.length() > 0)
         { if(bChainFromCurrentNode && !matches(part))
              return null;
         }

         if(s.length() > 0)
         {
            // A predicate is evaluated when this node has children or is itself being tested;
            // otherwise xpn stays null.
            if(firstChild != null || bChainFromCurrentNode)
            {
               if(isNumeric(s))
               {  // get number as integer
                  number =parseIndex(s);
                  // The bound is childCount, not the number of matching children, so the walk
                  // below can run off the end and leave xpn null.
                  if(number <1 || (!bChainFromCurrentNode && number > childCount))
                     return null;

                  // walk thru matches until we encounter the nth one we want
                  if(!bChainFromCurrentNode)
                  { xpn =firstChild;
                    while(xpn != null)
                    { if(xpn.matches(part))
                         number--;
                      // For [2], with matches at children 1 and 3, this stops at child 3.
                      if(number == 0)
                         break;
                      xpn =xpn.nextSibling;
                    }
                  }
                  else
                  {
                     // testing the current node itself, only [1] can match
                     if(number != 1)
                        return null;
                  }
               }
               else if(s.startsWith("@"))
               {
                  String uri ="";
                  String val ="";
                  // "@id='7'" gives uri "id" and val "7": nf1 moves from 4 to 5 and nf2 from 6 to
                  // 5.
                  nMarker =s.indexOf("=", 1);

                  if(nMarker > 1)
                  {  // get name= value expr
                     uri =s.substring(1, nMarker).trim();

                     nf1 =nMarker+1;
                     nf2 =s.length()-1;

                     // if the value ends with a quote, skip the leading quotes
                     if(s.charAt(nf2) == '\"' || s.charAt(nf2) == '\'')
                        while(nf1 < nf2 && s.charAt(nf1) == s.charAt(nf2))
                           nf1++;  // move closer to end

                     // and drop the trailing quotes
                     if(s.charAt(nf2) == '\"' || s.charAt(nf2) == '\'')
                     { char delim =s.charAt(nf2);
                       while(nf2 >= nf1 && s.charAt(nf2) == delim)
                          nf2--; // move backward
                     }

                     val =s.substring(nf1, nf2+1).trim();
                  }
                  else
                  {  // get local name
                     // With no "=", val stays empty, so only an attribute whose value is ""
                     // satisfies hasAttribute.
                     uri =s.substring(1).trim();
                  }

                  if(!bChainFromCurrentNode)
                  {
                     // walk children for match on q and attribute+value
                     xpn =firstChild;
                     while(xpn != null)
                     { if(xpn.matches(part) && xpn.hasAttribute(uri, val))
                          break;

                       xpn =xpn.nextSibling;
                     }
                  }
                  else
                  {
                     // testing the current node itself
                     if(!hasAttribute(uri, val))
                        return null;  // current node fails our test
                  }
               }
               else if(s.startsWith("last()"))
               {
                  // locate last element that node matches
                  int nRed =0;
                  // "last()-1" sets nRed to 1 and selects the second-to-last matching child.
                  nMarker =s.indexOf("-");
                  if(nMarker > -1)
                  {
                     s =s.substring(nMarker+1).trim();
                     if(!XPathNode.isNumeric(s))
                        return null;

                     nRed =parseIndex(s);
                  }

                  // walk back from the last child, skipping nRed matches
                  xpn =lastChild;
                  while(xpn != null)
                  { if(xpn.matches(part))
                    { if(nRed == 0)
                         break;    // got our last
                      nRed--;
                    }
                    xpn =xpn.previousSibling;
                  }
               }
               else return null;       // we have a [] clause with content we don't understand
            }
         }
         else
         { if(!bChainFromCurrentNode)
           { // find first child that matches (may be only one)
             xpn =firstChild;
             while(xpn != null)
             {  if(xpn.matches(part))
                   break;

                xpn =xpn.nextSibling;
             }
           }
         }
      }

      // when chaining from the current node, continue from this node
      if(bChainFromCurrentNode)
         xpn =this;

      // walk down the path as long as there are more values to check
      if(path.hasMoreTokens() && xpn != null)
      { xpn =xpn.select(path, false);
      }

      return xpn;
   }

   /** Check if this node's name matches a name from a path
    * @param match name to test, empty or "*" matches anything
    * @return true if names match
    */
   public boolean matches(String match)
   { if(match.length() == 0 || match.equals("*"))
        return true;

     return qname.matches(match);
   }

   /** Check if string is a true numerical string */
   private static boolean isNumeric(String s)
   { for(int i=0; i<s.length(); i++)
        if(Character.isDigit(s.charAt(i)) == false)
           return false;
     return true;
   }

   /** Get integer from string that we had already verified is only digits */
   private static int parseIndex(String s)
   { int value =0;
     for(int j=0; j<s.length(); j++)
     { // digit value is the char minus 0x30 ('0')
       value *=10;
       value +=(s.charAt(j)-0x30);
     }

     return value;
   }

   public boolean hasAttribute(String attName, String attValue)
   {
      // split off an optional prefix
      String uri ="";
      int nc =attName.indexOf(":");
      if(nc >= 0)
      { uri =attName.substring(0, nc);
        attName =attName.substring(nc+1);
      }

      for(int j=0; j<attributes.size(); j++)
      { XmlAttribute af =(XmlAttribute)attributes.elementAt(j);
        // The prefix is compared literally with the attribute's prefix, not resolved to a URI.
        // With no prefix, any prefix is accepted.
        if((uri.length() <= 0 || af.getPrefix().equals(uri)) &&
           af.getLocalName().equals(attName))
        { if(af.getValue().equals(attValue))
             return true;
        }
      }
      return false;
   }

   /** Append child to the end of list of children */
   public void addChild(XPathNode xpn)
   { xpn.parent =this;
     // Passing lastChild makes this an append. When the list is empty, insertAfter falls back to
     // appendChild.
     insertAfter(lastChild, xpn);
   }

   /** Insert a child node after a node provided */
   private void insertAfter(XPathNode curC, XPathNode newC)
   { childCount++;
     // If curC is null while children exist, appendChild places newC first.
     if(firstChild != null && lastChild != null)
     { if(curC != null)
       { XPathNode temp =curC.nextSibling;

         curC.nextSibling =newC;
         newC.previousSibling =curC;

         newC.nextSibling =temp;
         if(newC.nextSibling == null)
            lastChild =newC;

         return;
       }
     }

     appendChild(newC);
   }

   /** Link a child in as the first child, or as the only one if there
    * are no children yet */
   private void appendChild(XPathNode newC)
   {
      if(firstChild == null)
      { lastChild =newC;
        firstChild =newC;
        newC.nextSibling =null;
        newC.previousSibling =null;
      }
      else
      {
        newC.nextSibling =firstChild;
        firstChild.previousSibling =newC;
        firstChild =newC;
      }
   }

   /** Find a child node by name */
   public XPathNode findChild(String name)
   { XPathNode result =firstChild;
     while(result != null)
     { if(result.matches(name))
          break;
       result =result.nextSibling;
     }
     return result;
  }

   /** Get the child at a zero-based position */
   public XPathNode getChildAt(int number)
   { XPathNode result =firstChild;
     // 0 gives the first child, and so does any negative number. A position past the end gives
     // null.
     while(result != null && number-- >0)
        result =result.nextSibling;
     return result;
   }

   /** Get text content of this node (if any) */
   public String getText()
   { return text.toString(); }

   @Override
   public Object clone()
      throws CloneNotSupportedException
   { // let default processing happen
     return super.clone();
   }
}
