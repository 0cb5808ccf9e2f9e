package com.telrenix.contrast.runtime.agent.plugins.frameworks.j2ee;

import com.telrenix.contrast.runtime.agent.DontObfuscate;
import com.telrenix.contrast.runtime.model.HttpRequest;

import java.util.HashMap;

@DontObfuscate
public class J2EEHttpRequest extends HttpRequest {
	
	// The object the app obtained to read the request body (via getReader()
	// or getInputStream()). It is set on first use and reads from other
	// objects are ignored.
	Object inputMechanism = null;

	@Override
	public Object getInputMechanism() {
		return inputMechanism;
	}
	
	@Override
	public HttpRequest clone() {
		HttpRequest r;
		// The clone starts with no input mechanism, so the first object that reads from it
		// afterwards claims it.
		r = new J2EEHttpRequest();
		r.setPort(this.port);
		r.setVersion(this.version);
		r.setContextPath(this.contextPath);
		// Headers and parameters maps are shared with the original, not copied.
		r.setHeaders(this.headers);
		r.setParameters(this.parameters);
		r.setQueryString(this.queryString);
		r.setUri(this.uri);
		r.setProtocol(this.protocol);
		r.setMethod(this.method);
		r.setNormalizedUri(this.normalizedUri);
		// HashMap.clone is shallow: the map is new, but its values are shared.
		r.setProperties((HashMap)this.properties.clone());
		r.setCapturingInFile(this.capturingInFile);
		r.setCapturingInMemory(this.capturingInMemory);
		if (capturingInMemory) {
			// The memory buffer is this thread's; a finding's copy is written out on the reporting thread.
			r.snapshotBody(getMemoryBuffer().toByteArray());
		}
		if (isParametersResolved()) {
			r.resolvedParameters();
		}
		return r;
	}
	
	/**
	 * Returns true if the given object is this request's input mechanism.
	 * @param o
	 * @return
	 */
	@Override
	public boolean isInputMechanism(Object o) {
		return inputMechanism == o;
	}

}
