/*
 * Class visitor that injects technology sensors into known framework methods. visit records the
 * class's internal name, and visitMethod forms the key "internalName.methodName" and looks it up
 * in a static table of entry points mapped to technology labels. On a hit it records the change on
 * the context's ChangeResult, marks it changed and wraps the method's visitor in a
 * TechnologySensorAdapter, which calls the ActivityController sensor at method entry. Methods not
 * in the table pass through untouched.
 */
package com.telrenix.contrast.runtime.agent.plugins.appupdater;

import com.telrenix.contrast.org.objectweb.asm.ClassVisitor;
import com.telrenix.contrast.org.objectweb.asm.MethodVisitor;
import com.telrenix.contrast.org.slf4j.Logger;
import com.telrenix.contrast.org.slf4j.LoggerFactory;
import com.telrenix.contrast.runtime.agent.ChangeResult;
import com.telrenix.contrast.runtime.agent.instr.InstrumentationContext;
import com.telrenix.contrast.runtime.util.AsmTypes;

import java.util.HashMap;
import java.util.Map;

/**
 * Installs technology sensors into methods known to belong to a technology.
 */
public class TechnologyDetectionVisitor extends ClassVisitor {

	/**
	 * Methods used as sensors for technology detection.
	 */
	 private static String SPRING_MVC = "Spring MVC";
	 private static String STRUTS2 = "Struts2";
	 private static String STRUTS = "Struts";
	 private static String ECS = "ECS";
	 private static String GWT = "GWT";
	 private static String WICKET = "Wicket";
	 private static String TAPESTRY = "Tapestry";
	 private static String HIBERNATE = "Hibernate";
	 private static String ESAPI = "ESAPI";
	 private static String FREEMARKER = "Freemarker";
	 private static String SITEMESH = "Sitemesh";
	 private static String VELOCITY = "Velocity";
	 private static String SHIRO = "Shiro";
	 private static String JSP = "JSP";
	 private static String CFML = "CFML";
	 private static String BLAZEDS = "BlazeDS";
	 private static String SOLR = "SOLR";
	 private static String PLAY_MVC = "Play MVC";
	 private static String PLAY_TEMPLATES = "Play Templates";
	 private static String EBEAN = "Ebean";
	 
	 /*
	  * "org/apache", built from a char array
	  */
	 private static final String APACHE_PREFIX = new String(new char[]{'o','r','g','/','a','p','a','c','h','e'});
	 		
	 /**
	  * Keys are the internal class name, a dot and the bare method name with no descriptor, so
	  * every overload of a listed name gets the sensor. Constructors use "<init>" and nested
	  * classes keep "$", e.g. play/mvc/Http$RequestHeader.<init>. Several keys may share one
	  * label, as the five ESAPI methods do.
	  */
	 private static Map<String,String> TECH_BY_METHOD = new HashMap<String,String>();
	 static {
		 // web frameworks
		 TECH_BY_METHOD.put("org/springframework/web/servlet/DispatcherServlet.doService",SPRING_MVC);
		 TECH_BY_METHOD.put(APACHE_PREFIX+"/struts2/dispatcher/FilterDispatcher.doFilter",STRUTS2);
		 TECH_BY_METHOD.put(APACHE_PREFIX+"/tapestry5/TapestryFilter.doFilter",TAPESTRY);
		 TECH_BY_METHOD.put(APACHE_PREFIX+"/wicket/protocol/http/WicketFilter.doFilter",WICKET);
		 TECH_BY_METHOD.put(APACHE_PREFIX+"/struts/action/ActionServlet.process",STRUTS);
		 TECH_BY_METHOD.put(APACHE_PREFIX+"/ecs/GenericElement.toString",ECS);
		 TECH_BY_METHOD.put("com/google/gwt/user/server/rpc/RemoteServiceServlet.processCall",GWT);
		 TECH_BY_METHOD.put("org/hibernate/internal/SessionFactoryImpl.openSession",HIBERNATE);
		 TECH_BY_METHOD.put("org/hibernate/internal/SessionFactoryImpl.openStatelessSession",HIBERNATE);
		 TECH_BY_METHOD.put("org/owasp/esapi/ESAPI.validator",ESAPI);
		 TECH_BY_METHOD.put("org/owasp/esapi/ESAPI.encoder",ESAPI);
		 TECH_BY_METHOD.put("org/owasp/esapi/ESAPI.authenticator",ESAPI);
		 TECH_BY_METHOD.put("org/owasp/esapi/ESAPI.accessController",ESAPI);
		 TECH_BY_METHOD.put("org/owasp/esapi/ESAPI.randomizer",ESAPI);
		 TECH_BY_METHOD.put("freemarker/template/Template.process",FREEMARKER);
		 TECH_BY_METHOD.put("com/opensymphony/module/sitemesh/parser/PageRequest.<init>",SITEMESH);
		 TECH_BY_METHOD.put(APACHE_PREFIX+"/velocity/Template.merge",VELOCITY);
		 TECH_BY_METHOD.put(APACHE_PREFIX+"/shiro/web/servlet/ShiroFilter.doFilter",SHIRO);
		 TECH_BY_METHOD.put(APACHE_PREFIX+"/shiro/web/servlet/IniShiroFilter.doFilter",SHIRO);
		 TECH_BY_METHOD.put("javax/servlet/jsp/PageContext.<init>",JSP);
		 TECH_BY_METHOD.put("coldfusion/runtime/CfJspPage.<init>",CFML);
		 TECH_BY_METHOD.put("flex/messaging/MessageBrokerServlet.service",BLAZEDS);
		 TECH_BY_METHOD.put("coldfusion/tagext/search/SolrUtils.getSearchResult",SOLR);
		 TECH_BY_METHOD.put("play/mvc/Http$RequestHeader.<init>",PLAY_MVC);
		 TECH_BY_METHOD.put("play/templates/BaseScalaTemplate.<init>",PLAY_TEMPLATES);
		 TECH_BY_METHOD.put("com/avaje/ebean/Ebean$ServerManager.getPrimaryServer",EBEAN);
	 }
	/**
	 * Set in visit; visitMethod relies on visit coming first, otherwise keys would begin with
	 * "null.".
	 */
	private String className;
	private ChangeResult changes;
	private static final Logger log = LoggerFactory.getLogger(TechnologyDetectionVisitor.class);
	
	public TechnologyDetectionVisitor(ClassVisitor cv, InstrumentationContext ctx) {
		super(AsmTypes.asmApiVersion(),cv);
		// The same ChangeResult the listener registered its adapter on, so both record into one
		// object.
		this.changes = ctx.getChanger();
	}

	@Override
	public void visit(int version, 
			int access, 
			String name,
			String signature, 
			String superName, 
			String[] interfaces) {
		this.className = name;
		// Forwards the header so the wrapped visitor still writes it.
		super.visit(version, access, name, signature, superName, interfaces);
	}

	@Override
    public MethodVisitor visitMethod(final int access, final String name,
            final String descriptor, final String sig, final String[] exceptions) {
        // The downstream visitor is obtained first so the sensor adapter can wrap it and write its
        // injected code through it.
        MethodVisitor mv = super.visitMethod(access, name, descriptor, sig, exceptions);
        // E.g. DispatcherServlet's doService gives
        // "org/springframework/web/servlet/DispatcherServlet.doService", which maps to "Spring
        // MVC".
        String methodKey = className+"."+name;
        String tech = TECH_BY_METHOD.get(methodKey);
        if ( tech != null ) {
            final String msg = "Adding method " + methodKey
                    + " as tech sensor for "+tech;
            changes.addChange(msg);
            // Besides logging the message, flags the shared ChangeResult as changed.
            changes.changed();
            log.debug(msg);
            mv = new TechnologySensorAdapter(mv, access, name, descriptor,tech);
        } else {
        	log.trace("Couldn't find associated tech for {}",methodKey);
        }
        return mv;
    }
	
}
