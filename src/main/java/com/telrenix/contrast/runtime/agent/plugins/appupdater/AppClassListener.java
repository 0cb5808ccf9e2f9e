/*
 * Class-load listener for the application updater. createClassVisitor records the
 * "TechnologyVisitor" adapter and wraps non-interface classes with TechnologyDetectionVisitor.
 * onNewClass ties each class from a non-bootstrap loader to an application, preferring the current
 * one and falling back to a lookup by ClassLoader. A technology hit marks that app dirty. A class
 * that no app matched or deferred goes to the ClassOrphanage if a registered framework wants to
 * instrument it.
 */
package com.telrenix.contrast.runtime.agent.plugins.appupdater;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.ApplicationManager;
import com.telrenix.contrast.runtime.ClassOrphanage;
import com.telrenix.contrast.runtime.FrameworkRegistry;
import com.telrenix.contrast.runtime.agent.apps.Application;
import com.telrenix.contrast.runtime.agent.apps.profiling.ClassLoadResult;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.agent.plugins.NewClassEventListener;
import com.telrenix.contrast.runtime.agent.plugins.frameworks.FrameworkInstrumentation;

import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;

public class AppClassListener extends NewClassEventListener {
	private static final Logger log       = LoggerFactory.getLogger(AppClassListener.class);
	private static ApplicationManager applicationManager = ApplicationManager.get();

	@Override
	public ClassVisitor createClassVisitor(final ClassVisitor cv, final InstrumentationContext ctx) {
        // Recorded even for interfaces, which are then returned unwrapped.
        ctx.getChanger().addAdapter("TechnologyVisitor");
        // do not check interfaces for code changes
        return   !Modifier.isInterface(ctx.getFlags()) ? new TechnologyDetectionVisitor(cv, ctx) : cv;
    }

	@Override
	public void onNewClass(String internalName, ClassLoader loader, ProtectionDomain domain) {
		// A null loader means the bootstrap loader; such classes are neither matched to an app nor
		// orphaned.
		if ( loader == null ) {
			log.debug("Not putting {} in orphanage as its from bootstrapped classloader", internalName);
			return;
		}
        Application application = findApplication(internalName, loader);
		boolean foundInApp = false;
		if ( application != null ) {		
			ClassLoadResult result = application.onNewClassLoad(internalName, loader, domain);			
			// Both MATCH and DEFFERED count as found, so such classes never reach the orphanage.
			foundInApp = result.status == ClassLoadResult.MatchStatus.MATCH || result.status == ClassLoadResult.MatchStatus.DEFFERED;
			if ( result.technologyFound ) {
				log.debug("Marking lib as dirty {} for app {}", internalName, application.getDisplayName());
				application.markDirty();
				// Returns whatever the match status, so a technology class is never considered for
				// the orphanage.
				return;
			}
		}
		
		if ( !foundInApp ) {
		    for(FrameworkInstrumentation fi : FrameworkRegistry.getInstance().getFrameworks()) {
		        if(fi.shouldInstrument(internalName, loader, domain)) {
                    log.debug("Adding {} to orphanage", internalName);
                    ClassOrphanage.getInstance().addOrphan(internalName, loader, domain);
                    // Stops at the first framework that accepts the class, so it is added at most
                    // once per call.
                    break;
                }
            }
		}
		
	}
	
	private Application findApplication( 
			String internalName, 
			ClassLoader loader) {
        /*
         * Find an application for this class. Prefer the current app. If the 
         * current is null go to the loader.
         */
        Application app = applicationManager.current();
		if ( app == null ) {
			app = applicationManager.findByClassLoader(loader);
			if (app != null) {
				log.debug("Found orphan app class {} owner by looking up ClassLoader", internalName);
			} else {
				log.debug("Couldn't find app for {}/{}", internalName, loader);
			}
		}        
        return app;
    }
}
