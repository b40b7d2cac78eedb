package com.pelrozo.lang.jnaerator.runtime;

import com.sun.jna.FunctionMapper;
import com.sun.jna.Library;
import com.sun.jna.NativeLibrary;
import com.sun.jna.win32.StdCallFunctionMapper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Function mapper that retrieves symbols with mangled names listed in @Mangling annotations,
 * falling back to the linked mappers.
 *
 */
public class MangledFunctionMapper implements FunctionMapper {
    public static final Map<String, Object> DEFAULT_OPTIONS;
    static {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put(Library.OPTION_FUNCTION_MAPPER, new MangledFunctionMapper(new StdCallFunctionMapper()));
        DEFAULT_OPTIONS = Collections.unmodifiableMap(m);
    }
    
    public MangledFunctionMapper(FunctionMapper... linked) {
        this.linked.addAll(Arrays.asList(linked));
    }

    /**
     * This initializer runs before the constructor body, so addAll in the constructor already has
     * a list to fill.
     */
    public List<FunctionMapper> linked = new ArrayList<FunctionMapper>();

    @Override
    public String getFunctionName(NativeLibrary library, Method method) {
        // Each listed name is tried as written, then once without a leading underscore, e.g.
        // "_foo" then "foo"; a lookup that throws counts as not found.
        Mangling name = method.getAnnotation(Mangling.class);
        if (name != null) {
            for (String n : name.value()) {
                try {
                    if (library.getGlobalVariableAddress(n) != null)
                        return n;
                } catch (Throwable ex) {
                    // not available under this name, try the stripped form
                }
                try {
                    if (!n.startsWith("_"))
                        continue;
    
                    n = n.substring(1);
                    if (library.getGlobalVariableAddress(n) != null)
                        return n;
                } catch (Throwable ex) {
                    // ok, just mean it's not available...
                }
            }
        }
        
        // A linked mapper's name is used only if the library resolves it; otherwise the plain Java
        // method name is returned.
        if (linked != null) {
            for (FunctionMapper fm : linked) {
                String n = fm.getFunctionName(library, method);
                if (n != null && library.getGlobalVariableAddress(n) != null)
                    return n;
            }
        }
        return method.getName();
    }
}
