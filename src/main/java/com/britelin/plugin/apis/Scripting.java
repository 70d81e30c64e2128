/*
 * Abstract scripting hooks: a ScriptFactory builds a ScriptContext from a type and script text,
 * and that context is itself callable and holds named values and functions.
 */
package com.britelin.plugin.apis;

public final class Scripting {
    public abstract static class ScriptContext extends ScriptFunction {
        public abstract void put(String k, Object v);
        public abstract Object get(String k);
        public abstract ScriptFunction getFunction(String k);
    }

    public abstract static class ScriptFunction {
        public abstract Object call(Object args[]);
    }

    public interface ScriptFactory {
        ScriptContext create(String type, String script);
    }
}
