/*
 * A growable int stack. push stores the value, then doubles the array as soon as it is full, so a
 * free slot always remains. Callers must ensure size is nonzero before pop or peek.
 */
package ZalriVia;

class IntStack {
  private int[] items = new int[16];
  private int capacity = 16;
  private int size = 0;

  public void clear() {
    size = 0;
  }

  public void push(int value) {
    items[size++] = value;
    
    if (size == capacity) {
      capacity *= 2;
      int[] destination = new int[capacity];
      System.arraycopy(items, 0, destination, 0, size);
      items = destination;
    }
  }

  public int pop() {
    return items[--size];
  }

  public int peek() {
    return items[size - 1];
  }

  public int getSize() {
    return size;
  }
}
