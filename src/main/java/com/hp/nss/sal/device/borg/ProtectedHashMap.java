/*
 * Wraps a HashMap so that each read runs under a read lock and each change runs under a write
 * lock, both taken from one ReadWriteLock. Every operation takes the lock, performs a single
 * HashMap call and releases the lock in a finally block, so the lock is released even when that
 * call throws.
 */
package com.hp.nss.sal.device.borg;

import com.hp.nss.util.ReadWriteLock;

import java.util.HashMap;
import java.util.Set;

public class ProtectedHashMap
{
  public ProtectedHashMap()
  {
    myLock = new ReadWriteLock();
    myHashMap = new HashMap();
  }


  /**
   * The public lock methods use the same lock object as the map operations below.
   */
  public void lockRead()
  {
    myLock.lockRead();
  }


  public void lockWrite()
  {
    myLock.lockWrite();
  }


  /**
   * Each map operation calls this from its finally block after taking a read or write lock.
   */
  public synchronized void unlock()
  {
    myLock.unlock();
  }


  public Set keySet() {
    try {
      lockRead();
      return(myHashMap.keySet());
    } finally {
      unlock();
    }
  }


  public boolean containsKey(Object key)
  {
    try
    {
      lockRead();
      return(myHashMap.containsKey(key));
    }
    finally
    {
      unlock();
    }
  }


  public Object get(Object key)
  {
    try
    {
      lockRead();
      return(myHashMap.get(key));
    }
    finally
    {
      unlock();
    }
  }


  /**
   * Runs under the write lock and returns the value previously mapped to the key, or null.
   */
  public Object put(Object key, Object value)
  {
    try
    {
      lockWrite();
      return(myHashMap.put(key, value));
    }
    finally
    {
      unlock();
    }
  }


  public Object remove(Object key)
  {
    try
    {
      lockWrite();
      return(myHashMap.remove(key));
    }
    finally
    {
      unlock();
    }
  }


  public int size()
  {
    try
    {
      lockRead();
      return(myHashMap.size());
    }
    finally
    {
      unlock();
    }
  }


  /**
   * The write lock is held while the map is emptied, so no reader sees a partly cleared map.
   */
  public void clear()
  {
    try
    {
      lockWrite();
      myHashMap.clear();
      return;
    }
    finally
    {
      unlock();
    }
  }


  private ReadWriteLock myLock = null;
  private HashMap myHashMap = null;
}
