package ZalriVia;

/** List of string values where a value is only added when no stored
 * value matches it, together with an index and a current owner.
 */
class UniqueList
{
   private int index;
   private StringVector values =new StringVector();
   private Owner current;

   public UniqueList()
   { reset(); }

   public void reset()
   { values.clear();
     // -1 means no current position.
     index = -1;
     current = null;
   }

   public int getIndex()
   { return index;
   }

   public Owner getCurrent()
   { return current;
   }

   public void setIndex(int i)
   { index =i;
   }

   public void setCurrent(Owner o)
   { current =o;
   }

   /**
    * The argument acts as the TextMatcher pattern tested against each stored value, so the outcome
    * follows the matcher's rules rather than plain equality.
    */
   public boolean contains(String s)
   { TextMatcher matcher =new TextMatcher();
     matcher.setPattern(s);
     for(int i=0; i<values.size(); i++)
        if(matcher.matches(values.get(i)))
           return true;
     return false;
   }

   public int size()
   { return values.size(); }

   public void addIfAbsent(String s)
   { if(contains(s) == false)
        values.add(s);
   }

   // replace the contents of the dest list with our values.
   public void copyTo(StringVector sv)
   { sv.clear();
     for(int i=0; i<values.size(); i++)
        sv.add(values.get(i));
   }
}
