package com.britelin.jaxp;

import java.lang.ref.SoftReference;

/**
 * 
 * This class represents expanded names of attributes and elements.
 * 
 * ExpandedName instances are cached so that equality can be
 * tested on object identity.
 */

public final class ExpandedName
{
  
  /**
   * The namespace URI (or null).
   */
  public final String namespaceURI;
  
  /**
   * The local name
   */
  public final String localName;
  
  // Signature for objects with this name
  private final long signature;
  
  // Implementation details
  private static final int TABLE_SIZE=1024;
  /**
   * TABLE_SIZE must stay a power of two for this mask to yield a slot index in 0..1023.
   */
  private static final int TABLE_MASK=TABLE_SIZE-1;
  
  // The tables used by the name service for the different
  // local name/namespaceURI combinations.
  private static final NameReference[] NAME_TABLE=new NameReference[TABLE_SIZE];
  private static final NameReference[] QUALIFIED_NAME_TABLE=new NameReference[TABLE_SIZE];

  /**
   * A daemon thread purges cleared references every 5 seconds, so it never keeps the JVM alive; an
   * interrupt ends it.
   */
  static
  {
    Thread t=new Thread("ExpandedName Cleanup Thread")
    {
      public void run()
      {
        while (true)
        {
          try
          {
            Thread.sleep(5000);
          }
          catch (InterruptedException E)
          {
            return;
          }
          purgeCleared(NAME_TABLE);
          purgeCleared(QUALIFIED_NAME_TABLE);
        }
      }
    };
    t.setDaemon(true);
    t.start();
  }
  
  /**
   * Private to force use of the ExpandedName.get interface
   */
  private ExpandedName(String namespaceURI,String localName)
  {
    this.namespaceURI=namespaceURI;
    this.localName=localName;
    
    // Calculate and store the signature of this node
    int h=Math.abs(computeHash(localName));
    // Sets one bit in 47..63 and one in 0..46. For h = 100, 100 % 17 = 15 gives bit 62 and 100 %
    // 47 = 6 gives bit 6. The signature depends on the local name only.
    signature=(1L<<(h%17+47))|(1L<<(h%47));
    
    // The namespace hash is masked non-negative so the XOR leaves the sign of h unchanged.
    if (namespaceURI!=null) h^=namespaceURI.hashCode()&0x7FFFFFFF;
    this.hash=h; 
  }
  
  /**
   * Identity is correct only because the lookups return one instance per name while that instance
   * stays reachable.
   */
  public final boolean equals(Object o)
  {
    return (this==o);
  }
  
  // Cached hashcode
  private final int hash;
  public final int hashCode()
  {
    return hash;
  }
  
  /**
   * This method is based on the hashcode algorithm in the String class.
   * The result of this method should not change over time.
   */
  static final int computeHash(String s)
  {
    int h=0;
    int l=s.length();
    for (int i=0;i<l;i++)
    {
      h=31*h+s.charAt(i);
    }
    return h;
  }

  /**
   * Hash value based on string with the format "{namespace-uri}local-name"
   * or just "local-name" for no namespace.
   */
  public static ExpandedName get(String E)
  {
    // An empty string throws StringIndexOutOfBoundsException. lastIndexOf lets the URI itself
    // contain '}'; the local name follows the last one.
    if (E.charAt(0)=='{')
    {
      int i=E.lastIndexOf('}');
      if (i<0) throw new IllegalArgumentException("Not a valid expanded name string");
      return lookupQualified(E.substring(1,i),E.substring(i+1));
    }
    else return lookupName(E);
  }

  /**
   * Return a non-qualified name of a qualified expanded name depending on namespace. 
   */
  public static ExpandedName get(String namespaceURI,String localName)
  {
    if (namespaceURI==null) return lookupName(localName);
    else return lookupQualified(namespaceURI,localName);
  }

  /**
   * Return a non-qualified name of a qualified expanded name depending on namespace.
   * Requires interned strings. 
   */
  public static ExpandedName iget(String namespaceURI,String localName)
  {
    // Strings are compared with ==, so a non-interned argument misses an existing entry and
    // registers a second instance, which breaks identity equality.
    if (namespaceURI==null) return lookupInterned(localName);
    else return lookupQualifiedInterned(namespaceURI,localName);
  }

  /**
   * Requires non-qualified interned local name.
   */
  public static ExpandedName iget(String localName)
  {
    return lookupInterned(localName);
  }

  /**
   * Low 47 bits of the signature, used for elements.
   */
  public final long getElementSignature()
  {
    return signature&0x00007fffffffffffL;
  }
  
  /**
   * High 17 bits of the signature, used for attributes.
   */
  public final long getAttributeSignature()
  {
    return signature&0xffff800000000000L;
  }
  public final String toString()
  {
    if (namespaceURI==null) return localName;
    return '{'+namespaceURI+'}'+localName;
  }
  
  // The next section maintains the list of names currently in use.
  
  // Every time a name is created a reference is held to that name
  // object using this class.
  static final class NameReference extends SoftReference
  {
    NameReference next;
    public NameReference(NameReference next,ExpandedName name)
    {
      super(name);
      this.next=next;
    }
  }
  
  /**
   * New entries go at the head of the slot's chain. Soft references let unused names be collected,
   * and a later lookup then creates a fresh instance.
   */
  private static ExpandedName registerLocal(NameReference[] table,String localName,int h)
  {
    ExpandedName name=new ExpandedName(null,localName);
    // Store the name in the correct hash slot.
    table[h]=new NameReference(table[h],name);
    return name;
  }
  
  private static ExpandedName registerQualified(NameReference[] table,String nsUri,String localName,int h)
  {
    ExpandedName name=new ExpandedName(nsUri,localName);
    // Store the name in the correct hash slot.
    table[h]=new NameReference(table[h],name);
    return name;
  }

  private static ExpandedName lookupName(String localName)
  {
    synchronized (NAME_TABLE)
    {
      // init hash code for this name
      int h=localName.hashCode()&TABLE_MASK;

      // Walk the list of names in the hash slot looking for a match.
      for (NameReference r=NAME_TABLE[h];r!=null;r=r.next)
      {
        ExpandedName name=(ExpandedName)r.get();
        if (name!=null&&localName.equals(name.localName)) return name;
      }
      // The interned name is stored so later iget calls with interned strings find it by ==.
      return registerLocal(NAME_TABLE,localName.intern(),h);
    }
  }

  private static ExpandedName lookupInterned(String localName)
  {
    synchronized (NAME_TABLE)
    {
      // init hash code for this name
      int h=localName.hashCode()&TABLE_MASK;

      // Walk the list of names in the hash slot looking for a match.
      for (NameReference r=NAME_TABLE[h];r!=null;r=r.next)
      {
        ExpandedName name=(ExpandedName)r.get();
        if (name!=null&&localName==name.localName) return name;
      }
      return registerLocal(NAME_TABLE,localName,h);
    }
  }

  private static ExpandedName lookupQualified(String namespaceURI,String localName)
  {
    synchronized (QUALIFIED_NAME_TABLE)
    {
      // init hash code for this name
      int h=(localName.hashCode()^namespaceURI.hashCode())&TABLE_MASK;

      // Walk the list of names in the hash slot looking for a match.
      for (NameReference r=QUALIFIED_NAME_TABLE[h];r!=null;r=r.next)
      {
        ExpandedName name=(ExpandedName)r.get();
        if (name!=null&&localName.equals(name.localName)&&namespaceURI.equals(name.namespaceURI))
          return name;
      }
      return registerQualified(QUALIFIED_NAME_TABLE,namespaceURI.intern(),localName.intern(),h);
    }
  }

  private static ExpandedName lookupQualifiedInterned(String namespaceURI,String localName)
  {
    synchronized (QUALIFIED_NAME_TABLE)
    {
      // init hash code for this name
      int h=(localName.hashCode()^namespaceURI.hashCode())&TABLE_MASK;

      // Walk the list of names in the hash slot looking for a match.
      for (NameReference r=QUALIFIED_NAME_TABLE[h];r!=null;r=r.next)
      {
        ExpandedName name=(ExpandedName)r.get();
        if (name!=null&&(localName==name.localName)&&namespaceURI==name.namespaceURI)
          return name;
      }
      return registerQualified(QUALIFIED_NAME_TABLE,namespaceURI,localName,h);
    }
  }

  /**
   * Remove from each hash slot all those references that are no
   * long referencing a name object. This function is designed to
   * run as a clean up.
   */
  static void purgeCleared(NameReference[] table)
  {
    // Locks the same table as the lookups, so no chain is walked while it is being relinked; prev
    // stays on the last kept reference.
    synchronized (table)
    {
      for (int i=0;i<TABLE_SIZE;i++)
      {
        NameReference prev=null,next=null;        
        for (NameReference ref=table[i];ref!=null;ref=next)
        {
          next=ref.next;
          if (ref.get()==null)
          {
            if (prev==null) table[i]=next;
            else prev.next=next;
          }
          else prev=ref;
        }
      }
    }
  }
  
  /**
   * 63 - 16 = 47, the bit where the attribute part of the signature starts.
   */
  final static int LOCAL_SHIFT=63-16;
  final static int QUALIFIER_SHIFT=17;

  // Masks splitting the signature into element and attribute bits
  final static long MIN_PACKED_VALUE=-(1L<<47);
  final static long MAX_PACKED_VALUE=(1L<<47)-1L;

  // Index of this name in a hash table of the given size
  public final int tableIndex(int lo)
  {
    return hash%lo;
  }
}
