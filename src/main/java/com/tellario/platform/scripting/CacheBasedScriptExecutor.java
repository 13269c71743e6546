/*
 * Compiles scripts with the JSR-223 engine named by the language and evaluates them against
 * caller-supplied bindings. A compiled script is reused by id while the caller's updatedOn equals
 * the cached one.
 */
package com.tellario.platform.scripting;

import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.springframework.stereotype.Component;

/**
 * Runs scripts through JSR-223, keeping each compiled script by its id until its updatedOn changes.
 */
@Component
public class CacheBasedScriptExecutor {

    private final ScriptEngineManager scriptEngineManager = new ScriptEngineManager();

    private final Map<String, CachedScript> compiledScripts = new ConcurrentHashMap<>();

    /**
     * Returns the script's bindings after the run, with "returnValue" holding the script's value.
     */
    public Map<String, Object> executeScript(String scriptId, String language, LocalDateTime updatedOn,
            boolean cacheScript, String content, Map<String, Object> implicits) throws ScriptException {
        CachedScript cachedScript = compiledScripts.get(scriptId);
        // A changed updatedOn recompiles. For example, a script cached at 10:00 and called with
        // 10:05 is compiled again, and the new result replaces the entry only when cacheScript is
        // true.
        if (cachedScript == null || !cachedScript.updatedOn().equals(updatedOn)) {
            ScriptEngine engine = scriptEngineManager.getEngineByName(language);
            // The cast requires the named engine to implement Compilable.
            cachedScript = new CachedScript(updatedOn, ((Compilable) engine).compile(content));
            if (cacheScript) {
                compiledScripts.put(scriptId, cachedScript);
            }
        }
        // Each call gets fresh bindings from the script's own engine, so values from one run do
        // not carry into the next.
        Bindings bindings = cachedScript.script().getEngine().createBindings();
        bindings.putAll(implicits);
        // returnValue is written after evaluation, so it overwrites any implicit or script
        // variable of that name.
        bindings.put("returnValue", cachedScript.script().eval(bindings));
        return bindings;
    }

    private record CachedScript(LocalDateTime updatedOn, CompiledScript script) {
    }
}
