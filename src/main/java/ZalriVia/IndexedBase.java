package ZalriVia;

/** A class base for records that carry an index. */
abstract class IndexedBase
{
   /**
    * -1 means no index has been assigned.
    */
   protected int index =-1;

   /** Set index of this record */
   public void setIndex(int i)
   { index =i; }
}
