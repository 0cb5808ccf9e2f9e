package com.telrenix.contrast.runtime.agent.plugins.frameworks.tomcat;

import com.telrenix.contrast.org.apache.log4j.Logger;
import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.agent.Sensor;
import com.telrenix.contrast.runtime.agent.plugins.security.controller.EventController;
import com.telrenix.contrast.runtime.agent.plugins.security.controller.EventHelper;

import java.lang.reflect.Field;

/**
 * Sensors for Tomcat's output buffers.
 * 
 * This is responsible for deleting the trace of output held in Tomcat's
 * buffers when those buffers are cleared or recycled.
 */
@DontObfuscate
public class TomcatController {
	
	/**
	 * This flag is shared by all instances and threads. Once one clear() finds no cb field, every
	 * later call goes straight to the buffer path.
	 */
	private static boolean cbFieldAvailable = true;
	
	private static final Logger LOG = Logger.getLogger(TomcatController.class);

	@Sensor
	public static void onRecycle(final Object jspWriterImpl) {
		// Tracking is off while reflecting, so the agent's own field reads are not recorded. The
		// finally block turns it back on even when reflection fails.
		EventController.turnOffContrast();
		try {
			Class<?> klass = jspWriterImpl.getClass();
			Object traceMap = null;
			// Get exactly the field we need instead of iterating over the
			// fields of JspWriterImpl.
			Field cbField = klass.getDeclaredField("cb"); //$NON-NLS-1$
			cbField.setAccessible(true);
			traceMap = cbField.get(jspWriterImpl);

			// The value read from cb is the object whose trace is deleted.
			EventHelper.deleteTrace(traceMap, EventController.getMap());
		} catch (Exception e) {
			// Failures are only logged, so the host's recycle() keeps running.
			LOG.error("Problem handling Tomcat/JBoss's JspWriterImpl.recycle()", e); //$NON-NLS-1$
		} finally {
			EventController.turnOnContrast();
		}
	}
	
	@Sensor
	public static void onClear(final Object bodyContentImpl) {
		EventController.turnOffContrast();
		try {
			Class<?> klass = bodyContentImpl.getClass();
			Object traceMap = null;
			// Get exactly the field we need instead of iterating over the
			// fields of BodyContentImpl.
			if (cbFieldAvailable)
			{
				try {
					Field cbField = klass.getDeclaredField("cb"); //$NON-NLS-1$
					cbField.setAccessible(true);
					traceMap = cbField.get(bodyContentImpl);
				} catch (NoSuchFieldException e) {
					
					LOG.debug("In JBoss' version of Tomcat's BodyContentImpl - setting cb to buffer");
					// The flag is set before the fallback read, so it stays false even if the
					// buffer path also fails.
					cbFieldAvailable = false;
					traceMap = getCurrentBuffer(klass, bodyContentImpl);
				}
			}
			else{
			traceMap = getCurrentBuffer(klass, bodyContentImpl);
			}
			
			EventHelper.deleteTrace(traceMap, EventController.getMap());
		} catch (Exception e) {
			LOG.error("Problem handling Tomcat's BodyContentImpl.clear()", e); //$NON-NLS-1$
		} finally {
			EventController.turnOnContrast();
		}
	}
	
	/**
	 * Reads buffer, then that object's currentBuf. A null buffer throws, and onClear logs it.
	 */
	private static Object getCurrentBuffer(Class<?> klass, final Object bodyContentImpl) throws SecurityException,
	NoSuchFieldException, IllegalArgumentException, IllegalAccessException{
		Field bufferField = klass.getDeclaredField("buffer"); //$NON-NLS-1$
		bufferField.setAccessible(true);
		Object buffer = bufferField.get(bodyContentImpl);
		Field currentBufField = buffer.getClass().getDeclaredField("currentBuf");
		currentBufField.setAccessible(true);
		
		return currentBufField.get(buffer);
		
	}

	/**
	 * Called from ByteChunk.recycle to delete a possible response trace.
	 * @param byteChunk
	 */
	@Sensor
	public static void onRecycleBytes(final Object byteChunk) {
		// Only an issue if we're in a request.
		if (inRequest.get()) {
			// inRequest is true only between onRecycleRequestStart and onRecycleRequestEnd on this
			// thread, so chunk recycles at other times are ignored.
			EventController.turnOffContrast();
			try {
				Field buff = byteChunk.getClass().getDeclaredField("buff"); //$NON-NLS-1$
				buff.setAccessible(true);
	
				Object traceMap = buff.get(byteChunk);
	
				EventHelper.deleteTrace(traceMap, EventController.getMap());
			} catch (Exception e) {
				LOG.error("Problem handling Tomcat's ByteChunk.recyle()", e); //$NON-NLS-1$
			} finally {
				EventController.turnOnContrast();
			}
		}
	}
	
	/**
	 * Called from CharChunk.recycle to delete a possible response trace.
	 * @param byteChunk
	 */
	@Sensor
	public static void onRecycleChars(final Object byteChunk) {
		// Only an issue if we're in a request.
		if (inRequest.get()) {
			// This uses the same thread-local gate as onRecycleBytes, set only during
			// Request.recycle().
			EventController.turnOffContrast();
			try {
				Field buff = byteChunk.getClass().getDeclaredField("buff"); //$NON-NLS-1$
				buff.setAccessible(true);
	
				Object traceMap = buff.get(byteChunk);
	
				EventHelper.deleteTrace(traceMap, EventController.getMap());
			} catch (Exception e) {
				LOG.error("Problem handling Tomcat's CharChunk.recycle()", e); //$NON-NLS-1$
			} finally {
				EventController.turnOnContrast();
			}
		}
	}

	/**
	 * Called by Request.recycle to establish the beginning of a request.
	 */
	@Sensor
	public static void onRecycleRequestStart() {
		EventController.turnOffContrast();
		try {
			// This is set only from the instrumented Request.recycle().
			inRequest.set(true);
		} finally {
			EventController.turnOnContrast();
		}
	}

	/**
	 * Called by Request.recycle to establish the end of a request.
	 */
	@Sensor
	public static void onRecycleRequestEnd() {
		EventController.turnOffContrast();
		try {
			inRequest.set(false);
		} finally {
			EventController.turnOnContrast();
		}
	}

	/**
	 * The flag starts false for every thread, so threads that never recycle a Request skip the
	 * chunk sensors.
	 */
	private static ThreadLocal<Boolean> inRequest = new ThreadLocal<Boolean>() {
		public Boolean defaultRequestFlag() {
			return false;
		};

		@Override
		public java.lang.Boolean initialValue() {
			return defaultRequestFlag();
		}
	};
}
