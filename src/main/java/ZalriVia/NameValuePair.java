/*
 * A name and text value, both empty by default, plus an optional typed value.
 */
package ZalriVia;

class NameValuePair {
  String name = "";
  String value = "";
  PropertyValue typedValue = null;
}
