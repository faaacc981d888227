/*
 * Lists the supported CVEs, each tied to one Patch class. When the enum initializes, each constant
 * instantiates its Patch class and binds that instance to itself, and isEnabled defers to
 * VirtualPatchCveStatus.
 */
package org.velriren.ee.agent.core.analyzers.instrument.virtualpatch;

import org.velriren.ee.agent.core.analyzers.attack.VirtualPatchCveStatus;

public enum CvePatchType {
	
	  CVE_2017_3241(RmiRegistryPatch.class),
	  CVE_2017_10355(FtpTimeoutPatch.class);
		
	  Patch patchImpl;
	  
	  String displayName;
	  
	  public static CvePatchType[] all() {
	        return CvePatchType.values().clone();
	  }
	  
	  public static CvePatchType fromName (String name) {
		  return Enum.valueOf(CvePatchType.class, name);
	  }
	  
	  CvePatchType(Class<? extends Patch> patchImpl){
		  // Underscores become hyphens, so CVE_2017_3241 becomes CVE-2017-3241; this is set before
		  // bind, which names the logger from it.
		  this.displayName = this.name().replaceAll("_", "-");
		  try {
			this.patchImpl = patchImpl.newInstance();
			this.patchImpl.bind(this);
		  } catch (Exception e) {
			// If the patch class cannot be instantiated or bound, the constant still exists with a
			// null impl, which getImpl callers must handle.
			this.patchImpl =  null;
		  }
	  }
	  
	  public String getDisplayName() {
	    return displayName;
	  }

	  @SuppressWarnings("unchecked")
	  public <T extends Patch> T getImpl() {
	    return (T) patchImpl;
	  }
	  
	  public boolean isEnabled() {
		  return VirtualPatchCveStatus.isPatchEnabled(this);
	  }
	  
}
