/*
 * Wraps a ColdFusion page object and reads its path and current line number by reflection. Any
 * reflective or cast failure becomes a checked ColdFusionException, so callers handle one
 * exception type.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.coldfusion;

import com.telrenix.contrast.runtime.util.ObjectShare;

/**
 * Provides limited access to the ColdFusion Java API
 */
public class ColdFusionPageWrapper {

    private Object wrappedPage;

    public ColdFusionPageWrapper(Object page) {
        wrappedPage = page;
    }

    public String getPagePath() throws ColdFusionException {
        try {
            return (String) wrappedPage.getClass()
                    .getDeclaredMethod("getPagePath", ObjectShare.EMPTY_CLASS_ARRAY)
                    .invoke(wrappedPage, ObjectShare.EMPTY_OBJ_ARRAY);
        } catch (Exception e) {
            throw new ColdFusionException(e);
        }
    }

    public int getLineNumber() throws ColdFusionException {
        try {
            // The line number comes from the page's pageContext field, not the page itself. A null
            // from getCurrentLineNo would throw NullPointerException on unboxing, which is also
            // wrapped.
            Object pageContext = wrappedPage.getClass()
                    .getDeclaredField("pageContext").get(wrappedPage);
            return (Integer) pageContext.getClass()
                    .getDeclaredMethod("getCurrentLineNo", ObjectShare.EMPTY_CLASS_ARRAY)
                    .invoke(pageContext, ObjectShare.EMPTY_OBJ_ARRAY);
        } catch (Exception e) {
            throw new ColdFusionException(e);
        }
    }

}
