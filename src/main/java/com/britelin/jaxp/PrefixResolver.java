package com.britelin.jaxp;

/**
 * Implementations return null for an unbound prefix instead of throwing.
 */
public interface PrefixResolver
{
  /**
   * Returns null if no namespace for the specified prefix.
   *
   */
  public String getNamespaceForPrefix(String prefix);
}
