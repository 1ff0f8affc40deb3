package com.obmero.prirono.jcb.holder;

/**
 * Two external-storage flags, both false by default, filled in by the storage check helpers.
 */
public class SdAvailability {
	public boolean available = false;
    public boolean writable = false;
    
    public SdAvailability(){
    	
    }
    
    public SdAvailability(boolean available, boolean writable){
    	this.available = available;
    	this.writable = writable;
    }
}
