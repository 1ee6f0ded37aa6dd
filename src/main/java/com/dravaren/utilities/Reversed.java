package com.dravaren.utilities;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over an array from its last element to its first.
 */
public class Reversed
{
/****************************************************************************************************/
  public static <T> Iterable<T> reversed(final T[] array)
  {
    return(new Iterable<T>()
    {
      @Override public Iterator<T> iterator()
      {
        return(new Iterator<T>()
        {
          private int m_Index = array.length;

          @Override public boolean hasNext()
          {
            return(m_Index > 0);
          }

          @Override public T next()
          {
            if(m_Index <= 0)
              throw new NoSuchElementException();
            return(array[--m_Index]);
          }
        });
      }
    });
  }
}
