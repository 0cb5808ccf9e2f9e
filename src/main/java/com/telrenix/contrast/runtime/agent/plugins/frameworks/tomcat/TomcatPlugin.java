/*
 * A framework plugin that wraps the class visitor in one Tomcat-specific adapter when the class
 * being transformed is one of five Jasper or Catalina classes; for any other class it returns the
 * visitor unchanged, so the class passes through.
 */
package com.telrenix.contrast.runtime.agent.plugins.frameworks.tomcat;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.agent.plugins.frameworks.FrameworkInstrumentation;

/**
 * Plugin which instruments Tomcat's recycled buffers and request, so that traces on them are
 * deleted when Tomcat reuses them.
 */
public class TomcatPlugin extends FrameworkInstrumentation {

	@Override
	public ClassVisitor instrumentClass(ClassVisitor cv,
			InstrumentationContext context) {
		// Exact internal names; each adapter records its own changes.
		String intClassName = context.getInternalClassName();
		// Internal names use slashes, so a dotted name such as
		// org.apache.jasper.runtime.JspWriterImpl would never match; at most one adapter is added
		// per class.
		if ("org/apache/jasper/runtime/JspWriterImpl".equals(intClassName)) {
			cv = new JspWriterClassAdapter(cv, context);
		}
		else if ("org/apache/jasper/runtime/BodyContentImpl".equals(intClassName)) {
			cv = new BodyContentClassAdapter(cv, context);
		}
		else if ("org/apache/tomcat/util/buf/ByteChunk".equals(intClassName)) {
			cv = new ByteChunkClassAdapter(cv, context);
		}
		else if ("org/apache/tomcat/util/buf/CharChunk".equals(intClassName)) {
			cv = new CharChunkClassAdapter(cv, context);
		}
		else if ("org/apache/catalina/connector/Request".equals(intClassName)) {
			cv = new RequestClassAdapter(cv, context);
		}
		return cv;
	}
}
