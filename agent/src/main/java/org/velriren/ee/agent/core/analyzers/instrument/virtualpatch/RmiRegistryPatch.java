/*
 * Guards RMI registry lookups by instrumenting com.sun.jndi.rmi.registry.RegistryContext. Its
 * decodeObject(Remote, Name) gets an on-entry callback that passes both arguments to verifyObject
 * on the bound RmiRegistryPatch. verifyObject first asks isVulnerable, which probes the running
 * JDK reflectively. It then rejects references that carry a factory class location by throwing a
 * NamingException from inside decodeObject.
 */
package org.velriren.ee.agent.core.analyzers.instrument.virtualpatch;

import java.lang.reflect.Method;
import java.rmi.Remote;

import javax.naming.ConfigurationException;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;

import lib.org.objectweb.asm.ClassVisitor;
import lib.org.objectweb.asm.MethodVisitor;

import org.velriren.ee.agent.core.analyzers.InstrumentationHelper;
import org.velriren.ee.commons.app.services.DataflowProxy;
import org.velriren.ee.dataflow.asm.sources.CallbackAdviceAdapter;

public class RmiRegistryPatch extends AbstractPatch{

 	  
	@Override
	public ClassVisitor wrap(ClassVisitor next, InstrumentationHelper ih) {
		if ("com.sun.jndi.rmi.registry.RegistryContext".equals(ih.getClassName()) &&  isEnabled())  {
			return new DecodeObjectAdapter(next);
		}
		return super.wrap(next, ih);
	}

	class DecodeObjectAdapter extends PatchClassVisitor  {

		
		private final static String DECODE_OBJECT_METHOD = "decodeObject";
		
		private static final String DECODE_OBJECT_DESCRIPTOR = "(Ljava/rmi/Remote;Ljavax/naming/Name;)Ljava/lang/Object;";

		public DecodeObjectAdapter(ClassVisitor cv) {
			super(DataflowProxy.API, cv);
		}
		
		@Override
		public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
			MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
			// Both the name and this exact descriptor must match, so other decodeObject overloads
			// are left as they are.
			if (DECODE_OBJECT_METHOD.equals(name) && DECODE_OBJECT_DESCRIPTOR.equals(desc))  {
				// The operands Remote and Name match the parameter list of verifyObject.
				mv = createPatchVisitor(CallbackAdviceAdapter.CallbackPhase.ON_ENTER , mv, access, name, desc, RmiRegistryPatch.class, Remote.class, Name.class );
			}
			return mv;
		}
		
	}

	
    /**
     * Checks the object.
     * <p>
     * An exception is thrown if the object is a Reference that contains
     * a factory class location URL.
     *
     * @param ref the object to check
     */
    public void verifyObject(Remote ref, Name nameContext) {
        try {
        	
        	// When the patch is disabled or the JDK class already declares trustURLCodebase,
        	// decodeObject continues without this check.
        	if (!isVulnerable()) return;
    		
        	try {
                
                boolean trustURLCodebase = false;
                
                Object object = null;
                // The class is loaded by name because it is JDK-internal; if it is absent, the
                // ClassNotFoundException is wrapped below into a NamingException.
                Class registryClazz = Class.forName("com.sun.jndi.rmi.registry.RemoteReference");
                // Unwraps a remote reference reflectively
                if (registryClazz.isInstance(ref))  {
                    // A RemoteReference stub is unwrapped through its getReference method so the
                    // check sees the object it carries; any other Remote is checked as it is.
                    Object refQ = registryClazz.cast(ref);
                    Method getRef = registryClazz.getMethod("getReference");
                    Object refRef = getRef.invoke(refQ);
                    object = refRef;
                } else  {
                	object = ref;
                }
                
                Reference reference = null;
                Class referenceClazz = Reference.class;
                // A Referenceable is asked for its Reference; anything else leaves reference null
                // and passes the check.
                if (referenceClazz.isInstance(object))   {
                	reference = (Reference) object;
                } else if (object instanceof Referenceable)   {
                    reference = ((Referenceable) (object)).getReference();
                }

                // The local flag is false, so any Reference that names a factory class location
                // ends in ConfigurationException.
                if (reference != null && reference.getFactoryClassLocation() != null) {
                    if (!trustURLCodebase) {
                        throw new ConfigurationException(
                                "The object factory is untrusted.");
                    }
                }
            } catch (NamingException ne) {
                // NamingExceptions, including the ConfigurationException above, propagate
                // unchanged; any other failure becomes a NamingException with that failure as root
                // cause.
                throw ne;
            } catch (Exception e) {
                NamingException ne = new NamingException();
                ne.setRootCause(e);
                throw ne;
            }
        	
        	
        } catch (Throwable thrown) {
        	// Rethrows the naming error without declaring it
        	throw sneakyThrow(thrown);
		}
        
	}
    
    /**
     * Returns true only when the patch is enabled, RegistryContext loads, and it has no declared
     * trustURLCodebase field; that is also the only case logged as applied.
     */
    protected boolean isVulnerable() {
    	try {
    		
    		if (isEnabled()) {
		  		Class clase = Class.forName("com.sun.jndi.rmi.registry.RegistryContext");
		        // If the field is found, no exception is thrown and the method falls through to
		        // return false.
		        clase.getDeclaredField("trustURLCodebase");
		        log.debug(" Patch {} is not applied " ,getPatch().getDisplayName());
    		}
      	  return false;
        } catch( NoSuchFieldException nofield) {
      	  logPatchApplied();
      	  return true;
        } catch (ClassNotFoundException e) {
      	  log.debug("RegistryContext class no found patch {} is not applied " ,getPatch().getDisplayName());
      	  return false;
		}
    }

    /**
     * The cast to T is unchecked, so the Throwable is rethrown as it is, checked or not, without a
     * throws clause on verifyObject. The RuntimeException return type only lets callers write
     * throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
	
	      
}
