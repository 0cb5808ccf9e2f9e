package coldfusion.runtime;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for ColdFusion's struct (not the real one): the scopes the agent reads (the hidden scope, SERVER and
 * SERVER.COLDFUSION) are all of this class, since the agent calls the get(Object) it finds on the first one on the
 * others too.
 */
public class Struct {

	private final Map<Object, Object> values = new HashMap<Object, Object>();

	public Object get(Object key) {
		return values.get(key);
	}

	public Struct put(Object key, Object value) {
		values.put(key, value);
		return this;
	}
}
