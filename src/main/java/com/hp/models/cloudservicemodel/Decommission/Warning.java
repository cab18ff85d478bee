/*
 * Holds one warning's integer id, a long effective value, and a map of Message objects keyed by
 * string that starts empty.
 */
package com.hp.models.cloudservicemodel.Decommission;

import java.util.HashMap;
import java.util.Map;

public class Warning {

	public int id;
	public long effective;
	public Map<String,Message> message = new HashMap<String,Message>();
	
	
	public long getEffective() {
		return effective;
	}
	
	public int getId() {
		return id;
	}
	
	public Map<String,Message> getMessages (){
		return message;
	}


	public void setEffective(long effective) {
		this.effective = effective;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	
}
