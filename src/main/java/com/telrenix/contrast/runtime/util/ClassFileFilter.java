package com.telrenix.contrast.runtime.util;

import java.io.File;
import java.io.FilenameFilter;

/** Accepts file names ending with ".class". */
class ClassFileFilter implements FilenameFilter {

    @Override
    public boolean accept(File dir, String filename) {
        // The match is case-sensitive, so "A.CLASS" is rejected.
        return (filename.endsWith(".class"));
    }

}
