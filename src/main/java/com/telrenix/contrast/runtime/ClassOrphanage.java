/*
 * Holds class loads that are waiting to be handled later, each kept as a PendingClassLoad with the
 * class name, its loader and its protection domain. addOrphan appends to one list and
 * removeOrphans takes back out every entry whose loader matches a given id. dumpOrphans prints the
 * names of all waiting classes. The list is shared through the single instance that getInstance
 * returns, and each change to it happens while its own monitor is held.
 */
package com.telrenix.contrast.runtime;

import com.telrenix.contrast.org.apache.commons.lang.ObjectUtils;
import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.agent.apps.profiling.PendingClassLoad;
import com.telrenix.contrast.runtime.util.ObjectShare;

import java.io.PrintStream;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores classes for later work.
 */
public class ClassOrphanage {

	/**
	 * Guarded by synchronizing on this list itself. Entries keep the order in which they were
	 * added.
	 */
	private List<PendingClassLoad> orphans = new ArrayList<PendingClassLoad>();

	/**
	 * Disallow instantiation
	 */
	private ClassOrphanage() {
	}

	/**
	 * Add a class to the orphanage
	 */
	public void addOrphan(String name, ClassLoader cl, ProtectionDomain pd) {
		PendingClassLoad pendingCL = new PendingClassLoad(name, cl, pd);
		synchronized (orphans) {
			orphans.add(pendingCL);
		}
	}

	/**
	 * Remove all the orphaned classes for the specified loader from the list and
	 * return them.
	 */
	public List<PendingClassLoad> removeOrphans(String loaderId) {
		List<PendingClassLoad> loaderOrphans = new ArrayList<PendingClassLoad>();

		// A null id matches nothing, so the method returns an empty list and removes nothing.
		if (loaderId != null) {
			synchronized (orphans) {
				for (PendingClassLoad orphan : orphans) {
					// identityToString gives the loader's class name, then '@', then its identity
					// hash in hex. The loaderId passed in must be built the same way to match.
					if (loaderId.equals(ObjectUtils.identityToString(orphan.getClassLoader()))) {
						LOG.debug("Adding {} to list of events for {}", orphan.getClassName(), loaderId);
						loaderOrphans.add(orphan);
					}
				}
			}
		}

		LOG.debug("Returning {} classes from orphanage", Integer.valueOf(loaderOrphans.size()));

		// Removal happens in a second locked block. An orphan added between the two blocks stays
		// in the list until a later call.
		synchronized (orphans) {
			orphans.removeAll(loaderOrphans);
		}

		return loaderOrphans;
	}

	/**
	 * Return the number of classes in the orphanage.
	 */
	public int orphanCount() {
		return orphans.size();
	}

	public void dumpOrphans(PrintStream out) {
		synchronized (orphans) {
			try {
				for (PendingClassLoad orphan : orphans) {
					// Names are encoded with the platform default charset. Any exception ends the
					// dump quietly, so output may stop partway through.
					out.write(orphan.getClassName().getBytes());
					out.write(ObjectShare.LINE_SEPARATOR.getBytes());
				}
			} catch (Exception e) {
				// ignore
			}
		}
	}

	private final static Logger LOG = LoggerFactory.getLogger(ClassOrphanage.class);

	/* -------------- Singleton Stuff -------------- */

	private static ClassOrphanage inst;

	/**
	 * Creates the single instance on the first call, and later calls return that same object.
	 */
	public static ClassOrphanage getInstance() {
		if (inst == null) {
			inst = new ClassOrphanage();
		}
		return inst;
	}

}
