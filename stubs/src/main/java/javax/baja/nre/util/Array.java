// Stand-in for the framework's javax.baja.nre.util.Array (see README): a growable typed array.
package javax.baja.nre.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Array<T>
{
  public Array(Class<T> type)
  {
    this.type = type;
  }

  public void add(T item) { items.add(item); }
  public void addAll(T[] more) { items.addAll(Arrays.asList(more)); }
  public void clear() { items.clear(); }
  public int size() { return items.size(); }

  /** The items in an array of the element type, exactly as long as the count. */
  @SuppressWarnings("unchecked")
  public T[] trim()
  {
    return items.toArray((T[]) java.lang.reflect.Array.newInstance(type, items.size()));
  }

  private final Class<T> type;
  private final List<T> items = new ArrayList<>();
}
