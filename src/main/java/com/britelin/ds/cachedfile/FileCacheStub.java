/*
 * Declares an empty package-private class in the cachedfile package.
 */
package com.britelin.ds.cachedfile;

class FileCacheStub {}
